/*
 * Lombok data bean for one tile: grid position, key, format and raw bytes.
 */
package com.garralin.adf.gis.tile;

import lombok.Data;

/**
 * 一个瓦片：位置、键、格式和数据
 */
@Data
public class TileData {
    private String key;
    private int level;
    private int row;
    private int col;
    private String format;
    private byte[] data;
}
