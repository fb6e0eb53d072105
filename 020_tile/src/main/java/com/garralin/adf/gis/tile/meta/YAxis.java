package com.garralin.adf.gis.tile.meta;

/**
 * 瓦片行号方向
 */
public enum YAxis {
    /**
     * 行号自原点向下增加（原点在左上角）
     */
    OSM,
    /**
     * 行号自原点向上增加（原点在左下角）
     */
    TMS
}
