package com.garralin.adf.dms.charts.entity;

import java.util.Date;

import lombok.Data;

/**
 * A saved config of a scene or a template; sceneId holds the id of either.
 */
@Data
public class ChartSceneVersion {
    private String id;
    private String sceneId;
    private String config;
    private Date versionTime;
    private String clientIP;
    private String userName;
}
