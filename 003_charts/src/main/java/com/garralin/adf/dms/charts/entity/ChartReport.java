package com.garralin.adf.dms.charts.entity;

import java.util.Date;

import lombok.Data;

/**
 * A chart report or report group (type 0 = group, see ChartTypeEnum).
 */
@Data
public class ChartReport {
    private String id;
    private String pid;
    private String name;
    private Integer type;
    private String des;
    private String config;
    private Integer order;
    private Date createTime;
}
