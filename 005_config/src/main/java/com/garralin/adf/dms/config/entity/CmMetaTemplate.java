/*
 * Lombok bean for a metadata template row: an identifier, a unique key, a display name, a
 * description and a category.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 元数据模板
 */
@Data
public class CmMetaTemplate implements Serializable {

    private Long id;

    /**
     * 模板标识（唯一）
     */
    private String key;

    private String name;

    private String des;

    private String category;
}
