/*
 * Lists map service kinds, each with an explicit integer code and a description exposed through
 * IEnum. getByValue maps a stored code back to a constant.
 */
package com.garralin.adf.gis.geosrv;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 地图服务类型
 */
public enum ServiceType implements IEnum {
    Unknown(0, "未知服务"),
    VectorTileService(1, "矢量瓦片服务"),
    RasterTileService(2, "栅格瓦片服务"),
    DTileService(3, "动态瓦片服务"),
    TerrainService(4, "地形服务"),
    POIService(5, "POI服务"),
    Annotation3dService(6, "三维注记服务"),
    Tiles3dService(7, "三维模型服务"),
    Aggregation(8, "聚合服务"),
    AnalyseQuery(9, "查询分析服务"),
    AnalyseYZFX(10, "压占分析服务");

    private final int value;
    private final String desc;

    ServiceType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * 未知或为空的值返回Unknown
     */
    public static ServiceType getByValue(Integer value) {
        // Looks the code up through IEnum.getByValue and falls back to Unknown; for example, 9
        // gives AnalyseQuery.
        return IEnum.getByValue(ServiceType.class, value).orElse(Unknown);
    }
}
