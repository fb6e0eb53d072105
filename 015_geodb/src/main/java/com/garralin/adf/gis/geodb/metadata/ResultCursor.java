/*
 * Reads query results forward-only, one row at a time. Construction runs the query straight away,
 * either built from a table and filter or from raw SQL with positional arguments, and records the
 * result columns in columnNames and fields. nextRow and nextFeature each advance one row and turn
 * Shape columns into geometries; insert, update and delete all return false. When the workspace is
 * not in a transaction, the constructor turns autocommit off and release turns it back on, so
 * release must be called once reading is done.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 查询返回游标，能返回字段与结构
 */
class ResultCursor implements ICursor, IFeatureCursor {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Connection connection;
    protected PgWorkspace pgWorkspace;
    protected ITable table;
    protected IFeatureClass featureClass;
    /**
     * Stays 0 unless the table is a feature class with a spatial reference system.
     */
    protected int srid = 0;
    protected IFields fields;
    protected PreparedStatement statement;
    protected ResultSet resultSet;
    /**
     * Result column names in result order. Index i - 1 corresponds to JDBC column i, and release
     * sets the list to null.
     */
    protected List<String> columnNames;

    /**
     * The members are set before openQuery because it reads the workspace, the connection and the
     * table.
     */
    protected ResultCursor(PgWorkspace pgWorkspace, ITable table, IQueryFilter filter) {
        this.pgWorkspace = pgWorkspace;
        connection = pgWorkspace.getConnection();
        this.table = table;
        if (table instanceof IFeatureClass) {
            featureClass = (IFeatureClass) table;
            if (featureClass.getSpatialReferenceSystem() != null) {
                srid = featureClass.getSpatialReferenceSystem().getSrid();
            }
        }
        openQuery(filter);
    }

    protected void openQuery(IQueryFilter filter) {
        try {
            // Clauses are appended in a fixed order: select list, where clause, raw postfix,
            // limit, offset. For example, limit 10 and offset 20 append " limit 10 offset 20". A
            // null or non-positive limit or offset is left out.
            String tblName = new QualifiedName(table).getQuotedName();
            String sql = String.format("select %s from %s", pgWorkspace.getSelectFields(table, filter), tblName);
            String whereClause = pgWorkspace.getWhereClause(table, filter);
            sql += whereClause;
            List<IField> fields = new ArrayList<>();

            if (filter != null && filter.getPostfixClause() != null) {
                sql += filter.getPostfixClause();
            }

            //limit
            if (filter != null && filter.getLimit() != null && filter.getLimit() > 0) {
                sql += " limit " + filter.getLimit();
            }

            //offset
            if (filter != null && filter.getOffset() != null && filter.getOffset() > 0) {
                sql += " offset " + filter.getOffset();
            }

            statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // A timeout is applied only when it is positive; otherwise the driver default is kept.
            if (pgWorkspace.getQueryTimeout() > 0) {
                statement.setQueryTimeout(pgWorkspace.getQueryTimeout());
            }

            // The PostgreSQL JDBC driver fetches rows in fetch-size batches only with autocommit
            // off, so it is turned off here unless a workspace transaction already governs the
            // connection.
            if (!pgWorkspace.getInTransaction()) {
                connection.setAutoCommit(false);
            }
            statement.setFetchSize(pgWorkspace.getQueryFetchSize());
            resultSet = statement.executeQuery();
            ResultSetMetaData metaData = resultSet.getMetaData();

            columnNames = new ArrayList<>();//用于判断哪些字段有效
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                String columnName = metaData.getColumnName(i);
                columnNames.add(columnName);

                // A column that matches a table field reuses that IField. Any other column, such
                // as a computed expression, gets a new Field typed from its JDBC type code.
                int fieldIndex = table.getFields().findFieldIndex(columnName);
                if (fieldIndex > -1) {
                    fields.add(table.getFields().getField(fieldIndex));
                } else {
                    int colType = metaData.getColumnType(i);
                    FieldType fldType = pgWorkspace.convertFieldType(colType);
                    fields.add(new Field(metaData.getColumnName(i), metaData.getColumnName(i), fldType));
                }
            }

            this.fields = new Fields(fields);
        } catch (SQLException ex) {
            // release closes whatever was opened and restores autocommit before the exception is
            // rethrown unchecked.
            release();
            throw sneakyThrow(ex);
        }
    }

    /**
     * Runs raw SQL, so table and featureClass stay null. Each argument binds to position i + 1,
     * and a null argument is bound with setNull and type code 0.
     */
    protected ResultCursor(PgWorkspace pgWorkspace, String sql, Object... args) {
        try {
            this.pgWorkspace = pgWorkspace;
            connection = pgWorkspace.getConnection();

            statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (pgWorkspace.getQueryTimeout() > 0) {
                statement.setQueryTimeout(pgWorkspace.getQueryTimeout());
            }

            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        statement.setNull(i + 1, 0);
                    } else {
                        statement.setObject(i + 1, args[i]);
                    }
                }
            }

            if (!pgWorkspace.getInTransaction()) {
                connection.setAutoCommit(false);
            }
            statement.setFetchSize(pgWorkspace.getQueryFetchSize());
            resultSet = statement.executeQuery();
            ResultSetMetaData metaData = resultSet.getMetaData();

            columnNames = new ArrayList<>();//用于判断哪些字段有效

            List<IField> fields = new ArrayList<>();
            int fieldCount = metaData.getColumnCount();
            for (int i = 1; i <= fieldCount; i++) {
                FieldType fldType = pgWorkspace.convertFieldType(metaData.getColumnType(i));
                String name = metaData.getColumnName(i);
                // The column name serves as the name, the alias and the physical name, because no
                // table supplies field metadata here.
                Field field = new Field(name, name, fldType);
                field.setPhysicalName(name);
                fields.add(field);
                columnNames.add(name);
            }

            this.fields = new Fields(fields);
        } catch (SQLException ex) {
            release();
            throw sneakyThrow(ex);
        }
    }

    @Override
    public ITable getTable() {
        return this.table;
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    @Override
    public void release() {
        // Autocommit is restored in an inner try, so the result set and statement are still closed
        // if that call throws. Any error is logged rather than thrown.
        try {
            try {
                if (!pgWorkspace.getInTransaction()) {
                    connection.setAutoCommit(true);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            // The members are cleared so that a second release skips the close calls.
            statement = null;
            resultSet = null;
            columnNames = null;
        }
    }

    @Override
    public IRow nextRow() {
        // Feature classes go through nextFeature, so their geometry column is attached as the
        // feature's geometry.
        if (table instanceof IFeatureClass) {
            return nextFeature();
        } else {
            try {
                // Returns null once the rows are exhausted.
                if (!resultSet.next()) {
                    return null;
                }
                // On a raw-SQL cursor the table is null, so the row has neither a table nor a key
                // name.
                IRow row = new Row(table, table == null ? null : table.getOidFieldName(), fields);

                int fieldCount = columnNames.size();

                for (int i = 1; i <= fieldCount; i++) {
                    IField fld = fields.findField(columnNames.get(i - 1));
                    if (fld != null) {
                        if (fld.getFieldType() == FieldType.Shape) {
                            String wkt = resultSet.getString(i);
                            row.setValue(fld.getName(), pgWorkspace.toGeometry(wkt));
                        } else {
                            Object val = resultSet.getObject(i);
                            row.setValue(fld.getName(), val);
                        }
                    }
                }

                return row;
            } catch (SQLException ex) {
                throw sneakyThrow(ex);
            }
        }
    }

    @Override
    public boolean insertRow(IRow buffer) {
        // The cursor is read-only; every write method returns false and changes nothing.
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
    public IFeature nextFeature() {
        try {
            if (!resultSet.next()) {
                return null;
            }

            IFeature feature = null;
            String shapeFieldName = null;
            // A raw-SQL cursor builds a Feature with no class. shapeFieldName then stays null and
            // equalsIgnoreCase never matches, so every Shape column is stored as an ordinary
            // value.
            if (featureClass != null) {
                feature = new Feature(featureClass, featureClass.getOidFieldName(), featureClass.getShapeFieldName(), fields);
                shapeFieldName = featureClass.getShapeFieldName();
            } else {
                feature = new Feature(null, null, null, fields);
            }

            int fieldCount = columnNames.size();

            for (int i = 1; i <= fieldCount; i++) {
                IField fld = fields.findField(columnNames.get(i - 1));
                if (fld != null) {
                    if (fld.getFieldType() == FieldType.Shape) {
                        // Only the column named as the class's shape field becomes the feature's
                        // geometry. Other Shape columns are converted the same way but stored as
                        // values.
                        if (fld.getName().equalsIgnoreCase(shapeFieldName)) {
                            //设置feature的几何图形
                            String wkt = resultSet.getString(i);
                            (feature).setGeometry(pgWorkspace.toGeometry(wkt));
                        } else {
                            String wkt = resultSet.getString(i);
                            feature.setValue(fld.getName(), pgWorkspace.toGeometry(wkt));
                        }
                    } else {
                        Object val = resultSet.getObject(i);
                        feature.setValue(fld.getName(), val);
                    }
                }
            }

            return feature;
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public boolean insertFeature(IFeature feature) {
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

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
