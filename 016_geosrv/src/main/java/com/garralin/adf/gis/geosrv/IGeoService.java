package com.garralin.adf.gis.geosrv;

import java.util.Map;

/**
 * 地图服务接口
 *
 */
public interface IGeoService {
    /**
     * 获取服务ID
     *
     * @return
     */
    String getId();

    /**
     * 服务名称
     *
     * @return
     */
    String getName();

    /**
     * 服务别名
     *
     * @return
     */
    String getAliasName();

    /**
     * 服务地址
     *
     * @return
     */
    String getServiceUrl();

    /**
     * 服务类型
     *
     * @return
     */
    ServiceType getServiceType();

    /**
     * 服务能力及服务地址
     *
     * @return
     */
    Map<String, String> getServiceCapabilities();

    /**
     * 服务所在的地图服务器
     *
     * @return
     */
    IGeoServer getServer();
}
