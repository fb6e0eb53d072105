/*
 * Declares a record cursor over one table: rows are read in turn with nextRow, written with
 * insert, update or delete, and release ends the cursor, committing any batched writes.
 */
package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.IFields;

/**
 * 记录游标：查询、插入、修改、删除
 */
public interface ICursor {

    /**
     * 游标所属的表
     */
    ITable getTable();

    /**
     * 游标记录的字段
     */
    IFields getFields();

    /**
     * 下一条记录，没有时为null
     */
    IRow nextRow();

    /**
     * 插入记录
     */
    boolean insertRow(IRow row);

    /**
     * 修改当前记录
     */
    boolean updateRow(IRow row);

    /**
     * 删除当前记录
     */
    boolean deleteRow();

    /**
     * 提交已缓存的插入；逐条写入的游标没有缓存
     *
     * @return true:成功
     */
    default boolean flush() {
        return true;
    }

    /**
     * 释放游标(批量游标在此提交)
     */
    void release();
}
