/*
 * Opens an SQLite tile file over JDBC and presents it as a tile data source holding at most one
 * dataset, described by the key/value rows of its metadata table. connect must run first. It opens
 * the connection, creates missing parent folders, and adds the tile tables and the metadata table
 * when they are absent. getDataset turns the metadata rows into a TileMeta, with either a stored
 * custom schema or a Web Mercator default. createDataset and updateTileMeta write a TileMeta back
 * by replacing every metadata row inside a transaction that shares the single connection and the
 * inTransaction flag.
 */
package com.garralin.adf.gis.tile.mbtiles;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.MBTilesTileDataset;
import com.garralin.adf.gis.tile.meta.LODInfo;
import com.garralin.adf.gis.tile.meta.SpatialReference;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.meta.YAxis;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBTilesTileDataSource implements ITileDataSource {
    private final static Logger log = LoggerFactory.getLogger(MBTilesTileDataSource.class);

    /**
     * Metadata row names written by updateTileMeta. getDataset reads the same names as string
     * literals, so renaming a key here without changing the literal there stops that value from
     * being read back.
     */
    private final String nameKey = "name";

    private final String typeKey = "type";

    private final String versionKey = "version";

    private final String descriptionKey = "description";

    private final String formatKey = "format";

    private final String boundsKey = "bounds";

    private final String minZoomKey = "minzoom";

    private final String maxZoomKey = "maxzoom";

    private final String axisOriginXKey = "axis_origin_x";

    private final String axisOriginYKey = "axis_origin_y";

    private final String colDirectionKey = "col_direction";

    private final String rowDirectionKey = "row_direction";

    private final String crsWkidKey = "crs_wkid";

    private final String crsWktKey = "crs_wkt";

    private final String tileHeightKey = "tile_height";

    private final String tileWidthKey = "tile_width";

    private final String lodInfosKey = "lodinfos";

    private final String levelsKey = "levels";

    private final String tileTypeKey = "tiletype";

    private final String tagKey = "tag";

    private final String versionInfoKey = "versioninfo";

    /**
     * Loaded by name in connect so DriverManager can resolve jdbc:sqlite URLs.
     */
    private static final String JDBC_DRIVER = "org.sqlite.JDBC";

    /**
     * The file name, not the name row in metadata, becomes the dataset name in getDataset.
     */
    private final File file;

    /**
     * Null until connect succeeds and again after close. getDataset, deleteDataset and
     * updateTileMeta use it directly, so they must only run after connect.
     */
    private Connection connection;

    /**
     * 是否处于事务中
     */
    protected boolean inTransaction = false;

    /**
     * Only records the path. No file or connection is touched until connect.
     */
    public MBTilesTileDataSource(String tileFile){
        this.file = new File(tileFile);
    }

    /**
     * 获取连接
     * @return
     */
    public Connection getMBTilesConnection(){
        return connection;
    }

    /**
     * With no connection, or if reading auto-commit fails (logged), this reports false.
     */
    public boolean getInTransaction(){
        try {
            if (connection == null) return false;
            return inTransaction && !connection.getAutoCommit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 开启事务
     * @throws SQLException
     */
    @SneakyThrows
    public void beginTransaction() {
        // Without a connection this returns quietly and no transaction starts.
        if (connection == null) return;
        // A second begin while one is open throws, so updateTileMeta cannot be called inside an
        // outer transaction.
        if (getInTransaction()) {
            throw new RuntimeException("不能嵌套事务！");
        }
        connection.setAutoCommit(false);
        inTransaction = true;
    }

    /**
     * 提交事务
     * @throws SQLException
     */
    @SneakyThrows
    public void commitTransaction() {
        if (connection == null) throw new RuntimeException("事务未开启");
        connection.commit();
        connection.setAutoCommit(true);
        inTransaction = false;
    }

    /**
     * 回滚
     * @throws SQLException
     */
    @SneakyThrows
    public void rollbackTransaction() {
        // Unlike commit, rollback requires an open transaction as getInTransaction sees it, and
        // throws otherwise.
        if (!getInTransaction()) {
            throw new RuntimeException("事务未开启");
        }
        // Rolling back before re-enabling auto-commit matters, because changing auto-commit during
        // a JDBC transaction commits the pending work.
        connection.rollback();
        connection.setAutoCommit(true);
        inTransaction = false;
    }


    @Override
    public String getConnectionString() {
        return file.toString();
    }

    @Override
    @SneakyThrows
    public boolean connect() {
        try {
            // An open connection is reused. If isClosed itself fails, the error is logged and a
            // new connection replaces the old one.
            if (connection != null && !connection.isClosed()){
                return true;
            }
        }catch (SQLException ex){
            log.error("查看数据库连接异常",ex);
        }
        // A bare file name has no parent and skips this step.
        if (file.getParentFile() != null && !file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        // Failures to load the driver or open the connection are not caught here; they escape
        // through SneakyThrows instead of returning false.
        Class.forName(JDBC_DRIVER);
        connection = DriverManager.getConnection(String.format("jdbc:sqlite:%s", getConnectionString()));

        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // The tile tables and the metadata table are checked separately, so a file that has
            // only one set gets the other added. A plain MBTiles file's own tiles table counts as
            // the tile set, so it is read as it is.
            ResultSet tables = metaData.getTables(null, null, "tiles", null);
            boolean hasTiles = tables.next();
            tables.close();
            if (!hasTiles){
                createTileTables();
            }
            tables = metaData.getTables(null, null, "metadata", null);
            boolean hasMetadata = tables.next();
            tables.close();
            if (!hasMetadata){
                createMetadataTable();
            }
        } catch (Exception ex) {
            // Any failure while checking or creating tables closes the connection, so a false
            // result leaves the connection null.
            log.error("元数据表创建失败",ex);
            close();
            return false;
        }

        return true;
    }

    @Override
    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (Exception ex) {
            log.error("数据源关闭失败",ex);
        } finally {
            // Cleared even if closing throws, so the next connect opens a fresh connection.
            connection = null;
        }
    }

    @Override
    public List<ITileDataset> getDatasets() {
        // A file has at most one dataset, so the name passed is null and ignored. An empty
        // metadata table gives an empty list.
        ITileDataset dataset = getDataset(null);
        List<ITileDataset> datasets = new ArrayList();
        if (dataset != null) {
            datasets.add(dataset);
        }
        return datasets;
    }

    @Override
    public List<ITileDataset> getDatasets(TileType... eTypes) {
        // The type filter is not applied.
        return getDatasets();
    }

    @Override
    @SneakyThrows
    public ITileDataset getDataset(String name) {
        // The name argument is ignored. SQL errors are rethrown; parse errors in single values are
        // logged and that value is skipped.
        try (Statement stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            Map<String, Object> metaData = new HashMap();
            ResultSet rs = stmt.executeQuery("select * from metadata");

            while(rs.next()) {
                if (rs.getString("name") != null && !rs.getString("name").isEmpty()) {
                    metaData.put(rs.getString("name"), rs.getObject("value"));
                }
            }
            rs.close();

            // No usable rows means no dataset.
            if ( metaData.size() == 0) {
                return null;
            }

            TileMeta tileMeta = new TileMeta();
            tileMeta.setName(file.getName());
            tileMeta.setAliasName(tileMeta.getName());
            tileMeta.setDataFormat(metaData.get("format") == null ? null :metaData.get("format").toString());
            tileMeta.setTag(metaData.get("tag") == null? null : metaData.get("tag").toString());
            tileMeta.setVersion(metaData.get("version") == null? null : metaData.get("version").toString());

            // 地形 maps to terrain and 3dtiles maps to a 3D model. Any other text, including the 栅格
            // written by updateTileMeta, maps to raster. With no tiletype row the type stays
            // unset.
            if (metaData.get("tiletype") != null){
                if ("地形".equals(metaData.get("tiletype"))) {
                    tileMeta.setTileType(TileType.TerrainTile);
                } else if ("3dtiles".equals(metaData.get("tiletype"))) {
                    tileMeta.setTileType(TileType.Model3DTile);
                } else {
                    tileMeta.setTileType(TileType.RasterTile);
                }
            }

            if (metaData.get("bounds") != null){
                String bounds = metaData.get("bounds").toString() ;
                // bounds is xmin,ymin,xmax,ymax, so "73.5,18.1,135.1,53.6" gives xmin 73.5 and
                // ymax 53.6. Fewer than four parts are ignored. A bad number stops parsing, and
                // values already set remain.
                String[] lonlats = bounds.split(",");
                if (lonlats.length >= 4){
                    try {
                        tileMeta.setXmin(Double.parseDouble(lonlats[0]));
                        tileMeta.setYmin(Double.parseDouble(lonlats[1]));
                        tileMeta.setXmax(Double.parseDouble(lonlats[2]));
                        tileMeta.setYmax(Double.parseDouble(lonlats[3]));
                    }
                    catch (Exception ex){
                        log.error("范围读取异常：" + metaData.get("bounds"));
                    }
                }
            }

            if (metaData.get("levels") != null) {
                try {
                    // An explicit levels list wins over minzoom/maxzoom. Start and end are its
                    // first and last entries, not its minimum and maximum: "3,5,9" gives start 3
                    // and end 9. Any non-integer entry drops the whole list.
                    List<Integer> levels = Arrays.stream(metaData.get("levels").toString().split(",")).map(Integer::parseInt).collect(Collectors.toList());
                    tileMeta.setLevels(levels);

                    if (levels.size() > 0) {
                        tileMeta.setStartLevel(levels.get(0));
                        tileMeta.setEndLevel(levels.get(levels.size() - 1));
                    }
                } catch (Exception ex) {
                    log.error("级别读取异常：" + metaData.get("levels"));
                }
            } else {
                // minzoom 2 and maxzoom 5 give levels 2,3,4,5. If either value is missing or
                // unparsable, no list is built. A parsed minzoom is kept even when maxzoom fails.
                Integer startLevel = null;
                Integer endLevel = null;
                try {
                    if  (metaData.get("minzoom") != null) {
                        startLevel = Integer.parseInt(metaData.get("minzoom").toString());
                    }
                    if (metaData.get("maxzoom") != null) {
                        endLevel = Integer.parseInt(metaData.get("maxzoom").toString());
                    }
                } catch (Exception ex) {
                    log.error("级别读取异常");
                }

                tileMeta.setStartLevel(startLevel);
                tileMeta.setEndLevel(endLevel);

                if (startLevel != null && endLevel != null){
                    // IntStream.range excludes its end, hence endLevel+1. A minzoom above maxzoom
                    // yields an empty list.
                    tileMeta.setLevels(IntStream.range(startLevel, endLevel+1).boxed().collect(Collectors.toList()));
                }
            }

            // A lodinfos row selects a schema rebuilt from the stored keys. Errors from
            // parseJsonString are not caught in this method.
            if (metaData.get("lodinfos") != null){
                List<LODInfo> infos = LODInfo.parseJsonString(metaData.get("lodinfos").toString());
                TileSchema tileSchema = new TileSchema();
                tileSchema.setLodInfos(infos);
                if (metaData.get("crs_wkid") != null) {
                    try {
                        // fromSrid is tried first, and the stored WKT is used only when it returns
                        // null. A non-numeric wkid leaves the schema without a spatial reference.
                        int wkid = Integer.valueOf(metaData.get("crs_wkid").toString());
                        SpatialReference sr = SpatialReference.fromSrid(wkid);
                        if (sr == null && metaData.get("crs_wkt") != null){
                            sr = new SpatialReference(wkid, metaData.get("crs_wkt").toString());
                        }
                        tileSchema.setSpatialReference(sr);
                    }
                    catch (Exception ex){
                        log.error("级别读取异常：" + metaData.get("crs_wkid"));
                    }
                }
                // Only the exact text -1 selects TMS. Otherwise the axis stays as a new TileSchema
                // sets it.
                if (metaData.get("col_direction") != null && "-1".equals(metaData.get("col_direction"))){
                    tileSchema.setYaxis(YAxis.TMS);
                }

                // Defaults used when a key is missing or unparsable: 256x256 tiles and origin
                // (-180, 90).
                Integer tileWidth = 256;
                Integer tileHeight = 256;
                double originX = -180;
                double originY = 90;
                if (metaData.get("tile_height") != null){
                    try {
                        tileHeight = Integer.parseInt(metaData.get("tile_height").toString());
                    }
                    catch (Exception ex){
                        log.error("V_TILE_HEIGHT读取异常：" + metaData.get("tile_height"));
                    }
                }
                if (metaData.get("tile_width") != null){
                    try {
                        tileWidth = Integer.parseInt(metaData.get("tile_width").toString());
                    }
                    catch (Exception ex){
                        log.error("V_TILE_WIDTH读取异常：" + metaData.get("tile_width"));
                    }
                }

                if (metaData.get("axis_origin_x") != null){
                    try {
                        originX = Double.parseDouble(metaData.get("axis_origin_x").toString());
                    }
                    catch (Exception ex){
                        log.error("V_ORIGIN_X读取异常：" + metaData.get("axis_origin_x"));
                    }
                }

                if (metaData.get("axis_origin_y") != null){
                    try {
                        originY = Double.parseDouble(metaData.get("axis_origin_y").toString());
                    }
                    catch (Exception ex){
                        log.error("V_ORIGIN_Y读取异常：" + metaData.get("axis_origin_y"));
                    }
                }

                tileSchema.setWidth(tileWidth);
                tileSchema.setHeight(tileHeight);
                tileSchema.setOriginX(originX);
                tileSchema.setOriginY(originY);
                tileMeta.setTileSchema(tileSchema);
            }
            else {
                // The Web Mercator schema is cloned so the shared constant is not altered. Its Y
                // axis is set to TMS and originY is negated.
                tileMeta.setTileSchema(TileSchema.WebMercator.clone());
                tileMeta.getTileSchema().setYaxis(YAxis.TMS);
                tileMeta.getTileSchema().setOriginY(0 - TileSchema.WebMercator.getOriginY());

                //将范围框设置为项目坐标系下的矩形范围
                try {
                    // Bounds are treated as EPSG:4326 degrees and reprojected to EPSG:3857 to
                    // match the schema. All four values are required, and a null projection result
                    // or an exception keeps the degree values.
                    if (tileMeta.getXmin() != null && tileMeta.getXmax() != null && tileMeta.getYmin() != null && tileMeta.getYmax() != null){
                        IGeometry geoEnvelope = GeometryFunc.createEnvelope(tileMeta.getXmin(), tileMeta.getYmin(), tileMeta.getXmax(), tileMeta.getYmax());
                        IGeometry targetEnvelope = geoEnvelope.projectToCopy(SpatialReferenceSystemFunc.createSpatialReference(4326), SpatialReferenceSystemFunc.createSpatialReference(3857));
                        if (targetEnvelope != null){
                            tileMeta.setXmin(targetEnvelope.getEnvelope().getXMin());
                            tileMeta.setXmax(targetEnvelope.getEnvelope().getXMax());
                            tileMeta.setYmin(targetEnvelope.getEnvelope().getYMin());
                            tileMeta.setYmax(targetEnvelope.getEnvelope().getYMax());
                        }
                    }
                }
                catch (Exception ex){
                    log.error("范围读取异常：" + metaData.get("bounds"));
                }
            }

            return new MBTilesTileDataset(this, tileMeta);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 创建瓦片数据集
     * @param tileMeta 瓦片集元数据
     * @return
     */
    @Override
    public ITileDataset createDataset(TileMeta tileMeta){
        // The caller's TileMeta is copied so the dataset does not share it. A failed metadata
        // write throws before any dataset is returned.
        TileMeta metaData = new TileMeta();
        metaData.copyFrom(tileMeta);

        //更新元数据
        updateTileMeta(metaData);
        return new MBTilesTileDataset(this, metaData);
    }

    /**
     * 删除数据集
     * @param name 数据集名称
     * @throws SQLException
     */
    @Override
    @SneakyThrows
    public void deleteDataset(String name) {
        // All rows of images, map and metadata are removed; the tables, the tiles view and the
        // version table stay.
        try (Statement statement = connection.createStatement()) {
            statement.addBatch("delete from images;");
            statement.addBatch("delete from map;");
            statement.addBatch("delete from metadata;");

            statement.executeBatch();
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 更新瓦片集元数据
     * @param metaData
     */
    @SneakyThrows
    public boolean updateTileMeta(TileMeta metaData){
        Statement statement = null;
        String sql="";
        // Called before the try, so a nesting error leaves the outer transaction untouched and
        // rolls nothing back.
        beginTransaction();
        try{

            // Existing rows must go first because the unique index on metadata.name rejects
            // re-inserted keys. If a later step fails, the rollback restores them.
            sql="delete from metadata";
            statement=connection.createStatement();
            statement.executeUpdate(sql);
            statement.close();
            statement = null;

            sql = "insert into metadata (name,value) values ";
            String format = metaData.getDataFormat();
            // A format containing png in any case is stored as plain png, so image/PNG becomes
            // png.
            if (format != null && format.toLowerCase().contains("png")) {
                format = "png";
            }
            //写name、type、version、description、format、bounds、levels等
            List<String> values=new ArrayList<>();
            //name
            values.add(String.format("('%s', '%s')", this.nameKey, escapeSqlValue(metaData.getName())));

            //type
            values.add(String.format("('%s', '%s')", this.typeKey, "baselayer"));

            //版本
            values.add(String.format("('%s', '%s')", this.versionKey, escapeSqlValue(metaData.getVersion())));

            //描述
            values.add(String.format("('%s', '%s')", this.descriptionKey, ""));

            //format
            values.add(String.format("('%s', '%s')", this.formatKey, escapeSqlValue(format)));

            //bounds
            if (metaData.getXmin() != null && metaData.getYmin() != null && metaData.getXmax() != null && metaData.getYmax() != null){
                // Locale.ROOT keeps a dot as the decimal mark, so getDataset can split the text
                // back into four numbers on commas. %f writes six decimals, so 116.4 becomes
                // 116.400000.
                values.add(String.format("('%s', '%s')", this.boundsKey, String.format(Locale.ROOT, "%f,%f,%f,%f",
                        metaData.getXmin(), metaData.getYmin(), metaData.getXmax(), metaData.getYmax())));
            }

            //瓦片方案：原点、瓦片大小、级别信息、坐标系
            if (metaData.getTileSchema() != null){
                // getDataset reads the origin and tile size back only when lodinfos is also
                // written.
                values.add(String.format("('%s', '%s')", this.axisOriginXKey, metaData.getTileSchema().getOriginX()));
                values.add(String.format("('%s', '%s')", this.axisOriginYKey, metaData.getTileSchema().getOriginY()));
                values.add(String.format("('%s', '%s')", this.tileHeightKey, metaData.getTileSchema().getHeight()));
                values.add(String.format("('%s', '%s')", this.tileWidthKey, metaData.getTileSchema().getWidth()));
                if (metaData.getTileSchema().getLodInfos() != null)
                {
                    values.add(String.format("('%s', '%s')", this.lodInfosKey, escapeSqlValue(LODInfo.toJsonString(metaData.getTileSchema().getLodInfos()))));
                }
                if (metaData.getTileSchema().getSpatialReference() != null)
                {
                    values.add(String.format("('%s', '%s')", this.crsWkidKey, metaData.getTileSchema().getSpatialReference().getWkid()));
                    values.add(String.format("('%s', '%s')", this.crsWktKey, escapeSqlValue(metaData.getTileSchema().getSpatialReference().getWkt())));
                }
            }

            // col_direction is -1 for TMS and 1 otherwise, matching the check in getDataset.
            // row_direction is -1 in both cases.
            if (metaData.getTileSchema() != null && metaData.getTileSchema().getYaxis() == YAxis.TMS) {
                values.add(String.format("('%s', '%s')", this.colDirectionKey, -1));
                values.add(String.format("('%s', '%s')", this.rowDirectionKey, -1));
            } else {
                values.add(String.format("('%s', '%s')", this.colDirectionKey, 1));
                values.add(String.format("('%s', '%s')", this.rowDirectionKey, -1));
            }

            //levels、minzoom、maxzoom
            if (metaData.getLevels() != null){
                // Levels are joined as text such as 3,4,5. minzoom and maxzoom come from the start
                // and end fields, and all three are skipped when levels is null.
                String strLevels = metaData.getLevels().stream().map(String::valueOf).collect(Collectors.joining(","));
                values.add(String.format("('%s', '%s')", this.levelsKey, strLevels));
                values.add(String.format("('%s', '%s')", minZoomKey, metaData.getStartLevel()));
                values.add(String.format("('%s', '%s')", maxZoomKey, metaData.getEndLevel()));
            }

            //tiletype
            switch (metaData.getTileType()) {
                // These texts must stay in step with getDataset, which maps 地形 and 3dtiles back
                // and treats any other text as raster.
                case RasterTile:
                    values.add(String.format("('%s', '%s')", this.tileTypeKey, "栅格"));
                    break;
                case TerrainTile:
                    values.add(String.format("('%s', '%s')", this.tileTypeKey, "地形"));
                    break;
                case Model3DTile:
                    values.add(String.format("('%s', '%s')", this.tileTypeKey, "3dtiles"));
                    break;
                default:
                    values.add(String.format("('%s', '%s')", this.tileTypeKey, "栅格"));
                    break;
            }

            //tag
            values.add(String.format("('%s', '%s')", this.tagKey, escapeSqlValue(metaData.getTag())));

            // Every key goes into one multi-row INSERT.
            sql=sql+String.join(",",values);
            statement=connection.createStatement();
            statement.executeUpdate(sql);
            statement.close();
            statement = null;


            commitTransaction();
            return true;
        }
        catch (Exception e){
            // The original exception is rethrown after rollback and statement cleanup.
            log.error(getConnectionString()+"元数据写入失败");
            rollbackTransaction();
            if (statement != null) {
                statement.close();
            }
            throw e;
        }
    }

    /**
     * 转义SQL字符串字面量中的单引号，null按"null"写入
     */
    private static String escapeSqlValue(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * images stores each blob once under a unique tile_id, and map points zoom, column, row and
     * version at a tile_id, so equal tiles can share one blob. The tiles view joins the two tables
     * into the MBTiles tiles shape, plus version and format.
     */
    private void createTileTables() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.addBatch("CREATE TABLE images(tile_data blob,tile_id varchar(256));");
            statement.addBatch("CREATE UNIQUE INDEX images_id on images(tile_id);");
            statement.addBatch("CREATE TABLE map(zoom_level integer, tile_column integer, tile_row integer, tile_id varchar(256),tile_version integer,format varchar(256));");
            // tile_version is part of the index, so one position may hold several versions but
            // only one row per version.
            statement.addBatch("CREATE UNIQUE INDEX map_index on map(zoom_level, tile_column, tile_row,tile_version);");

            statement.addBatch("CREATE TABLE version( id integer PRIMARY KEY, name text, info text, datetime DATETIME);");
            statement.addBatch("CREATE VIEW tiles as select map.zoom_level as zoom_level,map.tile_column as tile_column,map.tile_row as tile_row,images.tile_data as tile_data,map.tile_version as tile_version,map.format as format FROM map JOIN images on images.tile_id = map.tile_id;");

            statement.executeBatch();
        } catch (SQLException e) {
            throw e;
        }
    }

    private void createMetadataTable() throws SQLException {
        try (Statement statement = this.connection.createStatement()) {
            statement.addBatch("CREATE TABLE metadata(name TEXT,value TEXT);");
            // One row per key, which is why updateTileMeta deletes before inserting.
            statement.addBatch("CREATE UNIQUE INDEX name ON metadata (name);");
            statement.executeBatch();
        } catch (SQLException e) {
            throw e;
        }
    }
}
