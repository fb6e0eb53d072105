/*
 * Presents a database table listed in sde.LAYERS as a feature class whose metadata (feature and
 * geometry type, tolerance, coordinate type, spatial reference, shape and subtype field) sits in
 * fields filled through protected setters. Reads go through bu: getFeature builds a select on the
 * full table name and oid column, then turns each returned column into either the geometry or an
 * attribute value. getExtent queries the layer bounds lazily and caches them. getRow and the
 * feature-level delete and count methods hand off to row-level methods inherited from the
 * superclass chain.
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
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only feature class. Insert, update, spatial index and extent changes throw
 * UnsupportedOperationException, and deletes go through deleteRow.
 */
class SdeFeatureClass extends x implements IFeatureClass {
    /**
     * Per-instance logger created from getClass(), so log lines carry the runtime subclass name.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Unknown is only a placeholder, since the constructor always overwrites it with its argument,
     * which may be null.
     */
    protected FeatureType featureType = FeatureType.Unknown;
    protected GeometryType geometryType = GeometryType.Unknown;
    /**
     * A null extent makes getExtent query the database; a value set through setExtent is returned
     * without querying.
     */
    protected IEnvelope extent = null;
    protected ISpatialReferenceSystem spatialReferenceSystem = null;
    protected String shapeFieldName = null;
    protected String subtypeFieldName = null;
    protected CoordinateType coordinateType = CoordinateType.XY;
    /**
     * Has no default and stays null until setTolerance is called.
     */
    protected Double tolerance;
    protected Integer layerId = null;
    /**
     * Default geometry column type; it is kept only when no subclass or setter changes it.
     */
    protected String sdeGeometryType = "SDO_GEOMETRY";

    /**
     * The type is set after super returns, so it replaces any value the superclass constructor
     * assigned.
     */
    protected SdeFeatureClass(IFeatureWorkspace workspace, String name, String aliasName, FeatureType featureType) {
        super(workspace, name, aliasName);
        type = GeoDatasetType.FeatureClass;
        this.featureType = featureType;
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
     * Writes a field declared higher in the superclass chain, not one in this class.
     */
    protected void setParentDatasetName(String featureDatasetName) {
        this.parentDatasetName = featureDatasetName;
    }

    @Override
    public Double getTolerance() {
        return tolerance;
    }

    protected void setTolerance(Double tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    protected void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    protected void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSys) {
        this.spatialReferenceSystem = spatialReferenceSys;
    }

    @Override
    public String getShapeFieldName() {
        return shapeFieldName;
    }

    /**
     * Always refuses and leaves shapeFieldName as it is; only setShapeFieldName changes it.
     */
    @Override
    public boolean changeShapeField(String newShapeFieldName) {
        return false;
    }

    @Override
    public String getSubTypeFieldName() {
        return subtypeFieldName;
    }

    protected void setSubTypeFieldName(String subtypeFieldName) {
        this.subtypeFieldName = subtypeFieldName;
    }

    protected void setShapeFieldName(String shapeFieldName) {
        this.shapeFieldName = shapeFieldName;
    }

    @Override
    public IEnvelope getExtent() {
        // The extent is cached only once all four bounds are non-null. A failed or incomplete
        // query leaves it null, so the next call queries again.
        if (extent == null) {
            try {
                // Matches on the connecting user as owner plus the plain name, both upper-cased,
                // so user "gis" and name "Roads" give the key "GIS.ROADS"; getFullName is not used
                // here.
                Map<String, Object> map = bu.queryOne("select minx,miny,maxx,maxy from sde.LAYERS " +
                        "where OWNER||'.'||TABLE_NAME=?", bu.getUserName().toUpperCase() + "." + getName().toUpperCase());
                if (map != null) {
                    // Values go through toString, so any numeric type the driver returns can be
                    // parsed.
                    Double minx = map.get("MINX") == null ? null : Double.valueOf(map.get("MINX").toString());
                    Double miny = map.get("MINY") == null ? null : Double.valueOf(map.get("MINY").toString());
                    Double maxx = map.get("MAXX") == null ? null : Double.valueOf(map.get("MAXX").toString());
                    Double maxy = map.get("MAXY") == null ? null : Double.valueOf(map.get("MAXY").toString());
                    // If any bound is null, extent stays null and no envelope is built.
                    if (minx != null && miny != null && maxx != null && maxy != null) {
                        extent = GeometryFunc.createEnvelope(minx, miny, maxx, maxy);
                    }
                }
            } catch (Exception e) {
                // The error is logged and swallowed, so the caller just receives null.
                log.error(getFullName() + "查询范围失败", e);
            }
        }
        return extent;
    }

    protected void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    @Override
    public IEnvelope updateExtent() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean changeExtent(IEnvelope extent) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean createSpatialIndex() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteSpatialIndex() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        // Searching is the only cursor operation here that does not throw; the cursor gets bu,
        // this class and the filter unchanged.
        return new w(bu, this, filter);
    }

    @Override
    public IFeatureCursor insertFeature() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IFeatureCursor batchInsertFeature() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteFeature(Object oid) {
        // Delegates to the inherited row-level delete, so feature and row deletes always behave
        // the same.
        return deleteRow(oid);
    }

    @Override
    public long deleteFeature(IQueryFilter filter) {
        return deleteRow(filter);
    }

    @Override
    public long featureCount(IQueryFilter filter) {
        // Uses the inherited row count with the same filter.
        return count(filter);
    }

    @Override
    public IFeature getFeature(Object oid) {
        // Column and table names are formatted into the SQL, while the oid is passed as a bind
        // parameter.
        String sql = String.format("select %s from %s where %s=?",
                bu.a(this, null),
                getFullName(),
                getOidFieldName()
        );
        // No matching row gives null rather than an exception; the oid type is passed through to
        // the bind as given.
        Map<String, Object> map = bu.queryOne(sql, oid);
        if (map == null) {
            return null;
        }
        String fieldName = getOidFieldName();
        // The feature uses getOidFieldName(), whereas createFeature passes d as its oid field
        // name.
        IFeature feature = new Feature(this, fieldName, getShapeFieldName(), getFields());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // The shape column is matched case-insensitively and goes through bu.a. Every other
            // column goes through bu.c.
            if (entry.getKey().equalsIgnoreCase(getShapeFieldName())) {
                feature.setGeometry(bu.a(entry.getValue()));
            } else {
                // Column names are used as keys exactly as the query returns them, so their case
                // follows the query result rather than the field definitions.
                feature.setValue(entry.getKey(), bu.c(entry.getValue()));
            }
        }
        return feature;
    }

    @Override
    public IFeature createFeature() {
        // Builds an empty feature from the current fields with no database access; nothing is
        // stored until some other code writes it.
        return new Feature(this, d, shapeFieldName, getFields());
    }

    @Override
    public IRow getRow(Object oid) {
        // Returns the full feature, so rows read this way also carry geometry.
        return getFeature(oid);
    }
}
