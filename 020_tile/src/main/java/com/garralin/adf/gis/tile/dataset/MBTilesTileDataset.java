/*
 * Stores tiles in an MBTiles SQLite database over the connection taken from its data source. Reads
 * go through the tiles table, while writes and deletes work on the map and images tables. Images
 * are keyed by an MD5 of their bytes, so identical tiles share one image row, and an image is
 * removed once no map row points at it. Metadata is cached here and saved through the data source,
 * and startWrite and commitWrite wrap a batch of writes in a data source transaction. Query
 * failures in these methods are logged and turned into false, null or a possibly empty list; a
 * malformed key passed to getTile by key throws.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.mbtiles.MBTilesTileDataSource;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.jdbc4.JDBC4ResultSet;

public class MBTilesTileDataset implements ITileDataset {
    private final static Logger logger = LoggerFactory.getLogger(MBTilesTileDataset.class);

    private final MBTilesTileDataSource dataSource;
    /**
     * Obtained once from the data source and shared by every query here; this class never closes
     * it.
     */
    private final Connection connection;
    private TileMeta tileMeta;

    public MBTilesTileDataset(MBTilesTileDataSource tileDataSource, TileMeta tileMeta) {
        this.dataSource = tileDataSource;
        this.tileMeta = tileMeta;
        this.connection = tileDataSource.getMBTilesConnection();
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
        return tileMeta.getTileType();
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
    public boolean updateTileMeta(TileMeta newTileMeta) {
        // The copy is saved through the data source first and replaces the cached metadata only
        // when that save reports success, so a failed save keeps the old metadata.
        TileMeta newMeta = new TileMeta();
        newMeta.copyFrom(newTileMeta);
        newMeta.setUpdateTime(new Date());
        if (this.dataSource.updateTileMeta(newMeta)) {
            this.tileMeta = newMeta;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<Integer> getAllLevels() {
        // Levels are derived from the table once, then served from the cached metadata.
        if (tileMeta.getLevels() == null) {
            List<Integer> levels = new ArrayList<>();
            // The list is cached only after the query succeeds, so a failed query is retried.
            String sql = "select min(zoom_level),max(zoom_level) from tiles";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    int minLevel = resultSet.getInt(1);
                    int maxLevel = resultSet.getInt(2);
                    // Every level between minimum and maximum is listed, gaps included: min 3 and
                    // max 5 give [3, 4, 5]. On an empty table both aggregates are SQL NULL, which
                    // getInt reads as 0, giving [0].
                    for (int level = minLevel; level <= maxLevel; level++) {
                        levels.add(level);
                    }
                }
                tileMeta.setLevels(levels);
            } catch (Exception ex) {
                logger.error("读取瓦片级别失败", ex);
            }
            return levels;
        } else {
            return tileMeta.getLevels();
        }
    }

    @Override
    public Long getDataCount() {
        return null;
    }

    @Override
    public Long getDataSize() {
        return null;
    }

    @Override
    public boolean existTile(int level, int row, int col) {
        String checkSql = String.format("select zoom_level from tiles where zoom_level=%d and tile_row=%d and tile_column=%d",
                level, row, col);
        try (PreparedStatement statement = connection.prepareStatement(checkSql)) {
            ResultSet resultSet = statement.executeQuery();
            // Any matching row counts; unlike getTile, the tile_data value itself is not checked.
            if (resultSet.next()) {
                return true;
            }
        } catch (Exception ex) {
            logger.error(String.format("读取瓦片失败【%d,%d,%d】", level, row, col), ex);
        }
        return false;
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        String sql = String.format("select * from tiles where zoom_level=%d and tile_row=%d and tile_column=%d",
                level, row, col);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                byte[] data = resultSet.getBytes("tile_data");
                // A row whose tile_data is null or zero-length is treated as no tile and falls
                // through to null.
                if (data != null && data.length > 0) {
                    TileData tileData = new TileData();
                    // Key format is row_col_level, the order getTile(String) parses back; row 5,
                    // col 7, level 3 gives '5_7_3'.
                    tileData.setKey(row + "_" + col + "_" + level);
                    tileData.setLevel(resultSet.getInt("zoom_level"));
                    tileData.setRow(resultSet.getInt("tile_row"));
                    tileData.setCol(resultSet.getInt("tile_column"));
                    // 瓦片表含 format 列时取该列，否则取元数据中的格式
                    boolean isExistsImageFormat = false;
                    // Column names come from the SQLite driver's own result set class; with any
                    // other result set, or three or fewer columns, the metadata format is used.
                    if (resultSet instanceof JDBC4ResultSet && ((JDBC4ResultSet) resultSet).cols.length > 3) {
                        for (String colName : ((JDBC4ResultSet) resultSet).cols) {
                            if ("format".equals(colName)) {
                                isExistsImageFormat = true;
                                break;
                            }
                        }
                    }
                    if (isExistsImageFormat) {
                        tileData.setFormat(resultSet.getString("format"));
                    } else {
                        tileData.setFormat(tileMeta.getDataFormat());
                    }
                    tileData.setData(data);
                    return tileData;
                }
            }
        } catch (Exception ex) {
            logger.error(String.format("读取瓦片失败【%d,%d,%d】", level, row, col), ex);
        }
        return null;
    }

    @Override
    public TileData getTile(String key) {
        // Parts map back as row, col, level, so '2_9_4' asks for level 4, row 2, col 9.
        // Non-numeric parts throw NumberFormatException, and any count other than three throws
        // IllegalArgumentException.
        String[] keySections = key.split("_");
        if (keySections.length != 3) {
            throw new IllegalArgumentException("key值不正确");
        } else {
            return this.getTile(
                    Integer.parseInt(keySections[2]),
                    Integer.parseInt(keySections[0]),
                    Integer.parseInt(keySections[1]));
        }
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        try {
            // 查询当前瓦片picId
            String csql = String.format("select tile_id from map where zoom_level=%d and tile_row=%d and tile_column=%d",
                    level, row, col);
            // Stays empty when no map row matches, so the check below treats a missing tile as
            // already deleted and returns true.
            String picId = "";
            try (PreparedStatement statement = connection.prepareStatement(csql)) {
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    picId = rs.getString("tile_id");
                }
            }
            if (picId == null || picId.isEmpty()) {
                return true;
            }
            // 删除
            String sqlMap = String.format("delete from map where zoom_level = %d and tile_column = %d and tile_row = %d",
                    level, col, row);
            try (PreparedStatement statementIndex = connection.prepareStatement(sqlMap)) {
                // The image is only considered for removal when a map row was actually deleted.
                if (statementIndex.executeUpdate() > 0) {
                    // 查询当前picId是否有其他引用
                    csql = "select tile_id from map where tile_id = ?";
                    try (PreparedStatement statement = connection.prepareStatement(csql)) {
                        statement.setString(1, picId);
                        ResultSet rs = statement.executeQuery();
                        // An image is shared by every map row with the same content hash, so its
                        // row is deleted only when no other map row still refers to it.
                        if (!rs.next()) {
                            sqlMap = "delete from images where tile_id = ?";
                            try (PreparedStatement statementImages = connection.prepareStatement(sqlMap)) {
                                statementImages.setString(1, picId);
                                statementImages.executeUpdate();
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            logger.error(String.format("删除瓦片失败【%d,%d,%d】", level, row, col), ex);
            return false;
        }
    }

    @Override
    public boolean writeTile(TileData tileData, boolean overwrite) {
        byte[] data = tileData.getData();
        int level = tileData.getLevel();
        int row = tileData.getRow();
        int col = tileData.getCol();
        // With overwrite false, an existing tile is left untouched and still reported as success.
        if (!overwrite && this.existTile(level, row, col)) {
            return true;
        }
        try {
            // Clearing the old map row first lets its image be released if nothing else uses it;
            // the result is not checked, and the insert proceeds either way.
            this.deleteTile(level, row, col);
            // Identical bytes produce the same id, so repeated tiles reuse one images row instead
            // of storing the blob again.
            String id = computeMd5(data);
            if (!hasImage(id)) {
                try (PreparedStatement statement = connection.prepareStatement("insert into images(tile_data,tile_id) values (?,?)")) {
                    statement.setBinaryStream(1, new ByteArrayInputStream(data), data.length);
                    statement.setString(2, id);
                    statement.executeUpdate();
                }
            }
            // Values are bound by position, so their order here (level, col, row, tile id, 0,
            // format) must match the column order of the map table.
            try (PreparedStatement statement = connection.prepareStatement("insert into map values (?,?,?,?,?,?)")) {
                statement.setInt(1, level);
                statement.setInt(2, col);
                statement.setInt(3, row);
                statement.setString(4, id);
                statement.setInt(5, 0);
                statement.setString(6, tileData.getFormat());
                statement.executeUpdate();
            }
            return true;
        } catch (Exception ex) {
            logger.error(String.format("写入瓦片失败【%d,%d,%d】", level, row, col), ex);
            return false;
        }
    }

    @Override
    public void startWrite() {
        // Pair each startWrite with commitWrite; passing save as false rolls back the writes made
        // since startWrite through the data source.
        this.dataSource.beginTransaction();
    }

    @Override
    public void commitWrite(boolean save) {
        if (save) {
            this.dataSource.commitTransaction();
        } else {
            this.dataSource.rollbackTransaction();
        }
    }

    /**
     * True as soon as any images row has this id.
     */
    private Boolean hasImage(String id) throws SQLException {
        String preSql = "SELECT tile_id FROM images where tile_id = ?";
        try (PreparedStatement statement = connection.prepareStatement(preSql)) {
            statement.setString(1, id);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hex form of the 16-byte MD5 digest; each byte becomes two characters, so ids are 32
     * characters long.
     */
    private String computeMd5(byte[] source) throws NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("MD5");//参数MD5代表采用MD5算法计算
        byte[] bytes = instance.digest(source);//生成MD5算法摘要值
        StringBuilder buf = new StringBuilder();
        for (byte aByte : bytes) {
            buf.append(String.format("%2x", aByte));
        }
        return buf.toString();
    }

}
