package com.garralin.adf.gis.geosrv.ime;

import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import lombok.Data;

/**
 * IME地图服务发布参数
 *
 */
@Data
public class IMEServicePublishParams implements IServicePublishParams {
    /**
     * 服务名称
     */
    private String serviceName;
    /**
     * 服务别名
     */
    private String serviceAliasName;
    /**
     * 服务类型
     */
    private ServiceType serviceType;
    /**
     * 数据集
     */
    private PublishDataset publishDataset;

    /**
     * 金字塔标识
     */
    private String pyramidKey;
}
