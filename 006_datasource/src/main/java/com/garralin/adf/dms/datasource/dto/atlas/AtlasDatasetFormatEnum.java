/*
 * Maps integer dataset format codes to named constants, each with a text description. getByValue
 * turns a stored code back into its constant and falls back to Unknown, whose code is -1.
 */
package com.garralin.adf.dms.datasource.dto.atlas;

import com.garralin.adf.gis.basic.IEnum;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum AtlasDatasetFormatEnum implements IEnum {

    Unknown("未知类型", -1),
    Shapefile("shapefile", 0),
    Filegdb("filegdb", 1),
    GwVector("gw-vector", 2),
    Geojson("geojson", 3),
    GeoPackage("geopkg", 4),
    Jdbc("jdbc", 5);

    private String description;
    private int value;

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return description;
    }

    public static AtlasDatasetFormatEnum getByValue(Integer value) {
        // A code that matches no constant, such as 9, yields Unknown instead of an empty result.
        return IEnum.getByValue(AtlasDatasetFormatEnum.class, value).orElse(Unknown);
    }

}
