/*
 * Exposes one layer of an OGR datasource as a feature class, reusing the parent table's row, field
 * and filter handling and adding geometry metadata kept in plain fields. The workspace fills those
 * fields through the protected setters; the getters only hand the stored values back. Search and
 * update both return a filtered OgrCursor, and both insert methods return an unfiltered one.
 * getFeature reads a single native feature by FID, copies its geometry and attributes into a
 * Feature, then frees the native object. Spatial index calls turn into driver-specific SQL run on
 * the datasource.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.Feature;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;

/**
 * Feature class over a layer of the workspace's OGR datasource. Rows, fields and filters work as
 * in S57Table; geometry type, spatial reference and extent are set by the workspace when the
 * layer is opened.
 */
class OgrFeatureClass extends S57Table implements IFeatureClass {
    protected FeatureType featureType;
    /**
     * Unknown and XY are the values reported until the workspace sets the layer's real geometry
     * and coordinate types.
     */
    protected GeometryType geometryType = GeometryType.Unknown;
    protected CoordinateType coordinateType = CoordinateType.XY;
    protected String shapeFieldName;
    protected ISpatialReferenceSystem spatialReferenceSystem;
    protected IEnvelope extent;

    /**
     * The type is assigned after the super call, so FeatureClass is the value that remains once
     * construction finishes.
     */
    protected OgrFeatureClass(IFeatureWorkspace workspace, Layer ogrLayer, String name, String aliasName, FeatureType featureType) {
        super(workspace, ogrLayer, name, aliasName);
        this.type = GeoDatasetType.FeatureClass;
        this.featureType = featureType;
    }

    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    protected void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSystem) {
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    @Override
    public IEnvelope getExtent() {
        return extent;
    }

    protected void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    @Override
    public FeatureType getFeatureType() {
        return featureType;
    }

    protected void setFeatureType(FeatureType featureType) {
        this.featureType = featureType;
    }

    @Override
    public GeometryType getGeometryType() {
        return geometryType;
    }

    protected void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    /**
     * No tolerance is tracked for OGR layers, so callers always get null.
     */
    @Override
    public Double getTolerance() {
        return null;
    }

    @Override
    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    protected void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    @Override
    public String getShapeFieldName() {
        return shapeFieldName;
    }

    protected void setShapeFieldName(String shapeFieldName) {
        this.shapeFieldName = shapeFieldName;
    }

    /**
     * The shape column cannot be changed here; the call always reports failure.
     */
    @Override
    public boolean changeShapeField(String newShapeTypeName) {
        return false;
    }

    /**
     * OGR layers have no subtype field here, so this is always null.
     */
    @Override
    public String getSubTypeFieldName() {
        return null;
    }

    /**
     * Recomputes the extent from the layer's features; an empty layer keeps the old extent.
     */
    @Override
    public IEnvelope updateExtent() {
        // Passing true asks OGR to compute the extent even when doing so is expensive; a null
        // array leaves the cached extent unchanged. For example, [1, 4, 2, 8] becomes an envelope
        // built from 1, 2, 4, 8 (x-min, y-min, x-max, y-max).
        double[] envelope = ogrLayer.GetExtent(true);
        if (envelope != null) {
            // GetExtent yields minX, maxX, minY, maxY.
            extent = GeometryFunc.createEnvelope(envelope[0], envelope[2], envelope[1], envelope[3]);
        }
        return extent;
    }

    /**
     * Only the cached value is replaced; nothing is written to the layer, and a later updateExtent
     * overwrites it.
     */
    @Override
    public boolean changeExtent(IEnvelope extent) {
        this.extent = extent;
        return true;
    }

    @Override
    public boolean createSpatialIndex() {
        // The shapefile statement needs only the layer name; the GeoPackage statement also needs
        // the geometry column name.
        return executeSpatialIndexSql("CREATE SPATIAL INDEX ON \"%s\"", "SELECT CreateSpatialIndex('%s','%s')");
    }

    @Override
    public boolean deleteSpatialIndex() {
        return executeSpatialIndexSql("DROP SPATIAL INDEX ON \"%s\"", "SELECT DisableSpatialIndex('%s','%s')");
    }

    /**
     * Shapefiles get a .qix index and GeoPackages an R-tree; other drivers keep their own.
     *
     * @param shapefileSql statement for a shapefile, formatted with the layer name
     * @param gpkgSql      statement for a GeoPackage, formatted with the layer name and shape column
     */
    private boolean executeSpatialIndexSql(String shapefileSql, String gpkgSql) {
        // The driver name decides which SQL form is used, or whether none is.
        String driver = dataSource.GetDriver().getName();
        String sql;
        if ("ESRI Shapefile".equals(driver)) {
            sql = String.format(shapefileSql, getName());
        } else if ("GPKG".equals(driver)) {
            // For GeoPackage, the second placeholder is the layer's geometry column, read from the
            // layer itself.
            sql = String.format(gpkgSql, getName(), OgrWorkspace.getShapeColumn(ogrLayer));
        } else {
            // Any other driver returns false and runs no statement.
            return false;
        }
        // A statement may or may not produce a result layer; any result layer it does produce
        // belongs to the datasource and must be given back through ReleaseResultSet.
        Layer result = dataSource.ExecuteSQL(sql);
        if (result != null) {
            dataSource.ReleaseResultSet(result);
        }
        // Once the statement has been issued, true is returned whether or not a result set came
        // back.
        return true;
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        // Update uses the same filtered cursor constructor as search.
        return new OgrCursor(workspace, dataSource, this, filter);
    }

    @Override
    public IFeatureCursor insertFeature() {
        // Plain insert and batch insert both get an unfiltered cursor bound to the datasource.
        return new OgrCursor(dataSource, this);
    }

    @Override
    public IFeatureCursor batchInsertFeature() {
        return new OgrCursor(dataSource, this);
    }

    @Override
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        return new OgrCursor(workspace, dataSource, this, filter);
    }

    /**
     * Feature deletion and counting defer to the parent's row methods with the same argument.
     */
    @Override
    public boolean deleteFeature(Object oid) {
        return deleteRow(oid);
    }

    @Override
    public long deleteFeature(IQueryFilter filter) {
        return deleteRow(filter);
    }

    @Override
    public long featureCount(IQueryFilter filter) {
        return count(filter);
    }

    @Override
    public IFeature getFeature(Object oid) {
        // The layer is looked up by name on the datasource each time, not taken from the ogrLayer
        // field.
        Layer layer = dataSource.GetLayerByName(getName());
        // The oid is first converted to a long FID; a null result from OGR means there is no such
        // feature, and null is returned.
        org.gdal.ogr.Feature fe = layer.GetFeature(toLongOid(oid));
        if (fe == null) {
            return null;
        }
        // The oid column name comes from the layer, so it can differ from the oidFieldName used by
        // createFeature.
        String oidName = OgrWorkspace.getOidColumn(layer);
        Feature feature = new Feature(this, oidName, shapeFieldName, getFields());
        // The object id is always the native FID, whatever value the oid column holds.
        feature.setObjectId(fe.GetFID());
        Geometry geometry = fe.GetGeometryRef();
        if (geometry != null) {
            // The feature is freed below, so the feature keeps a copy of its geometry.
            feature.setGeometry(GeometryFunc.createGeometryByObject(geometry.Clone()));
        }
        // Attributes must be copied before the native feature is freed on the next line.
        OgrWorkspace.fillRow(oidName, fe, feature);
        // Frees the native feature. Nothing read from fe may be used after this point, which is
        // why the geometry was cloned.
        fe.delete();
        return feature;
    }

    @Override
    public IFeature createFeature() {
        // Returns an empty feature with this class's fields; it exists only in memory until it is
        // passed to an insert cursor.
        return new Feature(this, oidFieldName, shapeFieldName, getFields());
    }
}
