/*
 * Table dataset over the workspace that supports reading only. searchRow opens a query cursor,
 * count and getDataCount run count(*) queries, and getRow loads one record by object id. Every
 * schema or data change throws UnsupportedOperationException, and canDelete reports false. The oid
 * name and type are filled through protected setters.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.Map;

class MdbTable extends GeoDataset implements ITable {

	/**
	 * 工作空间
	 */
	protected MdbWorkspace workspace;
	
	/**
	 * oid字段名
	 */
	protected String oidFieldName;
	
	/**
	 * oid字段类型
	 */
	protected FieldType oidFieldType;
	
	/**
	 * 字段列表
	 */
	protected IFields fields;
	
	
	protected MdbTable(IFeatureWorkspace workspace, String name, String aliasName) {
		
		super(workspace, name, aliasName);
		this.type = GeoDatasetType.Table;
		// The cast requires the workspace passed in to be an MdbWorkspace; any other
		// implementation fails here with ClassCastException.
		this.workspace = (MdbWorkspace)workspace;
	}
	
	/**
	 * 是否可删除
	 */
	@Override
	public boolean canDelete() {
		
		return false;
	}
	
	/**
	 * 删除数据表
	 */
	@Override
	public boolean delete() {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public boolean alterAliasName(String newAliasName) {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public Long getDataCount() {
		
		// Counts every row with no filter, and a null scalar result is reported as 0.
		String sql = "select count(*) from " + this.name;
		Object obj = this.workspace.queryScalar(sql);
		if(obj != null) {
			
			return Long.valueOf(obj.toString());
		}
		
		return 0l;
	}
	
	@Override
	public Long getDataSize() {
		
		// Storage size is not available for this workspace, so null is returned.
		return null;
	}
	
	@Override
	public String getOidFieldName() {
		
		return this.oidFieldName;
	}
	
	protected void setOidFieldName(String oidFieldName) {
		
		this.oidFieldName = oidFieldName;
	}
	
	@Override
	public FieldType getOIDFieldType() {
		
		return this.oidFieldType;
	}
	
	protected void setOidFieldType(FieldType oidFieldType) {
		
		this.oidFieldType = oidFieldType;
	}
	
	/**
	 * 图层别名
	 */
	protected void setAliasName(String aliasName) {
		
		this.aliasName = aliasName;
	}

	/**
	 * 字段列表
	 */
	@Override
	public IFields getFields() {
		
		return this.fields;
	}
	
	/**
	 * 添加字段
	 */
	@Override
	public boolean addField(IField newField) {
		
		throw new UnsupportedOperationException("不支持的操作");
	}

	/**
	 * 修改字段名称和字段类型
	 */
	@Override
	public boolean alterField(String fieldName, IField newField) {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	/**
	 * 修改字段别名
	 */
	@Override
	public boolean alterFieldAliasName(String fieldName, String newFieldAliasName) {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	/**
	 * 删除字段
	 */
	@Override
	public boolean deleteField(String fieldName) {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	/**
	 * 数据操作接口
	 */
	@Override
	public ICursor searchRow(IQueryFilter filter) {
		
        // The returned cursor holds an open statement and result set, so the caller must release
        // it after reading.
        return new MdbQueryCursor(this.workspace, this, filter);
	}

	@Override
	public ICursor insertRow() {

		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public ICursor batchInsertRow() {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public ICursor updateRow(IQueryFilter filter) {

		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public boolean deleteRow(Object oid) {

		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public long deleteRow(IQueryFilter filter) {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public long count(IQueryFilter filter) {
		
		String sql = String.format("select count(*) from %s", this.getFullName());
		String whereClause = this.workspace.getWhereClause(this, filter);
		sql += whereClause;
		
		// The scalar count is parsed as an int and then widened to the long return type.
		return Integer.parseInt(this.workspace.queryScalar(sql).toString());
	}
	
	@Override
	public IRow getRow(Object oid) {

		// The oid is bound as the only parameter; queryOne returning null means no match, and
		// getRow then returns null.
		String sql = String.format("select %s from %s where %s=?", this.workspace.getSelectFields(this, null),
				this.getFullName(), this.getOidFieldName());
		Map<String, Object> objMap = this.workspace.queryOne(sql, oid);
		if(objMap== null) {
			
			return null;
		}
		
		IRow row = new Row(this, this.getOidFieldName(), this.getFields());
		for(Map.Entry<String, Object> entry:objMap.entrySet()) {
			
			// Every returned column, including the oid column, is stored through setValue under
			// its map key.
			row.setValue(entry.getKey(), entry.getValue());
		}
		
		return row;
	}
	
	@Override
	public IRow createRow() {
		
		throw new UnsupportedOperationException("不支持的操作");
	}
}
