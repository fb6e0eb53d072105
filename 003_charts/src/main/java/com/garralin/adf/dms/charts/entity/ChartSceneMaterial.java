package com.garralin.adf.dms.charts.entity;

import java.util.Date;

import lombok.Data;

/**
 * A material file of a scene (ownerType 1) or a template (ownerType 2), content kept in the table.
 */
@Data
public class ChartSceneMaterial {
    private String id;
    private Integer ownerType;
    private String ownerId;
    private String name;
    private String type;
    private byte[] content;
    private Date createTime;
}
