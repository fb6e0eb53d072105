/*
 * Exposes an Oracle table as a read-only ITable over an OracleWorkspace. Fields are loaded from
 * the workspace on first request and then cached. searchRow opens an OracleCursor, getRow and
 * count each run a single query through the workspace, and row and size totals come from the user
 * data dictionary views. Schema changes, inserts, updates and deletes throw
 * UnsupportedOperationException.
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
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.List;
import java.util.Map;

class OracleTable extends GeoDataset implements ITable {
	protected OracleWorkspace workspace;

    protected String oidFieldName;
    
    protected IFields fields;

    protected OracleTable(IFeatureWorkspace workspace,String name,String aliasName) {
    	super(workspace,name,aliasName);
    	this.type=GeoDatasetType.Table;
    	// The cast throws ClassCastException unless the workspace is an OracleWorkspace;
    	// OracleFeatureClass uses this typed field as well.
    	this.workspace=(OracleWorkspace)workspace;
    }

    

	@Override
	public boolean canDelete() {
		return false;
	}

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
		// num_rows in user_tables is the count recorded when statistics were last gathered, not a
		// live count. Only tables in the connected user's schema are found, and a null result
		// gives 0.
		Object dbRet=workspace.queryScalar("select num_rows FROM user_tables where table_name=?", name.toUpperCase());
		if(dbRet!=null) {
			return Long.valueOf(dbRet.toString());
		}
		return 0L;
	}

	@Override
	public Long getDataSize() {
		// Sums the bytes of the segments named after the table in the user's schema; 0 when the
		// query returns null.
		Object dbRet=workspace.queryScalar("select sum(bytes) FROM user_segments where segment_name=?", name.toUpperCase());
		if(dbRet!=null) {
			return Long.valueOf(dbRet.toString());
		}
		return 0L;
	}

    @Override
    public String getOidFieldName() {
        return oidFieldName;
    }

    protected void setOidFieldName(String oidFieldName) {
        this.oidFieldName = oidFieldName;
    }

    @Override
    public FieldType getOIDFieldType() {
        // Always reports Int, whatever the actual OID column type.
        return FieldType.Int;
    }

    protected void setAliasName(String aliasName) {
        this.aliasName=aliasName;
    }

    @Override
	public IFields getFields() {
    	// Loaded once and cached, so later schema changes in the database are not picked up by
    	// this object.
    	if(this.fields==null) {
    		List<IField> fields=workspace.loadFields(this);
    		this.fields=new Fields(fields);
    	}
    	return this.fields;
    }

    @Override
    public boolean addField(IField newField) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterField(String fieldName, IField newField) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterFieldAliasName(String fieldName, String newFieldAliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteField(String fieldName) {
        throw new UnsupportedOperationException("不支持的操作");
    }
    
    @Override
	public ICursor searchRow(IQueryFilter filter) {
		return new OracleCursor(workspace, this, filter);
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
		String baseSql=String.format("select count(*) from %s", getFullName());
		String filterSql=this.workspace.getWhereClause(this, filter);
		// The where clause text is appended directly to the count query; a null filter still goes
		// through getWhereClause.
		String sql=baseSql+filterSql;
		// parseInt limits the count to the int range before it is widened to long.
		return Integer.parseInt(workspace.queryScalar(sql).toString());
	}

	@Override
	public IRow getRow(Object oid) {
		// Fetches one row by OID with the full field list, then copies each returned column into
		// the row after convertValue, with no special handling for geometry.
		String sql=String.format("select %s from %s where %s=?", workspace.buildSelectFields(this,null),getFullName(),getOidFieldName());
		Map<String, Object> dbRet=workspace.queryOne(sql, oid);
		if(dbRet==null) {
			return null;
		}
		IRow row=new Row(this,getOidFieldName(),getFields());
		for(Map.Entry<String, Object> entry:dbRet.entrySet()) {
			row.setValue(entry.getKey(),workspace.convertValue(entry.getValue()));
		}
		return row;
	}

	@Override
	public IRow createRow() {
		// Builds an empty row bound to this table's fields without touching the database.
		return new Row(this,oidFieldName,getFields());
	}
}
