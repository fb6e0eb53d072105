package com.garralin.adf.gis.tile.gpkg;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.Gpkg3dTileDataset;
import com.garralin.adf.gis.tile.dataset.GpkgTileDataset;
import com.garralin.adf.gis.tile.meta.LODInfo;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.adf.gis.tile.meta.SpatialReference;
import com.garralin.adf.gis.tile.meta.TileRange;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.meta.TileTransform;
import com.garralin.adf.gis.tile.meta.YAxis;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GeoPackage 数据源实现。
 * 支持 GeoPackage 瓦片以及 atlas_3dtiles 扩展。
 */
public class GpkgTileDataSource implements ITileDataSource {
    private static final Logger logger = LoggerFactory.getLogger(GpkgTileDataSource.class);

    /**
     * Loaded by name in connect() before the JDBC URL is opened.
     */
    static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    /** GeoPackage 规范中的 application_id，十六进制 0x47504B47 对应 GPKG。 */
    static final int APPLICATION_ID = 0x47504B47;
    /**
     * Written into the file header by applyPragmas() on every connect.
     */
    static final int USER_VERSION = 10400;
    /**
     * data_type value that openDataset maps to a raster dataset, compared case-insensitively.
     */
    static final String TILES_DATA_TYPE = "tiles";
    /**
     * Written as gpkg_contents.data_type for Model3DTile datasets. Reads also accept
     * DATA_TYPE_3DTILES, so is3DTilesType and has3DTilesDatasets treat both spellings as 3D.
     */
    static final String ATLAS_DATA_TYPE = "atlas_3dtiles";
    /**
     * Stored in F_TileType of the extension table and accepted as a 3D data_type on read.
     */
    static final String DATA_TYPE_3DTILES = "3dtiles";
    /**
     * Default 3D data format, used when neither the meta nor the stored extension row supplies
     * one.
     */
    static final String FORMAT_3DTILES = "3dtiles";
    /**
     * extension_name used for every gpkg_extensions row this class registers or deletes.
     */
    static final String ATLAS_3DTILES_NAME = "atlas_3dtiles";
    static final String EXTENSION_DEFINITION_URN = "urn:example:geopackage:extension:atlas_3dtiles:1.0";
    /**
     * Holds one row per 3D dataset, keyed by F_TableName. It is created only when a 3D dataset is
     * created or updated, so it can be absent, and the delete helpers check for it first.
     */
    static final String ATLAS_EXTENSION_TABLE = "gpkgext_atlas_3dtiles";

    /**
     * Compared as a prefix of the tile bytes in detectImageFormat; a match yields "png".
     */
    private static final byte[] PNG_SIGNATURE = new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Fixed at construction; its absolute path is both the JDBC target and the connection string.
     */
    private final File file;
    /**
     * Null until connect() succeeds and again after close(). Most query methods call it directly
     * with no null check, so connect() must have run.
     */
    private Connection connection;
    /**
     * Set only by beginTransaction and cleared by commit, rollback and close. getInTransaction
     * also requires auto-commit to be off, so this flag alone does not decide the state.
     */
    private boolean inTransaction = false;

    public GpkgTileDataSource(String tileFile) {
        this.file = new File(tileFile);
    }

    /**
     * Returns the shared connection itself, so statements run on it join any transaction opened
     * here.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * The flag and the driver's auto-commit state must agree. If auto-commit was turned back on
     * elsewhere, this reports false and commit and rollback refuse to run. A failing driver query
     * also counts as no transaction.
     */
    boolean getInTransaction() {
        try {
            return connection != null && inTransaction && connection.getAutoCommit() == false;
        } catch (SQLException e) {
            logger.error("查询事务状态失败", e);
            return false;
        }
    }

    @SneakyThrows
    public void beginTransaction() {
        try {
            if (connection == null) {
                throw new RuntimeException("连接未打开");
            }
            if (getInTransaction()) {
                throw new RuntimeException("不能嵌套事务！");
            }
            connection.setAutoCommit(false);
            inTransaction = true;
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Commits, then turns auto-commit back on so later statements run one at a time. Throws when
     * no transaction is open.
     */
    @SneakyThrows
    public void commitTransaction() {
        try {
            if (!getInTransaction()) {
                throw new RuntimeException("事务未开启");
            }
            connection.commit();
            connection.setAutoCommit(true);
            inTransaction = false;
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Rolls back and turns auto-commit back on. It throws when no transaction is open, which is
     * why failure paths call rollbackQuietly instead.
     */
    @SneakyThrows
    public void rollbackTransaction() {
        try {
            if (!getInTransaction()) {
                throw new RuntimeException("事务未开启");
            }
            connection.rollback();
            connection.setAutoCommit(true);
            inTransaction = false;
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public String getConnectionString() {
        return file.getAbsolutePath();
    }

    @Override
    @SneakyThrows
    public boolean connect() {
        try {
            if (connection != null && !connection.isClosed()) {
                return true;
            }
        } catch (SQLException e) {
            logger.error("检查 GeoPackage 连接状态失败", e);
        }
        try {
            // SQLite creates the database file on open but not its missing parent directories, so
            // those are created first.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Loading the class registers the SQLite driver with DriverManager.
            Class.forName(SQLITE_DRIVER);
            connection = DriverManager.getConnection("jdbc:sqlite:" + getConnectionString());
            applyPragmas();
            createCoreTables();
            return true;
        } catch (ClassNotFoundException | SQLException e) {
            throw e;
        }
    }

    /**
     * Clears the field and the transaction flag even when closing fails, so a later connect()
     * opens a fresh connection.
     */
    @Override
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("关闭 GeoPackage 连接失败", e);
        } finally {
            connection = null;
            inTransaction = false;
        }
    }

    @Override
    public List<ITileDataset> getDatasets() {
        return getDatasets((TileType[]) null);
    }

    /**
     * Reads rows in table_name order. Rows whose data_type is neither tiles nor a 3D type, or
     * whose metadata cannot be read, are skipped. A null or empty type array keeps every remaining
     * dataset. On a SQL error, the datasets gathered so far are returned after logging.
     */
    @Override
    public List<ITileDataset> getDatasets(TileType... eTypes) {
        List<ITileDataset> datasets = new ArrayList<>();
        String sql = "select table_name, data_type from gpkg_contents order by table_name";
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ITileDataset dataset = openDataset(rs.getString("table_name"), rs.getString("data_type"));
                if (dataset == null) {
                    continue;
                }
                if (eTypes == null || eTypes.length == 0 || Arrays.asList(eTypes).contains(dataset.getType())) {
                    datasets.add(dataset);
                }
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 数据集列表失败", e);
        }
        return datasets;
    }

    /**
     * A null or blank name selects the first table by name; any other name must match table_name
     * exactly. Returns null when nothing matches, the type is unsupported or the query fails.
     */
    @Override
    public ITileDataset getDataset(String name) {
        boolean all = name == null || name.trim().isEmpty();
        String sql = all
                ? "select table_name, data_type from gpkg_contents order by table_name limit 1"
                : "select table_name, data_type from gpkg_contents where table_name = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (!all) {
                ps.setString(1, name);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return openDataset(rs.getString("table_name"), rs.getString("data_type"));
                }
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 数据集失败: {}", name, e);
        }
        return null;
    }

    /**
     * Validates the name and refuses a name that getDataset already finds. It then fills defaults
     * on a separate TileMeta and writes all rows in one transaction, returning the dataset as
     * re-read from the file. IllegalArgumentException keeps its type; other failures roll back and
     * are wrapped in RuntimeException.
     */
    @Override
    public ITileDataset createDataset(TileMeta tileMeta) {
        if (tileMeta == null || tileMeta.getName() == null || tileMeta.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("数据集名称不能为空");
        }

        String tableName = validateIdentifier(tileMeta.getName());
        if (getDataset(tableName) != null) {
            throw new RuntimeException("数据集已存在: " + tableName);
        }

        TileMeta meta = new TileMeta();
        // Working on a copy keeps the caller's meta free of the name, alias, schema, type and time
        // defaults set below.
        meta.copyFrom(tileMeta);
        meta.setName(tableName);
        if (meta.getAliasName() == null || meta.getAliasName().trim().isEmpty()) {
            meta.setAliasName(tableName);
        }
        if (meta.getTileSchema() == null) {
            // A clone, so the shared default schema is not changed through this meta.
            meta.setTileSchema(TileSchema.Tianditu.clone());
        }
        if (meta.getTileType() == null || meta.getTileType() == TileType.Unknown) {
            meta.setTileType(TileType.RasterTile);
        }
        meta.setUpdateTime(new Date());

        // 栅格数据必须先转换成标准矩阵集，这样用户通过 TileMeta 传入的范围和级别会在创建阶段被校验。
        MatrixSetInfo matrixSetInfo = meta.getTileType() == TileType.RasterTile ? buildMatrixSetInfo(meta) : null;
        try {
            beginTransaction();
            // The order follows the enforced foreign keys. The spatial reference row must exist
            // before gpkg_contents points at it, and the contents row must exist before the
            // matrix, matrix set and extension rows that reference its table_name.
            writeSpatialRef(meta.getTileSchema().getSpatialReference());
            writeContents(meta);
            if (meta.getTileType() == TileType.Model3DTile) {
                // Extension tables are created here on demand, so a file that holds only rasters
                // never gets them.
                createExtensionTables();
                create3DTilesTable(tableName);
                write3DTilesMeta(meta);
            } else {
                createTileTable(tableName);
                writeTileMatrixSet(meta, matrixSetInfo);
            }
            commitTransaction();
            // Goes through openDataset, so the returned object reflects what the file now holds
            // rather than the input meta.
            return getDataset(tableName);
        } catch (IllegalArgumentException e) {
            rollbackQuietly();
            throw e;
        } catch (Exception e) {
            rollbackQuietly();
            throw new RuntimeException("创建 GeoPackage 数据集失败: " + tableName, e);
        }
    }

    /**
     * Does nothing for a blank name or an unknown table. Otherwise it drops the data table and its
     * tile index, then deletes the metadata rows, all in one transaction. Any failure rolls back
     * and is wrapped in RuntimeException.
     */
    @Override
    public void deleteDataset(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }

        String dataType = queryDataType(name);
        if (dataType == null) {
            return;
        }

        try {
            beginTransaction();
            try (Statement st = connection.createStatement()) {
                // "if exists" lets a 3D table, which never had the tile index, go through the same
                // two statements.
                st.execute("drop table if exists " + quoteIdentifier(name));
                st.execute("drop index if exists " + quoteIdentifier(indexName(name)));
            }
            // Rows that reference gpkg_contents.table_name are removed before the contents row
            // itself, as the enforced foreign keys require. deleteMetaRow skips any table the file
            // does not have.
            deleteMetaRow("gpkg_tile_matrix", name);
            deleteMetaRow("gpkg_tile_matrix_set", name);
            deleteMetaRow(ATLAS_EXTENSION_TABLE, name);
            deleteMetaRow("gpkg_contents", name);
            // Removes the per-table registration that registerExtensions wrote for this dataset.
            deleteExtensionRow(name, null, ATLAS_3DTILES_NAME);
            deleteExtensionRow(name, null, ATLAS_3DTILES_NAME);
            // has3DTilesDatasets runs after this dataset's contents row is gone, so it counts only
            // the remaining datasets. When none remain, the shared registrations for the contents
            // column and the extension table are removed.
            if (is3DTilesType(dataType) && !has3DTilesDatasets()) {
                deleteExtensionRow("gpkg_contents", "data_type", ATLAS_3DTILES_NAME);
                deleteExtensionRow(ATLAS_EXTENSION_TABLE, null, ATLAS_3DTILES_NAME);
                deleteExtensionRow("gpkg_contents", "data_type", ATLAS_3DTILES_NAME);
                deleteExtensionRow(ATLAS_EXTENSION_TABLE, null, ATLAS_3DTILES_NAME);
            }
            commitTransaction();
        } catch (Exception e) {
            rollbackQuietly();
            throw new RuntimeException("删除 GeoPackage 数据集失败: " + name, e);
        }
    }

    /**
     * Rewrites the metadata of an existing dataset, filling fields left blank in the argument from
     * what is stored. Returns false for a blank name or a failed write. Raster extent or level
     * problems found by buildMatrixSetInfo are thrown as IllegalArgumentException before any
     * transaction starts. Unlike createDataset, it creates no data table.
     */
    public boolean updateTileMeta(TileMeta tileMeta) {
        if (tileMeta == null || tileMeta.getName() == null || tileMeta.getName().trim().isEmpty()) {
            return false;
        }
        TileMeta meta = new TileMeta();
        meta.copyFrom(tileMeta);
        meta.setName(validateIdentifier(meta.getName()));
        if (meta.getAliasName() == null || meta.getAliasName().trim().isEmpty()) {
            meta.setAliasName(meta.getName());
        }
        meta.setUpdateTime(new Date());
        if (meta.getTileType() == null || meta.getTileType() == TileType.Unknown) {
            // An unset type is taken from the stored data_type: a 3D value gives Model3DTile, and
            // anything else, including a missing row, gives RasterTile. This must precede
            // fillMissingMeta, which chooses its reader by type.
            meta.setTileType(is3DTilesType(queryDataType(meta.getName())) ? TileType.Model3DTile : TileType.RasterTile);
        }
        fillMissingMeta(meta);

        MatrixSetInfo matrixSetInfo = meta.getTileType() == TileType.RasterTile ? buildMatrixSetInfo(meta) : null;
        try {
            beginTransaction();
            writeSpatialRef(meta.getTileSchema().getSpatialReference());
            writeContents(meta);
            if (meta.getTileType() == TileType.Model3DTile) {
                createExtensionTables();
                write3DTilesMeta(meta);
            } else {
                // writeTileMatrixSet replaces all level rows, so levels dropped from the meta also
                // disappear from gpkg_tile_matrix.
                writeTileMatrixSet(meta, matrixSetInfo);
            }
            commitTransaction();
            return true;
        } catch (Exception e) {
            rollbackQuietly();
            logger.error("更新 GeoPackage 数据集元数据失败: {}", meta.getName(), e);
            return false;
        }
    }

    /**
     * Does nothing when the level row already exists. Only the new level's gpkg_tile_matrix row is
     * inserted, unless the new level is the lowest, in which case the matrix set and all level rows
     * are rewritten. The caller's meta is updated only after the writes succeed.
     */
    public void addLevel(TileMeta tileMeta, int level) {
        if (tileMeta == null || tileMeta.getName() == null) {
            return;
        }
        if (hasTileMatrixLevel(tileMeta.getName(), level)) {
            return;
        }
        // Example: levels [5, 6] plus level 4 become [4, 5, 6], with start 4 and end 6. Levels [5,
        // 6] plus level 7 become [5, 6, 7], and the start stays 5.
        TileMeta meta = tileMeta.clone();
        if (meta.getLevels() == null) {
            meta.setLevels(new ArrayList<Integer>());
        }
        if (!meta.getLevels().contains(level)) {
            meta.getLevels().add(level);
        }
        meta.getLevels().sort(Integer::compareTo);
        meta.setStartLevel(meta.getLevels().get(0));
        meta.setEndLevel(meta.getLevels().get(meta.getLevels().size() - 1));

        // Every level's matrix size comes from the start level's cover extent, so a single
        // inserted row matches the rows already stored. A validation failure here throws
        // IllegalArgumentException before anything is written.
        MatrixSetInfo matrixSetInfo = buildMatrixSetInfo(meta);
        // A new lowest level moves the start-level cover extent, so the matrix set bounds and every
        // level's matrix size are rewritten with it.
        boolean newStart = meta.getStartLevel() == level;
        // Only the full rewrite needs a transaction. When the caller already holds one, the writes
        // join it and the caller decides whether to commit. A single-row insert runs in whatever
        // mode the connection is currently in.
        boolean ownTransaction = newStart && !getInTransaction();
        try {
            if (ownTransaction) {
                beginTransaction();
            }
            if (newStart) {
                writeTileMatrixSet(meta, matrixSetInfo);
            } else {
                // findLevel cannot miss here, because the level was added to the meta's levels
                // before buildMatrixSetInfo ran.
                insertTileMatrix(matrixSetInfo.findLevel(level));
            }
            if (ownTransaction) {
                commitTransaction();
            }
            tileMeta.setLevels(new ArrayList<>(meta.getLevels()));
            tileMeta.setStartLevel(meta.getStartLevel());
            tileMeta.setEndLevel(meta.getEndLevel());
        } catch (SQLException e) {
            if (ownTransaction) {
                rollbackQuietly();
            }
            throw new RuntimeException("补充 GeoPackage 级别元数据失败", e);
        }
    }

    /**
     * Chooses the reader by data_type, case-insensitively. Any other type, or metadata that cannot
     * be read, yields null, and the listing methods skip that row.
     */
    private ITileDataset openDataset(String tableName, String dataType) {
        if (TILES_DATA_TYPE.equalsIgnoreCase(dataType)) {
            TileMeta tileMeta = readTileMeta(tableName);
            return tileMeta == null ? null : new GpkgTileDataset(this, tileMeta);
        }
        if (is3DTilesType(dataType)) {
            TileMeta tileMeta = read3DTilesMeta(tableName);
            return tileMeta == null ? null : new Gpkg3dTileDataset(this, tileMeta);
        }
        return null;
    }

    /**
     * Builds raster metadata from three tables: bounds and spatial reference from gpkg_contents,
     * origin from gpkg_tile_matrix_set, and levels from gpkg_tile_matrix. Returns null when the
     * contents row is missing or the level query fails.
     */
    private TileMeta readTileMeta(String tableName) {
        TileMeta meta = readContentsMeta(tableName);
        if (meta == null) {
            return null;
        }
        meta.setTileType(TileType.RasterTile);
        readTileMatrixSetMeta(tableName, meta);

        try (PreparedStatement ps = connection.prepareStatement(
                "select zoom_level, matrix_width, matrix_height, tile_width, tile_height, pixel_x_size, pixel_y_size " +
                        "from gpkg_tile_matrix where table_name = ? order by zoom_level")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                List<Integer> levels = new ArrayList<>();
                List<LODInfo> lodInfos = new ArrayList<>();
                TileSchema schema = meta.getTileSchema();
                while (rs.next()) {
                    int level = rs.getInt("zoom_level");
                    levels.add(level);
                    // The schema is new on each read, so width and height come from the lowest
                    // level's row. The tile sizes of the other levels are not compared.
                    if (schema.getWidth() == null) {
                        schema.setWidth(rs.getInt("tile_width"));
                    }
                    if (schema.getHeight() == null) {
                        schema.setHeight(rs.getInt("tile_height"));
                    }
                    LODInfo lod = new LODInfo();
                    lod.setLevelID(level);
                    // Only pixel_x_size becomes the resolution; pixel_y_size is not read back.
                    lod.setResolution(rs.getDouble("pixel_x_size"));
                    lodInfos.add(lod);
                }
                meta.setLevels(levels);
                // Rows are ordered by zoom_level, so the first and last give the start and end
                // levels. With no rows, levels is an empty list and start and end stay unset.
                if (!levels.isEmpty()) {
                    meta.setStartLevel(levels.get(0));
                    meta.setEndLevel(levels.get(levels.size() - 1));
                }
                if (!lodInfos.isEmpty()) {
                    schema.setLodInfos(lodInfos);
                }
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 栅格元数据失败: {}", tableName, e);
            return null;
        }
        return meta;
    }

    /**
     * Starts from gpkg_contents and, when the extension table has a row for the table, takes
     * alias, data format, version, tag and bounds from it. Without that row, the contents values
     * and the default format remain. SQL errors, including a missing extension table, give null.
     */
    private TileMeta read3DTilesMeta(String tableName) {
        TileMeta meta = readContentsMeta(tableName);
        if (meta == null) {
            return null;
        }
        meta.setTileType(TileType.Model3DTile);
        meta.setDataFormat(FORMAT_3DTILES);

        String sql = "select F_TableDatasetName, F_DataType, F_CoordinateSystem, F_Version, F_Xmax, F_Xmin, F_Ymax, F_Ymin, " +
                "F_Tag from " + ATLAS_EXTENSION_TABLE + " where F_TableName = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String aliasName = rs.getString("F_TableDatasetName");
                    if (aliasName != null && !aliasName.isEmpty()) {
                        meta.setAliasName(aliasName);
                    }
                    String dataFormat = rs.getString("F_DataType");
                    if (dataFormat != null && !dataFormat.isEmpty()) {
                        meta.setDataFormat(dataFormat);
                    }
                    meta.setVersion(rs.getString("F_Version"));
                    meta.setTag(rs.getString("F_Tag"));
                    // Bounds are copied even when null, so an extension row with empty bounds
                    // clears the bounds read from gpkg_contents.
                    meta.setXmax(getNullableDouble(rs, "F_Xmax"));
                    meta.setXmin(getNullableDouble(rs, "F_Xmin"));
                    meta.setYmax(getNullableDouble(rs, "F_Ymax"));
                    meta.setYmin(getNullableDouble(rs, "F_Ymin"));
                }
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 3dtiles 元数据失败: {}", tableName, e);
            return null;
        }
        return meta;
    }

    /**
     * Returns the contents row as a TileMeta with a fresh schema. srs_id is read with getInt, so a
     * NULL becomes 0 and is resolved through loadSpatialReference(0).
     */
    private TileMeta readContentsMeta(String tableName) {
        String sql = "select identifier, description, min_x, min_y, max_x, max_y, srs_id from gpkg_contents where table_name = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                TileMeta meta = new TileMeta();
                meta.setName(tableName);
                meta.setAliasName(rs.getString("identifier"));
                meta.setXmin(getNullableDouble(rs, "min_x"));
                meta.setYmin(getNullableDouble(rs, "min_y"));
                meta.setXmax(getNullableDouble(rs, "max_x"));
                meta.setYmax(getNullableDouble(rs, "max_y"));
                int srid = rs.getInt("srs_id");
                TileSchema schema = new TileSchema();
                schema.setSpatialReference(loadSpatialReference(srid));
                // Every dataset read here gets YAxis.OSM, because the stored tables carry no axis
                // direction.
                schema.setYaxis(YAxis.OSM);
                meta.setTileSchema(schema);
                return meta;
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 内容元数据失败: {}", tableName, e);
            return null;
        }
    }

    /**
     * Sets the schema origin to the matrix set's top-left corner (min_x, max_y). A spatial
     * reference already loaded from the contents row is kept.
     */
    private void readTileMatrixSetMeta(String tableName, TileMeta tileMeta) {
        String sql = "select min_x, min_y, max_x, max_y, srs_id from gpkg_tile_matrix_set where table_name = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    TileSchema schema = tileMeta.getTileSchema();
                    if (schema == null) {
                        schema = new TileSchema();
                        tileMeta.setTileSchema(schema);
                    }
                    schema.setOriginX(getNullableDouble(rs, "min_x"));
                    schema.setOriginY(getNullableDouble(rs, "max_y"));
                    if (schema.getSpatialReference() == null) {
                        schema.setSpatialReference(loadSpatialReference(rs.getInt("srs_id")));
                    }
                    schema.setYaxis(YAxis.OSM);
                } else if (tileMeta.getTileSchema() != null) {
                    // 缺少矩阵集时以内容表范围的左上角作为原点。
                    tileMeta.getTileSchema().setOriginX(tileMeta.getXmin());
                    tileMeta.getTileSchema().setOriginY(tileMeta.getYmax());
                }
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 栅格矩阵集元数据失败: {}", tableName, e);
        }
    }

    /**
     * Uses "if not exists", so reopening an existing file leaves its tables and rows untouched.
     * The default spatial references are then added with insert-or-ignore.
     */
    private void createCoreTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("create table if not exists gpkg_spatial_ref_sys (" +
                    "srs_name text not null, " +
                    "srs_id integer not null primary key, " +
                    "organization text not null, " +
                    "organization_coordsys_id integer not null, " +
                    "definition text not null, " +
                    "description text)");
            st.execute("create table if not exists gpkg_contents (" +
                    "table_name text not null primary key, " +
                    "data_type text not null, " +
                    "identifier text unique, " +
                    "description text not null default '', " +
                    "last_change datetime not null default (strftime('%Y-%m-%dT%H:%M:%fZ','now')), " +
                    "min_x double, min_y double, max_x double, max_y double, " +
                    "srs_id integer, " +
                    "constraint fk_gc_r_srs_id foreign key (srs_id) references gpkg_spatial_ref_sys(srs_id))");
            st.execute("create table if not exists gpkg_tile_matrix_set (" +
                    "table_name text not null primary key, " +
                    "srs_id integer not null, " +
                    "min_x double not null, min_y double not null, " +
                    "max_x double not null, max_y double not null, " +
                    "constraint fk_gtms_table_name foreign key (table_name) references gpkg_contents(table_name), " +
                    "constraint fk_gtms_srs foreign key (srs_id) references gpkg_spatial_ref_sys(srs_id))");
            // The check constraints reject zero or negative sizes on insert. computeMatrixSize and
            // getResolution already refuse such values before any write.
            st.execute("create table if not exists gpkg_tile_matrix (" +
                    "table_name text not null, " +
                    "zoom_level integer not null, " +
                    "matrix_width integer not null, " +
                    "matrix_height integer not null, " +
                    "tile_width integer not null, " +
                    "tile_height integer not null, " +
                    "pixel_x_size double not null, " +
                    "pixel_y_size double not null, " +
                    "constraint pk_ttm primary key (table_name, zoom_level), " +
                    "constraint fk_tmm_table_name foreign key (table_name) references gpkg_contents(table_name), " +
                    "constraint ck_tmm_matrix_width check (matrix_width > 0), " +
                    "constraint ck_tmm_matrix_height check (matrix_height > 0), " +
                    "constraint ck_tmm_tile_width check (tile_width > 0), " +
                    "constraint ck_tmm_tile_height check (tile_height > 0), " +
                    "constraint ck_tmm_pixel_x_size check (pixel_x_size > 0), " +
                    "constraint ck_tmm_pixel_y_size check (pixel_y_size > 0))");
        }
        insertDefaultSrs();
    }

    private void applyPragmas() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("PRAGMA foreign_keys = ON");
            st.execute("PRAGMA application_id = " + APPLICATION_ID);
            st.execute("PRAGMA user_version = " + USER_VERSION);
        }
    }

    /**
     * The unique constraint on (table_name, column_name, extension_name) is what the
     * insert-or-replace in insertExtension conflicts on.
     */
    private void createExtensionTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("create table if not exists gpkg_extensions (" +
                    "table_name text, column_name text, extension_name text not null, definition text not null, scope text not null, " +
                    "unique(table_name, column_name, extension_name))");
            st.execute("create table if not exists " + ATLAS_EXTENSION_TABLE + " (" +
                    "F_TableName text not null primary key, " +
                    "F_TableDatasetName text, " +
                    "F_TileType text, " +
                    "F_DataType text, " +
                    "F_CoordinateSystem text, " +
                    "F_InputTime text, " +
                    "F_Version text, " +
                    "F_Xmax double, F_Xmin double, F_Ymax double, F_Ymin double, " +
                    "F_Tag text, " +
                    "constraint fk_atlas_3dtiles_table_name foreign key (F_TableName) references gpkg_contents(table_name))");
        }
    }

    /**
     * The table name is quoted after validation. The unique index on level, column and row lets
     * each tile position hold at most one blob.
     */
    private void createTileTable(String tableName) throws SQLException {
        String sql = "create table if not exists " + quoteIdentifier(tableName) + " (" +
                "id integer primary key autoincrement, " +
                "zoom_level integer not null, " +
                "tile_column integer not null, " +
                "tile_row integer not null, " +
                "tile_data blob not null)";
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
            st.execute("create unique index if not exists " + quoteIdentifier(indexName(tableName)) +
                    " on " + quoteIdentifier(tableName) + " (zoom_level, tile_column, tile_row)");
        }
    }

    /**
     * 3D content is kept as one blob per text key, and the key is the primary key.
     */
    private void create3DTilesTable(String tableName) throws SQLException {
        String sql = "create table if not exists " + quoteIdentifier(tableName) + " (" +
                "key text not null primary key, " +
                "data blob not null)";
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Insert-or-replace keyed on table_name, so the same call serves both create and update. The
     * description is always written empty, and the identifier falls back to the table name. srs_id
     * comes from getSrid, which picks the same id that writeSpatialRef inserted, so the enforced
     * foreign key holds.
     */
    private void writeContents(TileMeta tileMeta) throws SQLException {
        String sql = "insert or replace into gpkg_contents(" +
                "table_name, data_type, identifier, description, last_change, min_x, min_y, max_x, max_y, srs_id) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int srs = getSrid(tileMeta);
            ps.setString(1, tileMeta.getName());
            ps.setString(2, tileMeta.getTileType() == TileType.Model3DTile ? ATLAS_DATA_TYPE : TILES_DATA_TYPE);
            ps.setString(3, defaultIfBlank(tileMeta.getAliasName(), tileMeta.getName()));
            ps.setString(4, "");
            ps.setString(5, formatTimestamp(tileMeta.getUpdateTime()));
            bindNullableDouble(ps, 6, tileMeta.getXmin());
            bindNullableDouble(ps, 7, tileMeta.getYmin());
            bindNullableDouble(ps, 8, tileMeta.getXmax());
            bindNullableDouble(ps, 9, tileMeta.getYmax());
            ps.setInt(10, srs);
            ps.executeUpdate();
        }
    }

    /**
     * Replaces the whole matrix definition. The old set and level rows are deleted first so stale
     * levels do not remain, then the bounds and one gpkg_tile_matrix row per level are inserted.
     */
    private void writeTileMatrixSet(TileMeta tileMeta, MatrixSetInfo matrixSetInfo) throws SQLException {
        deleteMetaRow("gpkg_tile_matrix_set", tileMeta.getName());
        deleteMetaRow("gpkg_tile_matrix", tileMeta.getName());
        String matrixSetSql = "insert or replace into gpkg_tile_matrix_set(" +
                "table_name, srs_id, min_x, min_y, max_x, max_y) values (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(matrixSetSql)) {
            ps.setString(1, tileMeta.getName());
            ps.setInt(2, getSrid(tileMeta));
            ps.setDouble(3, matrixSetInfo.minX);
            ps.setDouble(4, matrixSetInfo.minY);
            ps.setDouble(5, matrixSetInfo.maxX);
            ps.setDouble(6, matrixSetInfo.maxY);
            ps.executeUpdate();
        }
        for (MatrixLevelInfo levelInfo : matrixSetInfo.levelInfos) {
            insertTileMatrix(levelInfo);
        }
    }

    /**
     * Registers the extension rows first, then upserts the single extension-table row. The stored
     * coordinate system is the WKT of the schema's spatial reference, or null when there is none.
     */
    private void write3DTilesMeta(TileMeta tileMeta) throws SQLException {
        registerExtensions(tileMeta.getName());
        String sql = "insert or replace into " + ATLAS_EXTENSION_TABLE + "(" +
                "F_TableName, F_TableDatasetName, F_TileType, F_DataType, F_CoordinateSystem, F_InputTime, F_Version, " +
                "F_Xmax, F_Xmin, F_Ymax, F_Ymin, F_Tag) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tileMeta.getName());
            ps.setString(2, defaultIfBlank(tileMeta.getAliasName(), tileMeta.getName()));
            ps.setString(3, DATA_TYPE_3DTILES);
            ps.setString(4, defaultIfBlank(tileMeta.getDataFormat(), FORMAT_3DTILES));
            ps.setString(5, getWkt2(tileMeta));
            ps.setString(6, formatTimestamp(tileMeta.getUpdateTime()));
            ps.setString(7, tileMeta.getVersion());
            bindNullableDouble(ps, 8, tileMeta.getXmax());
            bindNullableDouble(ps, 9, tileMeta.getXmin());
            bindNullableDouble(ps, 10, tileMeta.getYmax());
            bindNullableDouble(ps, 11, tileMeta.getYmin());
            ps.setString(12, tileMeta.getTag());
            ps.executeUpdate();
        }
    }

    /**
     * Three registrations: the data_type column of gpkg_contents, the extension table, and the
     * dataset table itself.
     */
    private void registerExtensions(String tableName) throws SQLException {
        insertExtension("gpkg_contents", "data_type", ATLAS_3DTILES_NAME, EXTENSION_DEFINITION_URN, "read-write");
        insertExtension(ATLAS_EXTENSION_TABLE, null, ATLAS_3DTILES_NAME, EXTENSION_DEFINITION_URN, "read-write");
        insertExtension(tableName, null, ATLAS_3DTILES_NAME, EXTENSION_DEFINITION_URN, "read-write");
    }

    /**
     * Null table and column names are bound explicitly as SQL NULL.
     */
    private void insertExtension(String tableName, String columnName, String extensionName, String definition, String scope) throws SQLException {
        String sql = "insert or replace into gpkg_extensions(table_name, column_name, extension_name, definition, scope) values (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (tableName == null) {
                ps.setNull(1, Types.VARCHAR);
            } else {
                ps.setString(1, tableName);
            }
            if (columnName == null) {
                ps.setNull(2, Types.VARCHAR);
            } else {
                ps.setString(2, columnName);
            }
            ps.setString(3, extensionName);
            ps.setString(4, definition);
            ps.setString(5, scope);
            ps.executeUpdate();
        }
    }

    /**
     * The same pixelSize fills both pixel_x_size and pixel_y_size, so every level is written with
     * square pixels.
     */
    private void insertTileMatrix(MatrixLevelInfo levelInfo) throws SQLException {
        String sql = "insert or replace into gpkg_tile_matrix(" +
                "table_name, zoom_level, matrix_width, matrix_height, tile_width, tile_height, pixel_x_size, pixel_y_size) values (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, levelInfo.tableName);
            ps.setInt(2, levelInfo.level);
            ps.setInt(3, levelInfo.matrixWidth);
            ps.setInt(4, levelInfo.matrixHeight);
            ps.setInt(5, levelInfo.tileWidth);
            ps.setInt(6, levelInfo.tileHeight);
            ps.setDouble(7, levelInfo.pixelSize);
            ps.setDouble(8, levelInfo.pixelSize);
            ps.executeUpdate();
        }
    }

    /**
     * Insert-or-ignore leaves rows already in the file unchanged, so this is harmless on every
     * connect.
     */
    private void insertDefaultSrs() throws SQLException {
        insertSpatialRef(-1, "Undefined Cartesian", "NONE", -1, "undefined", "undefined cartesian");
        insertSpatialRef(0, "Undefined Geographic", "NONE", 0, "undefined", "undefined geographic");
        insertSpatialRef(4326, "WGS 84", "EPSG", 4326, SpatialReference.WGS84.getWkt(), "WGS84");
        insertSpatialRef(3857, "WGS 84 / Pseudo-Mercator", "EPSG", 3857, SpatialReference.WGS84WebMercator.getWkt(), "WebMercator");
        insertSpatialRef(4490, "CGCS2000", "EPSG", 4490, SpatialReference.CGCS2000.getWkt(), "CGCS2000");
    }

    /**
     * Picks the id the way getSrid does: latest WKID, then WKID, then 4326. A null reference
     * writes nothing, and writeContents then falls back to 4326, which insertDefaultSrs already
     * stored. Because of insert-or-ignore, an existing row with the chosen id keeps its old
     * definition.
     */
    private void writeSpatialRef(SpatialReference spatialReference) throws SQLException {
        if (spatialReference == null) {
            return;
        }
        int srsId = spatialReference.getLatestWKID() > 0 ? spatialReference.getLatestWKID() : spatialReference.getWkid();
        if (srsId <= 0) {
            srsId = spatialReference.getWkid();
        }
        if (srsId <= 0) {
            srsId = 4326;
        }
        insertSpatialRef(srsId, defaultIfBlank(spatialReference.getName(), "SRS-" + srsId), "EPSG", srsId,
                defaultIfBlank(spatialReference.getWkt(), "undefined"), defaultIfBlank(spatialReference.getName(), ""));
    }

    private void insertSpatialRef(int srid, String name, String organization, int organizationCoordsysId, String definition, String description) throws SQLException {
        String sql = "insert or ignore into gpkg_spatial_ref_sys(" +
                "srs_name, srs_id, organization, organization_coordsys_id, definition, description) values (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setInt(2, srid);
            ps.setString(3, organization);
            ps.setInt(4, organizationCoordsysId);
            ps.setString(5, definition);
            ps.setString(6, description);
            ps.executeUpdate();
        }
    }

    /**
     * Prefers the built-in reference for a known id and returns a clone rather than the shared
     * instance. Otherwise it builds one from the stored definition. Returns null when the id is
     * unknown or the query fails.
     */
    private SpatialReference loadSpatialReference(int srid) {
        SpatialReference builtIn = SpatialReference.fromSrid(srid);
        if (builtIn != null) {
            return builtIn.clone();
        }
        String sql = "select srs_name, definition from gpkg_spatial_ref_sys where srs_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, srid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new SpatialReference(srid, rs.getString("definition"));
                }
            }
        } catch (Exception e) {
            logger.error("读取空间参考失败: {}", srid, e);
        }
        return null;
    }

    /**
     * Example: latest WKID 4490 with WKID 0 gives 4490. When both are 0, or the reference is
     * absent, the result is 4326.
     */
    private int getSrid(TileMeta tileMeta) {
        if (tileMeta == null || tileMeta.getTileSchema() == null || tileMeta.getTileSchema().getSpatialReference() == null) {
            return 4326;
        }
        SpatialReference spatialReference = tileMeta.getTileSchema().getSpatialReference();
        if (spatialReference.getLatestWKID() > 0) {
            return spatialReference.getLatestWKID();
        }
        if (spatialReference.getWkid() > 0) {
            return spatialReference.getWkid();
        }
        return 4326;
    }

    private String getWkt2(TileMeta tileMeta) {
        if (tileMeta == null || tileMeta.getTileSchema() == null || tileMeta.getTileSchema().getSpatialReference() == null) {
            return null;
        }
        return tileMeta.getTileSchema().getSpatialReference().getWkt();
    }

    /**
     * Explicit levels take priority and are sorted and de-duplicated, leaving the meta's own list
     * as it is: [5, 3, 5] gives [3, 5]. Otherwise a start..end range is expanded and stored back
     * into the meta: 3..5 gives [3, 4, 5]. A missing or reversed range gives an empty list.
     */
    private List<Integer> resolveLevels(TileMeta tileMeta) {
        if (tileMeta.getLevels() != null && !tileMeta.getLevels().isEmpty()) {
            return tileMeta.getLevels().stream().sorted().distinct().collect(Collectors.toList());
        }
        if (tileMeta.getStartLevel() == null || tileMeta.getEndLevel() == null || tileMeta.getEndLevel() < tileMeta.getStartLevel()) {
            return new ArrayList<>();
        }
        List<Integer> levels = new ArrayList<>();
        for (int level = tileMeta.getStartLevel(); level <= tileMeta.getEndLevel(); level++) {
            levels.add(level);
        }
        tileMeta.setLevels(levels);
        return levels;
    }

    /**
     * A failed query counts as a missing level, so addLevel would then go on to write the level.
     */
    private boolean hasTileMatrixLevel(String tableName, int level) {
        String sql = "select 1 from gpkg_tile_matrix where table_name = ? and zoom_level = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setInt(2, level);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.error("检查 GeoPackage 级别元数据失败", e);
            return false;
        }
    }

    /**
     * Null means there is no contents row or the query failed. Callers treat both as "no such
     * dataset".
     */
    private String queryDataType(String tableName) {
        String sql = "select data_type from gpkg_contents where table_name = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("data_type");
                }
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 数据集类型失败: {}", tableName, e);
        }
        return null;
    }

    /**
     * Checks a row and column against the level's matrix size. With width 4 and height 2, row 1
     * col 3 is in range and row 2 col 0 is not. Unknown levels and query errors return false.
     */
    public boolean isTileInRange(String tableName, int level, int row, int col) {
        String sql = "select matrix_width, matrix_height from gpkg_tile_matrix where table_name = ? and zoom_level = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setInt(2, level);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int matrixWidth = rs.getInt("matrix_width");
                    int matrixHeight = rs.getInt("matrix_height");
                    return row >= 0 && row < matrixHeight && col >= 0 && col < matrixWidth;
                }
            }
        } catch (SQLException e) {
            logger.error("读取 GeoPackage 栅格矩阵范围失败", e);
        }
        return false;
    }

    /**
     * Returns a format only when the bytes and the declared format agree. PNG bytes declared "PNG"
     * give "png", and JPEG bytes declared "jpg" give "jpeg". A blank declaration gives the
     * detected format. An unsupported declaration such as "gif", or a mismatch, gives null.
     */
    public String detectFormat(TileData tileData) {
        if (tileData == null || tileData.getData() == null) {
            return null;
        }
        String detected = detectImageFormat(tileData.getData());
        if (detected == null) {
            return null;
        }
        String declared = normalizeFormat(tileData.getFormat());
        // A non-blank declaration that normalizeFormat cannot map is rejected rather than replaced
        // by the detected format.
        if (tileData.getFormat() != null && !tileData.getFormat().trim().isEmpty() && declared == null) {
            return null;
        }
        if (declared != null && !declared.equals(detected)) {
            return null;
        }
        return declared != null ? declared : detected;
    }

    /**
     * Recognizes two formats only: PNG by its signature prefix, and JPEG by checking both the
     * first two and the last two bytes. Data without the closing bytes is therefore not detected,
     * and fewer than 4 bytes never match JPEG.
     */
    public String detectImageFormat(byte[] tileBytes) {
        if (tileBytes == null) {
            return null;
        }
        if (startsWith(tileBytes, PNG_SIGNATURE)) {
            return "png";
        }
        if (tileBytes.length >= 4
                && (tileBytes[0] & 0xFF) == 0xFF
                && (tileBytes[1] & 0xFF) == 0xD8
                && (tileBytes[tileBytes.length - 2] & 0xFF) == 0xFF
                && (tileBytes[tileBytes.length - 1] & 0xFF) == 0xD9) {
            return "jpeg";
        }
        return null;
    }

    /**
     * Counts rows under either 3D data_type spelling.
     */
    private boolean has3DTilesDatasets() throws SQLException {
        String sql = "select 1 from gpkg_contents where data_type in (?, ?) limit 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ATLAS_DATA_TYPE);
            ps.setString(2, DATA_TYPE_3DTILES);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean is3DTilesType(String dataType) {
        if (dataType == null) {
            return false;
        }
        return ATLAS_DATA_TYPE.equalsIgnoreCase(dataType) || DATA_TYPE_3DTILES.equalsIgnoreCase(dataType);
    }

    /**
     * First checks through JDBC metadata that the table exists, so deleting from a file without
     * the extension tables does nothing. The atlas table is keyed by F_TableName; all other tables
     * by table_name. The table name is put into the SQL text as given, and the callers in this
     * class pass only fixed names.
     */
    private void deleteMetaRow(String tableName, String datasetName) throws SQLException {
        ResultSet tables = connection.getMetaData().getTables(null, null, tableName, null);
        try (ResultSet rs = tables) {
            if (!rs.next()) {
                return;
            }
        }
        String keyColumn = "table_name";
        if (ATLAS_EXTENSION_TABLE.equalsIgnoreCase(tableName)) {
            keyColumn = "F_TableName";
        }
        String sql = "delete from " + tableName + " where " + keyColumn + " = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, datasetName);
            ps.executeUpdate();
        }
    }

    /**
     * Uses "is ?" so that a null table or column name matches rows stored with NULL, which "= ?"
     * never would. Skipped entirely when gpkg_extensions does not exist.
     */
    private void deleteExtensionRow(String tableName, String columnName, String extensionName) throws SQLException {
        ResultSet tables = connection.getMetaData().getTables(null, null, "gpkg_extensions", null);
        try (ResultSet rs = tables) {
            if (!rs.next()) {
                return;
            }
        }
        String sql = "delete from gpkg_extensions where table_name is ? and column_name is ? and extension_name = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, columnName);
            ps.setString(3, extensionName);
            ps.executeUpdate();
        }
    }

    /**
     * Accepts only ASCII letters, digits and underscore: "roads_2" passes, while "my-table" or an
     * empty string throws. Dataset names reach SQL text through quoteIdentifier and indexName,
     * which both call this.
     */
    private String validateIdentifier(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("GeoPackage 表名仅支持字母、数字和下划线: " + name);
        }
        return name;
    }

    /**
     * Trims and lowercases the input: "JPG" and " jpeg " give "jpeg", and "Png" gives "png".
     * Anything else gives null.
     */
    private String normalizeFormat(String dataFormat) {
        if (dataFormat == null || dataFormat.trim().isEmpty()) {
            return null;
        }
        String format = dataFormat.trim().toLowerCase(Locale.ROOT);
        if ("png".equals(format)) {
            return "png";
        }
        if ("jpg".equals(format) || "jpeg".equals(format)) {
            return "jpeg";
        }
        return null;
    }

    private boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name is validated and then wrapped in double quotes, which makes it a SQLite identifier.
     */
    private String quoteIdentifier(String name) {
        return "\"" + validateIdentifier(name) + "\"";
    }

    /**
     * Example: "roads" gives idx_roads_tile. Creation and deletion derive the same name.
     */
    private String indexName(String tableName) {
        return "idx_" + validateIdentifier(tableName) + "_tile";
    }

    /**
     * UTC with milliseconds, in the same layout as the strftime default of
     * gpkg_contents.last_change. A null date means now. A new formatter is made per call because
     * SimpleDateFormat is not thread-safe.
     */
    private String formatTimestamp(Date date) {
        Date current = date == null ? new Date() : date;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(current);
    }

    private void bindNullableDouble(PreparedStatement ps, int index, Double value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.DOUBLE);
        } else {
            ps.setDouble(index, value);
        }
    }

    /**
     * getDouble returns 0 for SQL NULL, so wasNull tells a stored 0 apart from a missing value.
     */
    private Double getNullableDouble(ResultSet rs, String columnName) throws SQLException {
        double value = rs.getDouble(columnName);
        return rs.wasNull() ? null : value;
    }

    /**
     * A whitespace-only value counts as blank.
     */
    private String defaultIfBlank(String value, String defaultValue) {
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * Validates the extent, schema origin, tile size and levels. It then computes the matrix set
     * bounds from the start level's tile cover, and each level's matrix size from those bounds.
     * Every problem is reported as IllegalArgumentException, so callers can run this before
     * opening a transaction.
     */
    private MatrixSetInfo buildMatrixSetInfo(TileMeta tileMeta) {
        // 将 TileMeta 转换为 GeoPackage 的 gpkg_tile_matrix_set 与 gpkg_tile_matrix 定义。
        if (tileMeta.getTileSchema() == null) {
            throw new IllegalArgumentException("GeoPackage 栅格数据集缺少金字塔方案");
        }
        if (tileMeta.getXmin() == null || tileMeta.getYmin() == null || tileMeta.getXmax() == null || tileMeta.getYmax() == null) {
            throw new IllegalArgumentException("GeoPackage 栅格数据集缺少范围信息");
        }
        // An extent with zero or negative width or height is refused here, before any tile math.
        if (tileMeta.getXmax() <= tileMeta.getXmin() || tileMeta.getYmax() <= tileMeta.getYmin()) {
            throw new IllegalArgumentException("GeoPackage 栅格范围不合法");
        }
        TileSchema tileSchema = tileMeta.getTileSchema();
        if (tileSchema.getOriginX() == null || tileSchema.getOriginY() == null || tileSchema.getWidth() == null || tileSchema.getHeight() == null) {
            throw new IllegalArgumentException("GeoPackage 栅格金字塔方案缺少原点或瓦片尺寸");
        }

        List<Integer> levels = resolveLevels(tileMeta);
        if (levels.isEmpty()) {
            throw new IllegalArgumentException("GeoPackage 栅格数据集至少需要一个级别");
        }

        MatrixSetInfo matrixSetInfo = new MatrixSetInfo();
        matrixSetInfo.levelInfos = new ArrayList<>();

        MapExtent mapExtent = new MapExtent(tileMeta.getXmin(), tileMeta.getYmin(), tileMeta.getXmax(), tileMeta.getYmax());
        // 用 TileTransform 根据用户范围计算起始级别的瓦片覆盖范围，再从金字塔原点反算矩阵集边界。
        Integer startLevel = levels.get(0);
        // worldToTile gives the tiles the user extent touches at the start level. A negative last
        // column or row means the extent lies before the pyramid origin.
        TileRange tileRange = TileTransform.worldToTile(mapExtent, startLevel, tileSchema);
        if (tileRange.getLastCol() < 0 || tileRange.getLastRow() < 0) {
            throw new IllegalArgumentException("GeoPackage 栅格范围超出金字塔起点");
        }
        // The range starts at 0, 0 and ends one past the last covered column and row, so the
        // bounds end on a tile edge of the start level.
        MapExtent tileCoverExtent = TileTransform.tileToWorld(new TileRange(0, 0, tileRange.getLastCol() + 1, tileRange.getLastRow() + 1), startLevel, tileSchema);

        matrixSetInfo.minX = tileCoverExtent.getMinX().doubleValue();
        matrixSetInfo.minY = tileCoverExtent.getMinY().doubleValue();
        matrixSetInfo.maxX = tileCoverExtent.getMaxX().doubleValue();
        matrixSetInfo.maxY = tileCoverExtent.getMaxY().doubleValue();

        // Example: spans of 2048 by 1024 with 256-pixel tiles at pixel size 2 give a matrix of 4
        // by 2 tiles. At pixel size 4 they give 2 by 1.
        double xSpan = matrixSetInfo.maxX - matrixSetInfo.minX;
        double ySpan = matrixSetInfo.maxY - matrixSetInfo.minY;
        if (xSpan <= 0 || ySpan <= 0) {
            throw new IllegalArgumentException("GeoPackage 栅格范围不合法");
        }

        for (Integer level : levels) {
            // Each level needs a positive resolution in the schema's LOD list, otherwise
            // getResolution throws.
            double pixelSize = getResolution(tileMeta, level);

            MatrixLevelInfo levelInfo = new MatrixLevelInfo();
            levelInfo.tableName = tileMeta.getName();
            levelInfo.level = level;
            levelInfo.tileWidth = tileSchema.getWidth();
            levelInfo.tileHeight = tileSchema.getHeight();
            levelInfo.pixelSize = pixelSize;
            levelInfo.matrixWidth = computeMatrixSize(xSpan / (levelInfo.tileWidth * pixelSize), "宽度", level);
            levelInfo.matrixHeight = computeMatrixSize(ySpan / (levelInfo.tileHeight * pixelSize), "高度", level);
            matrixSetInfo.levelInfos.add(levelInfo);
        }
        return matrixSetInfo;
    }

    /**
     * Returns the first LOD entry for the level that has a positive resolution. Entries with a
     * null or non-positive resolution are passed over.
     */
    private double getResolution(TileMeta tileMeta, int level) {
        if (tileMeta.getTileSchema() != null && tileMeta.getTileSchema().getLodInfos() != null) {
            for (LODInfo lodInfo : tileMeta.getTileSchema().getLodInfos()) {
                if (lodInfo.getLevelID() != null && lodInfo.getLevelID() == level
                        && lodInfo.getResolution() != null && lodInfo.getResolution() > 0) {
                    return lodInfo.getResolution();
                }
            }
        }
        throw new IllegalArgumentException("GeoPackage 栅格级别缺少分辨率定义: " + level);
    }

    /**
     * Example: 4.0000000001 rounds to 4 and is accepted. 2.6667 rounds to 3 but differs by more
     * than the tolerance, so it throws, as does any value that rounds to 0 or less.
     */
    private int computeMatrixSize(double value, String axis, int level) {
        // 矩阵集范围由用户 extent 和金字塔参数共同决定，如果不是整数则说明 TileMeta 中的范围、分辨率与原点不自洽，应直接返回错误。
        int size = (int) Math.round(value);
        if (size <= 0 || !nearlyEqual(value, size)) {
            throw new IllegalArgumentException("GeoPackage 栅格范围与级别" + level + "的" + axis + "分辨率不一致");
        }
        return size;
    }

    /**
     * Absolute tolerance of 1e-8, the same whatever the size of the values.
     */
    private boolean nearlyEqual(double left, double right) {
        return Math.abs(left - right) <= 1e-8;
    }

    /**
     * Rolls back only when a transaction is open, and logs instead of throwing, so the caller sees
     * the exception that caused the rollback.
     */
    private void rollbackQuietly() {
        try {
            if (getInTransaction()) {
                rollbackTransaction();
            }
        } catch (Exception e) {
            logger.error("GeoPackage 事务回滚失败", e);
        }
    }

    /**
     * Reads the stored metadata with the reader that matches the target's type and copies values
     * only into fields the target left null or blank. Values the caller supplied are kept. A
     * missing dataset leaves the target unchanged. An absent schema is cloned whole; otherwise the
     * schema is filled field by field.
     */
    private void fillMissingMeta(TileMeta targetMeta) {
        TileMeta current = targetMeta.getTileType() == TileType.Model3DTile
                ? read3DTilesMeta(targetMeta.getName())
                : readTileMeta(targetMeta.getName());
        if (current == null) {
            return;
        }
        if (targetMeta.getAliasName() == null || targetMeta.getAliasName().trim().isEmpty()) {
            targetMeta.setAliasName(current.getAliasName());
        }
        if (targetMeta.getDataFormat() == null || targetMeta.getDataFormat().trim().isEmpty()) {
            targetMeta.setDataFormat(current.getDataFormat());
        }
        if (targetMeta.getVersion() == null || targetMeta.getVersion().trim().isEmpty()) {
            targetMeta.setVersion(current.getVersion());
        }
        if (targetMeta.getTag() == null || targetMeta.getTag().trim().isEmpty()) {
            targetMeta.setTag(current.getTag());
        }
        // Levels are copied only from a non-empty stored list, so a dataset without level rows
        // leaves the target's levels as they are.
        if ((targetMeta.getLevels() == null || targetMeta.getLevels().isEmpty()) && current.getLevels() != null && !current.getLevels().isEmpty()) {
            targetMeta.setLevels(new ArrayList<>(current.getLevels()));
        }
        if (targetMeta.getStartLevel() == null) {
            targetMeta.setStartLevel(current.getStartLevel());
        }
        if (targetMeta.getEndLevel() == null) {
            targetMeta.setEndLevel(current.getEndLevel());
        }
        if (targetMeta.getXmin() == null) {
            targetMeta.setXmin(current.getXmin());
        }
        if (targetMeta.getYmin() == null) {
            targetMeta.setYmin(current.getYmin());
        }
        if (targetMeta.getXmax() == null) {
            targetMeta.setXmax(current.getXmax());
        }
        if (targetMeta.getYmax() == null) {
            targetMeta.setYmax(current.getYmax());
        }
        if (targetMeta.getTileSchema() == null && current.getTileSchema() != null) {
            targetMeta.setTileSchema(current.getTileSchema().clone());
        } else if (targetMeta.getTileSchema() != null && current.getTileSchema() != null) {
            if (targetMeta.getTileSchema().getSpatialReference() == null && current.getTileSchema().getSpatialReference() != null) {
                targetMeta.getTileSchema().setSpatialReference(current.getTileSchema().getSpatialReference().clone());
            }
            if (targetMeta.getTileSchema().getWidth() == null) {
                targetMeta.getTileSchema().setWidth(current.getTileSchema().getWidth());
            }
            if (targetMeta.getTileSchema().getHeight() == null) {
                targetMeta.getTileSchema().setHeight(current.getTileSchema().getHeight());
            }
            if (targetMeta.getTileSchema().getOriginX() == null) {
                targetMeta.getTileSchema().setOriginX(current.getTileSchema().getOriginX());
            }
            if (targetMeta.getTileSchema().getOriginY() == null) {
                targetMeta.getTileSchema().setOriginY(current.getTileSchema().getOriginY());
            }
            if (targetMeta.getTileSchema().getLodInfos() == null || targetMeta.getTileSchema().getLodInfos().isEmpty()) {
                targetMeta.getTileSchema().setLodInfos(current.getTileSchema().getLodInfos());
            }
        }
    }

    /**
     * Result of buildMatrixSetInfo: the gpkg_tile_matrix_set bounds and one entry per level, in
     * the ascending order resolveLevels returns.
     */
    static class MatrixSetInfo {
        private double minX;
        private double minY;
        private double maxX;
        private double maxY;
        private List<MatrixLevelInfo> levelInfos;

        private MatrixSetInfo() {}

        /**
         * Linear search that throws when the level was not among those the info was built from.
         */
        private MatrixLevelInfo findLevel(int level) {
            for (MatrixLevelInfo levelInfo : levelInfos) {
                if (levelInfo.level == level) {
                    return levelInfo;
                }
            }
            throw new IllegalArgumentException("未找到级别定义: " + level);
        }
    }

    /**
     * Values for one gpkg_tile_matrix row. pixelSize is written to both pixel size columns.
     */
    static class MatrixLevelInfo {
        private String tableName;
        private int level;
        private int matrixWidth;
        private int matrixHeight;
        private int tileWidth;
        private int tileHeight;
        private double pixelSize;

        private MatrixLevelInfo() {}
    }
}
