package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * 表接口
 */
public interface ITable extends IGeoDataset {

    /**
     * 获取Oid字段名称
     *
     * @return 返回字段名称
     */
    String getOidFieldName();

    /**
     * 获取数据库唯一标识符的 类型
     *
     * @return {@link FieldType}
     */
    FieldType getOIDFieldType();

    /**
     * 获取字段集合
     *
     * @return 返回字段集合
     */
    IFields getFields();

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
     * @return true:成功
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
     * 查询
     *
     * @param param 查询参数
     * @return 返回游标
     */
    ICursor searchRow(IQueryFilter param);

    /**
     * 创建插入游标
     *
     * @return 返回游标
     */
    ICursor insertRow();

    /**
     * 创建批量插入游标
     *
     * @return 返回游标
     */
    ICursor batchInsertRow();

    /**
     * 创建修改游标
     *
     * @param param 修改参数
     * @return 返回修改游标
     */
    ICursor updateRow(IQueryFilter param);

    /**
     * 删除Row
     *
     * @param oid row ID
     * @return true:成功
     */
    boolean deleteRow(Object oid);

    /**
     * 删除Row
     *
     * @param filter 过滤器
     * @return 返回影响的记录数
     */
    long deleteRow(IQueryFilter filter);

    /**
     * 获取Row数量
     *
     * @param param 查询参数
     * @return 返回Row数量
     */
    long count(IQueryFilter param);

    /**
     * 获取Row
     *
     * @param oid row ID
     * @return 返回Row
     */
    IRow getRow(Object oid);

    /**
     * 创建Row
     *
     * @return 返回Row
     */
    IRow createRow();
}
