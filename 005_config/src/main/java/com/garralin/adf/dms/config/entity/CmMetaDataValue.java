/*
 * Holds one metadata field value, linked to its metadata record by metaDataId and to its template
 * by templateId, with the value stored as text.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 元数据值
 */
@Data
public class CmMetaDataValue implements Serializable {

    private String id;

    private Long metaDataId;

    private Long templateId;

    private String fieldName;

    /**
     * 字段类型（MetaTemplateFieldType 的值）
     */
    private Integer type;

    private String value;
}
