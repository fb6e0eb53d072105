/*
 * Stores a rectangular map range as BigDecimal bounds, set either from Doubles or from
 * BigDecimals, and derives its width and height by subtraction.
 */
package com.garralin.adf.gis.tile.meta;

import java.math.BigDecimal;

/**
 * 地图数据范围，左下／右上角点
 */
public class MapExtent {
    private BigDecimal minX; // 最小x值
    private BigDecimal maxX; // 最大x值
    private BigDecimal minY; // 最小y值
    private BigDecimal maxY; // 最大y值

    public MapExtent() {
    }

    /**
     * Arguments come in minX, minY, maxX, maxY order; a null leaves that bound null, and new
     * BigDecimal(double) keeps the exact binary value, so 0.1 becomes
     * 0.1000000000000000055511151231257827021181583404541015625.
     */
    public MapExtent(Double minX, Double minY, Double maxX, Double maxY) {
        if (minX != null) this.minX = new BigDecimal(minX.doubleValue());
        if (minY != null) this.minY = new BigDecimal(minY.doubleValue());
        if (maxX != null) this.maxX = new BigDecimal(maxX.doubleValue());
        if (maxY != null) this.maxY = new BigDecimal(maxY.doubleValue());
    }

    public MapExtent(BigDecimal minX, BigDecimal minY, BigDecimal maxX, BigDecimal maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public BigDecimal getMinX() {
        return minX;
    }

    public void setMinX(BigDecimal minX) {
        this.minX = minX;
    }

    public BigDecimal getMaxX() {
        return maxX;
    }

    public void setMaxX(BigDecimal maxX) {
        this.maxX = maxX;
    }

    public BigDecimal getMinY() {
        return minY;
    }

    public void setMinY(BigDecimal minY) {
        this.minY = minY;
    }

    public BigDecimal getMaxY() {
        return maxY;
    }

    public void setMaxY(BigDecimal maxY) {
        this.maxY = maxY;
    }

    /**
     * Neither method checks the bounds: a null bound throws NullPointerException and a min greater
     * than its max gives a negative result, while minX -180 and maxX 180 give 360.
     */
    public BigDecimal getWidth() {
        return maxX.subtract(minX);
    }

    public BigDecimal getHeight() {
        return maxY.subtract(minY);
    }
}
