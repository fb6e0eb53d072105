/*
 * Holds the metadata of one sheet viewed as a feature class and answers reads through its
 * workspace. Feature type, geometry type, extent, coordinate system, shape and subtype field
 * names, coordinate type and tolerance sit in protected fields: protected setters fill them and
 * the IFeatureClass getters return them unchanged. Searching, counting and deleting go to a new
 * MdbQueryCursor or to the inherited MdbTable methods. getFeature builds one Feature from a
 * parameterised select run by the workspace. Inserting, updating, creating features, extent
 * changes and spatial index calls throw UnsupportedOperationException, and changeShapeField
 * returns false.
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

import java.util.Map;

/**
 * @ClassName ExcelFeatureClass
 * @Description Excel要素类
 */
class ExcelFeatureClass extends MdbTable implements IFeatureClass {

    /**
     * Both type fields start as Unknown; the constructor replaces featureType with the caller's
     * value, while geometryType stays Unknown until setGeometryType is called.
     */
    protected FeatureType featureType = FeatureType.Unknown;
    protected GeometryType geometryType = GeometryType.Unknown;
    protected IEnvelope extent = null;
    protected ISpatialReferenceSystem spatialReferenceSystem = null;
    protected String shapeFieldName = null;
    protected String subTypeFieldName = null;
    /**
     * coordinateType defaults to XY, while tolerance has no default, so getTolerance returns null
     * until setTolerance has been called.
     */
    protected CoordinateType coordinateType = CoordinateType.XY;
    protected Double tolerance;

    protected ExcelFeatureClass(IFeatureWorkspace workspace, String name, String aliasName, FeatureType featureType) {
        super(workspace, name, aliasName);
        // Replaces the inherited dataset type with FeatureClass, so callers that filter datasets
        // by GeoDatasetType treat this object as a feature class rather than as a plain table.
        this.type = GeoDatasetType.FeatureClass;
        this.featureType = featureType;
    }

    /**
     * 返回要素类型
     *
     * @return 要素类型
     */
    @Override
    public FeatureType getFeatureType() {
        return featureType;
    }

    /**
     * 设置要素类型
     *
     * @param featureType 要素类型
     */
    protected void setFeatureType(FeatureType featureType) {
        this.featureType = featureType;
    }

    /**
     * 返回几何类型
     *
     * @return 几何类型
     */
    @Override
    public GeometryType getGeometryType() {
        return geometryType;
    }

    /**
     * 设置几何类型
     *
     * @param geometryType 几何类型
     */
    protected void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    /**
     * 设置父数据集名称
     *
     * @param featureDatasetName 父数据集名称
     */
    protected void setParentDatasetName(String featureDatasetName) {
        // Writes the inherited parentDatasetName field; a getter for it is not declared here.
        this.parentDatasetName = featureDatasetName;
    }

    /**
     * 返回容差
     *
     * @return 容差
     */
    @Override
    public Double getTolerance() {
        return tolerance;
    }

    /**
     * 设置容差
     *
     * @param tolerance 容差
     */
    protected void setTolerance(Double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * 返回坐标类型
     *
     * @return 坐标类型
     */
    @Override
    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    /**
     * 设置坐标类型
     *
     * @param coordinateType 坐标类型
     */
    protected void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    /**
     * 返回坐标系
     *
     * @return 坐标系
     */
    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    /**
     * 设置坐标系
     *
     * @param spatialReferenceSys 坐标系
     */
    protected void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSys) {
        this.spatialReferenceSystem = spatialReferenceSys;
    }

    /**
     * 返回形状字段的名称
     *
     * @return 形状字段的名称
     */
    @Override
    public String getShapeFieldName() {
        return shapeFieldName;
    }

    /**
     * Returns false and leaves shapeFieldName as it was; only setShapeFieldName changes it.
     */
    @Override
    public boolean changeShapeField(String newShapeFieldName) {
        return false;
    }

    /**
     * 返回子类型字段的名称
     *
     * @return 子类型字段的名称
     */
    @Override
    public String getSubTypeFieldName() {
        return subTypeFieldName;
    }

    /**
     * 设置子类型字段的名称
     *
     * @param subtypeFieldName 子类型字段的名称
     */
    protected void setSubTypeFieldName(String subtypeFieldName) {
        this.subTypeFieldName = subtypeFieldName;
    }

    /**
     * 设置形状字段的名称
     *
     * @param shapeFieldName 形状字段的名称
     */
    protected void setShapeFieldName(String shapeFieldName) {
        this.shapeFieldName = shapeFieldName;
    }

    /**
     * 返回空间范围
     *
     * @return 空间范围
     */
    @Override
    public IEnvelope getExtent() {
        return extent;
    }

    /**
     * 设置空间范围
     *
     * @param extent 空间范围
     */
    protected void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    /**
     * 更新空间范围
     */
    @Override
    public IEnvelope updateExtent() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 变更空间范围
     *
     * @param extent 空间范围
     * @return 操作是否成功
     */
    @Override
    public boolean changeExtent(IEnvelope extent) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 创建空间索引
     */
    @Override
    public boolean createSpatialIndex() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 删除空间索引
     */
    @Override
    public boolean deleteSpatialIndex() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 查询要素
     *
     * @param queryFilter 查询要素过滤器
     */
    @Override
    public IFeatureCursor searchFeature(IQueryFilter queryFilter) {
        // Each call makes a new cursor from the workspace, this class and the filter exactly as
        // passed, so no rows are read until the cursor is used.
        return new MdbQueryCursor(workspace, this, queryFilter);
    }

    /**
     * 插入要素
     */
    @Override
    public IFeatureCursor insertFeature() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 批量插入要素
     */
    @Override
    public IFeatureCursor batchInsertFeature() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 更新要素
     *
     * @param queryFilter 查询要素过滤器
     */
    @Override
    public IFeatureCursor updateFeature(IQueryFilter queryFilter) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 删除要素
     *
     * @param oid 要素唯一标识
     * @return 操作是否成功
     */
    @Override
    public boolean deleteFeature(Object oid) {
        // Delegates to the inherited single-row delete that takes an oid.
        return deleteRow(oid);
    }

    /**
     * 删除要素
     *
     * @param queryFilter 查询要素过滤器
     * @return 受到影响的数量
     */
    @Override
    public long deleteFeature(IQueryFilter queryFilter) {
        // Delegates to the inherited filtered delete, whose count of affected rows becomes the
        // return value.
        return deleteRow(queryFilter);
    }

    /**
     * 返回要素数量
     *
     * @param queryFilter 查询要素过滤器
     * @return 要素数量
     */
    @Override
    public long featureCount(IQueryFilter queryFilter) {
        // Delegates to the inherited count with the same filter.
        return count(queryFilter);
    }

    /**
     * 通过oid返回要素
     *
     * @param oid 要素唯一标识
     * @return 要素
     */
    @Override
    public IFeature getFeature(Object oid) {
        // The oid goes in as a bound parameter instead of being formatted into the text; with oid
        // field FID the statement reads "select <columns> from <full name> where FID=?".
        String sql = String.format("select %s from %s where %s=?", workspace.buildSelectFields(this, null), getFullName(), getOidFieldName());
        Map<String, Object> map = workspace.queryOne(sql, oid);
        // A missing row is reported as null, not as an exception.
        if (map == null)
            return null;
        String oidFieldName = getOidFieldName();
        IFeature feature = new Feature(this, oidFieldName, getShapeFieldName(), getFields());
        for (Map.Entry<String, Object> kv : map.entrySet()) {
            // The shape column is matched case-insensitively and turned into a geometry by the
            // workspace; every other column is stored under its key as returned. When
            // shapeFieldName is null, equalsIgnoreCase never matches, so all columns become plain
            // values.
            if (kv.getKey().equalsIgnoreCase(getShapeFieldName())) {
                feature.setGeometry(workspace.toGeometry(kv.getValue()));
            } else {
                feature.setValue(kv.getKey(), kv.getValue());
            }
        }
        return feature;
    }

    /**
     * 创建要素
     *
     * @return 要素
     */
    @Override
    public IFeature createFeature(){
        throw new UnsupportedOperationException("不支持的操作");
    }
}
