package com.garralin.atlas.gis.toolkit.meta.bean.hbase;

import com.garralin.atlas.gis.toolkit.meta.store.AtlasStore;

import org.gdal.ogr.DataSource;

/**
 * Part of the stand-in for the Atlas GIS toolkit: administration of the tables of one pool dataset.
 */
public class HbaseAdminer {
    private final String rawUrl;
    private final String dataSetName;

    public HbaseAdminer(String rawUrl, String dataSetName) {
        this.rawUrl = rawUrl;
        this.dataSetName = dataSetName;
    }

    /** Drops a table; a table that does not exist is an error. */
    public void deleteTable(String tableName) {
        DataSource dataSource = AtlasStore.openDataset(rawUrl, dataSetName, true);
        if (dataSource == null) {
            throw new IllegalArgumentException("no dataset " + dataSetName + " in " + rawUrl);
        }
        try {
            int index = AtlasStore.layerIndex(dataSource, tableName);
            if (index < 0) {
                throw new IllegalArgumentException("no table " + tableName + " in " + rawUrl + "/" + dataSetName);
            }
            if (dataSource.DeleteLayer(index) != 0) {
                throw new IllegalStateException("table " + tableName + " could not be dropped");
            }
        } finally {
            dataSource.delete();
        }
    }
}
