/*
 * Treats a local directory holding tileset.json as a 3D model tile source with one dataset named
 * after the directory. connect() only checks that tileset.json exists. Every getDataset call
 * returns a new FileModel3dTileDataset over the same directory, whatever name is passed.
 * createDataset makes the directory if needed, and deleteDataset removes the whole directory tree.
 */
package com.garralin.adf.gis.tile.model3d;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.FileModel3dTileDataset;
import com.garralin.adf.gis.tile.meta.SpatialReference;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName Model3dTileDataSource
 * @Description 简单的三维模型瓦片数据源
 **/
public class Model3dTileDataSource implements ITileDataSource {
    private final File tilePath;
    private final SpatialReference spatialReference;

    public Model3dTileDataSource(String connectStr) {
        tilePath = new File(connectStr);
        // The spatial reference is fixed to CGCS2000 whatever the directory holds.
        this.spatialReference = SpatialReference.CGCS2000;
    }

    @Override
    public String getConnectionString() {
        return tilePath.toString();
    }

    @Override
    public boolean connect() {
        return new File(tilePath, "tileset.json").exists();
    }

    @Override
    public void close() {

    }

    @Override
    public List<ITileDataset> getDatasets() {
        ITileDataset dataSet = this.getDataset(null);
        List<ITileDataset> list = new ArrayList<>();
        list.add(dataSet);
        return list;
    }

    @Override
    public List<ITileDataset> getDatasets(TileType... eTypes) {
        return getDatasets();
    }

    @Override
    public ITileDataset getDataset(String name) {
        return new FileModel3dTileDataset(this, this.createMeta());
    }

    @Override
    public ITileDataset createDataset(TileMeta tileMeta) {
        if (!tilePath.isDirectory() || !tilePath.exists()) {
            tilePath.mkdirs();
        }

        // The type is set on the copy, so fields such as the name come from the argument while the
        // type is always Model3DTile.
        TileMeta tm = new TileMeta();
        tm.copyFrom(tileMeta);
        tm.setTileType(TileType.Model3DTile);
        return new FileModel3dTileDataset(this, tm);
    }

    @Override
    public void deleteDataset(String s) {
        // The name argument is ignored. The directory is removed together with its contents, and
        // the results are not checked.
        if (tilePath.exists()) {
            deleteRecursively(tilePath);
        }
    }

    private static void deleteRecursively(File file) {
        // A symbolic link is removed as a link without listing its target, so files behind it
        // stay. listFiles() returns null for plain files. Children go first because File.delete()
        // fails on a non-empty directory.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * 用目录的名字作为瓦片的数据集名和别名
     */
    private TileMeta createMeta() {
        TileMeta tileMeta = new TileMeta();
        tileMeta.setName(tilePath.getName());
        tileMeta.setAliasName(tilePath.getName());
        tileMeta.setTileType(TileType.Model3DTile);
        return tileMeta;
    }

}
