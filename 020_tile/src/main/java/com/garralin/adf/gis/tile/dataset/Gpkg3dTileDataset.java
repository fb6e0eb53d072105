/*
 * Stores and reads 3D tile blobs in a GeoPackage table named after the dataset, one row per tile,
 * with a text key such as "level/row/col" and a data blob. Every SQL statement goes through the
 * single connection taken from the data source when the object is built. Writes can be grouped by
 * calling startWrite, then commitWrite, which pass through to the data source's transaction calls.
 * The list of levels is cached in the TileMeta: getAllLevels fills it by scanning keys, and
 * writeTile clears it when a new level appears. Spatial filters and cursor-style reading do
 * nothing here.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.IModel3dTileDataset;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.gpkg.GpkgTileDataSource;
import com.garralin.adf.gis.tile.meta.MapExtent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GeoPackage 3dtiles 数据集实现。
 * <p>
 * 通过 {@link GpkgTileDataSource} 的连接访问 GeoPackage 的 3dtiles 表。
 * </p>
 */
public class Gpkg3dTileDataset implements IModel3dTileDataset, ITileDataset {

    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Gpkg3dTileDataset.class);

    /**
     * GeoPackage 数据源
     */
    private final GpkgTileDataSource dataSource;

    /**
     * 当前数据源连接
     */
    private final Connection connection;

    /**
     * 当前数据集元数据
     */
    private TileMeta tileMeta;

    /**
     * 创建 GeoPackage 3dtiles 数据集
     *
     * @param tileDataSource GeoPackage 数据源
     * @param tileMeta       数据集元数据
     */
    public Gpkg3dTileDataset(GpkgTileDataSource tileDataSource, TileMeta tileMeta) {
        this.dataSource = tileDataSource;
        // The connection is fetched once here and reused by every query below, rather than being
        // requested again on each call.
        this.connection = tileDataSource.getConnection();
        this.tileMeta = tileMeta;
    }

    @Override
    public String getName() {
        return tileMeta.getName();
    }

    @Override
    public String getAliasName() {
        return tileMeta.getAliasName();
    }

    @Override
    public TileType getType() {
        return TileType.Model3DTile;
    }

    @Override
    public ITileDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public TileMeta getTileMeta() {
        return tileMeta;
    }

    @Override
    public void startWrite() {
        dataSource.beginTransaction();
    }

    @Override
    public void commitWrite(boolean save) {
        if (save) {
            dataSource.commitTransaction();
        } else {
            dataSource.rollbackTransaction();
        }
    }

    @Override
    public boolean updateTileMeta(TileMeta newTileMeta) {
        // A fresh copy is built so that a failed update leaves the current tileMeta untouched. The
        // name is forced back to the current one because the table name is derived from it, and
        // the type and update time are overwritten.
        TileMeta meta = new TileMeta();
        meta.copyFrom(newTileMeta);
        meta.setName(getName());
        meta.setTileType(TileType.Model3DTile);
        meta.setUpdateTime(new Date());

        if (dataSource.updateTileMeta(meta)) {
            // The cached metadata is replaced only after the data source reports success.
            this.tileMeta = meta;
            return true;
        }
        return false;
    }

    @Override
    public List<Integer> getAllLevels() {
        // A non-empty cached list is returned as the same object. An empty list, which writeTile
        // sets when it sees a new level, forces a rescan.
        if (tileMeta.getLevels() != null && !tileMeta.getLevels().isEmpty()) {
            return tileMeta.getLevels();
        }

        // Scans every key and skips any that don't parse. For example, keys "3/1/2", "3/1/3" and
        // "5_7_4" give the levels {3, 4}, because the underscore form carries the level last.
        String sql = "select key from " + quotedTableName();
        Set<Integer> levelSet = new LinkedHashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Integer level = parseLevel(rs.getString("key"));
                if (level != null) {
                    levelSet.add(level);
                }
            }
        } catch (SQLException sqlEx) {
            // On a read error the levels gathered so far are sorted and returned, but not cached.
            LOGGER.error("读取 GeoPackage 3dtiles 级别失败: {}", getName(), sqlEx);
            List<Integer> partial = new ArrayList<>(levelSet);
            partial.sort(Integer::compareTo);
            return partial;
        }

        List<Integer> levels = new ArrayList<>(levelSet);
        levels.sort(Integer::compareTo);
        tileMeta.setLevels(levels);
        // On an empty table the start and end levels keep their old values, and the empty list
        // that is cached makes the next call scan again.
        if (!levels.isEmpty()) {
            tileMeta.setStartLevel(levels.get(0));
            tileMeta.setEndLevel(levels.get(levels.size() - 1));
        }
        return levels;
    }

    @Override
    public Long getDataCount() {
        String sql = "select count(1) from " + quotedTableName();
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            // Returns null only on an SQL error, so callers can tell a failed count from an empty
            // table, which gives 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException sqlEx) {
            LOGGER.error("统计 GeoPackage 3dtiles 数据量失败: {}", getName(), sqlEx);
        }
        return null;
    }

    @Override
    public Long getDataSize() {
        String sql = "select sum(length(data)) from " + quotedTableName();
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            // On an empty table the sum is SQL NULL, which JDBC getLong turns into 0.
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException sqlEx) {
            LOGGER.error("统计 GeoPackage 3dtiles 存储大小失败: {}", getName(), sqlEx);
        }
        return null;
    }

    @Override
    public boolean existTile(int level, int row, int col) {
        // The whole blob is loaded just to test whether the tile is present.
        return getTile(level, row, col) != null;
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        // The lookup is an exact string match on "level/row/col", so a tile stored under a
        // "row_col_level" key is not found by its coordinates.
        return getTile(buildKey(level, row, col));
    }

    @Override
    public TileData getTile(String key) {
        String sql = "select key, data from " + quotedTableName() + " where key = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                TileData tile = new TileData();
                tile.setKey(rs.getString("key"));
                tile.setData(rs.getBytes("data"));
                // The format is always "3dtiles". Level, row and column keep the TileData defaults
                // when the stored key does not parse.
                tile.setFormat("3dtiles");

                Integer level = parseLevel(tile.getKey());
                Integer row = parseRow(tile.getKey());
                Integer col = parseCol(tile.getKey());
                if (level != null) {
                    tile.setLevel(level);
                }
                if (row != null) {
                    tile.setRow(row);
                }
                if (col != null) {
                    tile.setCol(col);
                }
                return tile;
            }
        } catch (SQLException sqlEx) {
            LOGGER.error("读取 GeoPackage 3dtiles 瓦片失败: {}", key, sqlEx);
        }
        return null;
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        return deleteByKey(buildKey(level, row, col));
    }

    @Override
    public boolean writeTile(TileData tileData, boolean overwrite) {
        // A tile with no data is rejected before any key is built or any query is run.
        if (tileData == null || tileData.getData() == null) {
            return false;
        }

        String key = tileData.getKey();
        if (key == null || key.trim().isEmpty()) {
            // A blank key is built from the coordinates and written back into the caller's
            // TileData, so the caller can see the key that was used.
            key = buildKey(tileData.getLevel(), tileData.getRow(), tileData.getCol());
            tileData.setKey(key);
        }

        // When overwrite is false, an existing row is detected with a separate read that runs
        // before the insert.
        if (!overwrite && getTile(key) != null) {
            return false;
        }

        String sql = "insert or replace into " + quotedTableName() + "(key, data) values (?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.setBytes(2, tileData.getData());
            statement.executeUpdate();
            // A tile at a level missing from the cached list empties the cache, so the next call
            // rescans.
            Integer level = parseLevel(key);
            List<Integer> cachedLevels = tileMeta.getLevels();
            // The cache is left alone when it is null or already holds the level. For example,
            // writing "6/0/0" while the cached list is [3, 4] empties the list.
            if (level != null && cachedLevels != null && !cachedLevels.contains(level)) {
                tileMeta.setLevels(new ArrayList<>());
            }
            return true;
        } catch (SQLException sqlEx) {
            LOGGER.error("写入 GeoPackage 3dtiles 瓦片失败: {}", key, sqlEx);
        }
        return false;
    }

    @Override
    public void setExtentFilter(MapExtent extent) {
        // GeoPackage 3dtiles 当前不实现空间范围过滤，接口保持兼容
    }

    @Override
    public void setGeometryFilter(IGeometry geometry) {
        // GeoPackage 3dtiles 当前不实现几何过滤，接口保持兼容
    }

    @Override
    public void resetReading() {
        // GeoPackage 3dtiles 当前不使用游标式读取模型，接口保持兼容
    }

    @Override
    public TileData nextTileData() {
        // Always returns null, so any loop that reads tiles this way ends at once.
        return null;
    }

    private boolean deleteByKey(String key) {
        String sql = "delete from " + quotedTableName() + " where key = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.executeUpdate();
            // Returns true whenever the statement runs, whether or not a row matched the key.
            return true;
        } catch (SQLException sqlEx) {
            LOGGER.error("删除 GeoPackage 3dtiles 瓦片失败: {}", key, sqlEx);
        }
        return false;
    }

    private String quotedTableName() {
        // 双引号转义，防止表名破坏 SQL 语句
        return "\"" + getName().replace("\"", "\"\"") + "\"";
    }

    private String buildKey(int level, int row, int col) {
        // For example, level 3, row 5 and column 7 give "3/5/7".
        return level + "/" + row + "/" + col;
    }

    private Integer parseLevel(String key) {
        String[] parts = splitKey(key);
        if (parts == null) {
            return null;
        }
        // A non-null result from splitKey always has exactly three parts, so the indexes used here
        // and in parseRow and parseCol are in range.
        return parseInteger(parts[0]);
    }

    private Integer parseRow(String key) {
        String[] parts = splitKey(key);
        if (parts == null) {
            return null;
        }
        return parseInteger(parts[1]);
    }

    private Integer parseCol(String key) {
        String[] parts = splitKey(key);
        if (parts == null) {
            return null;
        }
        return parseInteger(parts[2]);
    }

    /**
     * 拆分瓦片键：支持 "level/row/col" 形式，以及 "row_col_level" 形式（按 level、row、col 顺序返回）
     */
    private String[] splitKey(String key) {
        if (key == null) {
            return null;
        }
        // Backslashes are treated as slashes, so "3\5\7" becomes "3/5/7". The slash form is tried
        // first, and a key such as "5_7_3" falls through to the underscore split, which gives
        // level "3", row "5" and column "7".
        String normalized = key.replace('\\', '/');
        String[] parts = normalized.split("/");
        if (parts.length == 3) {
            return parts;
        }

        String[] underscoreParts = normalized.split("_");
        if (underscoreParts.length == 3) {
            return new String[]{underscoreParts[2], underscoreParts[0], underscoreParts[1]};
        }
        // Any other shape, such as "3/5" or a key with four parts, gives null, and every parser
        // then returns null.
        return null;
    }

    private Integer parseInteger(String value) {
        try {
            // Text that is not a number, including text with spaces around it such as " 3", throws
            // here and is turned into null instead of an error.
            return Integer.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }
}
