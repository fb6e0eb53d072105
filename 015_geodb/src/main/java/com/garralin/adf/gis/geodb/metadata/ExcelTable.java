/*
 * Exposes one sheet of an Excel workbook, reached through ExcelWorkspace, as a table that can be
 * read and appended to. Fields are built lazily on the first getFields call by reading only the
 * header row through HeadReader. Each column becomes a string field, except a header named FID,
 * which becomes the OID field; if no header is FID, an FID OID field is put first. count streams
 * the whole sheet through RowCounter. Searching and inserting hand off to cursor objects built
 * from the workspace and this table, while schema changes, updates and deletes throw
 * UnsupportedOperationException.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisStopException;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExcelTable extends GeoDataset implements ITable {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ExcelWorkspace workspace;
    protected String oidFieldName;
    protected IFields fields;
    protected int headerRow = 1;//字段头格式哪几行算头
    /**
     * Set by loadFields when a header matches FID ignoring case, and it decides whether a
     * synthetic FID field is prepended. It is never reset back to false.
     */
    protected boolean hasFidField = false;

    protected ExcelTable(IFeatureWorkspace workspace, String name, String aliasName) {
        super(workspace, name, aliasName);
        this.type = GeoDatasetType.Table;
        // The cast means any workspace that is not an ExcelWorkspace fails here with a
        // ClassCastException.
        this.workspace = (ExcelWorkspace) workspace;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean delete() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterAliasName(String newAliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public Long getDataCount() {
        // Returns null rather than a number, so callers must check for null before unboxing.
        return null;
    }

    @Override
    public Long getDataSize() {
        return null;
    }

    @Override
    public String getOidFieldName() {
        return oidFieldName;
    }

    @Override
    public FieldType getOIDFieldType() {
        return null;
    }

    protected void setOidFieldName(String oidFieldName) {
        this.oidFieldName = oidFieldName;
    }

    protected void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    public IFields getFields() {
        // Loads only once. After a failed load, fields still holds whatever list was built, so
        // later calls do not retry.
        if (fields == null) {
            loadFields();
        }
        return fields;
    }

    @Override
    public boolean addField(IField newField) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterField(String fieldName, IField newField) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterFieldAliasName(String fieldName, String newFieldAliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteField(String fieldName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        // The filter is not passed on; the cursor receives only the workspace and this table.
        return new ExcelSearchCursor(workspace, this);
    }

    @Override
    public ICursor insertRow() {
        return new ExcelInsertCursor(workspace, this);
    }

    @Override
    public ICursor batchInsertRow() {
        return new ExcelInsertCursor(workspace, this);
    }

    @Override
    public ICursor updateRow(IQueryFilter filter) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean deleteRow(Object oid) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public long deleteRow(IQueryFilter filter) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public long count(IQueryFilter filter) {
        // The filter is ignored. The result is the number of data rows the listener receives from
        // the sheet named after this table.
        RowCounter counter = new RowCounter();
        workspace.readSheet(counter,getName(),headerRow);
        return counter.count;
    }

    @Override
    public IRow getRow(Object oid) {
        return null;
    }

    @Override
    public IRow createRow() {
        // Calling getFields here triggers the lazy field load if no row or schema has been asked
        // for yet.
        return new Row(this,oidFieldName,getFields());
    }

    private void loadFields(){
        List<IField> list = new ArrayList<>();
        try{
            HeadReader headReader = new HeadReader();
            workspace.readSheet(headReader,getName(),headerRow);
            List<String> headers = headReader.headers;
            if(headReader.headers.size()>0){
                // A headerRow below 1 means there are no names to use, so columns are named by
                // position. For example, three columns give F1, F2 and F3. No FID is detected in
                // this branch, so one is always prepended.
                if(headerRow<1){
                    for (int i = 0; i < headers.size(); i++) {
                        String name = "F"+(i+1);
                        Field field = new Field(name,name, FieldType.String,0);
                        list.add(field);
                    }
                }
                else{
                    for (int i = 0; i < headers.size(); i++) {
                        String name = headers.get(i);
                        // An empty or null header falls back to its position, e.g. a blank second
                        // header becomes "F2". A header of only spaces counts as empty too.
                        if(name==null || name.trim().length()==0){
                            name = "F"+(i+1);
                        }
                        name = name.trim();
                        // The header keeps its own spelling, so a header "fid" becomes an OID
                        // field named "fid".
                        if(name.equalsIgnoreCase("FID")) {
                            this.hasFidField = true;
                            Field field = new Field(name, name, FieldType.OID);
                            list.add(field);
                        }
                        else {
                            Field field = new Field(name, name, FieldType.String,0);
                            list.add(field);
                        }
                    }
                }
            }
            // Prepending puts FID at index 0 and shifts every sheet column by one. A sheet with no
            // headers ends up with only this field.
            if(!hasFidField){
                list.add(0, new Field("FID", "FID", FieldType.OID));
            }
        }
        catch (Exception e){
            // The error is logged and not rethrown. If it happens before the FID step, fields are
            // built from a partial list that may lack an OID field.
            log.error(name+"读取字段异常",e);
        }
        fields = new Fields(list);
    }

    static class HeadReader extends AnalysisEventListener<Map<Integer, String>> {

        protected List<String> headers = new ArrayList<>();

        // only the header row is needed, so reading stops right after it
        public void invokeHead(Map<Integer, ReadCellData<?>> headMap, AnalysisContext context) {
            // Headers are collected in the map's iteration order. A null string value here is
            // later replaced by its positional name in loadFields.
            for(ReadCellData x: headMap.values()){
                headers.add(x.getStringValue());
            }
            // The library treats this exception as a signal to stop reading, not as a failure.
            throw new ExcelAnalysisStopException();
        }

        public void handleRow(Map<Integer, String> data, AnalysisContext context) {

        }

        public void doAfterAllAnalysed(AnalysisContext context) {

        }

        /**
         * Data rows reach this method but are ignored, since handleRow does nothing.
         */
        public void invoke(Map<Integer, String> data, AnalysisContext context) {
            handleRow(data,context);
        }
    }

    static class RowCounter extends AnalysisEventListener<Map<Integer, String>> {

        protected long count = 0;

        public void countRow(Map<Integer, String> data, AnalysisContext context) {
            // Each call adds one to the count for one data row passed in through invoke.
            count++;
        }

        public void doAfterAllAnalysed(AnalysisContext context) {

        }

        public void invoke(Map<Integer, String> data, AnalysisContext context) {
            countRow(data,context);
        }
    }
}
