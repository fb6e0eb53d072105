/*
 * Reads and edits one OGR layer through GDAL's Java bindings, keeping a cached Fields list in step
 * with the layer's schema. The constructor casts the workspace to t, takes the DataSource from its
 * bo field and inspects the layer's SHAPEFILE metadata to decide how string values are decoded,
 * storing the result in sourceEncoding and encoding. Schema edits change the OGR layer first and
 * touch the cached Fields only when GDAL returns 0. Most methods look the layer up again by this
 * table's name on each call, while count uses the layer captured at construction. Cursors are
 * delegated to o, and fillRow copies an OGR feature into an IRow by field type.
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
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于ogr库实现对文件或库表的访问
 */
class OgrTable extends GeoDataset implements ITable {
    private static final Logger log = LoggerFactory.getLogger(OgrTable.class);

    protected String oidFieldName;
    protected Fields fields;
    protected t shapeWorkspace;
    protected DataSource dataSource;
    /**
     * Charset for decoding string fields in fillRow; when null, strings are taken exactly as GDAL
     * returns them.
     */
    protected String encoding;
    /**
     * When set, fillRow turns GDAL's string back into bytes with this charset before decoding with
     * encoding; when null but encoding is set, it reads the raw field bytes instead.
     */
    private String sourceEncoding;
    /**
     * Layer given at construction; count reads it directly, while the other layer operations fetch
     * the layer by name through dataSource.
     */
    protected Layer ogrLayer;

    protected OgrTable(IFeatureWorkspace workspace, Layer ogrLayer, String name, String aliasName) {
        super(workspace, name, aliasName);
        shapeWorkspace = (t) workspace;
        type = GeoDatasetType.Table;
        dataSource = shapeWorkspace.bo;
        this.ogrLayer = ogrLayer;

        // With no SHAPEFILE metadata, both sourceEncoding and encoding stay null and strings are
        // read undecoded.
        Hashtable lpMetadata = ogrLayer.GetMetadata_Dict("SHAPEFILE");
        if (lpMetadata != null) {
            Object ldId = lpMetadata.get("LDID_VALUE");
            Object ldIdEncoding = lpMetadata.get("ENCODING_FROM_LDID");
            Object cpgLdId = lpMetadata.get("CPG_VALUE");
            Object cpgLdIdEncoding = lpMetadata.get("ENCODING_FROM_CPG");

            // Without a CPG value, only LDID "87" selects GBK and any other LDID leaves both
            // fields null. With a CPG value, only ENCODING_FROM_CPG equal to ".936" selects GBK,
            // and any other CPG value also leaves them null.
            if(cpgLdId ==null || cpgLdId.toString().isEmpty())
            {
                //看ldid
                if(ldId != null && !ldId.toString().isEmpty() && ldId.toString().equals("87"))
                {
                    //LDID为87时DBF文件中并未指定数据编码，按GBK处理
                    sourceEncoding = "ISO-8859-1";
                    // ISO-8859-1 maps each char from U+0000 to U+00FF to one byte of the same
                    // value, so fillRow's getBytes(sourceEncoding) gets back one byte per char
                    // before decoding the result as GBK.
                    encoding = "GBK";
                }
            }
            else if(cpgLdIdEncoding != null && cpgLdIdEncoding.toString().equals(".936")) {
                //有cpg且为936
                sourceEncoding = ldIdEncoding==null?null:ldIdEncoding.toString();
                // This may be null when ENCODING_FROM_LDID is absent, which makes fillRow decode
                // the raw field bytes as GBK instead.
                encoding = "GBK";
            }
        }
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    protected void setFields(Fields fields) {
        this.fields = fields;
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
        // Fixed at Int for every layer; toFeatureId accepts Integer and Long ids.
        return FieldType.Int;
    }

    @Override
    public boolean canDelete() {
        // The answer comes from the workspace, not from this table.
        return shapeWorkspace.h();
    }

    @Override
    public boolean delete() {
        return shapeWorkspace.e(getName());
    }

    @Override
    public boolean alterAliasName(String newAliasName) {
        //文件类型的表不支持别名
        return false;
    }

    @Override
    public Long getDataCount() {
        Layer layer = dataSource.GetLayerByName(getName());
        // Returns null, not 0, when the data source has no layer with this table's name.
        return layer != null ? layer.GetFeatureCount() : null;
    }

    @Override
    public Long getDataSize() {
        return null;
    }

    @Override
    public boolean addField(IField newField) {
        Layer layer = dataSource.GetLayerByName(getName());
        if (layer != null) {
            // An existing name throws, while a missing layer or a nonzero CreateField result
            // returns false, so callers must handle both outcomes.
            int index = layer.FindFieldIndex(newField.getName(), 0);
            if (index >= 0) {
                throw new RuntimeException("字段已存在：" + newField.getName());
            }
            FieldDefn fieldDefn = t.b(newField);
            boolean b = layer.CreateField(fieldDefn) == 0;
            // The native definition is released whether or not creation succeeded, and the wrapper
            // is not touched afterwards.
            fieldDefn.delete();
            if (b) {
                // The cache grows only after GDAL reports success, so Fields never lists a field
                // the layer rejected.
                fields.addField(newField);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean alterField(String fieldName, IField newField) {
        Layer layer = dataSource.GetLayerByName(getName());
        if (layer != null) {
            int index = layer.FindFieldIndex(fieldName, 0);
            if (index < 0) {
                return false;
            }
            FieldDefn fieldDefn = t.b(newField);
            int ret = layer.AlterFieldDefn(index, fieldDefn, 127);//ALTER_ALL_FLAG
            fieldDefn.delete();
            if (ret == 0) {
                // The old cached entry is removed and the new one appended, so the altered field
                // moves to the end of Fields while keeping its index in the layer. If fieldName is
                // not cached, Fields is left unchanged even though the layer changed.
                int fei = fields.findFieldIndex(fieldName);
                if (fei > -1) {
                    fields.removeField(fei);
                    fields.addField(newField);
                }
            }
            return ret == 0;
        }
        return false;
    }

    @Override
    public boolean alterFieldAliasName(String fieldName, String newFieldAliasName) {
        //文件类型的表不支持别名
        return false;
    }

    @Override
    public boolean deleteField(String fieldName) {
        Layer layer = dataSource.GetLayerByName(getName());
        if (layer != null) {
            // The field must be in both the cache and the layer; a field in only one of them
            // returns false and nothing is deleted.
            int fei = fields.findFieldIndex(fieldName);
            if (fei > -1) {
                int index = layer.FindFieldIndex(fieldName, 0);
                if (index < 0) {
                    return false;
                }
                boolean ret = layer.DeleteField(index) == 0;
                if (ret) {
                    fields.removeField(fei);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        // searchRow and updateRow build the same four-argument o. insertRow and batchInsertRow
        // build the same two-argument o, so the two insert methods behave alike here.
        return new o(shapeWorkspace, dataSource, this, filter);
    }

    @Override
    public ICursor insertRow() {
        return new o(dataSource, this);
    }

    @Override
    public ICursor batchInsertRow() {
        return new o(dataSource, this);
    }

    @Override
    public ICursor updateRow(IQueryFilter filter) {
        return new o(shapeWorkspace, dataSource, this, filter);
    }

    @Override
    public boolean deleteRow(Object oid) {
        Layer layer = dataSource.GetLayerByName(getName());
        // A single delete is synced to disk at once; a return code of 0 means success.
        int ret = layer.DeleteFeature(toFeatureId(oid));
        layer.SyncToDisk();
        return ret == 0;
    }

    @Override
    public long deleteRow(IQueryFilter filter) {
        Layer layer = dataSource.GetLayerByName(getName());
        // The filter goes to t.a before iterating, and t.f is called on the same layer afterwards.
        t.a(layer, filter);
        long c = 0;
        Feature ogrFeature = layer.GetNextFeature();
        while (ogrFeature != null) {
            // The count grows for each feature visited, whatever DeleteFeature returns, and each
            // native Feature is freed before the next is fetched.
            layer.DeleteFeature(ogrFeature.GetFID());
            ogrFeature.delete();
            ogrFeature = layer.GetNextFeature();
            c++;
        }
        t.f(layer);
        // Rewinds the layer's read position so a later GetNextFeature starts again from the first
        // feature.
        layer.ResetReading();
        shapeWorkspace.i();
        return c;
    }

    @Override
    public long count(IQueryFilter filter) {
        // Uses the layer captured at construction, wrapping GetFeatureCount in the same t.a and
        // t.f calls as deleteRow.
        t.a(ogrLayer, filter);
        long c = ogrLayer.GetFeatureCount();
        t.f(ogrLayer);
        return c;
    }

    @Override
    public IRow getRow(Object oid) {
        Layer layer = dataSource.GetLayerByName(getName());
        Feature ogrFeature = layer.GetFeature(toFeatureId(oid));
        // An id with no feature returns null rather than throwing.
        if (ogrFeature == null) {
            return null;
        }
        // The row's OID field name comes from t.d on the layer, not from oidFieldName as in
        // createRow. fillRow skips that field, and its value comes from GetFID instead.
        String fieldName = t.d(layer);
        IRow row = new Row(this, fieldName, getFields());
        row.setObjectId(ogrFeature.GetFID());
        fillRow(fieldName, ogrFeature, row);
        // The native feature is freed only after fillRow has copied every value out of it.
        ogrFeature.delete();
        return row;
    }

    @Override
    public IRow createRow() {
        return new Row(this, oidFieldName, fields);
    }

    /**
     * 将对象转换为ogr支持的oid类型
     */
    long toFeatureId(Object oid) {
        // Examples: Integer 5 gives 5L and Long 7L gives 7L, while a String "5" or a Double 5.0
        // throws a RuntimeException.
        if (oid instanceof Integer) {
            return (int) oid;
        } else if (oid instanceof Long) {
            return (long) oid;
        } else {
            throw new RuntimeException("不支持非整型的oid：" + oid);
        }
    }

    protected void fillRow(String oidField, Feature ogrFeature, IRow iRow) {
        // The OID field is matched without regard to case and skipped. Types with no case in the
        // switch are left unset, since it has no default.
        for(IField field:iRow.getFields()) {
            if (field.getName().equalsIgnoreCase(oidField)) {
                continue;
            }
            switch (field.getFieldType()) {
                case Short:
                case Int:
                    // Short and Int are both read as a 32-bit int, and Float, Double and Decimal
                    // all come back as double, so Decimal values carry only double precision.
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsInteger(field.getName()));
                    break;
                case Long:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsInteger64(field.getName()));
                    break;
                case Float:
                case Double:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsDouble(field.getName()));
                    break;
                case Decimal:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsDouble(field.getName()));
                    break;
                case String:
                    // Three paths: with encoding null the GDAL string is used as is. With both
                    // charsets set, the string is re-encoded with sourceEncoding and decoded with
                    // encoding. With only encoding set, the raw bytes are decoded. Any exception
                    // is logged, and the undecoded string is stored instead.
                    if (encoding != null) {
                        try {
                            if (sourceEncoding != null) {
                                byte[] bytes = ogrFeature.GetFieldAsString(field.getName()).getBytes(sourceEncoding);
                                iRow.setValue(field.getName(), new String(bytes, encoding));
                            } else {
                                byte[] bytes = ogrFeature.GetFieldAsBinary(field.getName());
                                iRow.setValue(field.getName(), new String(bytes, encoding));
                            }
                        } catch (Exception e) {
                            log.error(name + ":" + field.getName() + " 转换字符串失败", e);
                            iRow.setValue(field.getName(), ogrFeature.GetFieldAsString(field.getName()));
                        }
                    } else {
                        iRow.setValue(field.getName(), ogrFeature.GetFieldAsString(field.getName()));
                    }
                    break;
                case DateTime:
                    Date date = readDateTime(ogrFeature, field.getName());
                    // An out-of-range date gives null, and the field is then not set at all.
                    if (date != null) {
                        iRow.setValue(field.getName(), date);
                    }
                    break;
                case Blob:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsBinary(field.getName()));
                    break;
                case Text:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsString(field.getName()));
                    break;
            }
        }
    }

    static Date readDateTime(Feature ogrFeature, String fieldName) {
        int[] pnYear = new int[1];
        int[] pnMonth = new int[1];
        int[] pnDay = new int[1];
        int[] pnHour = new int[1];
        int[] pnMinute = new int[1];
        float[] pfSecond = new float[1];
        int[] pnTZFlag = new int[1];
        ogrFeature.GetFieldAsDateTime(fieldName, pnYear, pnMonth, pnDay, pnHour,
                pnMinute, pfSecond, pnTZFlag);
        // Accepts years 0 to 9999, months 1 to 12 and days 1 to 31 with no per-month check.
        // February 31 passes, and the default lenient Calendar rolls it into early March.
        if (pnYear[0] < 0 || pnYear[0] > 9999 || pnMonth[0] < 1
                || pnMonth[0] > 12 || pnDay[0] < 1 || pnDay[0] > 31)
            return null;
        float second = pfSecond[0];
        int iSecond = (int) second;
        // Fractional seconds are split by truncation; for example, 12.5 gives 12 seconds and 500
        // milliseconds.
        int iMillisecond = (int) ((second - iSecond) * 1000);
        // The time zone flag is read but not applied. Calendar.getInstance uses the default zone,
        // so values are taken as local time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, pnYear[0]);
        // Calendar months are zero-based, so GDAL's month 1 becomes 0.
        calendar.set(Calendar.MONTH, pnMonth[0] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, pnDay[0]);
        calendar.set(Calendar.HOUR_OF_DAY, pnHour[0]);
        calendar.set(Calendar.MINUTE, pnMinute[0]);
        calendar.set(Calendar.SECOND, iSecond);
        calendar.set(Calendar.MILLISECOND, iMillisecond);
        return calendar.getTime();
    }

    /**
     * Returns null for any driver other than "ESRI Shapefile". It finds the .dbf named after this
     * table, in the connection path itself or, when that path is a .shp file, in its parent
     * folder, and maps a single header byte to a charset name. Any exception is logged and gives
     * null.
     */
    private String detectCharset() {
        String charset = null;
        try {
            String driverName = dataSource.GetDriver().getName();
            if (!driverName.equals("ESRI Shapefile")) {
                return null;
            }
            File file = new File(shapeWorkspace.getConnectionString());
            if (file.isFile() && file.getName().toLowerCase().endsWith(".shp")) {
                file = file.getParentFile();
            }
            File fileDbf = new File(file, name + ".dbf");
            RandomAccessFile randomFile = null;
            randomFile = new RandomAccessFile(fileDbf, "r");
            randomFile.seek(29);//DBF文件头中语言驱动ID所在位置
            byte b = randomFile.readByte();
            randomFile.close();
            // Each listed byte maps to a fixed charset name, with several bytes sharing one, and a
            // byte not listed leaves charset null.
            switch (b) {
                case 0x1:
                case 0x9:
                case 0xB:
                case 0xD:
                case (byte) 0xF:
                case 0x11:
                case (byte) 0x15:
                case (byte) 0x18:
                case (byte) 0x19:
                case (byte) 0x1B:
                    charset = "IBM437";
                    break;
                case 0x2:
                case 0xA:
                case 0xE:
                case 0x10:
                case (byte) 0x12:
                case (byte) 0x14:
                case (byte) 0x16:
                case (byte) 0x1A:
                case (byte) 0x1D:
                case (byte) 0x25:
                case 0x37:
                    charset = "ibm850";
                    break;
                case 0x3:
                case 0x58:
                case 0x59:
                    charset = "Windows-1252";
                    break;
                case 0x4:
                    charset = "macintosh";
                    break;
                case 0x08:
                case 0x17:
                case 0x66:
                    charset = "IBM865";
                    break;
                case 0x13:
                case 0x7B:
                    charset = "iso-2022-jp";
                    break;
                case 0x1C:
                case 0x6C:
                    charset = "IBM863";
                    break;
                case 0x24:
                    charset = "IBM860";
                    break;
                case 0x26:
                case 0x65:
                    charset = "cp866";
                    break;
                case 0x4D:
                case 0x7A:
                    charset = "gbk";
                    break;
                case 0x4E:
                case 0x79:
                    charset = "ks_c_5601-1987";
                    break;
                case 0x4F:
                case 0x78:
                    charset = "big5";
                    break;
                case 0x50:
                case 0x7C:
                    charset = "windows-874";
                    break;
                case 0x67:
                    charset = "ibm861";
                    break;
                case 0x68:
                    charset = "utf-8";
                    break;
                case 0x69:
                    charset = "utf-8";
                    break;
                case 0x6A:
                case (byte) 0x86:
                    charset = "ibm737";
                    break;
                case 0x6B:
                case (byte) 0x88:
                    charset = "ibm857";
                    break;
                case (byte) 0x1F:
                case (byte) 0x22:
                case (byte) 0x23:
                case (byte) 0x40:
                case (byte) 0x64:
                case (byte) 0x87:
                    charset = "ibm852";
                    break;
                case 0x0:
                case (byte) 0x57:
                    //未指定代码页，由CPG文件确定
                {
                    // The .cpg file is tried in lower case and then in upper case. If neither
                    // exists, or the first line is null or empty, charset stays null, and read
                    // errors are ignored the same way.
                    File fileCpg = new File(file, name + ".cpg");
                    if (!fileCpg.exists()) {
                        fileCpg = new File(file, name + ".CPG");
                        if (!fileCpg.exists()) {
                            fileCpg = new File(file, name + ".CPG");
                            break;
                        }
                    }
                    try {
                        FileInputStream fis = new FileInputStream(fileCpg);
                        DataInputStream dis = new DataInputStream(fis);

                        String cpgLine = dis.readLine();
                        dis.close();
                        fis.close();

                        if (cpgLine == null || cpgLine.length() == 0) {
                            break;
                        }
                        // Surrounding whitespace is trimmed so that a line such as "UTF-8 " gives
                        // a usable charset name.
                        charset = cpgLine.trim();
                    } catch (Exception ex) {
                    }
                }
                break;
                case (byte) 0x96:
                    charset = "x-mac-cyrillic";
                    break;
                case (byte) 0x97:
                    charset = "x-mac-ce";
                    break;
                case (byte) 0x98:
                    charset = "x-mac-greek";
                    break;
                case (byte) 0xC8:
                    charset = "windows-1250";
                    break;
                case (byte) 0xC9:
                    charset = "windows-1251";
                    break;
                case (byte) 0xCA:
                    charset = "windows-1254";
                    break;
                case (byte) 0xCB:
                    charset = "windows-1253";
                    break;
                case (byte) 0xCC:
                    charset = "windows-1257";
                    break;
            }
        } catch (Exception ex) {
            log.error("shpfile编码读取异常", ex);
        }
        return charset;
    }
}
