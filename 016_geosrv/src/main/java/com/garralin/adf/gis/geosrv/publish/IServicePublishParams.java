package com.garralin.adf.gis.geosrv.publish;

import com.garralin.adf.gis.geosrv.ServiceType;

/**
 * 服务发布参数，每种地图服务器有自己的实现
 */
public interface IServicePublishParams {

    /**
     * 设置要发布的服务类型
     */
    void setServiceType(ServiceType serviceType);
}
