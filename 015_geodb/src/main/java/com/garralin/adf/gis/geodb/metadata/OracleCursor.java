/*
 * Runs one read-only, forward-only SELECT on the workspace connection and returns the results one
 * at a time as rows or features. The table constructor builds the SQL from the workspace's select
 * list and where clause, and wraps it in ROWNUM subqueries for paging. The raw-SQL constructor
 * binds positional arguments instead. Both constructors execute at once, build the field list from
 * the result metadata, and leave the statement and result set open. nextRow and nextFeature then
 * read that shared result set through the workspace converters, and release must be called
 * afterwards to close them and restore auto-commit.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.Feature;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OracleCursor implements ICursor,IFeatureCursor {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected Connection connection;
    
	protected OracleWorkspace workspace;

    protected ITable table;
	
	protected IFeatureClass featureClass;
	
	/**
	 * Stays 0 when the table is not a feature class or has no spatial reference system.
	 */
	protected int srid = 0;

    protected IFields fields;

    protected PreparedStatement statement;

    protected ResultSet resultSet;

    /**
     * Column labels in result-set order; entry i here is JDBC column i+1, which is how nextRow and
     * nextFeature map values back to names.
     */
    protected List<String> columnNames;

    @SneakyThrows
    protected OracleCursor(OracleWorkspace workspace,ITable table,IQueryFilter filter) {
    	this.workspace=workspace;
    	this.connection=workspace.getConnection();
    	this.table=table;
        if (table instanceof IFeatureClass) {
        	this.featureClass=(IFeatureClass)table;
        	if(this.featureClass.getSpatialReferenceSystem()!=null) {
        		this.srid=this.featureClass.getSpatialReferenceSystem().getSrid();
            }
        }
        // This local list shadows the fields member until the end of the try block, where it is
        // wrapped into Fields.
        List<IField> fields=new ArrayList<IField>();

    	String sqlSelect=workspace.buildSelectFields(table, filter);
    	String whereClause=workspace.getWhereClause(table, filter);
    	// The postfix clause is appended straight after the where clause, so with paging it ends
    	// up inside the innermost subquery.
    	if(filter!=null&&filter.getPostfixClause()!=null) {
    		whereClause+=filter.getPostfixClause();
    	}
		String sql=null;
		// A null or non-positive limit or offset is ignored. Offset is the number of rows to skip:
		// offset 20 with limit 10 gives "no between 21 and 30", limit 10 alone gives "rownum <=
		// 10", and offset 20 alone gives "no > 20".
		boolean limit=filter!=null&&filter.getLimit()!=null&&filter.getLimit()>0;
		boolean offset=filter!=null&&filter.getOffset()!=null&&filter.getOffset()>0;
		if(limit&&offset)
		    sql=String.format("select * from (select t.*,rownum as no from (select %s from %s %s)t) where no between %s and %s", sqlSelect,table.getFullName(),whereClause,filter.getOffset()+1,filter.getOffset()+filter.getLimit());
		else if(limit)
			sql=String.format("select * from (select %s from %s %s) where rownum <= %s", sqlSelect,table.getFullName(),whereClause,filter.getLimit());
		else if(offset)
			sql=String.format("select * from (select t.*,rownum as no from (select %s from %s %s)t) where no > %s", sqlSelect,table.getFullName(),whereClause,filter.getOffset());
		else
			sql=String.format("select %s from %s %s", sqlSelect,table.getFullName(),whereClause);
    	
        try {
			statement=connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if(workspace.getQueryTimeout()>0)statement.setQueryTimeout(workspace.getQueryTimeout());
			// Outside a workspace transaction, auto-commit stays off for the life of the cursor,
			// and only release switches it back on.
			if(!workspace.getInTransaction())connection.setAutoCommit(false);
			statement.setFetchSize(workspace.getQueryFetchSize());
			resultSet=statement.executeQuery();
			ResultSetMetaData map=resultSet.getMetaData();
			
			columnNames=new ArrayList<String>();
			// A column that matches a table field by name reuses that field definition. Any other
			// column, such as the NO row-number column added by offset paging, gets a new field
			// named after the column, with its type converted from the JDBC type code.
			for(int i=1;i<=map.getColumnCount();i++) {
				String columnName=map.getColumnName(i);
				columnNames.add(columnName);	
				int fetchIndex=table.getFields().findFieldIndex(columnName);
				if(fetchIndex>-1) {
					fields.add(table.getFields().getField(fetchIndex));
				}else {
		        	FieldType fieldType=workspace.convertFieldType(map.getColumnType(i));
					fields.add(new Field(map.getColumnName(i),map.getColumnName(i),fieldType));
				}
			}
			this.fields=new Fields(fields);
		} catch (SQLException e) {
			release();
			throw e;
		}
    }     
    
    @SneakyThrows
    protected OracleCursor(OracleWorkspace workspace,String sql,Object... args) {
        this.workspace=workspace;
        this.connection=workspace.getConnection();
        try {
			statement=connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if(workspace.getQueryTimeout()>0)statement.setQueryTimeout(workspace.getQueryTimeout());
			if(args!=null) {
	            for(int i=0;i<args.length;i++) {
	            	// A null argument is bound with setNull and Types.NULL; indexes are shifted by
	            	// one because JDBC parameters start at 1.
	            	if(args[i]==null) {
	            		statement.setNull(i+1, Types.NULL);
	            	}else {
	                    statement.setObject(i+1, args[i]);
	            	}
	            };			
			}
            if(!workspace.getInTransaction())connection.setAutoCommit(false);
            statement.setFetchSize(workspace.getQueryFetchSize());
            resultSet=statement.executeQuery();
			ResultSetMetaData map=resultSet.getMetaData();
			
			columnNames=new ArrayList<String>();
			List<IField> fields=new ArrayList<IField>();
			int count=map.getColumnCount();
			for(int i=1;i<=count;i++) {
				FieldType fieldType=workspace.convertFieldType(map.getColumnType(i));
				fields.add(new Field(map.getColumnName(i),map.getColumnName(i),fieldType));
				columnNames.add(map.getColumnName(i));
			}
			this.fields=new Fields(fields);
		} catch (SQLException e) {
			release();
			throw e;
		}
    }

    @Override
    public ITable getTable() {
        return table;
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    @Override
    public void release() {
        try {
        	try {
        		if(!workspace.getInTransaction())connection.setAutoCommit(true);
        	}finally {
        		if(resultSet!=null)resultSet.close();
        		if(statement!=null)statement.close();
        	}
        } catch (Exception e) {
        	logger.error(e.getMessage(),e);
        }finally {
        	statement=null;
        	resultSet=null;
        	columnNames=null;
        }
    }

    @Override
    @SneakyThrows
    public IRow nextRow() {
    	// For a feature class this delegates to nextFeature, so the returned row is an IFeature
    	// that carries geometry.
    	if(table instanceof IFeatureClass) {
    		return nextFeature();
    	}else {
            //获取下条数据
        	try {
                // Returns null once the result set is exhausted; must not be called after release,
                // which clears resultSet.
                if(!resultSet.next()){
                    return null;
                }
                IRow buffer=new Row(table,table==null?null:table.getOidFieldName(),fields);
                int count=columnNames.size();
                for(int i=1;i<=count;i++){
                    // Every column, including an extra NO column, is stored by name after
                    // workspace.convertValue.
                    buffer.setValue(columnNames.get(i-1), workspace.convertValue(resultSet.getObject(i)));
                }
                return buffer;
			} catch (SQLException e) {
				throw e;
			}
    	}
    }

	@Override
	public boolean insertRow(IRow buffer) {
		return false;
	}

	@Override
	public boolean updateRow(IRow row) {
		return false;
	}

	@Override
	public boolean deleteRow() {
		return false;
	}

	@Override
	@SneakyThrows
	public IFeature nextFeature() {
            //获取下条数据
        	try {
				if(!resultSet.next()) {
				    return null;
				}
				
				IFeature feature=null;
				if(featureClass!=null) {
				    // Without a feature class (a raw-SQL cursor), the feature has no owner, OID or
				    // shape field, and no column is treated as geometry.
				    feature=new Feature(featureClass, featureClass.getOidFieldName(), featureClass.getShapeFieldName(), fields);
				}else {
                    feature=new Feature(null, null, null, fields);
				}
				
				int count=columnNames.size();
				for(int i=1;i<=count;i++){
					// The shape column is matched ignoring case because Oracle reports unquoted
					// names in upper case. Its value goes through workspace.toGeometry into the
					// geometry instead of the attributes.
					if(featureClass!=null&&columnNames.get(i-1).equalsIgnoreCase(featureClass.getShapeFieldName())) {
				        feature.setGeometry(workspace.toGeometry(resultSet.getObject(i)));
					}else {
					    feature.setValue(columnNames.get(i-1), workspace.convertValue(resultSet.getObject(i)));
					}
				}
				
				return feature;
			} catch (SQLException e) {
				throw e;
			}
	}

	@Override
	public boolean insertFeature(IFeature buffer) {
		return false;
	}

	@Override
	public boolean updateFeature(IFeature feature) {
		return false;
	}

	@Override
	public boolean deleteFeature() {
		return false;
	}
}
