package com.garralin.atlas.gis.toolkit.meta.api;

import com.garralin.atlas.gis.toolkit.meta.bean.FeatureField;
import com.garralin.atlas.gis.toolkit.meta.bean.SpatialRef;
import com.garralin.atlas.gis.toolkit.meta.store.AtlasStore;
import com.garralin.atlas.gis.toolkit.meta.store.AtlasStore.StoreFeatureType;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Layer;
import org.locationtech.jts.geom.Envelope;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Stand-in for the Atlas GIS toolkit's metadata API: feature classes of a pool dataset ("gw-vector",
 * pool URL hbase://...) as they stand in the local store (see {@link AtlasStore}).
 */
public final class AtlasGisToolkitApi {

    private AtlasGisToolkitApi() {
    }

    /** Names of the feature classes of dataset {@code dataSetName} in the pool; none when it is missing. */
    public static String[] getFeatureClassNames(String format, String rawUrl, String dataSetName) {
        checkFormat(format);
        DataSource dataSource = AtlasStore.openDataset(rawUrl, dataSetName, false);
        if (dataSource == null) {
            return new String[0];
        }
        try {
            return AtlasStore.layerNames(dataSource);
        } finally {
            dataSource.delete();
        }
    }

    /** Schema of one feature class, or null when there is no such feature class. */
    public static SimpleFeatureType getSimpleFeatureType(String format, String rawUrl, String dataSetName, String featureClassName) {
        checkFormat(format);
        DataSource dataSource = AtlasStore.openDataset(rawUrl, dataSetName, false);
        if (dataSource == null) {
            return null;
        }
        try {
            Layer layer = dataSource.GetLayerByName(featureClassName);
            return layer == null ? null : AtlasStore.describe(layer);
        } finally {
            dataSource.delete();
        }
    }

    public static FeatureField[] getFeatureFields(SimpleFeatureType featureType) {
        return ((StoreFeatureType) featureType).getFields();
    }

    public static SpatialRef getCoordinateReferenceSystem(SimpleFeatureType featureType) {
        return ((StoreFeatureType) featureType).getSpatialRef();
    }

    /** Extent of the features, or null when there are none. */
    public static Envelope getEnvelope(SimpleFeatureType featureType) {
        return ((StoreFeatureType) featureType).getEnvelope();
    }

    /** Geometry family code (0-3 point, 4-7 line, 8-11 polygon), or null when unknown. */
    public static Byte getGeometryType(SimpleFeatureType featureType) {
        return ((StoreFeatureType) featureType).getGeometryType();
    }

    public static long getCount(SimpleFeatureType featureType) {
        return ((StoreFeatureType) featureType).getCount();
    }

    private static void checkFormat(String format) {
        if (!AtlasStore.POOL_FORMAT.equals(format)) {
            throw new IllegalArgumentException("unsupported format: " + format);
        }
    }
}
