/*
 * Serializable bean describing one field of a dataset, linked by datasetId, with Lombok-generated
 * accessors, equals and hashCode.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class DsDatumField implements Serializable {
    private Long id;                   //id
    private String datasetId;          //数据集id
    private String name;               //字段名称
    private String aliasName;          //别名
    /**
     * The flags are Short wrappers, so each may also be null.
     */
    private Short identify;           //标识字段标记
    private Short datumName;          //名称字段标记
    private Short system;             //系统字段标记
}
