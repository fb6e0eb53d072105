/*
 * Serializable district item setting row; Lombok @Data generates its accessors, equals, hashCode
 * and toString.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class DistrictItemSetting implements Serializable {
    private Short level;
    private String datasetId;
    private String codeFldName;
    private Long districtId;
}
