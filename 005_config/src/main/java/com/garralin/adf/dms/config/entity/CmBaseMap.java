/*
 * Base map configuration row for both groups and services, told apart by type. Unlike
 * CmBaseLayerMap, its flags are Integers.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 底图配置（分组与服务，标志位 1是0否；顶层分组的 groupId 为 "-1"）
 */
@Data
public class CmBaseMap implements Serializable {

    private String id;

    private String name;

    /**
     * 类型（BaseMapItemTypeEnum 的值）
     */
    private Integer type;

    /**
     * Parent group id; a top-level group holds "-1" rather than null.
     */
    private String groupId;

    private Integer order;

    private Integer isDefault;

    private String serviceUrl;

    private Integer enable;

    private Integer minLevel;

    private Integer maxLevel;

    private Integer visible2d;

    private Integer visible3d;

    private Integer note;

    private String subdomain;

    private Integer serviceVague;

    private Integer openAvoidance;

    private Integer annotationPixelRange;

    private String extension;

    /**
     * 分组图片（Base64 Data URI 的 UTF-8 字节）
     */
    private byte[] picture;
}
