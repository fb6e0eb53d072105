package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * 要素类接口
 */
public interface IFeatureClass extends ITable {
    /**
     * 获取空间参考
     *
     * @return 返回空间参考
     */
    ISpatialReferenceSystem getSpatialReferenceSystem();

    /**
     * 获取范围
     *
     * @return 返回范围
     */
    IEnvelope getExtent();

    /**
     * 获取OID字段名称
     *
     * @return 返回OID字段名称
     */
    String getOidFieldName();

    /**
     * 获取字段集合
     *
     * @return 返回字段集合
     */
    IFields getFields();

    /**
     * 获取要素类型
     *
     * @return 返回要素类型
     */
    FeatureType getFeatureType();

    /**
     * 获取几何类型
     *
     * @return 返回几何类型
     */
    GeometryType getGeometryType();

    /**
     * 获取空间容差
     *
     * @return 返回空间容差
     */
    Double getTolerance();

    /**
     * 获取坐标类型(2D,3D,2DM,3DM)
     *
     * @return 返回坐标类型
     */
    CoordinateType getCoordinateType();

    /**
     * 获取空间字段名称
     *
     * @return 返回空间字段名称
     */
    String getShapeFieldName();

    /**
     * 修改要素类型
     *
     * @param newShapeTypeName   新类型
     * @return true:成功
     */
    boolean changeShapeField(String newShapeTypeName);

    /**
     * 获取对象子类型字段名称
     *
     * @return 返回子类型字段名称
     */
    String getSubTypeFieldName();

    /**
     * 添加字段
     *
     * @param field 字段
     * @return true:成功
     */
    boolean addField(IField field);

    /**
     * 修改字段
     *
     * @param fieldName 需要修改的字段名
     * @param newField  新字段
     * @return true:成功
     */
    boolean alterField(String fieldName, IField newField);

    /**
     * 修改字段别名
     *
     * @param fieldName 需要修改字段名
     * @param aliasName    新字段别名,null或空字符串为移除别名
     */
    boolean alterFieldAliasName(String fieldName, String aliasName);

    /**
     * 删除字段
     *
     * @param fieldName 字段名称
     * @return true:成功
     */
    boolean deleteField(String fieldName);

    /**
     * 重新计算范围
     *
     * @return 返回范围
     */
    IEnvelope updateExtent();

    /**
     * 修改范围
     *
     * @param extent 范围
     * @return true:成功
     */
    boolean changeExtent(IEnvelope extent);

    /**
     * 创建空间索引
     *
     * @return true:成功
     */
    boolean createSpatialIndex();

    /**
     * 删除空间索引
     *
     * @return true:成功
     */
    boolean deleteSpatialIndex();

    /**
     * 要素查询
     *
     * @param param 查询过滤条件
     * @return 返回要素游标
     */
    IFeatureCursor searchFeature(IQueryFilter param);

    /**
     * 创建插入要素游标
     *
     * @return 返回要素游标
     */
    IFeatureCursor insertFeature();

    /**
     * 创建批量插入要素游标
     *
     * @return 返回要素游标
     */
    IFeatureCursor batchInsertFeature();

    /**
     * 创建修改要素游标
     *
     * @param param 要素修改过滤参数
     * @return 返回要素游标
     */
    IFeatureCursor updateFeature(IQueryFilter param);

    /**
     * 删除要素
     *
     * @param oid 要素ID
     * @return true:成功
     */
    boolean deleteFeature(Object oid);

    /**
     * 删除要素
     *
     * @param filter 查询过滤器
     * @return 返回影响的记录数
     */
    long deleteFeature(IQueryFilter filter);

    /**
     * 查询要素个数
     *
     * @param param 查询过滤参数
     * @return 返回查询到的要素个数
     */
    long featureCount(IQueryFilter param);

    /**
     * 获取指定要素
     *
     * @param oid 要素ID
     * @return 返回要素
     */
    IFeature getFeature(Object oid);

    /**
     * 创建要素
     *
     * @return 返回要素
     */
    IFeature createFeature();
}
