/*
 * Treats one directory as a single raster tile dataset whose levels are entries named "L" followed
 * by a number. The spatial reference is CGCS2000 by default or resolved from a wkid, and it
 * selects the tile schema when metadata is built. getDataset ignores its name and rebuilds
 * metadata from the directory on every call, so getDatasets returns a one-element list.
 * createDataset ensures the directory and wraps a raster-typed copy of the given metadata.
 * deleteDataset removes the whole tree regardless of name.
 */
package com.garralin.adf.gis.tile.guobiao;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.GuoBiaoTileDataset;
import com.garralin.adf.gis.tile.meta.SpatialReference;
import com.garralin.adf.gis.tile.meta.TileSchema;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 国标文件瓦片数据源
 */
public class GuoBiaoTileDataSource implements ITileDataSource {

    private final SpatialReference spatialReference;

    /**
     * 目录路径
     */
    private final File tilePath;

    public GuoBiaoTileDataSource(String path){
        tilePath = new File(path);
        spatialReference = SpatialReference.CGCS2000;
    }

    public GuoBiaoTileDataSource(String path,int wkid){
        tilePath = new File(path);
        spatialReference = SpatialReference.fromSrid(wkid);
        // A null result from fromSrid means the wkid is not one this format accepts, so
        // construction fails.
        if(spatialReference == null){
            throw new RuntimeException("国标瓦片不支持的srid:" + wkid );
        }
    }

    @Override
    public String getConnectionString() {
        return tilePath.toString();
    }

    @Override
    public boolean connect() {
        // Only existence is checked; the path is not required to be a directory.
        return tilePath.exists();
    }

    @Override
    public void close() {

    }

    @Override
    public List<ITileDataset> getDatasets() {
        ITileDataset dataSet = getDataset(null);
        List<ITileDataset> retval = new ArrayList<>();
        retval.add(dataSet);
        return retval;
    }

    @Override
    public List<ITileDataset> getDatasets(TileType... tileTypes) {
        return getDatasets();
    }

    @Override
    public ITileDataset getDataset(String tileName) {
        return new GuoBiaoTileDataset(this,buildTileMeta());
    }

    @Override
    public ITileDataset createDataset(TileMeta tileMeta) {
        //1、创建目录
        if(!tilePath.isDirectory() || !tilePath.exists()){
            tilePath.mkdirs();
        }

        //2、保存元数据
        TileMeta newTileMeta = new TileMeta();
        // The copy is a plain TileMeta, so it cannot keep fields that only a subclass of the
        // passed metadata holds.
        newTileMeta.copyFrom(tileMeta);
        newTileMeta.setTileType(TileType.RasterTile);
        return new GuoBiaoTileDataset(this,newTileMeta);
    }

    @Override
    public void deleteDataset(String tileName) {
        if(tilePath.exists()){
            deleteRecursively(tilePath);
        }
    }

    /**
     * 递归删除文件或目录
     */
    private void deleteRecursively(File file){
        // Symbolic links are not descended into, so only the link itself is removed and not its
        // target's contents. For plain files listFiles gives null and the file is deleted
        // directly.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if(children != null){
            for(File child : children){
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * 根据目录下的层级文件夹构建元数据
     */
    private TileMeta buildTileMeta() {
        List<Integer> levels = new ArrayList<>();
        //遍历目录，查看层级
        File[] levelDirs = tilePath.listFiles();
        if(levelDirs != null){
            for(File levelDir : levelDirs){
                // An entry named "L05" yields level 5; names like "Lx" parse to null and are
                // skipped. Entries are not checked to be directories.
                if(levelDir.getName().startsWith("L")){
                    Integer level = parseLevel(levelDir.getName().substring(1));
                    if(level != null) {
                        levels.add(level);
                    }
                }
            }

            // Ascending order lets the first and last entries serve as start and end levels; L3,
            // L10 and L2 give [2, 3, 10], start 2, end 10.
            levels.sort((Integer::compareTo));
        }

        TileSchema tileSchema = null;
        // Only Web Mercator maps to the WebMercator schema; every other accepted reference uses
        // the Tianditu schema.
        if(spatialReference.getWkid() == SpatialReference.WGS84WebMercator.getWkid()){
            tileSchema = TileSchema.WebMercator;
        }
        else{
            tileSchema = TileSchema.Tianditu;
        }

        // The extent is mirrored about zero from the schema's top-left origin. An origin of (-180,
        // 90) would give x from -180 to 180 and y from -90 to 90.
        Double minx = tileSchema.getOriginX();
        Double miny = -tileSchema.getOriginY();
        Double maxx = -tileSchema.getOriginX();
        Double maxy = tileSchema.getOriginY();

        TileMeta tileMeta = new TileMeta();
        tileMeta.setName(tilePath.getName());
        tileMeta.setAliasName(tilePath.getName());
        tileMeta.setDataFormat("png");
        tileMeta.setTileType(TileType.RasterTile);
        tileMeta.setXmin(minx);
        tileMeta.setYmin(miny);
        tileMeta.setXmax(maxx);
        tileMeta.setYmax(maxy);
        tileMeta.setTileSchema(tileSchema);

        // With no level folders, start level, end level and the level list are left unset.
        if(levels.size() > 0){
            tileMeta.setStartLevel(levels.get(0));
            tileMeta.setEndLevel(levels.get(levels.size() - 1));
            tileMeta.setLevels(levels);
        }

        return tileMeta;
    }

    /**
     * 解析文件夹层级，无法解析时返回null
     */
    private Integer parseLevel(String levelName){
        // Any parse failure, including an empty suffix from a folder named just "L", returns null
        // so the caller skips the entry.
        try{
            return Integer.parseInt(levelName);
        }
        catch (Exception e){

        }
        return null;
    }
}
