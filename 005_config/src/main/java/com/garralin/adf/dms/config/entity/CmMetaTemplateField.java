/*
 * Describes one field or group of a metadata template. Entries link to a template through
 * templateId and nest through pid under their group, and each carries a dictionary key, default
 * value, nullability flag, length and display order.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 元数据模板字段（type 为 MetaTemplateFieldType 的值，分组为 -1；pid 指向所在分组）
 */
@Data
public class CmMetaTemplateField implements Serializable {

    private Long id;

    private Long pid;

    private Long templateId;

    private String name;

    private Integer type;

    private String dictionaryKey;

    private String defaultValue;

    /**
     * 是否可为空，1是0否
     */
    private Integer isNull;

    private Integer length;

    private Integer order;

    /**
     * 字典值是否多选
     */
    private Boolean multiSelect;
}
