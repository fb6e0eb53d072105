/*
 * Represents a PostgreSQL view as a read-only dataset. The definition SQL and feature type are
 * looked up through the workspace on first use and cached in fields that the setters can preset.
 * Dropping or redefining the view runs DDL inside a workspace transaction. When the workspace uses
 * a meta table, that table is kept in step; any failure rolls back and throws. Searching returns a
 * ResultCursor, and every method that inserts, updates or deletes rows or changes fields throws
 * UnsupportedOperationException.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PgTableView extends PgTable implements ITable, ITableView {
    protected String definitionSql;
    private static final Logger log = LoggerFactory.getLogger(PgTableView.class);

    protected PgTableView(IFeatureWorkspace workspace, String name, String aliasName) {
        super(workspace, name, aliasName);
        this.type = GeoDatasetType.TableView;
        this.pgWorkspace = (PgWorkspace) workspace;
    }

    @Override
    public String getDefinitionSql() {
        // Null and empty both trigger a lookup, so a view whose definition comes back empty is
        // queried again on every call.
        if (this.definitionSql == null || this.definitionSql.length() == 0) {
            this.definitionSql = this.pgWorkspace.queryViewDefinition(this.sqlName.schemaName, this.sqlName.objectName);
        }
        return this.definitionSql;
    }

    protected void setDefinitionSql(String definition) {
        this.definitionSql = definition;
    }

    /**
     * Cached result of getFeatureType. Unknown is cached too, so only setFeatureType can force a
     * new lookup.
     */
    protected FeatureType featureType = null;

    @Override
    public FeatureType getFeatureType() {
        if (this.featureType == null) {
            //0. 没启用postgis,返回unknown
            if (!this.pgWorkspace.postgisEnabled) {
                this.featureType = FeatureType.Unknown;
                return this.featureType;
            }

            String shapeFieldName = null;
            //1. 如果定义了字段就使用Field
            if (this.fields != null) {
                for (IField field : this.fields) {
                    if (field.getFieldType() == FieldType.Shape) {
                        shapeFieldName = field.getPhysicalName();
                        break;
                    }
                }
            } else {
                // Without preset fields, the PostGIS geometry_columns catalog supplies the
                // geometry column; limit 1 keeps a single name when the view has several.
                String sql = "select f_geometry_column from geometry_columns where f_table_schema=? and f_table_name=? limit 1";
                shapeFieldName = (String) this.pgWorkspace.queryScalar(sql, this.sqlName.schemaName, this.sqlName.objectName);
            }

            if (shapeFieldName == null || shapeFieldName.isEmpty()) {
                this.featureType = FeatureType.Unknown;
            } else {
                // The column name is wrapped in double quotes so PostgreSQL keeps its case; for
                // example, Geom is passed as "Geom".
                GeometryType geometryType = this.pgWorkspace.queryGeometryType(this.sqlName.schemaName, this.sqlName.objectName, "\"" + shapeFieldName + "\"");
                this.featureType = FeatureType.getByGeometryType(geometryType);
            }
        }
        return this.featureType;
    }

    protected void setFeatureType(FeatureType featureType) {
        this.featureType = featureType;
    }

    @Override
    public String getOidFieldName() {
        // Always null, so the view is treated as having no oid column.
        return null;
    }

    @Override
    public boolean delete() {
        try {
            this.pgWorkspace.beginTransaction();
            // The drop runs only if the view still exists, but the meta table entry is removed
            // either way.
            if (this.pgWorkspace.tableExists(this.sqlName.schemaName, this.sqlName.objectName, false)) {
                this.pgWorkspace.excuteSql("drop view  " + this.sqlName.getQuotedName());
            }
            if (this.pgWorkspace.getUseMetaTable()) {
                this.pgWorkspace.metaTable.deleteDataset(this);
            }
            this.pgWorkspace.commitTransaction();
            return true;
        } catch (Exception ex) {
            this.pgWorkspace.rollbackTransaction();
            // Any failure is rolled back and rethrown unchecked, with the view's full name in the
            // message.
            throw new RuntimeException(("删除视图" + getFullName() + "失败"), ex);
        }
    }

    @Override
    public Long getDataSize() {
        // Size is reported as 0 for every view.
        return 0L;
    }

    @Override
    public boolean updateView(String definitionSql) {
        try {
            this.pgWorkspace.beginTransaction();
            // The drop and the create run inside one workspace transaction, so rollbackTransaction
            // covers both statements if the new definition fails.
            this.pgWorkspace.excuteSql("drop view  " + this.sqlName.getQuotedName());
            String sql = "CREATE VIEW " + this.sqlName.getQuotedName() + " AS "
                    + definitionSql;
            this.pgWorkspace.excuteSql(sql);
            // Caching the new text here lets getDefinitionSql return it without a query.
            this.definitionSql = definitionSql;
            if (this.pgWorkspace.getUseMetaTable()) {
                this.pgWorkspace.metaTable.setDatasetInfo(this, definitionSql);
            }
            this.pgWorkspace.commitTransaction();
            return true;
        } catch (Exception ex) {
            this.pgWorkspace.rollbackTransaction();
            throw new RuntimeException(("修改视图" + getName() + "失败"), ex);
        }
    }

    @Override
    public boolean addField(IField field) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterField(String name, IField field) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteField(String name) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public ICursor searchRow(IQueryFilter queryFilter) {
        // Reads go through ResultCursor for this view and filter; the remaining row operations
        // below all throw.
        return new ResultCursor(this.pgWorkspace, this, queryFilter);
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
    public ICursor updateRow(IQueryFilter queryFilter) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteRow(Object oid) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public long deleteRow(IQueryFilter queryFilter) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IRow getRow(Object oid) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IRow createRow() {
        throw new UnsupportedOperationException("不支持的操作");
    }
}
