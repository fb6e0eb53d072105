/*
 * Dictionary entry for a special property that file-model nodes can carry, with the node type it
 * applies to and flags for whether it is required and unique.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 文件结构模型节点的特殊属性字典
 */
@Data
public class DmFileProperty implements Serializable {

    private String id;

    private String name;

    private String key;

    /**
     * 适用的节点类型（FileModelNodeTypeEnum 的值）
     */
    private Integer objectType;

    /**
     * 是否必需，1是0否
     */
    private Short necessary;

    /**
     * 是否唯一，1是0否
     */
    private Short unique;
}
