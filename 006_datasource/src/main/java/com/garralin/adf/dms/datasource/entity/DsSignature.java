/*
 * Holds a signature row, which carries only its string id.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

@Data
public class DsSignature {
    /** 签名id */
    private String id;
}
