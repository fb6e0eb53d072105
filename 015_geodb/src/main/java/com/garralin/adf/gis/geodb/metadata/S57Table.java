/*
 * Wraps one OGR layer as a geodatabase table: schema changes and deletions go to the layer through
 * the workspace's shared data source, while the cached IFields list is changed only after OGR
 * reports success. Most methods look the layer up again by dataset name on each call, but count
 * uses the layer handed to the constructor. Row access goes through OgrCursor objects or
 * single-feature reads, and OIDs must be Integer or Long. A private helper picks a character set
 * name for a shapefile's attribute file from its header byte or its codepage side file.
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

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class S57Table extends GeoDataset implements ITable {
    private final static Logger log = LoggerFactory.getLogger(S57Table.class);

    protected String oidFieldName;
    protected IFields fields;
    protected OgrWorkspace workspace;
    protected DataSource dataSource;
    protected String layerName;
    /**
     * Kept from construction; count is the only method that reads it, all others fetch the layer
     * by name from dataSource.
     */
    protected Layer ogrLayer;

    protected S57Table(IFeatureWorkspace workspace, Layer ogrLayer, String name, String aliasName) {
        super(workspace, name, aliasName);

        // The workspace must be an OgrWorkspace or this cast throws; the data source is taken from
        // it, so table and workspace work on the same OGR handle.
        this.workspace = (OgrWorkspace)workspace;
        this.type = GeoDatasetType.Table;
        this.dataSource = this.workspace.dataSource;
        this.ogrLayer = ogrLayer;
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    protected void setFields(IFields fields) {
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
        // Reported as Int whatever type the OID field in the field list has.
        return FieldType.Int;
    }

    @Override
    public boolean canDelete() {
        return workspace.canDeleteLayer();
    }

    @Override
    public boolean delete() {
        return workspace.deleteDataset(getName());
    }

    @Override
    public boolean alterAliasName(String aliasName) {
        return false;
    }

    @Override
    public Long getDataCount() {
        // Yields null rather than zero when the data source has no layer under this dataset's
        // name.
        Layer layer = dataSource.GetLayerByName(getName());
        if(layer != null){
            return layer.GetFeatureCount();
        }
        return null;
    }

    @Override
    public Long getDataSize() {
        return null;
    }

    @Override
    public boolean addField(IField field) {
        Layer layer = dataSource.GetLayerByName(getName());
        if (layer != null) {
            // Any layer field that FindFieldIndex reports for the new name makes this throw
            // instead of returning false.
            int geomFieldExisted = layer.FindFieldIndex(field.getName(), 0);
            if (geomFieldExisted >= 0) {
                throw new RuntimeException("字段已存在：" + field.getName());
            }
            FieldDefn fd = OgrWorkspace.toFieldDefn(field);
            boolean succeeded = layer.CreateField(fd) == 0;
            // The native definition is released right after CreateField, whether or not the call
            // succeeded.
            fd.delete();
            if (succeeded) {
                // The cache is extended only on OGR success (return code 0), so a failed
                // CreateField leaves both schemas unchanged.
                this.fields.addField(field);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean alterField(String fieldName, IField newField) {
        Layer layer = dataSource.GetLayerByName(getName());
        if (layer != null) {
            int geomFieldIndex = layer.FindFieldIndex(fieldName, 0);
            if (geomFieldIndex < 0) {
                return false;
            }

            FieldDefn fd = OgrWorkspace.toFieldDefn(newField);
            // Success is a return code of 0; the numeric flag is passed through as given.
            int code = layer.AlterFieldDefn(geomFieldIndex, fd, 127);
            fd.delete();
            if (code == 0) {
                // The old cache entry is removed and the new one appended, so an altered field
                // moves to the end of the cached list; if the name is absent from the cache, only
                // the layer changes.
                int fidx = fields.findFieldIndex(fieldName);
                if (fidx > -1) {
                    fields.removeField(fidx);
                    fields.addField(newField);
                }
            }

            return code == 0;
        }
        return false;
    }

    @Override
    public boolean alterFieldAliasName(String fieldName, String aliasName) {
        return false;
    }

    @Override
    public boolean deleteField(String fieldName) {
        Layer layer = dataSource.GetLayerByName(getName());
        if (layer != null) {
            // The field must exist in both the cache and the layer; the two indexes can differ,
            // and each is used only on its own list.
            int fidx1 = fields.findFieldIndex(fieldName);
            if (fidx1 > -1) {
                int fidx2 = layer.FindFieldIndex(fieldName, 0);
                if (fidx2 < 0) {
                    return false;
                }
                boolean code = layer.DeleteField(fidx2) == 0;
                if (code) {
                    fields.removeField(fidx1);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public ICursor searchRow(IQueryFilter queryFilter) {
        // Search and update cursors get the workspace and filter, while the two insert cursors are
        // built from the data source and table alone.
        return new OgrCursor(this.workspace,dataSource, this, queryFilter);
    }

    @Override
    public ICursor insertRow() {
        return new OgrCursor(dataSource, this);
    }

    @Override
    public ICursor batchInsertRow() {
        return new OgrCursor(dataSource, this);
    }

    @Override
    public ICursor updateRow(IQueryFilter whereClause) {
        return new OgrCursor(this.workspace, dataSource, this, whereClause);
    }


    @Override
    public boolean deleteRow(Object oid) {
        Layer layer = dataSource.GetLayerByName(getName());

        // toLongOid throws for a non-integer OID before anything is deleted; each single delete is
        // flushed at once with SyncToDisk.
        int code = layer.DeleteFeature(toLongOid(oid));
        layer.SyncToDisk();

        return code == 0;
    }

    @Override
    public long deleteRow(IQueryFilter whereClause) {
        Layer layer = dataSource.GetLayerByName(getName());

        // The layer's read filter is applied before iteration; count grows once for every feature
        // visited, whatever DeleteFeature returns.
        OgrWorkspace.applyFilter(layer, whereClause);
        Feature fe = layer.GetNextFeature();
        long count = 0;
        while(fe != null) {
            layer.DeleteFeature(fe.GetFID());
            fe.delete();
            fe = layer.GetNextFeature();
            count ++;
        }

        // Clearing the filter and resetting reading keep later reads of this shared layer from
        // being limited or starting mid-stream.
        OgrWorkspace.clearFilter(layer);
        layer.ResetReading();

        workspace.syncToDisk();
        return count;
    }

    @Override
    public long count(IQueryFilter whereClause) {
        OgrWorkspace.applyFilter(ogrLayer, whereClause);
        long count = ogrLayer.GetFeatureCount();
        // The filter is removed right after counting, so it does not leak into later reads of
        // ogrLayer.
        OgrWorkspace.clearFilter(ogrLayer);
        return count;
    }

    @Override
    public IRow getRow(Object oid) {
        Layer layer = dataSource.GetLayerByName(getName());
        // A missing feature yields null; otherwise the row gets the FID as object id and field
        // values via fillRow, then the native feature is freed.
        Feature fe = layer.GetFeature(toLongOid(oid));
        if(fe == null)
            return null;

        String oidName = OgrWorkspace.getOidColumn(layer);

        IRow fr = new Row(this, oidName, getFields());
        fr.setObjectId(fe.GetFID());
        OgrWorkspace.fillRow(oidName, fe, fr);
        fe.delete();
        return fr;
    }

    @Override
    public IRow createRow(){
        // Builds an empty row from the cached OID name and fields without touching the layer.
        return new Row(this, oidFieldName, fields);
    }

    /**
     * Integer is widened and Long unboxed, so Integer 7 becomes 7L; any other type, null included,
     * throws.
     */
    long toLongOid(Object oid) {
        if(oid instanceof Integer)
            return Long.valueOf((Integer)oid);
        if(oid instanceof Long)
            return (long)(Long)oid;
        throw new RuntimeException("不支持非整型的oid："+oid);
    }

    /**
     * Works only for the "ESRI Shapefile" driver and returns null for any other driver, an unknown
     * header byte or any exception, which is logged.
     */
    private String detectEncoding() {
        try {
            if (dataSource.GetDriver().getName().equals("ESRI Shapefile")) {
                String dbfname;
                File fileConn = new File(workspace.getConnectionString());
                // A connection string naming a .shp file is replaced by its directory, and the
                // .dbf is then looked up there under the dataset name.
                if (fileConn.isFile() && fileConn.getName().toLowerCase().endsWith(".shp"))
                    fileConn = fileConn.getParentFile();
                dbfname = name + ".dbf";
                File fDbf = new File(fileConn, dbfname);
                RandomAccessFile dbf = new RandomAccessFile(fDbf, "r");
                // dbf header byte 29 holds the language driver id
                dbf.seek(29);
                byte p = dbf.readByte();
                dbf.close();

                switch (p) {
                    case (byte) 0x00:
                    // For these two bytes the charset comes from the first line of a .cpg or .CPG
                    // file, trimmed; a missing file returns null, and an empty file or read error
                    // breaks out of the switch to the null return below.
                    case 'W':
                        File fileCpg = new File(fileConn, name + ".cpg");
                        if(!fileCpg.exists()) {
                            fileCpg = new File(fileConn, name + ".CPG");
                            if(!fileCpg.exists()) {
                                File tempCpg = new File(fileConn, name + ".CPG");
                                return null;
                            }
                        }
                        try {
                            FileInputStream fp = new FileInputStream(fileCpg);
                            DataInputStream in = new DataInputStream(fp);
                            String sline = in.readLine();
                            in.close();
                            fp.close();
                            if (sline == null || sline.length() == 0)
                                break;
                            else
                                return sline.trim();
                        } catch (Exception e) {
                            break; //打开cpg文件错误
                        }
                    // Every remaining case returns a fixed character set name for the header byte.
                    case (byte) 0x01:
                    case (byte) 0x09:
                    case (byte) 0x0B:
                    case (byte) 0x0D:
                    case (byte) 0x0F:
                    case (byte) 0x11:
                    case (byte) 0x15:
                    case (byte) 0x18:
                    case (byte) 0x19:
                    case (byte) 0x1B:
                        return "IBM437";
                    case (byte) 0x02:
                    case (byte) 0x0A:
                    case (byte) 0x0E:
                    case (byte) 0x10:
                    case (byte) 0x12:
                    case (byte) 0x14:
                    case (byte) 0x16:
                    case (byte) 0x1A:
                    case (byte) 0x1D:
                    case (byte) 0x25:
                    case (byte) 0x37:
                        return "ibm850";
                    case (byte) 0x03:
                    case 'X':
                    case 'Y':
                        return "Windows-1252";
                    case (byte) 0x04:
                        return "macintosh";
                    case (byte) 0x08:
                    case (byte) 0x17:
                    case 'f':
                        return "IBM865";
                    case (byte) 0x13:
                    case '{':
                        return "iso-2022-jp";
                    case (byte) 0x1C:
                    case 'l':
                        return "IBM863";
                    case (byte) 0x24:
                        return "IBM860";
                    case (byte) 0x26:
                    case 'e':
                        return "cp866";
                    case (byte) 0x4D:
                    case 'z':
                        return "gbk";
                    case (byte) 0x4E:
                    case 'y':
                        return "ks_c_5601-1987";
                    case (byte) 0x4F:
                    case 'x':
                        return "big5";
                    case (byte) 0x50:
                    case '|':
                        return "windows-874";
                    case 'g':
                        return "ibm861";
                    case 'h':
                        return "utf-8";
                    case 'i':
                        return "utf-8";
                    case (byte) 0x1F:
                    case (byte) 0x22:
                    case (byte) 0x23:
                    case (byte) 0x40:
                    case (byte) 0x64:
                    case (byte) 0x87:
                        return "ibm852";
                    case (byte) 0x6A:
                    case (byte) 0x86:
                        return "ibm737";
                    case (byte) 0x6B:
                    case (byte) 0x88:
                        return "ibm857";
                    case (byte) 0x96:
                        return "x-mac-cyrillic";
                    case (byte) 0x97:
                        return "x-mac-ce";
                    case (byte) 0x98:
                        return "x-mac-greek";
                    case (byte) 0xC8:
                        return "windows-1250";
                    case (byte) 0xC9:
                        return "windows-1251";
                    case (byte) 0xCA:
                        return "windows-1254";
                    case (byte) 0xCB:
                        return "windows-1253";
                    case (byte) 0xCC:
                        return "windows-1257";
                    default:
                        return null;
                }
                return null;
            }
        } catch (Exception e) {
            log.error("shpfile编码读取异常", e);
        }
        return null;
    }
}
