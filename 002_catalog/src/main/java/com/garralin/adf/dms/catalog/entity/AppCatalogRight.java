package com.garralin.adf.dms.catalog.entity;

import java.util.Date;

import lombok.Data;

/**
 * A right of a role on a catalog (isNode 0) or a catalog node (isNode 1), with an optional
 * validity period.
 */
@Data
public class AppCatalogRight {
    private Long id;
    private String roleId;
    private String catalogId;
    private Integer isNode;
    private Date validStartTime;
    private Date validEndTime;
}
