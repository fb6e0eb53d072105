package com.garralin.atlas.gis.toolkit.meta.bean.hbase;

import com.garralin.atlas.gis.toolkit.meta.store.AtlasStore;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Layer;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Part of the stand-in for the Atlas GIS toolkit: reads the features of one table of a pool
 * dataset, page by page.
 */
public class HbaseReader implements Closeable {
    private final DataSource dataSource;
    private final Layer layer;
    private final String name;

    public HbaseReader(String rawUrl, String dataSetName, String featureClassName) {
        this.name = rawUrl + "/" + dataSetName + "/" + featureClassName;
        this.dataSource = AtlasStore.openDataset(rawUrl, dataSetName, false);
        this.layer = dataSource == null ? null : dataSource.GetLayerByName(featureClassName);
    }

    /** Adds the features of page {@code pageNo} (from 1 on) of {@code rows} features to {@code features}. */
    public void getSimpleFeatures(int pageNo, int rows, List<SimpleFeature> features) throws IOException {
        if (layer == null) {
            throw new IOException("no table " + name);
        }
        if (pageNo < 1 || rows <= 0) {
            return;
        }
        AtlasStore.readFeatures(layer, (long) (pageNo - 1) * rows, rows, features);
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            dataSource.delete();
        }
    }
}
