/*
 * Reads a 3D Tiles tileset over HTTP and resolves every relative URI against the folder of the
 * data source's connection string. resetReading seeds a stack with the root tileset.json. Each
 * nextTileData call then pops entries depth-first: JSON entries are downloaded, pruned by the
 * extent and geometry filters through TilesetJsonUtil and have their children and own content
 * pushed, while other entries are returned as raw bytes. The stack and both filters are
 * per-instance state shared by those calls, so one instance carries one traversal at a time.
 */
package com.garralin.adf.gis.tile.dataset;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.IModel3dTileDataset;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.adf.gis.tile.model3d.HttpModel3dTileDataSource;
import com.garralin.adf.gis.tile.model3d.parse.TilesetJsonUtil;
import com.garralin.adf.gis.tile.model3d.parse.TilesetObject;
import com.garralin.adf.gis.tile.wmts.HttpUtil;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Http3dTileDataset implements IModel3dTileDataset, ITileDataset {
    private final static Logger logger = LoggerFactory.getLogger(Http3dTileDataset.class);

    private final HttpModel3dTileDataSource dataSource;
    private TileMeta tileMeta;

    /**
     * Connection string with its last path segment and trailing slash removed; fetchTile puts a
     * '/' back when joining.
     */
    private String baseUrl;

    /**
     * Entries still to visit; popping the most recent push first makes the walk depth-first.
     */
    private final Stack<TilesetObject> pendingTiles = new Stack<>();
    private IGeometry geometryFilter;
    private MapExtent extentFilter;

    public Http3dTileDataset(HttpModel3dTileDataSource tileDataSource, TileMeta tileMeta) {
        this.dataSource = tileDataSource;
        this.tileMeta = tileMeta;

        String connectString = tileDataSource.getConnectionString();
        this.baseUrl = connectString.substring(0, connectString.lastIndexOf("/"));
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
        // The caller's object is copied and stamped with the current time; the change lives only
        // in memory and the result is always true.
        TileMeta newMeta = new TileMeta();
        newMeta.copyFrom(newTileMeta);
        newMeta.setUpdateTime(new Date());
        this.tileMeta = newMeta;
        return true;
    }

    @Override
    public List<Integer> getAllLevels() {
        return tileMeta.getLevels();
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
        throw new UnsupportedOperationException();
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TileData getTile(String key) {
        // The key is a URI relative to baseUrl, the same form fetchTile stores as the key of
        // traversed tiles.
        return fetchTile(key);
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean writeTile(TileData tileData, boolean overwrite) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startWrite() {

    }

    @Override
    public void commitWrite(boolean save) {

    }

    @Override
    public void setExtentFilter(MapExtent extent) {
        this.extentFilter = extent;
    }

    @Override
    public void setGeometryFilter(IGeometry geometry) {
        this.geometryFilter = geometry;
        // The envelope replaces any extent set earlier; a null geometry clears only the geometry
        // filter and keeps the previous extent.
        if (this.geometryFilter != null) {
            this.extentFilter = new MapExtent(
                    this.geometryFilter.getEnvelope().getXMin(),
                    this.geometryFilter.getEnvelope().getYMin(),
                    this.geometryFilter.getEnvelope().getXMax(),
                    this.geometryFilter.getEnvelope().getYMax());
        }
    }

    @Override
    public void resetReading() {
        // Must run before the first nextTileData; without it the stack is empty and nextTileData
        // returns null at once.
        pendingTiles.clear();
        TilesetObject tilesetObject = new TilesetObject();
        tilesetObject.setContentUri("tileset.json");
        pendingTiles.push(tilesetObject);
    }

    @Override
    public TileData nextTileData() {
        while (!pendingTiles.isEmpty()) {
        TilesetObject cur = pendingTiles.pop();
        String uriStr = cur.getContentUri();
        try {
            // A URI containing '.json' anywhere is treated as a tileset node; anything else is
            // content returned unparsed.
            if (uriStr.contains(".json")) {
                TileData tileData = fetchTile(uriStr);
                if (tileData != null) {
                    JSONObject oldJsonObject = JSONObject.parseObject(new String(tileData.getData(), StandardCharsets.UTF_8));
                    // A null result prunes this node together with everything below it, since none
                    // of its children get queued.
                    TilesetObject filteredTileset = TilesetJsonUtil.filterTileset(oldJsonObject, cur, extentFilter, geometryFilter);
                    if (filteredTileset == null) {
                        // Skipped nodes, failed fetches and errors all move on to the next
                        // entry in the same loop.
                        continue;
                    }
                    List<TilesetObject> children = filteredTileset.getChildren();
                    if (children != null) {
                        for (TilesetObject child : children) {
                            if (child.getContentUri() == null || child.getContentUri().isEmpty()) {
                                continue;
                            }
                            // Child URIs are relative to the JSON that listed them, so they are
                            // rebased on uriStr before being queued.
                            child.setContentUri(TilesetJsonUtil.getRelativeUri(uriStr, child.getContentUri()));
                            pendingTiles.push(child);
                        }
                    }
                    // The node's own content is pushed last, so it is popped before this node's
                    // children, which come out in reverse list order.
                    if (filteredTileset.getContentUri() != null && !filteredTileset.getContentUri().isEmpty()) {
                        TilesetObject child = new TilesetObject();
                        child.setBoundingVolume(filteredTileset.getBoundingVolume());
                        child.setContentUri(TilesetJsonUtil.getRelativeUri(uriStr, filteredTileset.getContentUri()));
                        pendingTiles.push(child);
                    }
                    // The returned bytes are re-serialized from the object handed to
                    // filterTileset, so they reflect its state after filtering rather than the raw
                    // download.
                    tileData.setData(oldJsonObject.toString().getBytes(StandardCharsets.UTF_8));
                    return tileData;
                } else {
                    continue;
                }
            } else {
                TileData tileData = fetchTile(uriStr);
                if (tileData != null) {
                    return tileData;
                } else {
                    continue;
                }
            }
        } catch (Exception e) {
            logger.error(uriStr + " 读取异常", e);
        }
        }
        // Reached only once the stack is empty, which marks the end of the traversal.
        return null;
    }

    private TileData fetchTile(String relaUri) {
        try {
            // One leading '/' is dropped before joining: '/a/b.b3dm' fetches baseUrl + '/a/b.b3dm'
            // and is keyed 'a/b.b3dm'.
            if (relaUri.startsWith("/")) {
                relaUri = relaUri.substring(1);
            }
            String fullUri = baseUrl + "/" + relaUri;
            System.out.println(fullUri);
            // Any failure in the request, like any other exception here, yields null instead of
            // propagating.
            byte[] data = HttpUtil.doGetBytes(fullUri, 5000);
            TileData tileData = new TileData();
            tileData.setKey(relaUri);
            tileData.setFormat("3dtiles");
            tileData.setData(data);
            return tileData;
        } catch (Exception e) {
            logger.error(relaUri + " 读取异常", e);
            return null;
        }
    }
}
