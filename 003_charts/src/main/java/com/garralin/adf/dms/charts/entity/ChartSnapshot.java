package com.garralin.adf.dms.charts.entity;

import java.util.Date;

import lombok.Data;

/**
 * A snapshot of a scene under a key; both shots are image text (data URLs) stored as bytes.
 */
@Data
public class ChartSnapshot {
    private Long id;
    private String sceneId;
    private String snapshotKey;
    private String name;
    private String sceneShot;
    private String mapShot;
    private Date createTime;
}
