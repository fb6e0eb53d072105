/*
 * Holds a span of tile columns and rows on one level, with inclusive starts and exclusive ends, as
 * TileTransform builds and reads it. The getters for last column and last row give the inclusive
 * ends, so a column range 3..5 has last column 4.
 */
package com.garralin.adf.gis.tile.meta;

import lombok.Data;

/**
 * 一个级别上的瓦片行列范围：起始行列含在内，结束行列不含
 */
@Data
public class TileRange {
    private int startCol;
    private int startRow;
    private int endCol;
    private int endRow;

    public TileRange(int startCol, int startRow, int endCol, int endRow) {
        this.startCol = startCol;
        this.startRow = startRow;
        this.endCol = endCol;
        this.endRow = endRow;
    }

    /**
     * 最后一列（含）
     */
    public int getLastCol() {
        return endCol - 1;
    }

    /**
     * 最后一行（含）
     */
    public int getLastRow() {
        return endRow - 1;
    }
}
