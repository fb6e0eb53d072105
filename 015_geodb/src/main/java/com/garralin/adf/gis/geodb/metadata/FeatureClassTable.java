/*
 * Adds feature-class behaviour on top of the table dataset. Geometry type, coordinate type, shape
 * field, spatial reference and extent are set through protected setters, and the getters return
 * them as stored. Searches, updates and inserts each open a JackcessCursor, while deletes, counts
 * and lookups by id go to the inherited row methods. Changing the shape field or extent and
 * creating or deleting spatial indexes all return false, and tolerance and subtype field are
 * always null.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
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

/**
 * 个人地理数据库(mdb)中的要素类：几何类型、空间参考和范围取自GDB_GeomColumns，几何只读。
 */
class FeatureClassTable extends TableDataset implements IFeatureClass {

    /**
     * Fixed at construction; unlike the other properties it has no setter.
     */
    private final FeatureType featureType;
    /**
     * These defaults hold until setGeometryType or setCoordinateType is called.
     */
    private GeometryType geometryType = GeometryType.Unknown;
    private CoordinateType coordinateType = CoordinateType.XY;
    private String shapeFieldName;
    /**
     * Spatial reference and extent stay null until their setters are called.
     */
    private ISpatialReferenceSystem spatialReferenceSystem;
    private IEnvelope extent;

    protected FeatureClassTable(IFeatureWorkspace workspace, String name, String aliasName, FeatureType featureType) {
        super(workspace, name, aliasName);
        // Overwrites the type field inherited from TableDataset so this dataset's type reads as
        // FeatureClass.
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

    @Override
    public GeometryType getGeometryType() {
        return geometryType;
    }

    protected void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    @Override
    public Double getTolerance() {
        // No tolerance is kept for this source, so callers must handle null.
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

    @Override
    public boolean changeShapeField(String newShapeTypeName) {
        return false;
    }

    @Override
    public String getSubTypeFieldName() {
        return null;
    }

    /**
     * 范围取自元数据，不重新计算
     */
    @Override
    public IEnvelope updateExtent() {
        // Returns the stored extent as is, which is null if setExtent was never called.
        return extent;
    }

    @Override
    public boolean changeExtent(IEnvelope extent) {
        return false;
    }

    @Override
    public boolean createSpatialIndex() {
        return false;
    }

    @Override
    public boolean deleteSpatialIndex() {
        return false;
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        // Search and update hand their filter to a JackcessCursor; the insert paths pass null
        // because no filter applies.
        return new JackcessCursor(this, filter);
    }

    @Override
    public IFeatureCursor insertFeature() {
        return new JackcessCursor(this, null);
    }

    @Override
    public IFeatureCursor batchInsertFeature() {
        // Batch insert gets the same kind of cursor as single insert, so nothing extra is batched
        // here.
        return new JackcessCursor(this, null);
    }

    @Override
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        return new JackcessCursor(this, filter);
    }

    @Override
    public boolean deleteFeature(Object oid) {
        // Deletion, counting and lookup by id go to the inherited row methods.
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
        // getRow must return an IFeature for this class, otherwise this cast throws
        // ClassCastException.
        return (IFeature) getRow(oid);
    }

    @Override
    public IFeature createFeature() {
        // Uses the inherited oidFieldName; if setShapeFieldName was never called, the feature is
        // built with a null shape field name.
        return new Feature(this, oidFieldName, shapeFieldName, getFields());
    }
}
