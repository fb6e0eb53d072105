/*
 * Encodes UTF-8 text as Base64 and decodes it back. It uses no key, and anyone can reverse the
 * result.
 */
package com.garralin.adf.dms.datasource.encrypt;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * 基于base64的加密解密方式
 */
public class Base64Encryptor implements IEncryptor {
    @Override
    public String encode(String data) {
        return Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decode(String base64EncData) {
        // The inverse of encode: Base64 text becomes bytes, and those bytes are read as UTF-8.
        return new String(Base64.decodeBase64(base64EncData), StandardCharsets.UTF_8);
    }
}
