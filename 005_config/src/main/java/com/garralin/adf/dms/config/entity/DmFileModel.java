/*
 * Row for a file-structure model. Name, description and category sit beside the whole model tree,
 * which is serialized as XML in object; the service reads this XML back and rewrites it on every
 * change.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 文件结构模型
 */
@Data
public class DmFileModel implements Serializable {

    private Long id;

    private String name;

    private String desc;

    private String category;

    private Short objectTypeId;

    /**
     * 是否设置了主数据标识，1是0否
     */
    private Short modelKey;

    /**
     * 模型定义（DataPackage 的XML）
     */
    private String object;
}
