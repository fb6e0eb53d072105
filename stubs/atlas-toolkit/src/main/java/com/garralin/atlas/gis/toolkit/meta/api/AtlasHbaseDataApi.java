package com.garralin.atlas.gis.toolkit.meta.api;

import com.garralin.atlas.gis.toolkit.meta.bean.hbase.HbaseAdminer;
import com.garralin.atlas.gis.toolkit.meta.bean.hbase.HbaseReader;

/**
 * Stand-in for the Atlas GIS toolkit's HBase data API: administration and reading of the tables
 * (feature classes) of a pool dataset in the local store.
 */
public final class AtlasHbaseDataApi {

    private AtlasHbaseDataApi() {
    }

    public static HbaseAdminer getHbaseAdminer(String rawUrl, String dataSetName) {
        return new HbaseAdminer(rawUrl, dataSetName);
    }

    public static HbaseReader getHbaseReader(String rawUrl, String dataSetName, String featureClassName) {
        return new HbaseReader(rawUrl, dataSetName, featureClassName);
    }
}
