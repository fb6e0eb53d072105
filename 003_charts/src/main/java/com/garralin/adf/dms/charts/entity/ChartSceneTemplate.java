/*
 * Scene template row: name, type, config, picture and labels, plus the owning user and creator.
 * Unlike ChartScene it has no parent, order or public flag.
 */
package com.garralin.adf.dms.charts.entity;

import java.util.Date;

import lombok.Data;

@Data
public class ChartSceneTemplate {
    private String id;
    private String name;
    private Integer type;
    private String des;
    private String config;
    private String picture;
    private String labels;
    private String userId;
    private String creator;
    private Date createTime;
}
