/*
 * Holds one record's values in an array sized to the field count at construction, addressed by
 * index or by case-insensitive name through the shared field set. The object id is mirrored both
 * ways: writing the id column through setValue updates objectId, and setObjectId writes the
 * column. release drops the values and frees an attached GDAL feature.
 */
package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.IFields;

public class Row implements IRow {

    protected ITable table;
    protected IFields fields;
    protected Object[] values;
    protected Object objectId;
    protected int oidFieldIndex = -1;

    private Object nativeObject;

    public Row(ITable dataTable, String oidField, IFields fields) {
        table = dataTable;
        this.fields = fields;
        values = new Object[fields.getFieldCount()];

        if (oidField != null && oidField.length() > 0) {
            oidFieldIndex = fields.findFieldIndex(oidField);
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
    public void setValue(int index, Object value) {
        // Indexes out of range, including the -1 that a failed name lookup returns, are ignored
        // without an error.
        if (index > -1 && index < fields.getFieldCount()) {
            values[index] = value;

            if (index == oidFieldIndex) {
                // Keeps objectId in step with the id column, e.g. setValue(oidFieldIndex, 42)
                // makes getObjectId return 42.
                objectId = value;
            }
        }
    }

    @Override
    public void setValue(String fieldName, Object value) {
        int index = fields.findFieldIndex(fieldName);
        setValue(index, value);
    }

    @Override
    public Object getValue(int index) {
        if (index > -1 && index < fields.getFieldCount()) {
            return values[index];
        }
        return null;
    }

    @Override
    public Object getValue(String fieldName) {
        int index = fields.findFieldIndex(fieldName);
        return getValue(index);
    }

    @Override
    public Object getObjectId() {
        return objectId;
    }

    @Override
    public void setObjectId(Object oid) {
        objectId = oid;
        setValue(oidFieldIndex, oid);
    }

    @Override
    public void release() {
        values = null;
        if (nativeObject != null) {
            // Only a GDAL OGR feature has its native memory freed with delete; any other native
            // object is just dropped.
            if (nativeObject instanceof org.gdal.ogr.Feature) {
                ((org.gdal.ogr.Feature)nativeObject).delete();
            }
            nativeObject = null;
        }
    }

    public void setNativeObject(Object nativeObject) {
        this.nativeObject = nativeObject;
    }
}
