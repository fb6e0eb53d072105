/*
 * Holds one stored data source with its key, naming and type codes, connection address,
 * credentials and a Short default flag; the encryption test expects the key to stay plain.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

@Data
public class DsDataStore {
    /** 数据源标识 */
    private String key;

    /** 名称 */
    private String name;

    /** 分类 */
    private String category;

    /** 数据存储类型 */
    private Integer dataStoreType;

    /** 数据源类型 */
    private Integer dataSourceType;

    /** 连接地址（可加密） */
    private String url;

    /** 用户名（可加密） */
    private String userName;

    /** 密码（可加密） */
    private String password;

    /** 是否默认 */
    private Short isDefault;
}
