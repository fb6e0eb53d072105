/*
 * Reads the whole sheet into memory in the constructor through the workspace's listener-based
 * reader, then hands out one row per nextRow call from that buffer, mapping sheet columns to table
 * fields.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 读取工作表数据行的游标。表头之后的每一行为一条记录，值为单元格文本；
 * 工作表没有FID列时，OID为从0开始的行序号。只读。
 */
class ExcelSearchCursor implements ICursor {
    private final ExcelTable table;
    private final IFields fields;
    private final Iterator<Map<Integer, String>> rows;
    private int rowIndex = 0;

    ExcelSearchCursor(ExcelWorkspace workspace, ExcelTable table) {
        this.table = table;
        this.fields = table.getFields();
        List<Map<Integer, String>> data = new ArrayList<>();
        // Every parsed row is collected before the constructor returns, so memory use grows with
        // the sheet and later changes to the file are not seen by this cursor.
        workspace.readSheet(new AnalysisEventListener<Map<Integer, String>>() {
            @Override
            public void invoke(Map<Integer, String> row, AnalysisContext context) {
                data.add(row);
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {
            }
        }, table.getName(), table.headerRow);
        this.rows = data.iterator();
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
    public IRow nextRow() {
        if (!rows.hasNext()) {
            return null;
        }
        Map<Integer, String> data = rows.next();
        // Each call builds a new Row, so rows already returned are not overwritten by later calls.
        Row row = new Row(table, table.getOidFieldName(), fields);
        // 没有FID列时字段0是生成的OID，工作表第i列对应字段i+1
        int first = table.hasFidField ? 0 : 1;
        for (int i = first; i < fields.getFieldCount(); i++) {
            // A missing cell gives null from the map, so a short row leaves its trailing fields
            // null; with no FID column, sheet column 2 fills field 3.
            row.setValue(i, data.get(i - first));
        }
        if (!table.hasFidField) {
            row.setObjectId(rowIndex);
        }
        // rowIndex advances for every row returned, so without a FID column the third row gets
        // object id 2.
        rowIndex++;
        return row;
    }

    @Override
    public boolean insertRow(IRow row) {
        // Insert, update and delete all return false and leave the sheet unchanged.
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

    /**
     * All reading finished in the constructor, so release has nothing to do.
     */
    @Override
    public void release() {
    }
}
