package com.garralin.adf.dms.catalog.entity;

import lombok.Data;

/**
 * A statistic result class (type 0) or statistic result (type 1); top-level classes have no
 * fatherId.
 */
@Data
public class CmCountStatConfig {
    private Long id;
    private Long fatherId;
    private String name;
    private String des;
    private Integer type;
    private Integer order;
    private String datasetId;
    private String timeField;
    private String districtNameField;
    private String districtCodeField;
}
