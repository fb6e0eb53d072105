/*
 * Describes one tile dataset with its naming, category, tile type and storage format codes, and
 * the path and credentials used to read it.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

@Data
public class DsTile {
    /** 瓦片数据集id */
    private String id;

    /** 名称 */
    private String name;

    /** 别名 */
    private String aliasName;

    /** 分类 */
    private String category;

    /** 瓦片类型 */
    private Integer tileType;

    /** 瓦片文件存储格式 */
    private Integer sourceFormat;

    /** 路径 */
    private String path;

    /** 用户名 */
    private String userName;

    /** 密码 */
    private String password;
}
