/*
 * Exposes a 3D Tiles tileset served over HTTP as a data source with exactly one dataset. The
 * constructor points the address at tileset.json, and each dataset request builds a new
 * Http3dTileDataset whose name comes from a folder in that URL. Creating and deleting datasets are
 * rejected.
 */
package com.garralin.adf.gis.tile.model3d;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.Http3dTileDataset;
import com.garralin.adf.gis.tile.wmts.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName HttpModel3dTileDataSource
 * @Description 基于http的三维模型数据源
 **/
public class HttpModel3dTileDataSource implements ITileDataSource {
    private final String url;

    public HttpModel3dTileDataSource(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.endsWith("tileset.json")) {
            url += "/tileset.json";
        }
        this.url = url;
    }

    @Override
    public String getConnectionString() {
        return url;
    }

    @Override
    public boolean connect() {
        // The response is not checked; true is returned whenever doGet returns without throwing.
        HttpUtil.doGet(url, 5000);
        // 这里有点无法保证
        return true;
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
        return new Http3dTileDataset(this, this.createMeta());
    }

    @Override
    public ITileDataset createDataset(TileMeta tileMeta) {
        throw new UnsupportedOperationException(
                "不支持创建瓦片数据集");
    }

    @Override
    public void deleteDataset(String s) {
        throw new UnsupportedOperationException(
                "不支持删除瓦片数据集");
    }

    /**
     * 用url最后的文件夹名字作为瓦片的数据集名和别名
     */
    private TileMeta createMeta() {
        String[] paths = url.split("/");
        String name = paths[paths.length - 1];
        if (paths.length > 2) {
            name = paths[paths.length - 2];
            if (name.equals("3dtiles") && (paths.length > 3)) {
                name = paths[paths.length - 3];
            }
        }
        TileMeta tileMeta = new TileMeta();
        tileMeta.setName(name);
        tileMeta.setAliasName(name);
        tileMeta.setTileType(TileType.Model3DTile);
        return tileMeta;
    }


}
