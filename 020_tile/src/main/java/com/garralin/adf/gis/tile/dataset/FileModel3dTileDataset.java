/*
 * Serves 3D Tiles files stored under a root directory taken from the data source's connection
 * string. getTile(key) and writeTile map a key to a path under that root, and readFile turns any
 * file back into TileData whose key is its root-relative path. Sequential reading starts with
 * resetReading and then calls nextTileData until it returns null. With no extent filter the reader
 * walks the directory tree depth-first through dirStack; with one it walks the tileset.json tree
 * through tilesetStack, and TilesetJsonUtil.filterTileset drops tiles outside the filter. Filters
 * must be set before resetReading, because resetReading decides which stack to seed.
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
import com.garralin.adf.gis.tile.model3d.Model3dTileDataSource;
import com.garralin.adf.gis.tile.model3d.parse.TilesetJsonUtil;
import com.garralin.adf.gis.tile.model3d.parse.TilesetObject;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地文件模型瓦片数据集，用于读取本地文件
 * 根据范围读取时将读取本地的tileset.json文件进行数据过滤，均保留相交(或包含、在内……)的数据，但不会
 * 对B3DM内的数据做裁剪
 */
public class FileModel3dTileDataset implements IModel3dTileDataset, ITileDataset {
    private static final Logger logger = LoggerFactory.getLogger(FileModel3dTileDataset.class);
    private final Model3dTileDataSource dataSource;
    private TileMeta tileMeta;
    private final String rootPath;
    /**
     * Pending files and directories for unfiltered reading; entries are popped one at a time, so
     * the walk is depth-first.
     */
    private final Stack<File> dirStack = new Stack<>();
    /**
     * Pending tileset nodes for filtered reading; each holds the content URI that nextTilesetData
     * resolves against the root.
     */
    private final Stack<TilesetObject> tilesetStack = new Stack<>();
    private IGeometry geometryFilter;
    /**
     * A non-null extent switches resetReading and nextTileData to tileset-driven reading.
     */
    private MapExtent extentFilter;

    public FileModel3dTileDataset(Model3dTileDataSource tileDataSource, TileMeta tileMeta) {
        dataSource = tileDataSource;
        this.tileMeta = tileMeta;
        this.rootPath = tileDataSource.getConnectionString();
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
        return this.tileMeta;
    }

    @Override
    public void startWrite() {

    }

    @Override
    public void commitWrite(boolean isClose) {

    }

    /**
     * Keeps the new metadata only in memory, as a copy stamped with the current time; nothing is
     * written to disk and the result is always true.
     */
    @Override
    public boolean updateTileMeta(TileMeta newTileMeta) {
        TileMeta tileMeta = new TileMeta();
        tileMeta.copyFrom(newTileMeta);
        tileMeta.setUpdateTime(new Date());
        this.tileMeta = tileMeta;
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

    /**
     * Files here are addressed only by path key, so level/row/col access is unsupported.
     */
    @Override
    public boolean existTile(int level, int row, int col) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null both when the key leads outside the root (logged here) and when the file cannot
     * be read (logged by readFile).
     */
    @Override
    public TileData getTile(String key) {
        try {
            return readFile(resolveFile(key));
        } catch (IOException e) {
            logger.error(key + " 读取异常", e);
            return null;
        }
    }

    /**
     * Resolves key against rootPath and rejects it unless its canonical path lies inside the
     * canonical root. Path.startsWith compares whole name elements, so with root /data/city the
     * key "../city2/a.b3dm" resolves to /data/city2/a.b3dm and is rejected, while "tiles/a.b3dm"
     * passes. The File returned is the non-canonical one.
     */
    private File resolveFile(String key) throws IOException {
        File base = new File(rootPath).getCanonicalFile();
        File file = new File(rootPath, key);
        if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException(key + " 不在根目录内");
        }
        return file;
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    @Override
    public boolean writeTile(TileData tileData, boolean replace) {
        try {
            File file = resolveFile(tileData.getKey());
            // An existing file is kept and false is returned unless replace is set.
            if (!file.exists() || replace) {
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs(); //预新建父文件路劲
                }
                // CREATE with TRUNCATE_EXISTING overwrites a replaced file completely, so no bytes
                // of a longer old file remain.
                Files.write(file.toPath(), tileData.getData(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                return true;
            }
            return false;
        }catch (IOException e){
            throw e;
        }
    }

    /**
     * 范围过滤，需要配合BoundingVolume才能过滤数据，不然就全部都读取
     */
    @Override
    public void setExtentFilter(MapExtent extentFilter) {
        this.extentFilter = extentFilter;
    }

    /**
     * 范围过滤，需要配合BoundingVolume才能过滤数据，不然就全部都读取
     */
    @Override
    public void setGeometryFilter(IGeometry geometryFilter) {
        this.geometryFilter = geometryFilter;
        // A null geometry leaves any earlier extent filter in place; otherwise the geometry's
        // envelope becomes the extent filter, and that extent alone turns on tileset-driven
        // reading.
        if(geometryFilter != null){
            MapExtent extentFilter = new MapExtent(
                geometryFilter.getEnvelope().getXMin(),
                geometryFilter.getEnvelope().getYMin(),
                geometryFilter.getEnvelope().getXMax(),
                geometryFilter.getEnvelope().getYMax()
            );
            setExtentFilter(extentFilter);
        }
    }

    /**
     * Clears any walk in progress. Unfiltered reading starts from the root directory itself;
     * filtered reading starts from the root's tileset.json.
     */
    @Override
    public void resetReading() {
        dirStack.clear();
        tilesetStack.clear();
        if (extentFilter == null) {
            dirStack.push(new File(rootPath));
        }
        else {
            //第一个压入栈一个假的TilesetObject用于读取真正的tileset.json
            TilesetObject tilesetObject = new TilesetObject();
            tilesetObject.setContentUri("tileset.json");
            tilesetStack.push(tilesetObject);
        }
    }

    @Override
    public TileData nextTileData() {
        if (extentFilter != null) {
            return nextTilesetData();
        }
        else {
            while (!dirStack.isEmpty()) {
            File dir = dirStack.pop();
            if (dir.isDirectory()) {
                // 是目录,遍历下一级
                File[] files = dir.listFiles();
                // listFiles returns null when a directory cannot be listed, and such a directory
                // is skipped; pushing in reverse makes files[0] pop first, so entries come out in
                // listing order.
                if (files != null) {
                    // 倒序入栈
                    for (int i = files.length - 1; i >= 0; i--) {
                        dirStack.push(files[i]);
                    }
                }
                continue;
            }
            //是文件
            TileData tileData = readFile(dir);
            // Unreadable files are logged by readFile and skipped instead of ending the walk; null
            // is returned only once the stack is empty.
            if (tileData == null) {
                continue;
            }
            return tileData;
            }
            return null;
        }
    }

    /**
     * Pops tileset nodes until one yields data. A URI containing ".json" is read as a tileset
     * document and filtered; anything else, such as a B3DM, is returned as read. An exception for
     * one node, including malformed JSON, is logged and the loop moves on, so a bad document drops
     * only its own subtree.
     */
    private TileData nextTilesetData() {
        while (!tilesetStack.isEmpty()) {
        TilesetObject tilesetObject = tilesetStack.pop();
        String contentUri = tilesetObject.getContentUri();
        try{
            if (contentUri.contains(".json")) {
                //tileset.json | .subtree.json
                TileData tileData = readTileByUri(contentUri);
                if (tileData == null) {
                    continue;
                }
                JSONObject json = JSONObject.parseObject(new String(tileData.getData(), StandardCharsets.UTF_8));
                // A null result means the document lies outside the filter, so none of its
                // children are queued.
                TilesetObject filterResult = TilesetJsonUtil.filterTileset(json, tilesetObject, extentFilter, geometryFilter);
                if (filterResult == null) {
                    continue;
                }
                List<TilesetObject> children = filterResult.getChildren();
                if (children != null) {
                    for (TilesetObject child : children) {
                        // Children without a content URI are not queued; each queued child's URI
                        // is rewritten through getRelativeUri with the parent document's URI
                        // before it is resolved against the root.
                        if (child.getContentUri() != null && !child.getContentUri().isEmpty()) {
                            child.setContentUri(TilesetJsonUtil.getRelativeUri(contentUri, child.getContentUri()));
                            tilesetStack.push(child);
                        }
                    }
                }
                // Because it is pushed after the children, this node's own content is popped next,
                // before any child.
                if (filterResult.getContentUri() != null && !filterResult.getContentUri().isEmpty()) {
                    //只保留bv与content，其余children全部清掉
                    TilesetObject temp = new TilesetObject();
                    temp.setBoundingVolume(filterResult.getBoundingVolume());
                    temp.setContentUri(TilesetJsonUtil.getRelativeUri(contentUri, filterResult.getContentUri()));
                    tilesetStack.push(temp);
                }
                // The returned bytes are re-serialized from the JSON object that filterTileset
                // received, so any change filterTileset makes to that object is what the caller
                // gets.
                tileData.setData(json.toString().getBytes(StandardCharsets.UTF_8));
                return tileData;
            }
            else {
                //其他独立数据，直接出栈即可判断该数据是否读取
                TileData tileData = readTileByUri(contentUri);
                if (tileData != null) {
                    return tileData;
                }
            }
        }catch (Exception e){
            logger.error(contentUri + " 读取异常", e);
        }
        }
        return null;
    }

    private TileData readTileByUri(String uri) {
        try {
            return readFile(resolveFile(uri));
        } catch (IOException e) {
            logger.error(uri + " 读取异常", e);
            return null;
        }
    }

    /**
     * Builds the key from the canonical root and canonical file. Root /data/city and file
     * /data/city/tiles/0/a.b3dm give "tiles/0/a.b3dm", and on Windows the backslashes of
     * "tiles\0\a.b3dm" become slashes. Every file gets format "3dtiles", and any failure is logged
     * and yields null.
     */
    private TileData readFile(File file) {
        try {
            String fullPath = file.getCanonicalPath();
            String key = new File(this.rootPath).getCanonicalFile().toPath().relativize(Paths.get(fullPath)).toString().replaceAll("\\\\", "/");
            if (key.startsWith("/")) {
                key = key.substring(1);
            }
            TileData tileData = new TileData();
            tileData.setKey(key);
            tileData.setFormat("3dtiles");
            tileData.setData(Files.readAllBytes(Paths.get(fullPath)));
            return tileData;
        }catch (Exception e){
            logger.error(file.getAbsolutePath() + " 读取异常", e);
            return null;
        }
    }
}
