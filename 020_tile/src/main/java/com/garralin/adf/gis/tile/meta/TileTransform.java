/*
 * Converts between map extents and tile row and column ranges for one level of a tile schema. Both
 * directions take a tile's ground size as tile width or height times that level's resolution,
 * measure from the schema origin, and flip the row direction by the schema's Y axis. worldToTile
 * widens outward to whole tiles with a small tolerance, and tileToWorld returns the exact outer
 * edges of a range. The level must exist in the schema's LODs.
 */
package com.garralin.adf.gis.tile.meta;

import java.math.BigDecimal;

/**
 * 地图坐标与瓦片行列号之间的换算，按瓦片方案的原点、瓦片大小、各级分辨率和Y轴方向计算
 */
public class TileTransform {

    /**
     * 浮点误差容限（以瓦片为单位），范围恰好落在瓦片边上时不算进入下一个瓦片
     */
    private static final double EPSILON = 1e-9;

    private TileTransform() {
    }

    /**
     * 范围在指定级别上覆盖的瓦片行列范围
     */
    public static TileRange worldToTile(MapExtent extent, int level, TileSchema tileSchema) {
        double tileSpanX = tileSchema.getWidth() * getResolution(tileSchema, level);
        double tileSpanY = tileSchema.getHeight() * getResolution(tileSchema, level);
        double originX = tileSchema.getOriginX();
        double originY = tileSchema.getOriginY();

        // The start uses floor and the end uses ceil, so partly covered tiles count, and the end
        // stays exclusive. EPSILON pulls both inward: with 10-unit tiles, maxX at origin+40 gives
        // 4.0 and end column 4, even if rounding yields 4.0000000001.
        int startCol = (int) Math.floor((extent.getMinX().doubleValue() - originX) / tileSpanX + EPSILON);
        int endCol = (int) Math.ceil((extent.getMaxX().doubleValue() - originX) / tileSpanX - EPSILON);
        int startRow;
        int endRow;
        if (tileSchema.getYaxis() == YAxis.TMS) {
            startRow = (int) Math.floor((extent.getMinY().doubleValue() - originY) / tileSpanY + EPSILON);
            endRow = (int) Math.ceil((extent.getMaxY().doubleValue() - originY) / tileSpanY - EPSILON);
        } else {
            // Rows grow downward from the origin, so the top edge maxY gives the start row and
            // minY gives the end row. With origin 90 and span 180, maxY 40 gives floor(50/180) = 0
            // and minY 30 gives ceil(60/180) = 1.
            startRow = (int) Math.floor((originY - extent.getMaxY().doubleValue()) / tileSpanY + EPSILON);
            endRow = (int) Math.ceil((originY - extent.getMinY().doubleValue()) / tileSpanY - EPSILON);
        }
        return new TileRange(startCol, startRow, endCol, endRow);
    }

    /**
     * 瓦片行列范围在指定级别上的地图范围
     */
    public static MapExtent tileToWorld(TileRange tileRange, int level, TileSchema tileSchema) {
        double tileSpanX = tileSchema.getWidth() * getResolution(tileSchema, level);
        double tileSpanY = tileSchema.getHeight() * getResolution(tileSchema, level);
        double originX = tileSchema.getOriginX();
        double originY = tileSchema.getOriginY();

        double minX = originX + tileRange.getStartCol() * tileSpanX;
        double maxX = originX + tileRange.getEndCol() * tileSpanX;
        double minY;
        double maxY;
        if (tileSchema.getYaxis() == YAxis.TMS) {
            minY = originY + tileRange.getStartRow() * tileSpanY;
            maxY = originY + tileRange.getEndRow() * tileSpanY;
        } else {
            // Rows count down from the origin: the start row gives the top edge and the end row
            // gives the bottom edge.
            maxY = originY - tileRange.getStartRow() * tileSpanY;
            minY = originY - tileRange.getEndRow() * tileSpanY;
        }
        return new MapExtent(BigDecimal.valueOf(minX), BigDecimal.valueOf(minY), BigDecimal.valueOf(maxX), BigDecimal.valueOf(maxY));
    }

    /**
     * 指定级别的分辨率，方案中没有该级别时抛出异常
     */
    private static double getResolution(TileSchema tileSchema, int level) {
        // The first LOD with a matching level and a non-null resolution wins. A null LOD list or a
        // missing level ends in the exception.
        if (tileSchema.getLodInfos() != null) {
            for (LODInfo lodInfo : tileSchema.getLodInfos()) {
                if (lodInfo.getLevelID() != null && lodInfo.getLevelID() == level && lodInfo.getResolution() != null) {
                    return lodInfo.getResolution();
                }
            }
        }
        throw new IllegalArgumentException("瓦片方案中没有级别：" + level);
    }
}
