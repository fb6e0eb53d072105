/*
 * Reads the records of one Jackcess table in table order, honouring the filter's offset and limit,
 * and turns each record into a Row, or into a Feature with decoded geometry when the table is a
 * feature class. Inserts go straight to the table. Updates and deletes act on the record that the
 * same Jackcess cursor last returned, so nextRow must be called before updateRow or deleteRow.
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
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.healthmarketscience.jackcess.Cursor;
import com.healthmarketscience.jackcess.CursorBuilder;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * mdb(Jackcess)表的游标：按表的顺序读取，支持偏移和条数，插入、修改和删除当前记录。
 * 属性条件(where)不支持；几何只读。
 */
class JackcessCursor implements ICursor, IFeatureCursor {

    private final TableDataset table;
    private final IFeatureClass featureClass;
    private final Cursor cursor;
    /**
     * Records still to discard before the first returned one; nextRow uses this up on its first
     * call.
     */
    private int skip = 0;
    /**
     * Records still to return, where -1 means no limit.
     */
    private int remaining = -1;

    @SneakyThrows
    JackcessCursor(TableDataset table, IQueryFilter filter) {
        this.table = table;
        this.featureClass = table instanceof IFeatureClass ? (IFeatureClass) table : null;
        // An offset of zero or below is ignored, and so is a negative limit. A limit of 0 is kept,
        // so the cursor returns nothing. For example, offset 2 and limit 3 skip records 1 and 2
        // and return records 3 to 5.
        if (filter != null) {
            if (filter.getWhereClause() != null && !filter.getWhereClause().trim().isEmpty()) {
                throw new UnsupportedOperationException("mdb不支持属性条件查询");
            }
            if (filter.getOffset() != null && filter.getOffset() > 0) {
                skip = filter.getOffset();
            }
            if (filter.getLimit() != null && filter.getLimit() >= 0) {
                remaining = filter.getLimit();
            }
        }
        this.cursor = CursorBuilder.createCursor(table.table);
    }

    @Override
    public ITable getTable() {
        return table;
    }

    @Override
    public IFields getFields() {
        return table.getFields();
    }

    @SneakyThrows
    @Override
    public IRow nextRow() {
        // If the table runs out while skipping, nextRow returns null before any record is read.
        while (skip > 0) {
            if (cursor.getNextRow() == null) {
                return null;
            }
            skip--;
        }
        // This is checked before reading, so a spent limit never moves the cursor past the last
        // returned record, and updateRow and deleteRow still target that record.
        if (remaining == 0) {
            return null;
        }
        com.healthmarketscience.jackcess.Row row = cursor.getNextRow();
        if (row == null) {
            return null;
        }
        // With no limit, remaining stays at -1.
        if (remaining > 0) {
            remaining--;
        }
        return toRow(table, row);
    }

    @Override
    public IFeature nextFeature() {
        // Null at the end of the table; the result is a Feature only for a feature class table.
        return (IFeature) nextRow();
    }

    /**
     * Jackcess记录转为行，要素类的几何字段解码为几何
     */
    static IRow toRow(TableDataset table, com.healthmarketscience.jackcess.Row row) {
        IFields fields = table.getFields();
        IRow out;
        String shapeName = null;
        if (table instanceof IFeatureClass) {
            shapeName = ((IFeatureClass) table).getShapeFieldName();
            out = new Feature((IFeatureClass) table, table.getOidFieldName(), shapeName, fields);
        } else {
            out = new Row(table, table.getOidFieldName(), fields);
        }
        for (int i = 0; i < fields.getFieldCount(); i++) {
            IField field = fields.getField(i);
            Object value = row.get(field.getName());
            // For a plain table shapeName is null, so the match always fails and every column is
            // copied by index.
            if (field.getName().equalsIgnoreCase(shapeName)) {
                ((IFeature) out).setGeometry(table.workspace.toGeometry(value));
            } else {
                out.setValue(i, value);
            }
        }
        // The OID is read from the raw record by column name, including the OID column already
        // copied above.
        if (table.getOidFieldName() != null) {
            out.setObjectId(row.get(table.getOidFieldName()));
        }
        return out;
    }

    /**
     * 取行中可写的值：自增OID和几何不写
     */
    private Map<String, Object> toValues(IRow row) {
        Map<String, Object> values = new HashMap<>();
        IFields fields = table.getFields();
        for (int i = 0; i < fields.getFieldCount(); i++) {
            IField field = fields.getField(i);
            // Skipping these means an update never rewrites the auto-number key or the stored
            // shape bytes.
            if (field.getFieldType() == FieldType.OID || field.getFieldType() == FieldType.Shape) {
                continue;
            }
            values.put(field.getName(), row.getValue(i));
        }
        return values;
    }

    @SneakyThrows
    @Override
    public boolean insertRow(IRow row) {
        // Only a non-null geometry is rejected, so a feature without geometry is inserted with its
        // shape column left unset.
        if (featureClass != null && row instanceof IFeature && ((IFeature) row).getGeometry() != null) {
            throw new UnsupportedOperationException("mdb不支持写入几何");
        }
        Map<String, Object> values = toValues(row);
        // This writes through the table, not the cursor, so the cursor's current record does not
        // change.
        table.table.addRowFromMap(values);
        // 自增OID由Jackcess回填到map中
        if (table.getOidFieldName() != null && values.containsKey(table.getOidFieldName())) {
            row.setObjectId(values.get(table.getOidFieldName()));
        }
        return true;
    }

    @Override
    public boolean insertFeature(IFeature feature) {
        return insertRow(feature);
    }

    @SneakyThrows
    @Override
    public boolean updateRow(IRow row) {
        // Before the first nextRow, or once the end is reached, there is no current record to
        // change.
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return false;
        }
        cursor.updateCurrentRowFromMap(toValues(row));
        return true;
    }

    @Override
    public boolean updateFeature(IFeature feature) {
        return updateRow(feature);
    }

    @SneakyThrows
    @Override
    public boolean deleteRow() {
        // An already deleted current record also gives false, so a second delete without advancing
        // does nothing.
        if (cursor.isBeforeFirst() || cursor.isAfterLast() || cursor.isCurrentRowDeleted()) {
            return false;
        }
        cursor.deleteCurrentRow();
        return true;
    }

    @Override
    public boolean deleteFeature() {
        return deleteRow();
    }

    @Override
    public void release() {
        // 写入在工作空间关闭时落盘
    }
}
