/*
 * A feature class over an OGR layer whose searches return OgrQueryCursor, so reads get that
 * cursor's geometry-type filtering and code translation. Its dataset type is Table when the
 * feature type is Unknown and FeatureClass otherwise.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import org.gdal.ogr.Layer;

class OgrFeatureClass2 extends OgrFeatureClass{
    protected OgrFeatureClass2(IFeatureWorkspace workspace, Layer ogrLayer, String name, String aliasName, FeatureType featureType) {
        super(workspace, ogrLayer, name, aliasName, featureType);
        this.featureType = featureType;
        if (featureType == FeatureType.Unknown)
            type = GeoDatasetType.Table;
        else
            type = GeoDatasetType.FeatureClass;
    }

    /**
     * featureCount uses this only when it is set and no filter is given.
     */
    protected Long cachedFeatureCount = null;

    @Override
    public long featureCount(IQueryFilter filter) {
        // A filtered count, or an unset cache, always goes to count(filter).
        if (cachedFeatureCount != null &&
                (filter == null))
            return cachedFeatureCount;
        return count(filter);
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        return new OgrQueryCursor(workspace, dataSource, this, filter);
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        return new OgrQueryCursor(workspace, dataSource, this, filter);
    }
}
