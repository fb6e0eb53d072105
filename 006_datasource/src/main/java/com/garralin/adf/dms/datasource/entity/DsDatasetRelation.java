/*
 * Links a source dataset to a target dataset with a relation type string.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

@Data
public class DsDatasetRelation {
    /** 源数据集id */
    private String sourceId;

    /** 目标数据集id */
    private String targetId;

    /** 关系类型 */
    private String relation;
}
