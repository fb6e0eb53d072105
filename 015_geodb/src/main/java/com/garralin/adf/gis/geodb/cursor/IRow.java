/*
 * Declares a table record whose values are read and set either by field index or by field name,
 * with its object id held through separate accessors.
 */
package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.IFields;

/**
 * 记录
 */
public interface IRow {

    ITable getTable();

    IFields getFields();

    void setValue(int index, Object value);

    void setValue(String fieldName, Object value);

    Object getValue(int index);

    Object getValue(String fieldName);

    Object getObjectId();

    void setObjectId(Object oid);

    /**
     * 释放记录
     */
    void release();
}
