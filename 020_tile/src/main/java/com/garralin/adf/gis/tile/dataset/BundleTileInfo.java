/*
 * A package-private Lombok data holder for a bundle's tile count, its total and maximum tile
 * sizes, and its row and column bounds.
 */
package com.garralin.adf.gis.tile.dataset;

import lombok.Data;

@Data
class BundleTileInfo {
    public BundleTileInfo() {
    }
    private int maxTileSize;
    public int totalTileSize;
    public int tileCount;
    public int startRow;
    public int endRow;
    public int startCol;
    public int endCol;
}
