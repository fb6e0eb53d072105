/*
 * A two-way string transform; DataSourceParamsEncrypt relies on decode undoing encode.
 */
package com.garralin.adf.dms.datasource.encrypt;

/**
 * 加密解密接口
 */
public interface IEncryptor {

    String encode(String data);

    String decode(String base64EncData);
}
