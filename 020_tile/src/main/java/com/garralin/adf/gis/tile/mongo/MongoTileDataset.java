/*
 * Holds the descriptive properties of a tile dataset (name, alias name, tile type and metadata),
 * each filled in through a setter rather than a constructor. Tile reads, writes, existence checks
 * and deletes touch no storage and return fixed results.
 */
package com.garralin.adf.gis.tile.mongo;

import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;

import java.util.List;

public class MongoTileDataset implements ITileDataset {
    /**
     * Null until setName is called; getName returns it as is.
     */
    private String name;
    private String aliasName;
    private TileType type;
    private TileMeta tileMeta;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public TileType getType() {
        return type;
    }

    public void setType(TileType type) {
        this.type = type;
    }

    @Override
    public TileMeta getTileMeta() {
        return tileMeta;
    }

    /**
     * Ignores newTileMeta; only setTileMeta changes what getTileMeta returns.
     */
    @Override
    public void updateTileMeta(TileMeta newTileMeta) {
        //do nothing
    }

    public void setTileMeta(TileMeta tileMeta) {
        this.tileMeta = tileMeta;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * Returns null, not an empty list, so callers must check for null before iterating.
     */
    @Override
    public List<Integer> getAllLevels() {
        //do nothing
        return null;
    }

    /**
     * Always false, so every tile appears absent.
     */
    @Override
    public boolean existTile(int level, int row, int col) {
        //do nothing
        return false;
    }

    /**
     * Always false, whatever isOverWrite is.
     */
    @Override
    public boolean writeTile(int level, int row, int col, boolean isOverWrite) {
        //do nothing
        return false;
    }

    /**
     * Always null, whatever the coordinates.
     */
    @Override
    public TileData getTile(int level, int row, int col) {
        //do nothing
        return null;
    }

    /**
     * Always false, reporting that nothing was deleted.
     */
    @Override
    public boolean deleteTile(int level, int row, int col) {
        //do nothing
        return false;
    }
}
