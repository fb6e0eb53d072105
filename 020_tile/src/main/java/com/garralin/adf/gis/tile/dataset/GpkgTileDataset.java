/*
 * Serves raster tiles from one GeoPackage tile table, whose name comes from the cached metadata,
 * using the connection taken once from the data source at construction. Reads, counts and writes
 * are SQL against that table, with gpkg_tile_matrix used for the level list; the table name is
 * quoted as an identifier and coordinates are bound as parameters. startWrite opens a transaction
 * on the data source, and commitWrite commits it on success or rolls it back otherwise. The cached
 * TileMeta is changed in place by getAllLevels and writeTile, and is replaced by updateTileMeta
 * only when the data source accepts the update.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.gpkg.GpkgTileDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GPKG 数据集实现
 */
public class GpkgTileDataset implements ITileDataset {
    private static final Logger LOGGER = LoggerFactory.getLogger(GpkgTileDataset.class);

    private final GpkgTileDataSource __dataSource;
    /**
     * Taken once in the constructor and shared by every query in this class.
     */
    private final Connection __connection;
    /**
     * Not final: updateTileMeta swaps in a new object, while getAllLevels and writeTile change its
     * levels, start and end level, and data format in place.
     */
    private TileMeta __tileMeta;

    public GpkgTileDataset(GpkgTileDataSource dataSource, TileMeta tileMeta) {
        __dataSource = dataSource;
        __connection = dataSource.getConnection();
        __tileMeta = tileMeta;
    }

    @Override
    public String getName() {
        return __tileMeta.getName();
    }

    @Override
    public String getAliasName() {
        return __tileMeta.getAliasName();
    }

    @Override
    public TileType getType() {
        return TileType.RasterTile;
    }

    @Override
    public ITileDataSource getDataSource() {
        return __dataSource;
    }

    @Override
    public TileMeta getTileMeta() {
        return __tileMeta;
    }

    @Override
    public void startWrite() {
        __dataSource.beginTransaction();
    }

    @Override
    public void commitWrite(boolean success) {
        if (success) {
            __dataSource.commitTransaction();
        } else {
            __dataSource.rollbackTransaction();
        }
    }

    @Override
    public boolean updateTileMeta(TileMeta tileMeta) {
        // Works on a fresh copy so the caller's object is not changed. The name is forced back to
        // this dataset's current name so the update keeps pointing at the same table. The cached
        // copy is swapped only when the data source reports success.
        TileMeta newMeta = new TileMeta();
        newMeta.copyFrom(tileMeta);
        newMeta.setName(getName());
        newMeta.setTileType(TileType.RasterTile);
        newMeta.setUpdateTime(new Date());
        if (__dataSource.updateTileMeta(newMeta)) {
            __tileMeta = newMeta;
            return true;
        }
        return false;
    }

    @Override
    public List<Integer> getAllLevels() {
        // Ascending order makes the first and last entries the lowest and highest level. For
        // example, rows 3, 5 and 7 give start level 3 and end level 7.
        String sql = "select zoom_level from gpkg_tile_matrix where table_name = ? order by zoom_level";
        List<Integer> levels = new ArrayList<>();
        try (PreparedStatement preparedStatement = __connection.prepareStatement(sql)) {
            preparedStatement.setString(1, getName());
            try (ResultSet rs = preparedStatement.executeQuery()) {
                while (rs.next()) {
                    levels.add(rs.getInt("zoom_level"));
                }
            }
        } catch (SQLException e) {
            LOGGER.error("读取 GeoPackage 栅格级别失败: {}", getName(), e);
            // Returns any levels read before the failure, possibly none, without touching the
            // cached metadata.
            return levels;
        }
        // The cached level list is replaced only after a successful query.
        // Start and end levels keep their old values when no level is found.
        __tileMeta.setLevels(levels);
        if (!levels.isEmpty()) {
            __tileMeta.setStartLevel(levels.get(0));
            __tileMeta.setEndLevel(levels.get(levels.size() - 1));
        }
        return levels;
    }

    @Override
    public Long getDataCount() {
        // A table name cannot be bound as a parameter, so it is spliced in after quoting. count(1)
        // always yields one row, so the 0L branch is only a guard.
        String sql = "select count(1) from " + quoteTableName();
        try (PreparedStatement preparedStatement = __connection.prepareStatement(sql);
             ResultSet rs = preparedStatement.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            LOGGER.error("统计 GeoPackage 栅格数据量失败: {}", getName(), e);
            // Null rather than 0 lets callers tell a failed query from an empty table.
            return null;
        }
    }

    @Override
    public Long getDataSize() {
        // On an empty table SQLite's sum gives NULL, and getLong maps NULL to 0, so the result is
        // 0 rather than null.
        String sql = "select sum(length(tile_data)) from " + quoteTableName();
        try (PreparedStatement preparedStatement = __connection.prepareStatement(sql);
             ResultSet rs = preparedStatement.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            LOGGER.error("统计 GeoPackage 栅格存储大小失败: {}", getName(), e);
            return null;
        }
    }

    @Override
    public boolean existTile(int level, int row, int col) {
        // Selects a constant only to test whether a row is present; the parameters are bound in
        // level, row, column order.
        String sql = "select 1 from " + quoteTableName()
                + " where zoom_level = ? and tile_row = ? and tile_column = ?";
        try (PreparedStatement preparedStatement = __connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, level);
            preparedStatement.setInt(2, row);
            preparedStatement.setInt(3, col);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            LOGGER.error("检查 GeoPackage 栅格瓦片是否存在失败", e);
            // An SQL error reads the same as a missing tile.
            return false;
        }
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        String sql = "select tile_data from " + quoteTableName()
                + " where zoom_level = ? and tile_row = ? and tile_column = ?";
        try (PreparedStatement preparedStatement = __connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, level);
            preparedStatement.setInt(2, row);
            preparedStatement.setInt(3, col);
            try (ResultSet rs = preparedStatement.executeQuery()) {
                // A missing tile returns null, which is also what an SQL error returns below.
                if (!rs.next()) {
                    return null;
                }
                TileData tileData = new TileData();
                tileData.setLevel(level);
                tileData.setRow(row);
                tileData.setCol(col);
                // The key is row_col_level, for example row 12, column 34, level 5 gives
                // "12_34_5", which getTile(String) parses back.
                tileData.setKey(buildTileKey(level, row, col));
                byte[] data = rs.getBytes("tile_data");
                // The format is detected from the stored bytes, not taken from the dataset
                // metadata.
                tileData.setFormat(__dataSource.detectImageFormat(data));
                tileData.setData(data);
                return tileData;
            }
        } catch (SQLException e) {
            LOGGER.error("读取 GeoPackage 栅格瓦片失败", e);
            return null;
        }
    }

    @Override
    public TileData getTile(String key) {
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        // The parts are row, column, level: "12_34_5" becomes level 5, row 12, column 34. A null
        // or blank key returns null, a wrong part count throws, and non-numeric parts throw
        // NumberFormatException from parseInt.
        String[] values = key.split("_");
        if (values.length != 3) {
            throw new IllegalArgumentException("key 值不正确");
        }
        return getTile(Integer.parseInt(values[2]), Integer.parseInt(values[0]), Integer.parseInt(values[1]));
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        String sql = "delete from " + quoteTableName()
                + " where zoom_level = ? and tile_row = ? and tile_column = ?";
        try (PreparedStatement preparedStatement = __connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, level);
            preparedStatement.setInt(2, row);
            preparedStatement.setInt(3, col);
            // Returns true even when no row matched; only an SQL error gives false.
            preparedStatement.executeUpdate();
            return true;
        } catch (SQLException e) {
            LOGGER.error("删除 GeoPackage 栅格瓦片失败", e);
            return false;
        }
    }

    @Override
    public boolean writeTile(TileData tile, boolean isOver) {
        if (tile == null || tile.getData() == null) {
            return false;
        }
        // When not overwriting, an existing tile makes the call return false rather than raise an
        // error.
        if (!isOver && existTile(tile.getLevel(), tile.getRow(), tile.getCol())) {
            return false;
        }
        // Called before the range and format checks, so it runs even for tiles that are rejected
        // below.
        __dataSource.addLevel(__tileMeta, tile.getLevel());
        if (!__dataSource.isTileInRange(getName(), tile.getLevel(), tile.getRow(), tile.getCol())) {
            return false;
        }
        String format = __dataSource.detectFormat(tile);
        if (format == null) {
            return false;
        }
        // The GeoPackage tile table is unique on zoom level, column and row, so a tile at the same
        // spot is replaced rather than duplicated. Note that column is bound before row to match
        // the column list.
        String sql = "insert or replace into " + quoteTableName()
                + "(zoom_level, tile_column, tile_row, tile_data) values (?, ?, ?, ?)";
        try (PreparedStatement preparedStatement = __connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, tile.getLevel());
            preparedStatement.setInt(2, tile.getCol());
            preparedStatement.setInt(3, tile.getRow());
            preparedStatement.setBytes(4, tile.getData());
            preparedStatement.executeUpdate();
            // The data format is set once, from the first tile written while the format is still
            // blank. Later tiles in another format leave it unchanged.
            if (__tileMeta.getDataFormat() == null || __tileMeta.getDataFormat().trim().isEmpty()) {
                __tileMeta.setDataFormat(format);
            }
            return true;
        } catch (SQLException e) {
            LOGGER.error("写入 GeoPackage 栅格瓦片失败", e);
            return false;
        }
    }

    // 表名作为 SQL 标识符引用，内部双引号需转义
    private String quoteTableName() {
        // Embedded double quotes are doubled, so the name a"b becomes "a""b".
        return "\"" + getName().replace("\"", "\"\"") + "\"";
    }

    /**
     * Same row_col_level layout that getTile(String) splits.
     */
    private String buildTileKey(int level, int row, int col) {
        return row + "_" + col + "_" + level;
    }
}
