package com.garralin.adf.dms.charts.entity;

import java.util.Date;

import lombok.Data;

/**
 * A chart scene or scene group (type 0 = group, see ChartTypeEnum).
 */
@Data
public class ChartScene {
    private String id;
    private String pid;
    private String name;
    private Integer type;
    private String des;
    private String config;
    private String picture;
    private String labels;
    private Integer order;
    private String userId;
    private Boolean isPublic;
    private Date createTime;
}
