/*
 * Enumerates tile kinds as IEnum constants with integer codes 0 to 3 and Chinese descriptions;
 * getByValue maps a code back through IEnum.getByValue and falls back to Unknown.
 */
package com.garralin.adf.gis.tile;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 瓦片类型
 */
public enum TileType implements IEnum {
    Unknown(0, "未知瓦片"),
    RasterTile(1, "栅格瓦片"),
    TerrainTile(2, "地形瓦片"),
    Model3DTile(3, "模型瓦片");

    private final int value;
    private final String desc;

    TileType(int value, String desc) {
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
    public static TileType getByValue(Integer value) {
        return IEnum.getByValue(TileType.class, value).orElse(Unknown);
    }
}
