/*
 * Row of an external map service; GeoServerEngineServiceImpl stores these with an id built from
 * the key service, the type value and the name.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

@Data
public class DsService {
    /** 服务id */
    private String id;

    /** 服务名称 */
    private String name;

    /** 服务别名 */
    private String aliasName;

    /** 服务类型 */
    private Integer serviceType;

    /** 服务地址 */
    private String url;

    /** 分类 */
    private String category;

    /** 扩展信息 */
    private String ext;
}
