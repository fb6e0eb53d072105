/*
 * Read-only, forward-only cursor over a workspace query, returning each result row as a Row or a
 * Feature. One constructor builds a select from a table and query filter. The other runs caller
 * SQL with positional parameters and derives its field list from the result metadata. Both
 * constructors turn off auto-commit when the workspace is not in a transaction and record the
 * column order; nextRow or nextFeature then map each record by column name. release restores
 * auto-commit and closes the statement, and it must be called once reading ends; every insert,
 * update and delete method here returns false.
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
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 游标接口
 */
class MdbQueryCursor implements ICursor, IFeatureCursor {
	
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	
	/**
	 * 数据库连接
	 */
	protected Connection connection;
	
	/**
	 * 工作空间
	 */
	protected MdbWorkspace workspace;
	
	/**
	 * 表或要素类
	 */
	protected ITable table;
	
	/**
	 * 要素类
	 */
	protected IFeatureClass featureClass;
	
	/**
	 * 坐标系
	 */
	protected int srid = 0;
	
	/**
	 * 字段结构
	 */
	protected IFields fields;
	
	/**
	 * 语句对象
	 */
	protected PreparedStatement statement;
	
	/**
	 * 结果集
	 */
	protected ResultSet resultSet;
	
	/**
	 * 字段顺序
	 */
	protected List<String> columnNames;
	
	
	/**
	 * 使用几何、字段、查询条件打开游标
	 */
	protected MdbQueryCursor(MdbWorkspace workspace, ITable table, IQueryFilter filter) {
		
		this.workspace = workspace;
		this.connection = workspace.getConnection();
		this.table = table;
		// srid stays 0 when the table is not a feature class or its feature class has no spatial
		// reference system.
		if(this.table instanceof IFeatureClass) {
			
			this.featureClass = (IFeatureClass)table;
			if(this.featureClass.getSpatialReferenceSystem() != null) {
				this.srid = this.featureClass.getSpatialReferenceSystem().getSrid();
			}
		}
		
		//要素结构
		if(filter == null || filter.getSubFields() == null || filter.getSubFields().equals("*")) {
			
			// A null filter, null sub-fields or "*" keeps the table's complete field set.
			this.fields = this.table.getFields();
		}
		else {
			//部分字段
			List<IField> fieldList = new ArrayList<IField>();
			// Sub-fields are split on commas and trimmed, and unknown names are dropped without
			// error: "id, name, bogus" yields two fields, and a list of only unknown names yields
			// an empty field set.
			for(String fieldName:filter.getSubFields().split(",") ) {
				
				int index = this.table.getFields().findFieldIndex(fieldName.trim());
				if(index > -1) {
					
					fieldList.add(this.table.getFields().getField(index));
				}
			}		
			
			this.fields = new Fields(fieldList);
		}
		
		/**
		 * 打开并查询游标内容
		 */
		this.openQuery(filter);
	}

	/**
	 * 使用几何、字段、查询条件打开游标
	 */
	@SneakyThrows
	protected void openQuery(IQueryFilter filter) {
		try {
	        // The select list and where clause both come from the workspace, the table name is
	        // wrapped in square brackets, and any postfix clause is appended verbatim after the
	        // where clause.
	        String sql = String.format("select %s from [%s]", this.workspace.getSelectFields(this.table, filter), this.table.getFullName());
	        String whereClause = this.workspace.getWhereClause(this.table, filter);
	        sql += whereClause;
	        
	        if(filter != null && filter.getPostfixClause() != null) {
	        	sql += filter.getPostfixClause();
	        }
			this.statement = this.connection.prepareStatement(sql,
					java.sql.ResultSet.TYPE_FORWARD_ONLY,
					java.sql.ResultSet.CONCUR_READ_ONLY);

			// Auto-commit is switched off only outside a transaction, and release switches it back
			// on; inside a transaction the connection setting is left untouched.
			if(!this.workspace.getInTransaction()) {
				//不在事务中，需要关闭自动提交
				this.connection.setAutoCommit(false);
			}

			//默认1000
	        this.statement.setFetchSize(1000);
	        this.resultSet = this.statement.executeQuery();
	        
	        ResultSetMetaData metaData = this.resultSet.getMetaData();
	        
	        this.columnNames = new ArrayList<String>();
			// JDBC columns are numbered from 1 but stored from index 0, so column i later pairs
			// with columnNames.get(i - 1).
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				
				this.columnNames.add(metaData.getColumnName(i));
			}

		} catch (SQLException ex) {
			// On failure, whatever was opened is closed before rethrowing; SneakyThrows lets the
			// checked SQLException escape without a throws clause.
			this.release();
			throw ex;
		}
	}
	
	/**
	 * 使用SQL语句及参数打开游标
	 */
	@SneakyThrows
	protected MdbQueryCursor(MdbWorkspace workspace, String sql, Object... args) {

		// This path never sets table or featureClass, so nextRow builds plain rows with no object
		// id.
		try {
			this.workspace = workspace;
			this.connection = workspace.getConnection();
			
			this.statement = this.connection.prepareStatement(sql,
					java.sql.ResultSet.TYPE_FORWARD_ONLY,
					java.sql.ResultSet.CONCUR_READ_ONLY);

			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					// Parameter indexes are 1-based, so args[0] binds the first placeholder; null
					// arguments are bound as SQL NULL.
					if (args[i] == null) {
						statement.setNull(i + 1, java.sql.Types.NULL);
					}
					else {
						
						statement.setObject(i + 1, args[i]);
					}
				}
			}
			
			if(!workspace.getInTransaction()) {
				//不在事务中，需要关闭自动提交
				this.connection.setAutoCommit(false);
			}
			
			//默认1000
	        this.statement.setFetchSize(1000);
	        this.resultSet = this.statement.executeQuery();
	        ResultSetMetaData metaData = this.resultSet.getMetaData();
	        this.columnNames = new ArrayList<String>();
	        List<IField> fieldList = new ArrayList<IField>();
			int count = metaData.getColumnCount();
			// Each field's type is mapped from its JDBC column type by the workspace, and the
			// column name serves as both name and alias.
			for (int i = 1; i <= count; i++) {
				
				//列类型
				FieldType fieldType = workspace.convertFieldType(metaData.getColumnType(i));
				fieldList.add(new Field(metaData.getColumnName(i), metaData.getColumnName(i), fieldType));
				this.columnNames.add(metaData.getColumnName(i));
			}

			this.fields = new Fields(fieldList);

		} catch (SQLException ex) {
			this.release();
			throw ex;
		}
	}
	
	@Override
	public ITable getTable() {
		
		return this.table;
	}

	@Override
	public IFields getFields() {
		
		return this.fields;
	}
	
	@Override
	public void release() {

		try {
			
			// The finally block closes the result set and statement even if restoring auto-commit
			// throws; errors are only logged, and the handles are nulled so a repeated call closes
			// nothing twice.
			try {
				if (!this.workspace.getInTransaction()) {
					
					this.connection.setAutoCommit(true);
				}
			} finally {

				if (this.resultSet != null)
					this.resultSet.close();
				if (this.statement != null)
					this.statement.close();
			}

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
			
			this.statement = null;
			this.resultSet = null;
			this.columnNames = null;
		}
	}

	@Override
	@SneakyThrows
	public IRow nextRow() {

		try {
			// Feature-class tables are delegated to nextFeature, so callers receive Feature
			// instances from nextRow. This must not be called after release, because resultSet is
			// then null.
			if(this.table instanceof IFeatureClass) {
				
				return this.nextFeature();
			}
			
			if (!this.resultSet.next())
				return null;

			IRow row = new Row(table, table == null ? null : table.getOidFieldName(), fields);
			for (int i = 1; i <= this.columnNames.size(); i++) {
				
				// The column whose name matches the oid field, ignoring case, becomes the object
				// id instead of an ordinary value.
				if (this.table != null && this.columnNames.get(i - 1).equalsIgnoreCase(this.table.getOidFieldName())) {
					
					row.setObjectId(this.resultSet.getObject(i));
				}
				else {
					
					row.setValue(this.columnNames.get(i-1), this.resultSet.getObject(i));
				}
			}

			return row;
		} catch (SQLException ex) {
			throw ex;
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

		try {
			if (!this.resultSet.next())
				return null;

			IFeature feature = null;
			if (this.featureClass != null) {
				// The feature carries the feature class's full field list, even when the cursor
				// was opened on a subset of fields.
				feature = new Feature(this.featureClass, this.featureClass.getOidFieldName(),
						this.featureClass.getShapeFieldName(), this.featureClass.getFields());
			}
			else {
				
				feature = new Feature(null, null, null, this.fields);
			}
			
			for (int i = 1; i <= this.columnNames.size(); i++) {
				
				// The shape column is converted through workspace.toGeometry, and the oid column
				// is matched next; both comparisons ignore case.
				if (this.featureClass != null && this.columnNames.get(i - 1).equalsIgnoreCase(this.featureClass.getShapeFieldName())) {
					
					feature.setGeometry(workspace.toGeometry(this.resultSet.getObject(i)));
				}
				else if(this.featureClass != null && this.columnNames.get(i - 1).equalsIgnoreCase(this.featureClass.getOidFieldName())){
					
					feature.setObjectId(this.resultSet.getObject(i));
				}
				else {
					
					feature.setValue(this.columnNames.get(i - 1), this.resultSet.getObject(i));
				}
			}

			return feature;
		} catch (SQLException ex) {
			throw ex;
		}
	}

	@Override
	public boolean insertFeature(IFeature buffer) {

		//不支持此操作
		return false;
	}

	@Override
	public boolean updateFeature(IFeature feature) {
		
		//不支持此操作
		return false;
	}

	@Override
	public boolean deleteFeature() {

		//不支持此操作
		return false;
	}
}
