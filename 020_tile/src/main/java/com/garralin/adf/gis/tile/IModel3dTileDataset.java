/*
 * Declares filtered sequential reading of model tiles: set an extent or geometry filter, call
 * resetReading, then call nextTileData until it returns null.
 */
package com.garralin.adf.gis.tile;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.meta.MapExtent;

/**
 * 三维模型瓦片数据集：按范围或几何过滤后逐个读取瓦片
 */
public interface IModel3dTileDataset {

    void setExtentFilter(MapExtent extent);

    void setGeometryFilter(IGeometry geometry);

    /**
     * 从头开始读取
     */
    void resetReading();

    /**
     * 下一个瓦片，读完时为null
     */
    TileData nextTileData();
}
