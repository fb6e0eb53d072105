/*
 * Presents a table read through Jackcess from an Access database as an ITable. Schema changes and
 * deleting the table throw UnsupportedOperationException, and renaming its alias returns false.
 * Every cursor is a JackcessCursor, built with the caller's filter for search and update and with
 * null for both insert methods. Single-row lookups go through findRow, which converts a numeric
 * oid to the Java type of the OID column before matching it. Filtered delete and count walk a
 * cursor to its end and then release it.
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
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.Table;

import java.util.Collections;

import lombok.SneakyThrows;

/**
 * mdb(Jackcess)中的表。不支持修改表结构和属性条件(where)，记录按OID字段读写。
 */
class TableDataset extends GeoDataset implements ITable {

    /**
     * The constructor casts its argument to this type, so passing any other kind of workspace
     * fails with a ClassCastException.
     */
    protected JackcessWorkspace workspace;

    /**
     * Jackcess表
     */
    protected Table table;

    protected IFields fields;

    /**
     * While this is null, no row can be found by oid, so getRow returns null and deleteRow(oid)
     * returns false.
     */
    protected String oidFieldName;

    /**
     * While the type is Unknown, findRow matches the oid exactly as the caller passed it.
     */
    protected FieldType oidFieldType = FieldType.Unknown;

    protected TableDataset(IFeatureWorkspace workspace, String name, String aliasName) {
        super(workspace, name, aliasName);
        this.type = GeoDatasetType.Table;
        this.workspace = (JackcessWorkspace) workspace;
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
        return oidFieldType;
    }

    protected void setOidFieldType(FieldType oidFieldType) {
        this.oidFieldType = oidFieldType;
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    @Override
    public boolean alterAliasName(String aliasName) {
        return false;
    }

    /**
     * Jackcess不能删除表
     */
    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean delete() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public Long getDataCount() {
        // Jackcess keeps the row count as an int; it is widened to Long here.
        return (long) table.getRowCount();
    }

    /**
     * The storage size of the table is not known, so this is always null.
     */
    @Override
    public Long getDataSize() {
        return null;
    }

    @Override
    public boolean addField(IField field) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterField(String fieldName, IField newField) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterFieldAliasName(String fieldName, String aliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteField(String fieldName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        return new JackcessCursor(this, filter);
    }

    @Override
    public ICursor insertRow() {
        return new JackcessCursor(this, null);
    }

    @Override
    public ICursor batchInsertRow() {
        return new JackcessCursor(this, null);
    }

    @Override
    public ICursor updateRow(IQueryFilter filter) {
        return new JackcessCursor(this, filter);
    }

    @SneakyThrows
    @Override
    public boolean deleteRow(Object oid) {
        // Returns false when nothing matches the oid. Any IOException from Jackcess is rethrown
        // unchecked by SneakyThrows.
        com.healthmarketscience.jackcess.Row row = findRow(oid);
        if (row == null) {
            return false;
        }
        table.deleteRow(row);
        return true;
    }

    @Override
    public long deleteRow(IQueryFilter filter) {
        // Each row the cursor reaches is deleted through the cursor, and only deletions that
        // report success are counted.
        JackcessCursor cursor = new JackcessCursor(this, filter);
        long count = 0;
        while (cursor.nextRow() != null) {
            if (cursor.deleteRow()) {
                count++;
            }
        }
        cursor.release();
        return count;
    }

    /**
     * 无条件时为表的记录数，否则逐条计数
     */
    @Override
    public long count(IQueryFilter filter) {
        // The stored row count is used only when nothing can narrow the result: no filter, or a
        // blank where clause with no offset and no limit. Any other filter is counted row by row,
        // so a limit of 10 on a 3-row table gives 3.
        if (filter == null || ((filter.getWhereClause() == null || filter.getWhereClause().trim().isEmpty())
                && filter.getOffset() == null && filter.getLimit() == null)) {
            return table.getRowCount();
        }
        JackcessCursor cursor = new JackcessCursor(this, filter);
        long count = 0;
        while (cursor.nextRow() != null) {
            count++;
        }
        cursor.release();
        return count;
    }

    @Override
    public IRow getRow(Object oid) {
        com.healthmarketscience.jackcess.Row row = findRow(oid);
        if (row == null) {
            return null;
        }
        // The Jackcess row is converted with the same helper the cursor uses, so getRow and
        // searchRow produce rows of the same shape.
        return JackcessCursor.toRow(this, row);
    }

    @Override
    public IRow createRow() {
        // The new row is detached from the table; it is stored only when passed to an insert
        // cursor.
        return new Row(this, oidFieldName, getFields());
    }

    /**
     * 按OID字段查找记录；没有OID字段时为null
     */
    @SneakyThrows
    protected com.healthmarketscience.jackcess.Row findRow(Object oid) {
        // A null oid and a table without an OID field both give null instead of an error.
        if (oidFieldName == null || oid == null) {
            return null;
        }
        // Jackcess读出的LONG列为Integer，INT列为Short
        Object key = oid;
        // The key must match the stored Java type exactly. For example, 5L becomes Integer 5 for a
        // Long column and Short 5 for an Int column; other oids pass through unchanged.
        if (oid instanceof Number && oidFieldType == FieldType.Long) {
            key = ((Number) oid).intValue();
        } else if (oid instanceof Number && oidFieldType == FieldType.Int) {
            key = ((Number) oid).shortValue();
        }
        // Returns the first row whose OID column equals the key, or null when none does.
        return CursorBuilder.findRow(table, Collections.singletonMap(oidFieldName, key));
    }
}
