/*
 * Holds the metadata of one feature class in an Access workspace: feature type, geometry type,
 * extent, spatial reference, shape and subtype field names, coordinate type and tolerance. It
 * builds on the row-level behaviour of MDBTable. Only protected setters fill these values, so code
 * in this package or a subclass must set them after construction, and the public getters return
 * whatever was last stored. Feature operations either throw UnsupportedOperationException, return
 * null, or forward to the MDBTable row methods. As MDBTable stands, that makes deleteFeature throw
 * and featureCount return 0.
 */
package com.garralin.adf.gis.geodb.access;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

public class MDBFeatureClass extends MDBTable implements IFeatureClass {
    /**
     * Stays Unknown only if a caller passes Unknown, since the constructor always overwrites it.
     */
    protected FeatureType featureType = FeatureType.Unknown;
    /**
     * Stays Unknown until setGeometryType is called.
     */
    protected GeometryType geometryType = GeometryType.Unknown;
    /**
     * Null until setExtent is called, and getExtent returns it as stored.
     */
    protected IEnvelope extent=null;
    protected ISpatialReferenceSystem spatialReferenceSys=null;
    protected String shapeFieldName=null;
    protected String subtypeFieldName=null;
    /**
     * Defaults to plain XY coordinates unless setCoordinateType replaces it.
     */
    protected CoordinateType coordinateType=CoordinateType.XY;
    /**
     * Null, not zero, until setTolerance is called, so callers of getTolerance must handle null.
     */
    protected Double tolerance;

    /**
     * The MDBTable constructor casts workspace to MDBWorkspace, so any other IFeatureWorkspace
     * fails with ClassCastException before this body runs.
     */
    protected MDBFeatureClass(IFeatureWorkspace workspace, String datasetName, String aliasName, FeatureType _featureType) {
        super(workspace, datasetName, aliasName);
        // Must come after super, because the MDBTable constructor sets type to Table first.
        type = GeoDatasetType.FeatureClass;
        this.featureType = _featureType;
    }

    /**
     * 返回要素类的类型
     */
    public FeatureType getFeatureType() {
        return featureType;
    }

    protected void setFeatureType(FeatureType featureType) {
        this.featureType = featureType;
    }

    /**
     * 返回要素类的空间类型
     */
    public GeometryType getGeometryType() {
        return geometryType;
    }

    protected void setGeometryType( GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    /**
     * parentDatasetName is not declared here or in MDBTable, so this writes the inherited
     * GeoDataset field.
     */
    protected void setParentDatasetName(String parentDatasetName) {
        this.parentDatasetName = parentDatasetName;
    }

    /**
     * 返回要素类的拓扑容差
     */
    public Double getTolerance() {
        return tolerance;
    }

    protected void setTolerance(Double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * 返回要素类的坐标属性
     */
    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    protected void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    /**
     *  获取当前要素类所表达数据的空间参考系统
     */
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSys;
    }

    protected void setSpatialReferenceSys(ISpatialReferenceSystem spatialReferenceSys) {
        this.spatialReferenceSys = spatialReferenceSys;
    }

    /**
     *  获取当前要素类的几何字段名称
     */
    public String getShapeFieldName() {
        return shapeFieldName;
    }

    /**
     *  获取当前要素类的子类型字段名称
     */
    public String getSubTypeFieldName() {
        return subtypeFieldName;
    }

    protected void setSubTypeFieldName(String subtypeFieldName) {
        this.subtypeFieldName = subtypeFieldName;
    }

    protected void setShapeFieldName(String shapeFieldName) {
        this.shapeFieldName = shapeFieldName;
    }

    /**
     * 获取当前要素的空间范围
     */
    public IEnvelope getExtent() {
        return extent;
    }

    protected void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    /**
     * 更新当前要素类的空间范围 不支持
     */
    public IEnvelope updateExtent() {
        throw new UnsupportedOperationException("不支持的操作");
    }
    /**
     * Throws whatever extent is passed, including null.
     */
    public boolean changeExtent(IEnvelope extent) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 构建要素类的空间索引 不支持
     */
    public boolean createSpatialIndex() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 删除要素类的空间索引 不支持
     */
    public boolean deleteSpatialIndex() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 查询要素 当前未实现,总是返回null
     * @param filter 查询过滤器
     */
    public IFeatureCursor searchFeature(IQueryFilter filter){
        return null;
    }

    /**
     * 将新的要素对象插入要素类 不支持
     */

    public IFeatureCursor insertFeature() {
        throw new UnsupportedOperationException("不支持的操作");
    }


    public IFeatureCursor batchInsertFeature()
    {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 获取满足查询条件的可用于更新的要素游标 不支持
     * @param filter 查询过滤器
     */
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        throw new UnsupportedOperationException("不支持的操作");
    }


    /**
     * 根据要素对象OID删除某个要素对象
     * @param oid
     */
    public boolean deleteFeature(Object oid)
    {
        // Forwards to MDBTable.deleteRow(Object), which throws UnsupportedOperationException
        // unless a subclass overrides it. A filter held in a variable of type Object also lands
        // here, because the overload is chosen by compile-time type.
        return deleteRow(oid);
    }

    /**
     *  删除满足查询条件的要素
     * @param filter
     * @return
     */
    public boolean deleteFeature(IQueryFilter filter)
    {
        // Forwards to MDBTable.deleteRow(IQueryFilter), which throws UnsupportedOperationException
        // as shown.
        return deleteRow(filter);
    }

    /**
     * 获取要素类中满足查询条件的要素数量
     * @param filter 查询过滤器
     *
     * @return 要素个数
     */
    public long featureCount(IQueryFilter filter) {
        // MDBTable.count ignores the filter and returns 0, so this yields 0 for any filter,
        // including null.
        return count(filter);
    }

    /**
     * 根据OID获取要素 当前未实现,总是返回null
     * @param oid
     */
    public IFeature getFeature(Object oid) {
        return null;
    }

    /**
     * 创建一个新的要素对象 不支持
     * @return
     */
    public IFeature createFeature()
    {
        throw new UnsupportedOperationException("不支持的操作");
    }



}
