/*
 * Reads rows of a PostgreSQL table or feature class through one JDBC result set, and lets callers
 * change or delete the row under the cursor. The constructor builds the select statement from the
 * workspace's field list, its where clause and the filter's postfix clause, then runs it. It
 * records each result column's name and JDBC type in two parallel lists, indexed by column number
 * minus one. nextRow or nextFeature must move the set onto a row before updateRow or deleteRow act
 * on that row. release closes the set and statement, and restores auto-commit when no workspace
 * transaction is open.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.Feature;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import lombok.SneakyThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class PgCursor extends JdbcInsertCursor {
    //所属工作空间
    protected PgWorkspace workspace;
    /**
     * Fields for the result columns, in column order: the table's own field when the name matches,
     * otherwise a field made from the column's JDBC type.
     */
    protected IFields fields;
    protected PreparedStatement statement;
    protected ResultSet resultSet;
    protected List<String> columnNames;
    /**
     * JDBC type codes from the result metadata, kept parallel to columnNames; updateRow passes
     * them to convertValue.
     */
    protected List<Integer> columnTypes2;

    /**
     * The query runs here, so a finished cursor sits before the first row. A SQLException releases
     * resources and propagates unchecked through SneakyThrows.
     */
    protected PgCursor(PgWorkspace workspace, ITable table, IQueryFilter queryFilter) {
        super(workspace, table);
        this.workspace = workspace;
        this.openResultSet(queryFilter);
    }

    @SneakyThrows
    protected void openResultSet(IQueryFilter queryFilter) {
        try {
            String tableName = new QualifiedName(this.table).getQuotedName();
            String outFields = this.workspace.getSelectFields(this.table, queryFilter);

            String sql = String.format("select %s from %s", outFields, tableName);
            String where = this.workspace.getWhereClause(this.table, queryFilter);
            // The where text is joined without a separator, so a non-empty result must begin with
            // its own spacing and keyword.
            sql += where;

            //后缀查询条件
            if (queryFilter != null && queryFilter.getPostfixClause() != null) {
                // Appended verbatim after the where clause, so it also needs its own leading
                // space.
                sql += queryFilter.getPostfixClause();
            }

            // Forward-only and updatable: rows are read once in order, and updateRow and deleteRow
            // write through this result set rather than through separate SQL.
            this.statement = this.connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);


            if (this.workspace.getQueryTimeout() > 0) {
                this.statement.setQueryTimeout(this.workspace.getQueryTimeout());
            }

            //非事务下设为false
            if (!this.workspace.getInTransaction()) {
                // With the PostgreSQL driver, the fetch size below only makes rows arrive in
                // batches when auto-commit is off; release turns it back on. Inside a workspace
                // transaction, auto-commit is left as the transaction set it.
                this.connection.setAutoCommit(false);
            }

            statement.setFetchSize(this.workspace.getQueryFetchSize());
            this.resultSet = this.statement.executeQuery();

            //获取列信息
            ResultSetMetaData metaData = this.resultSet.getMetaData();
            this.columnNames = new ArrayList<>();
            this.columnTypes2 = new ArrayList<>();
            List<IField> fields = new ArrayList<>();
            // JDBC column numbers start at 1, so column i lands at list index i-1. Example: a
            // result column named cnt that the table does not define gets a new Field named cnt,
            // with its type from convertFieldType.
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                String columnName = metaData.getColumnName(i);
                int columnType = metaData.getColumnType(i);
                this.columnNames.add(columnName);
                this.columnTypes2.add(columnType);

                int fieldIndex = this.table.getFields().findFieldIndex(columnName);
                if (fieldIndex > -1) {
                    fields.add(this.table.getFields().getField(fieldIndex));
                } else {
                    FieldType fieldType = this.workspace.convertFieldType(columnType);
                    Field field = new Field(columnName, columnName, fieldType);
                    field.setPhysicalName(columnName);
                    fields.add(field);
                }
            }

            this.fields = new Fields(fields);

        } catch (SQLException e) {
            // Releasing before rethrowing means a failed query or metadata read does not leave the
            // statement open or auto-commit off.
            this.release();
            throw e;
        }
    }

    @Override
    public IFields getFields() {
        return this.fields;
    }

    @Override
    public void release() {
        try {
            // The inner finally closes the result set and statement even when restoring
            // auto-commit throws; any such error is only logged.
            try {
                if (!this.workspace.getInTransaction()) {
                    this.connection.setAutoCommit(true);
                }
            } finally {
                if (this.resultSet != null) {
                    this.resultSet.close();
                }

                if (this.statement != null) {
                    this.statement.close();
                }
            }
        } catch (Exception e) {
            this.logger.error("释放资源异常", e);
        } finally {
            // With the references cleared, a second release skips the close calls, but any later
            // read of the result set fails.
            this.statement = null;
            this.resultSet = null;
            this.columnNames = null;
            this.columnTypes2 = null;
        }
    }

    @SneakyThrows
    @Override
    public IRow nextRow() {
        try {
            // Feature classes go through nextFeature, so the shape column becomes the feature's
            // geometry instead of a plain value.
            if (this.table instanceof IFeatureClass) {
                return this.nextFeature();
            }
            if (!this.resultSet.next()) {
                return null;
            } else {
                IRow row = new Row(this.table, this.table == null ? null : this.table.getOidFieldName(), this.fields);
                int colCount = this.columnNames.size();
                for (int i = 1; i <= colCount; i++) {
                    //通过列名查找Field
                    IField field = fields.findField(this.columnNames.get(i - 1));
                    if (field == null) {
                        continue;
                    }
                    if (field.getFieldType() == FieldType.Shape) {
                        row.setValue(field.getName(), this.workspace.toGeometry(this.resultSet.getString(i)));
                    } else {
                        row.setValue(field.getName(), this.resultSet.getObject(i));
                    }
                }
                return row;
            }
        } catch (SQLException e) {
            throw e;
        }
    }

    @SneakyThrows
    @Override
    public boolean updateRow(IRow row) {
        try {
            // Writes every result column back into the current row, skipping the oid column by
            // case-insensitive name, then stores the change with resultSet.updateRow. The row
            // passed in must hold values for the cursor's current position.
            for (int i = 1; i <= this.columnNames.size(); i++) {
                String fieldName = this.columnNames.get(i - 1);
                if (fieldName.equalsIgnoreCase(this.table.getOidFieldName())) {
                    //oid列的内容不变
                    continue;
                }
                IField field = row.getFields().findField(fieldName);
                if (field.getFieldType() == FieldType.Shape) {
                    IGeometry geo = (IGeometry) row.getValue(field.getName());
                    if (geo == null) {
                        this.resultSet.updateNull(i);
                    } else {
                        // adjustGeometry may turn the geometry into null, which is written as SQL
                        // NULL; otherwise the geometry is converted using the cursor's srid.
                        geo = this.adjustGeometry(this.featureClass, geo);
                        if (geo == null) {
                            this.resultSet.updateNull(i);
                        } else {
                            this.resultSet.updateObject(i, this.workspace.toPgGeometry(geo, this.srid));
                        }
                    }
                } else {
                    if (row.getValue(fieldName) == null) {
                        this.resultSet.updateNull(i);
                    } else {
                        // Non-null values are converted according to the JDBC type recorded for
                        // this column when the set was opened.
                        this.resultSet.updateObject(i, this.convertValue(this.columnTypes2.get(i - 1), row.getValue(fieldName)));
                    }
                }
            }
            this.resultSet.updateRow();
            return true;
        } catch (Exception e) {
            throw e;
        }

    }

    @SneakyThrows
    @Override
    public boolean deleteRow() {
        try {
            // Removes the row the cursor currently sits on; the method either returns true or
            // throws.
            this.resultSet.deleteRow();
            return true;
        } catch (SQLException e) {
            throw e;
        }
    }

    @SneakyThrows
    @Override
    public IFeature nextFeature() {
        try {
            // Stays null without a feature class, so every shape column then becomes an ordinary
            // value.
            String shapeFieldName = null;
            if (!this.resultSet.next()) {
                return null;
            } else {
                IFeature feature;
                if (this.featureClass != null) {
                    feature = new Feature(this.featureClass, this.featureClass.getOidFieldName(), this.featureClass.getShapeFieldName(), this.fields);
                    shapeFieldName = this.featureClass.getShapeFieldName();
                } else {
                    feature = new Feature(null, null, null, this.fields);
                }

                int colCount = this.columnNames.size();
                for (int i = 1; i <= colCount; i++) {
                    //通过列名查找Field
                    IField field = fields.findField(this.columnNames.get(i - 1));
                    if (field == null) {
                        continue;
                    }
                    if (field.getFieldType() == FieldType.Shape) {
                        // Only the shape column named by the feature class becomes the feature
                        // geometry; a second geometry column is stored as a value.
                        if (field.getName().equalsIgnoreCase(shapeFieldName)) {
                            feature.setGeometry(this.workspace.toGeometry(this.resultSet.getString(i)));
                        } else {
                            feature.setValue(field.getName(), this.workspace.toGeometry(this.resultSet.getString(i)));
                        }
                    } else {
                        feature.setValue(field.getName(), this.resultSet.getObject(i));
                    }

                }
                return feature;
            }
        } catch (SQLException e) {
            throw e;
        }
    }

    @Override
    public boolean updateFeature(IFeature feature) {
        // Without a feature class, nothing is written and false is returned.
        if (this.featureClass == null) {
            return false;
        }
        return this.updateRow(feature);
    }

    @Override
    public boolean deleteFeature() {
        return this.deleteRow();
    }

}
