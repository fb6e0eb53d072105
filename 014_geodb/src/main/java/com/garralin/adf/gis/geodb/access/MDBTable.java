package com.garralin.adf.gis.geodb.access;

import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

/**
 * Table dataset backed by an MDBWorkspace. Schema changes and row writes throw
 * UnsupportedOperationException, while reads return null or 0.
 */
public class MDBTable extends GeoDataset implements ITable {
    protected MDBWorkspace mdbWorkspace;
    protected String oidFieldName;
    protected IFields fields;

    protected MDBTable(IFeatureWorkspace workspace, String datasetName,String aliasName) {
        super(workspace,datasetName,aliasName);
        // Subclasses may overwrite this value after the call returns. MDBFeatureClass sets it to
        // FeatureClass.
        type = GeoDatasetType.Table;
        // The workspace must be an MDBWorkspace. Any other IFeatureWorkspace fails here with
        // ClassCastException during construction.
        mdbWorkspace = (MDBWorkspace)workspace;
    }

    /**
     * 是否允许删除 总是返回false
     */
    @Override
    public boolean canDelete()
    {
        // This stays false, so callers that check canDelete first never reach delete(), which
        // throws.
        return false;
    }

    /**
     * 删除数据集 不支持
     */
    public boolean delete() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 修改数据集显示的名称 不支持
     * @param newAliasName
     * @return
     */
    public boolean alterAliasName(String newAliasName){
        throw new UnsupportedOperationException("不支持的操作");
    }

    /*
     *  获取当前表ObjectId字段的名称
     */
    public String getOidFieldName(){
        // Null until setOidFieldName is called.
        return oidFieldName;
    }

    protected void setOidFieldName(String oidFieldName) {
        this.oidFieldName = oidFieldName;
    }

    protected void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * 获取当前表的所有字段的描述信息
     */
    public IFields getFields(){
        // Nothing in this class assigns fields, so this returns null unless package code or a
        // subclass sets it.
        return fields;
    }

    /**
     * 向当前数据集中添加字段定义 不支持
     * @param field
     * @return
     */
    public boolean addField(IField field){
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 修改字段属性定义 不支持
     * @param oldFieldName 旧字段名称
     * @param newField 新的字段定义对象
     * @return
     */
    public boolean alterField(String oldFieldName, IField newField){
        throw new UnsupportedOperationException("不支持的操作");
    }
    /**
     * 修改字段定义中的显示名称 不支持
     * @param fieldName
     * @param newAliasName
     * @return
     */
    public boolean alterFieldAliasName(String fieldName, String newAliasName){
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 删除字段定义 不支持
     * @param fieldName 字段名称
     * @return
     */

    public boolean deleteField(String fieldName)
    {
        throw new UnsupportedOperationException("不支持的操作");
    }


    /**
     *  查询满足条件的对象列表 当前未实现,总是返回null
     * @param filter 查询过滤器
     * @return 查询结果游标
     */
    public ICursor searchRow(IQueryFilter filter){
        return null;
    }

    /**
     * 将新的行对象插入表格 不支持
     * @return
     */

    public ICursor insertRow(){
        throw new UnsupportedOperationException("不支持的操作");
    }


    public ICursor batchInsertRow()
    {
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 获取满足查询条件的可用于更新的行游标 不支持
     * @param filter 查询过滤器
     * @return  可用于更新的游标
     */
    public ICursor updateRow(IQueryFilter filter){
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 根据OID删除某个行对象 不支持
     * @param oid
     */
    public boolean deleteRow(Object oid){
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     *  删除满足查询条件的行 不支持
     * @param filter
     * @return
     */
    public boolean deleteRow(IQueryFilter filter){
        throw new UnsupportedOperationException("不支持的操作");
    }

    /**
     * 获取表中满足查询条件的行数量 当前未实现,总是返回0
     * @param filter 查询过滤器
     *
     * @return 行个数
     */
    public long count(IQueryFilter filter) {
        return 0;
    }

    /**
     * 根据OID获取行对象 当前未实现,总是返回null
     * @param oid
     */
    public IRow getRow(Object oid){
        return null;
    }

    /**
     * 创建一个新的行对象 不支持
     * @return
     */
    public IRow createRow()
    {
        throw new UnsupportedOperationException("不支持的操作");
    }

}
