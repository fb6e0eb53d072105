/*
 * Wraps one OGR layer as a cursor that reads native features into Row or Feature objects and
 * writes Row or Feature values back through that layer. Each constructor resolves the layer, which
 * is either a table's layer or an SQL result set. It also caches the layer's field names in
 * field-index order and sets the flags that release() later reads to decide whether to commit,
 * sync to disk and hand the layer back. Reads go through nextRow or nextFeature, which apply
 * offset and limit and remember the native feature in currentFeature. updateRow, updateFeature and
 * deleteRow act on that remembered feature, so a read must have returned a non-null result first,
 * and release() is called last.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.util.HexStrUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the row and the feature cursor contracts. The feature methods cast table to
 * IFeatureClass or use featureClass, so they need a table that is a feature class.
 */
class OgrCursor implements ICursor, IFeatureCursor {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Set only by the filter and SQL constructors; the table-only constructor leaves it null.
     */
    protected OgrWorkspace workspace;

    /**
     * Null for SQL-result cursors, so getTable returns null there and rows built by nextRow
     * receive a null table.
     */
    protected ITable table;
    /**
     * The same object as table when the table is an IFeatureClass, otherwise null.
     */
    protected IFeatureClass featureClass;

    protected DataSource dataSource;

    protected Layer layer;
    protected FeatureDefn layerDefn;
    /**
     * Layer field names by OGR field index; writeRowValues and the subclass rely on position i
     * here matching field i of a native feature.
     */
    protected List<String> fieldNames;
    protected IFields fields;

    /**
     * True only for the SQL constructor; release() then hands the layer back to the data source
     * instead of clearing and rewinding it.
     */
    private boolean isSqlResult = false;
    /**
     * Set only by the table-only constructor, which makes release() commit any started transaction
     * and sync the layer to disk.
     */
    private boolean syncOnRelease = false;
    private boolean startedTransaction = false;
    /**
     * Native feature last returned by nextRow or nextFeature; updates and deletes target it.
     */
    protected Feature currentFeature = null;

    /**
     * Rows to skip before the first returned one; only positive filter offsets are stored.
     */
    private int startOffset = 0;
    /**
     * Maximum number of rows to return; -1 means no limit, and 0 makes the first read return null.
     */
    private int maxRows = -1;
    /**
     * Counts skipped and returned rows together, so rowsRead - startOffset is the number returned
     * so far.
     */
    private int rowsRead = 0;

    /**
     * 构造函数
     * @param ogrDataSource 数据源
     * @param table 主表
     */
    OgrCursor(DataSource ogrDataSource, S57Table table) {
        // The table-only constructor rewinds the shared layer, takes its fields from the table and
        // prepares the cursor for writing.
        this.table = table;
        if (table instanceof IFeatureClass)
            featureClass = (IFeatureClass) table;
        this.dataSource = ogrDataSource;
        this.layer = table.ogrLayer;
        layer.ResetReading();

        this.fields = table.getFields();
        layerDefn = layer.GetLayerDefn();
        fieldNames = new ArrayList<>();
        for (int i = 0; i < layerDefn.GetFieldCount(); i++) {
            FieldDefn defn = layerDefn.GetFieldDefn(i);
            fieldNames.add(defn.GetName());
            defn.delete();
        }

        //开启事务
        if (!ogrDataSource.TestCapability(ogr.ODsCTransactions) && layer.TestCapability(ogr.OLCTransactions)) {
            // A layer-level transaction is opened only when the data source has no transaction
            // support of its own but the layer does; startedTransaction lets release() commit it.
            layer.StartTransaction();
            startedTransaction = true;
        }

        syncOnRelease = true;
    }

    /**
     * 构造函数
     * @param ogrWorkspace
     * @param ogrDataSource
     * @param table
     * @param filter
     */
    OgrCursor(OgrWorkspace ogrWorkspace, DataSource ogrDataSource, S57Table table, IQueryFilter filter) {
        // The query constructor applies the filter to the layer and records its offset and limit.
        // It opens no transaction and leaves syncOnRelease false, so release() only clears the
        // filter and rewinds the layer.
        workspace = ogrWorkspace;

        this.table = table;
        if (table instanceof IFeatureClass)
            featureClass = (IFeatureClass) table;

        this.dataSource = ogrDataSource;
        this.layer = table.ogrLayer;
        layer.ResetReading();

        if (filter != null) {
            OgrWorkspace.applyFilter(layer, filter);
            if (filter.getSubFields()!=null && !filter.getSubFields().trim().equals("*")) {
                this.fields = table.getFields();
            }
            else {
                this.fields = table.getFields();
            }

            // A null offset, or one of zero or below, keeps startOffset at 0.
            if (filter.getOffset()!=null&&filter.getOffset()>0) {
                startOffset = filter.getOffset();
            }
            // A limit of 0 is kept, so such a cursor returns no rows; a null or negative limit
            // leaves maxRows at -1.
            if (filter.getLimit()!=null&&filter.getLimit()>=0) {
                maxRows = filter.getLimit();
            }
        }
        else {
            this.fields = table.getFields();
        }

        layerDefn = layer.GetLayerDefn();
        fieldNames = new ArrayList<>();
        for (int i = 0; i < layerDefn.GetFieldCount(); i++) {
            FieldDefn defn = layerDefn.GetFieldDefn(i);
            fieldNames.add(defn.GetName());
            defn.delete();
        }
    }

    /**
     * 构造函数
     * @param ogrWorkspace
     * @param ogrDataSource
     * @param sql
     */
    OgrCursor(OgrWorkspace ogrWorkspace, DataSource ogrDataSource, String sql) {
        // The SQL constructor runs the statement on the data source and reads from the result
        // layer, which release() must give back through ReleaseResultSet.
        workspace = ogrWorkspace;

        dataSource = ogrDataSource;
        isSqlResult = true;

        layer = ogrDataSource.ExecuteSQL(sql);
        // A failed statement is logged with its full text and turned into an unchecked exception,
        // so no cursor object exists to release.
        if (layer==null) {
            log.error(sql);
            throw new RuntimeException("\u67e5\u8be2\u5931\u8d25");
        }

        // Field definitions come from a dataset the workspace builds around the result layer,
        // while table stays null.
        ITable qTable = (ITable)workspace.createDataset(layer);
        fields = qTable.getFields();
        layerDefn = layer.GetLayerDefn();
        fieldNames = new ArrayList<>();
        for (int i = 0; i < layerDefn.GetFieldCount(); i++) {
            FieldDefn defn = layerDefn.GetFieldDefn(i);
            fieldNames.add(defn.GetName());
            defn.delete();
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

    /**
     * Reads the next native feature, skips until startOffset rows are consumed, then stops at
     * maxRows. Example with offset 2 and limit 3: the first call skips two features and returns
     * the third, leaving rowsRead at 3. The next two calls return rows at rowsRead 4 and 5. The
     * call after that sees 5 - 2 = 3 and returns null.
     */
    @Override
    public IRow nextRow() {
        currentFeature = layer.GetNextFeature();
        //处理offset和limit
        while (currentFeature != null && startOffset > 0 && rowsRead < startOffset) {
            rowsRead++;
            currentFeature = layer.GetNextFeature();
        }
        if (currentFeature==null)
            return null;
        // The limit is checked after skipping, so it counts only returned rows; a feature just
        // read past the limit is not returned.
        if (maxRows >= 0 && (rowsRead - startOffset) >= maxRows) {
            return null;
        }

        String s1 = OgrWorkspace.getOidColumn(layer);
        Row row = new Row(table, s1, fields);
        row.setNativeObject(currentFeature);
        // The object id comes from the native FID, not from a field value.
        row.setObjectId(currentFeature.GetFID());

        OgrWorkspace.fillRow(s1, currentFeature, row);
        // The counter is increased only after a row is actually returned, which keeps the limit
        // arithmetic above exact.
        rowsRead++;
        return row;
    }

    /**
     * Builds a fresh native feature from the layer definition, copies the buffer's values by field
     * name and creates it in the layer. The result is true only when OGR reports no error, and the
     * temporary feature is deleted whether or not creation succeeded.
     */
    @Override
    public boolean insertRow(IRow buffer) {
        Feature feature = new Feature(layerDefn);
        writeRowValues(feature, buffer);

        boolean ret = (layer.CreateFeature(feature)== ogr.OGRERR_NONE);
        feature.delete();
        return ret;
    }

    /**
     * Writes the row's values into currentFeature and rewrites it with SetFeature, so a successful
     * read must come first; the passed row's own native object is not used.
     */
    @Override
    public boolean updateRow(IRow row) {
        writeRowValues(currentFeature, row);
        return (layer.SetFeature(currentFeature)== ogr.OGRERR_NONE);
    }

    @Override
    public boolean deleteRow() {
        // Deletes by the FID of currentFeature, not of any row passed in.
        return deleteFeature();
    }

    @Override
    public void release() {
        // The paging counters return to their defaults of no offset and no limit.
        startOffset = 0;
        maxRows = -1;
        rowsRead = 0;

        if (layerDefn!=null)
            layerDefn.delete();

        // Only table-only cursors reach this block. The started transaction is committed before
        // the filter is cleared and the layer synced, and a sync failure is logged rather than
        // thrown, so the layer is still handled below.
        if (syncOnRelease) {
            if (startedTransaction)
                layer.CommitTransaction();

            //刷新到磁盘
            try {
                OgrWorkspace.clearFilter(layer);
                layer.SyncToDisk();
            }
            catch (Exception err) {
                log.error("ogrLayer SyncToDisk error",err);
            }
        }
        try {
            // SQL result layers go back to the data source. Table layers are shared, so their
            // filter is cleared and they are rewound.
            if (isSqlResult) {
                dataSource.ReleaseResultSet(layer);
                layer.delete();
            }
            else {
                OgrWorkspace.clearFilter(layer);
                layer.ResetReading();
            }
        }
        catch (Exception err) {
            log.error(err.getMessage(), err);
        }
    }

    /**
     * Uses the same offset and limit handling as nextRow, but builds a Feature bound to the
     * layer's OID and shape columns and converts the native geometry before copying attributes.
     */
    @Override
    public IFeature nextFeature() {
        currentFeature = layer.GetNextFeature();
        //处理offset和limit
        while (currentFeature != null && startOffset > 0 && rowsRead < startOffset) {
            rowsRead++;
            currentFeature = layer.GetNextFeature();
        }
        if (currentFeature==null)
            return null;
        if (maxRows >= 0 && (rowsRead - startOffset) >= maxRows) {
            return null;
        }

        String s1 = OgrWorkspace.getOidColumn(layer);
        com.garralin.adf.gis.geodb.cursor.Feature feature =
                new com.garralin.adf.gis.geodb.cursor.Feature(
                        (IFeatureClass)table,
                        s1,
                        OgrWorkspace.getShapeColumn(layer),
                        fields);
        feature.setNativeObject(currentFeature);
        feature.setObjectId(currentFeature.GetFID());
        feature.setGeometry( GeometryFunc.createGeometryByObject(currentFeature.GetGeometryRef()));
        OgrWorkspace.fillRow(s1, currentFeature, feature);
        rowsRead++;
        return feature;
    }

    /**
     * Copies attributes as insertRow does, then attaches a clone of the feature's geometry set to
     * the feature class's coordinate dimension. A geometry type that differs from the class's
     * feature type is only logged, and the feature is still created.
     */
    @Override
    public boolean insertFeature(IFeature iFeature) {
        Feature feature = new Feature(layerDefn);
        Geometry copyGeo = null;

        writeRowValues(feature, iFeature);
        if (iFeature.getGeometry()!=null) {
            if (FeatureType.getByGeometryType(iFeature.getGeometry().getType()) != featureClass.getFeatureType()) {
                log.warn("\u51e0\u4f55\u7c7b\u578b\u4e0d\u4e00\u81f4\uff1a" + iFeature.getGeometry().getType() + "->" + featureClass.getFeatureType());
            }
            Geometry srcGeo = (Geometry) iFeature.getGeometry().getObject();
            // The geometry is cloned, so changing its dimension does not alter the caller's
            // geometry object.
            copyGeo = srcGeo.Clone();

            // For example, a 3D source geometry written to an XY class is set to dimension 2,
            // which drops its Z values.
            int coordDim = toCoordinateDimension(featureClass.getCoordinateType());
            if (copyGeo.GetCoordinateDimension() != coordDim) {
                //重置几何的维度
                copyGeo.SetCoordinateDimension(coordDim);
            }

            feature.SetGeometryDirectly(copyGeo);
        }

        boolean ret = (layer.CreateFeature(feature)== ogr.OGRERR_NONE);
        if (copyGeo!=null)
            copyGeo.delete();
        feature.delete();
        return ret;
    }

    /**
     * Updates currentFeature as updateRow does and, when the feature has a geometry, replaces the
     * native geometry with a dimension-adjusted clone; a null geometry leaves the stored one
     * unchanged.
     */
    @Override
    public boolean updateFeature(IFeature iFeature) {
        writeRowValues(currentFeature, iFeature);
        if (iFeature.getGeometry()!=null) {
            Geometry copyGeo = ((Geometry)iFeature.getGeometry().getObject()).Clone();

            int coordDim = toCoordinateDimension(featureClass.getCoordinateType());
            if (copyGeo.GetCoordinateDimension() != coordDim) {
                //重置几何的维度
                copyGeo.SetCoordinateDimension(coordDim);
            }

            currentFeature.SetGeometryDirectly(copyGeo);
        }
        return (layer.SetFeature(currentFeature)== ogr.OGRERR_NONE);
    }

    @Override
    public boolean deleteFeature() {
        return (layer.DeleteFeature(currentFeature.GetFID())== ogr.OGRERR_NONE);
    }

    /**
     * Maps the class's coordinate type to an OGR coordinate dimension: XY gives 2, Z and M give 3,
     * ZM gives 4, and any other constant falls back to 2.
     */
    private int toCoordinateDimension(CoordinateType coordinateType) {
        int ret = 2;
        switch (coordinateType) {
            case XY:
                ret = 2;
                break;
            case Z:
                ret = 3;
                break;
            case M:
                ret = 3;
                break;
            case ZM:
                ret = 4;
                break;
        }
        return ret;
    }

    /**
     * Copies row values into a native feature by position. For each OGR field index i, the value
     * is looked up by that field's name; a null clears the field, and other values are converted
     * by the native field type. Types with no case here, such as list types, are left untouched.
     */
    private void writeRowValues(Feature ogrFeature, IRow row) {
        for ( int i = 0; i < fieldNames.size(); i++ ) {
            Object fieldValue = row.getValue(fieldNames.get(i));
            if (fieldValue==null) {
                ogrFeature.SetFieldNull(i);
                continue;
            }

            switch (ogrFeature.GetFieldType(i)) {
                case ogr.OFTInteger:
                    // Non-integer numbers are narrowed with intValue, so 3.9 is written as 3 and a
                    // Long beyond int range loses its high bits; anything else is passed as its
                    // string form.
                    if (fieldValue instanceof Integer)
                        ogrFeature.SetField(i, (int) fieldValue);
                    else if (fieldValue instanceof Short)
                        ogrFeature.SetField(i, ((Short) fieldValue).intValue());
                    else if (fieldValue instanceof Long)
                        ogrFeature.SetField(i, ((Long) fieldValue).intValue());
                    else if (fieldValue instanceof Double)
                        ogrFeature.SetField(i, ((Double) fieldValue).intValue());
                    else if (fieldValue instanceof Float)
                        ogrFeature.SetField(i, ((Float) fieldValue).intValue());
                    else if (fieldValue instanceof BigDecimal)
                        ogrFeature.SetField(i, ((BigDecimal) fieldValue).intValue());
                    else
                        ogrFeature.SetField(i, fieldValue.toString());
                    break;
                case ogr.OFTInteger64:
                    // Follows the same scheme as the integer case, but every number is converted
                    // to long.
                    if (fieldValue instanceof Integer)
                        ogrFeature.SetField(i, ((Integer) fieldValue).longValue());
                    else if (fieldValue instanceof Short)
                        ogrFeature.SetField(i, ((Short) fieldValue).longValue());
                    else if (fieldValue instanceof Long)
                        ogrFeature.SetField(i, (long) fieldValue);
                    else if (fieldValue instanceof Double)
                        ogrFeature.SetField(i, ((Double) fieldValue).longValue());
                    else if (fieldValue instanceof Float)
                        ogrFeature.SetField(i, ((Float) fieldValue).longValue());
                    else if (fieldValue instanceof BigDecimal)
                        ogrFeature.SetField(i, ((BigDecimal) fieldValue).longValue());
                    else
                        ogrFeature.SetField(i, fieldValue.toString());
                    break;
                case ogr.OFTReal:
                    // Values that are not Double, Float or BigDecimal go through
                    // Double.parseDouble, which throws NumberFormatException for non-numeric text.
                    if (fieldValue instanceof Double)
                        ogrFeature.SetField(i, (double) fieldValue);
                    else if (fieldValue instanceof Float)
                        ogrFeature.SetField(i, (float) fieldValue);
                    else if (fieldValue instanceof BigDecimal)
                        ogrFeature.SetField(i, ((BigDecimal) fieldValue).doubleValue());
                    else
                        ogrFeature.SetField(i, Double.parseDouble(fieldValue.toString()));
                    break;
                case ogr.OFTString:
                case ogr.OFTWideString:
                    if (fieldValue instanceof String)
                        ogrFeature.SetField(i, (String) fieldValue);
                    else
                        ogrFeature.SetField(i, fieldValue.toString());
                    break;
                case ogr.OFTBinary:
                    // Binary values are hex-encoded before being set; values that are not byte
                    // arrays use the bytes of their string form in the platform default charset.
                    if (fieldValue instanceof byte[])
                        ogrFeature.SetFieldBinaryFromHexString(i,
                                HexStrUtil.bytesToHexStr((byte[]) fieldValue));
                    else
                        ogrFeature.SetFieldBinaryFromHexString(i,
                                HexStrUtil.bytesToHexStr(fieldValue.toString().getBytes()));
                    break;
                case ogr.OFTDateTime:
                case ogr.OFTTime:
                case ogr.OFTDate:
                    // Only java.util.Date values are written, read through a calendar in the
                    // default time zone; Calendar months start at 0, hence the + 1. Other value
                    // types leave the field as it was.
                    if (fieldValue instanceof Date) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime((Date)fieldValue);

                        ogrFeature.SetField(i,
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                calendar.get(Calendar.SECOND),
                                1);
                    }
                    break;
            }
        }
    }
}
