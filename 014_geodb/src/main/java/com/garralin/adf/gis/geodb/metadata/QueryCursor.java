/*
 * Reads the rows of one SELECT, forward-only, on the workspace connection, with the query run
 * inside the constructor. The table constructor builds SQL from the filter and maps result columns
 * onto the table's fields, falling back to fields typed from the JDBC metadata. The raw-SQL
 * constructor binds positional parameters and types every column from the metadata. nextRow and
 * nextFeature return one result row at a time and null at the end. Every insert, update and delete
 * method returns false, and release must be called to close the statement and restore autocommit.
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
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QueryCursor
  implements ICursor, IFeatureCursor
{
  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected Connection connection;
  protected aq workspace;
  protected ITable table;
  protected IFeatureClass featureClass;
  /**
   * Stays 0 unless the table is a feature class that has a spatial reference.
   */
  protected int srid = 0;
  protected IFields fields;
  protected PreparedStatement statement;
  protected ResultSet resultSet;
  /**
   * Kept in result order, so entry i-1 names JDBC column i in the read loops.
   */
  protected List<String> columnNames;

  protected QueryCursor(aq ws, ITable tb, IQueryFilter filter) {
    this.workspace = ws;
    this.connection = ws.getConnection();
    this.table = tb;
    if (this.table instanceof IFeatureClass) {
      this.featureClass = ((IFeatureClass)this.table);
      if (this.featureClass.getSpatialReferenceSystem() != null) {
        this.srid = this.featureClass.getSpatialReferenceSystem().getSrid();
      }
    }
    // A query error surfaces from the constructor after open has already released the cursor.
    open(filter);
  }

  @SneakyThrows
  protected void open(IQueryFilter filter)
  {
    String table_name = new z(this.table).k();

    String sql = String.format("select %s from %s", new Object[] { this.workspace.a(this.table, filter), table_name });

    String condition = this.workspace.getWhereClause(this.table, filter);
    sql = sql + condition;

    List fields = new ArrayList();
    // The postfix clause is appended verbatim after the WHERE text and before the limit and
    // offset. A limit of 10 with an offset of 20 ends the SQL with " limit 10 offset 20", and null
    // or non-positive values are left out.
    if ((filter != null) && (filter.getPostfixClause() != null)) {
      sql = sql + filter.getPostfixClause();
    }

    if ((filter != null) && (filter.getLimit() != null) && (filter.getLimit().intValue() > 0)) {
      sql = sql + " limit " + filter.getLimit();
    }

    if ((filter != null) && (filter.getOffset() != null) && (filter.getOffset().intValue() > 0)) {
      sql = sql + " offset " + filter.getOffset();
    }

    try {
    // forward-only, read-only result set
    this.statement = this.connection.prepareStatement(sql, 1003, 1007);

    // A timeout of 0 or less leaves the statement without a timeout.
    if (this.workspace.getQueryTimeout() > 0) {
      this.statement.setQueryTimeout(this.workspace.getQueryTimeout());
    }

    // Autocommit is switched off only outside a workspace transaction, and release switches it
    // back on under the same condition.
    if (!this.workspace.getInTransaction()) {
      this.connection.setAutoCommit(false);
    }

    this.statement.setFetchSize(this.workspace.getQueryFetchSize());

    this.resultSet = this.statement.executeQuery();
    ResultSetMetaData md = this.resultSet.getMetaData();
    this.columnNames = new ArrayList();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      String col_name = md.getColumnName(i);
      this.columnNames.add(col_name);

      // A result column that matches a table field reuses that field object. Any other column,
      // such as an expression, gets a new Field named after the column and typed through
      // convertFieldType.
      int findex = this.table.getFields().findFieldIndex(col_name);
      if (findex > -1)
        fields.add(this.table.getFields().getField(findex));
      else {
        int o_type = md.getColumnType(i);
        FieldType ft = this.workspace.convertFieldType(o_type);

        fields.add(new Field(md.getColumnName(i), md.getColumnName(i), ft));
      }
    }
    this.fields = new Fields(fields);
    } catch (Exception e) {
      // The cursor is released before the exception is rethrown, and SneakyThrows lets checked SQL
      // exceptions pass unwrapped.
      release();
      throw e;
    }
  }

  /**
   * Leaves table and featureClass null, so nextRow builds rows with no table and no key name, and
   * nextFeature builds features with no class.
   */
  @SneakyThrows
  protected QueryCursor(aq ws, String sql, Object... params)
  {
    this.workspace = ws;
    this.connection = ws.getConnection();
    try {
    this.statement = this.connection.prepareStatement(sql, 1003, 1007);

    if (ws.getQueryTimeout() > 0) {
      this.statement.setQueryTimeout(ws.getQueryTimeout());
    }

    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        if (params[i] == null)
          this.statement.setNull(i + 1, 0);
        else {
          this.statement.setObject(i + 1, params[i]);
        }
      }
    }
    if (!ws.getInTransaction()) {
      this.connection.setAutoCommit(false);
    }

    this.statement.setFetchSize(this.workspace.getQueryFetchSize());
    this.resultSet = this.statement.executeQuery();

    ResultSetMetaData md = this.resultSet.getMetaData();
    this.columnNames = new ArrayList();
    List flds = new ArrayList();

    int col_count = md.getColumnCount();
    for (int i = 1; i <= col_count; i++) {
      FieldType ft = ws.convertFieldType(md.getColumnType(i));
      String col_name = md.getColumnName(i);

      Field fld = new Field(col_name, col_name, ft);
      fld.setPhysicalName(col_name);

      flds.add(fld);

      this.columnNames.add(col_name);
    }
    this.fields = new Fields(flds);
    } catch (Exception e) {
      release();
      throw e;
    }
  }

  public ITable getTable()
  {
    return this.table;
  }

  public IFields getFields()
  {
    return this.fields;
  }

  /**
   * The result set and statement are closed in finally even if restoring autocommit fails, and
   * errors are logged, not thrown. Reading after release throws NullPointerException because
   * resultSet is then null.
   */
  public void release()
  {
    try
    {
      try {
        if (!this.workspace.getInTransaction()) {
          this.connection.setAutoCommit(true);
        }
      }
      finally {
        if (this.resultSet != null) {
          this.resultSet.close();
        }
        if (this.statement != null) {
          this.statement.close();
        }
      }
    }
    catch (Exception e) {
      this.log.error(e.getMessage(), e);
    }
    finally {
      this.statement = null;
      this.resultSet = null;
      this.columnNames = null;
    }
  }

  @SneakyThrows
  public IRow nextRow()
  {
    if ((this.table instanceof IFeatureClass)) {
      // For a feature-class table, rows are read as features so callers receive IFeature objects.
      return nextFeature();
    }

    if (this.resultSet.next()) {
      Row rVal = new Row(this.table, this.table == null ? null : this.table.getOidFieldName(), this.fields);

      int col_count = this.columnNames.size();
      for (int i = 1; i <= col_count; i++) {
        IField fld = this.fields.findField(this.columnNames.get(i - 1));
        if (fld != null) {
          if (fld.getFieldType() == FieldType.Shape) {
            rVal.setValue(fld.getName(), this.workspace.a(this.resultSet.getString(i)));
          } else {
            rVal.setValue(fld.getName(), this.resultSet.getObject(i));
          }
        }
      }
      return rVal;
    }
    return null;
  }

  public boolean insertRow(IRow row)
  {
    return false;
  }

  public boolean updateRow(IRow row)
  {
    return false;
  }

  public boolean deleteRow()
  {
    return false;
  }

  @SneakyThrows
  public IFeature nextFeature()
  {
    if (this.resultSet.next()) {
      Feature feature = null;
      String shape_field_name = null;
      if (this.featureClass != null) {
        feature = new Feature(this.featureClass, this.featureClass.getOidFieldName(), this.featureClass.getShapeFieldName(), this.fields);

        shape_field_name = this.featureClass.getShapeFieldName();
      }
      else {
        feature = new Feature(null, null, null, this.fields);
      }
      int col_count = this.columnNames.size();
      for (int i = 1; i <= col_count; i++) {
        IField fld = this.fields.findField(this.columnNames.get(i - 1));
        if (fld != null) {
          if (fld.getFieldType() == FieldType.Shape) {
            // Only the feature class's shape column becomes the geometry, and other Shape columns
            // are stored as plain values. In a raw-SQL cursor shape_field_name is null, so every
            // Shape column goes to setValue.
            if (fld.getName().equalsIgnoreCase(shape_field_name)) {
              feature.setGeometry(this.workspace.a(this.resultSet.getString(i)));
            } else {
              feature.setValue(fld.getName(), this.workspace.a(this.resultSet.getString(i)));
            }
          } else {
            feature.setValue(fld.getName(), this.resultSet.getObject(i));
          }
        }
      }
      return feature;
    }
    return null;
  }

  public boolean insertFeature(IFeature feature)
  {
    return false;
  }

  public boolean updateFeature(IFeature feature)
  {
    return false;
  }

  public boolean deleteFeature() {
    return false;
  }
}
