/*
 * Client contract for a map server: connection check, full or filtered paged listing, lookup by
 * type and name, publish and delete. Cache rebuilding and temporary publishing are default methods
 * that throw UnsupportedOperationException, so an implementation overrides only what its server
 * supports.
 */
package com.garralin.adf.gis.geosrv;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;

import java.util.List;

/**
 * 地图服务器
 */
public interface IGeoServer {

    /**
     * 测试服务器能否连接
     */
    boolean testConnect();

    /**
     * 服务器地址
     */
    String getUrl();

    /**
     * 全部服务
     */
    List<IGeoService> getServices();

    /**
     * 分页查询服务
     * @param serviceTypes 服务类型，为空时不限
     * @param keyword 名称关键字
     * @param pageIndex 页码
     * @param rows 每页行数
     */
    PageList<IGeoService> getServices(List<ServiceType> serviceTypes, String keyword, int pageIndex, int rows);

    /**
     * 删除服务
     */
    void deleteService(ServiceType type, String serviceName);

    /**
     * 获取服务，不存在时为null
     */
    IGeoService getService(ServiceType type, String serviceName);

    /**
     * 发布服务
     */
    IGeoService publishService(IServicePublishParams publishParams);

    /**
     * 重建服务缓存，服务器不支持时抛出UnsupportedOperationException
     */
    default void reCreateCache(IGeoService service) {
        // Reached by any implementation that does not override this method.
        throw new UnsupportedOperationException("不支持重建服务缓存");
    }

    /**
     * 发布临时服务，服务器不支持时抛出UnsupportedOperationException
     */
    default IGeoService publishTempService(IServicePublishParams publishParams) {
        throw new UnsupportedOperationException("不支持发布临时服务");
    }
}
