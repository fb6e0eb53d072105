/*
 * Lists the base-map library's layer kinds: schemes, vector, raster, shaded and custom categories,
 * groups, tile and map services, and terrain sources. Each constant pairs a display description
 * with an integer code, and both are exposed through IEnum. Codes are banded: 0 and 2 for scheme
 * and group, 11–14 for categories, 101–107 for services, 201–205 for terrain.
 */
package com.garralin.adf.dms.config.dto.baselayermap;

import com.garralin.adf.gis.basic.IEnum;

/**
 * @description: 地图库图层类型（全局）枚举
 */
public enum BaseMapType implements IEnum {

    MapScheme("底图方案", 0),
    MapCategoryVector("矢量底图", 11),
    MapCategoryRaster("影像底图", 12),
    MapCategoryShaded("晕渲底图", 13),
    MapCategoryCustom("自定义底图", 14),
    MapGroup("底图分组",2),
    WMTS("WMTS", 101),
    MapServer("MapServer", 102),
    XYZ("XYZ", 103),
    VectorTileData("VectorTile(底图数据服务)", 104),
    VectorTileService("VectorTile(底图瓦片服务)", 105),
    Annotation3("三维立体注记", 106),
    BaiduMapService("百度地图服务", 107),

    TerrainIME("ime地形", 201),
    TerrainArcGIS("ArcGIS地形", 202),
    TerrainCesium("Cesium地形", 203),
    TerrainSuperMap("超图地形",204),
    TerrainRGB("Terrain-RGB地形", 205);

    private final String description;
    private final int value;

    BaseMapType(String description, int value) {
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
     * Resolves a stored code back to its constant through IEnum.getByValue and returns null
     * instead of an empty Optional, so callers must null-check an unknown code such as 3.
     */
    public static BaseMapType getByValue(Integer value) {
        return IEnum.getByValue(BaseMapType.class,  value).orElse(null);
    }
}
