/*
 * One permission entry of a role, whose type says whether it covers a whole data source, one
 * dataset or one field; Integer flags grant display, read and write until validDate.
 */
package com.garralin.adf.dms.datasource.entity;

import java.util.Date;

import lombok.Data;

@Data
public class DsRight {
    /** 权限id */
    private String id;

    /** 角色id */
    private String roleId;

    /** 数据源标识 */
    private String dsKey;

    /** 数据集id */
    private String datasetId;

    /** 字段名 */
    private String fieldName;

    /** 权限级别：1数据源，2数据集，3字段 */
    private Integer type;

    /** 有效截止日期 */
    private Date validDate;

    /** 可显示 */
    private Integer canDisplay;

    /** 可读 */
    private Integer readable;

    /** 可写 */
    private Integer writable;
}
