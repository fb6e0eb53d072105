/*
 * Enumerates the item types of the base-map library tree, each with a description and an integer
 * code exposed through IEnum. It has the same service and terrain codes as BaseMapType, but its
 * group codes differ: GroupMap is 1, groups are 11–14, and GroupTerrain is 2. It also adds
 * MapboxAnnotation as 108.
 */
package com.garralin.adf.dms.config.dto.basemap;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 地图库图层类型（全局）枚举
 **/

public enum BaseMapItemTypeEnum implements IEnum {
    GroupMap("地图分组", 1),
    GroupVector("矢量分组", 11),
    GroupRaster("影像分组", 12),
    GroupShaded("晕渲分组", 13),
    GroupMapCustom("自定义地图分组", 14),
    WMTS("WMTS", 101),
    MapServer("MapServer", 102),
    XYZ("XYZ", 103),
    VectorTileData("VectorTile(底图数据服务)", 104),
    VectorTileService("VectorTile(底图瓦片服务)", 105),
    Annotation3("三维立体注记", 106),
    BaiduMapService("百度地图服务", 107),
    MapboxAnnotation("Mapbox注记服务", 108),

    /**
     * Code 2 marks the terrain group, parallel to GroupMap at 1 for imagery groups, so group kinds
     * share the low codes.
     */
    GroupTerrain("地形分组", 2),
    TerrainIME("ime地形", 201),
    TerrainArcGIS("ArcGIS地形", 202),
    TerrainCesium("Cesium地形", 203),
    TerrainSuperMap("超图地形",204),
    TerrainRGB("Terrain-RGB地形", 205);


    private final String description;
    private final int value;

    BaseMapItemTypeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.description;
    }

    /**
     * Returns null rather than an Optional when no constant carries the given code, for example
     * 108 resolves but 109 gives null.
     */
    public static BaseMapItemTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(BaseMapItemTypeEnum.class,  value).orElse(null);
    }
}
