/*
 * One row per node of the base map scheme tree. Its flags are Booleans, whereas CmBaseMap keeps
 * the same service flags as 1/0 Integers.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 底图方案树：方案、底图、分组、服务四级（type 为 BaseMapType 的值，pid 指向上级，schemeId 指向所属方案）
 */
@Data
public class CmBaseLayerMap implements Serializable {

    private String id;

    /**
     * Parent node id. schemeId additionally lets any node be selected by scheme directly.
     */
    private String pid;

    private String schemeId;

    private String name;

    private String code;

    private Integer type;

    private Integer order;

    private Boolean isDefault;

    private Boolean enable;

    /**
     * 底图图片（Base64）
     */
    private String picture;

    /**
     * 扩展信息，方案上为初始范围JSON
     */
    private String extension;

    private String serviceUrl;

    private Integer minLevel;

    private Integer maxLevel;

    private Boolean visible2d;

    private Boolean visible3d;

    private Boolean note;

    private String subdomain;

    private Boolean serviceVague;

    private Boolean openAvoidance;

    private Integer annotationPixelRange;
}
