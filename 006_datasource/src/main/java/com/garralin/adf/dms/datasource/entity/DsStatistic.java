/*
 * Per-dataset statistics row: the dataset and its data source, a type code, the data count, the
 * stored size in bytes, and when these were gathered.
 */
package com.garralin.adf.dms.datasource.entity;

import java.util.Date;

import lombok.Data;

@Data
public class DsStatistic {
    /** 数据集id */
    private String id;

    /** 数据源标识 */
    private String dsKey;

    /** 名称 */
    private String name;

    /** 数据集类型 */
    private Integer type;

    /** 数据量 */
    private Long dataCount;

    /** 存储大小（字节） */
    private Long dataSize;

    /** 统计时间 */
    private Date updateTime;
}
