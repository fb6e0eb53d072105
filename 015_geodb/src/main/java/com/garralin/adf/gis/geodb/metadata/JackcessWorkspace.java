/*
 * Exposes an Access database file, read through Jackcess, as a feature workspace whose tables
 * become table or feature-class datasets. open() must run first: it fills the database field that
 * every listing, lookup and create method reads, and close() clears it again. Listing and opening
 * share one path: geodatabase system tables are spotted by name, readGdbMetadata gathers their
 * geometry, extent and spatial-reference rows per table, buildDataset turns a matching row into a
 * FeatureClassTable, and loadFields then maps each Jackcess column to a field. createTable runs
 * the reverse mapping through toColumnBuilder, while SQL, transactions, views, mosaics, feature
 * datasets and group datasets are not supported.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IGroupDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.mdb.MDBJackcessWorkspaceFactory;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.atlas.license.authorize.LicenseCheck;
import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class JackcessWorkspace implements IFeatureWorkspace {
    /**
     * The logger is keyed by the runtime class, so subclasses log under their own name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    static {
        // Runs once when the class is loaded, before any workspace exists, to check the GIS module
        // license. Locking LicenseCheck.class serializes the check with any other code that locks
        // the same class.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    /**
     * Path of the database file: open() passes it straight to new File, and clone() reopens the
     * same path.
     */
    private String connectionString;
    private IWorkspaceFactory workspaceFactory;
    /**
     * The user name and password are kept only so clone() can pass them on; open() does not use
     * them.
     */
    protected String userName;
    protected String password;
    /**
     * Null until open() succeeds and again after close(). getOpened() reports exactly this. Every
     * dataset method dereferences it, so those methods need an open workspace.
     */
    public Database database;

    public JackcessWorkspace(IWorkspaceFactory workspaceFactory, String connectionString,
                            String userName, String password,
                            Map options) {
        this.workspaceFactory = workspaceFactory;
        this.connectionString = connectionString;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String getConnectionString() {
        return connectionString;
    }

    @Override
    public IWorkspaceFactory getWorkspaceFactory() {
        return workspaceFactory;
    }

    @Override
    public boolean getOpened() {
        if(database == null)
            return false;

        return true;
    }

    @SneakyThrows
    @Override
    public boolean open() {
        try {
            DatabaseBuilder databaseBuilder = new DatabaseBuilder(new File(connectionString));
            // With autosync off, Jackcess keeps written pages until a flush or close rather than
            // writing each change through. This makes close() the step that persists tables made
            // by createTable.
            databaseBuilder.setAutoSync(false);
            this.database = databaseBuilder.open();
            return database!=null;
        } catch (IOException e) {
            // The IOException is rethrown unchanged; SneakyThrows lets it leave a method that
            // declares no checked exceptions.
            throw e;
        }
    }

    @Override
    public void close() {
        try{
            if(database != null)
                database.close();
        }
        catch(Exception e) {
            log.error(e.getMessage(), e);
        }
        finally{
            // Nulling in finally marks the workspace closed even when closing failed and the
            // failure was only logged.
            database = null;
        }
    }

    @Override
    public IFeatureWorkspace clone() {
        // Builds a separate workspace from a new factory over the same path and credentials,
        // passing no options. It shares no Database instance with this one.
        MDBJackcessWorkspaceFactory workspaceFactory = new MDBJackcessWorkspaceFactory();
        return workspaceFactory.openWorkspace(connectionString, userName, password, null);
    }

    /**
     * Both synchronize methods are no-ops for this file-based workspace.
     */
    @Override
    public void synchronize() {
        //do nothing
    }

    @Override
    public void synchronizeDataset(String annoClass) {
        //do nothing
    }

    @SneakyThrows
    @Override
    public List<IGeoDataset> getDatasets() {
        try {
            Set<String> tableNames = database.getTableNames();
            List<IGeoDataset> datasets = new ArrayList<>();
            List<String> tables = new ArrayList<>();
            boolean isGdb = false;
            for (String tableName : tableNames) {
                // Tables named GDB_*, *_SHAPE_INDEX, SelectedObjects or Selections are geodatabase
                // bookkeeping and are never listed. Finding any one of them marks the file as a
                // geodatabase so its metadata is read; a plain Access file with none of them skips
                // readGdbMetadata entirely.
                if(tableName.toUpperCase().startsWith("GDB_") || tableName.toUpperCase().endsWith("_SHAPE_INDEX")
                        || tableName.equalsIgnoreCase("SelectedObjects") || tableName.equalsIgnoreCase("Selections")){
                    isGdb = true;
                    continue;
                }
                tables.add(tableName);
            }

            // Stays null for plain files, and also when readGdbMetadata fails. In either case
            // every table below becomes a plain TableDataset.
            List<Map<String, Object>> gdbMeta = null;
            if(isGdb){
                //读取私有gdb的元数据
                gdbMeta = readGdbMetadata();
            }

            for (String tableName : tables) {
                IGeoDataset geoDataset = null;
                try {
                    //寻找对应的gdb元数据，私有gdb
                    if(gdbMeta != null) {
                        for (Map<String, Object> meta : gdbMeta) {
                            // Table names are matched ignoring case, and the first matching
                            // metadata row wins.
                            if (tableName.equalsIgnoreCase(meta.get("TableName").toString())) {
                                //读取到私有gdb的元数据
                                geoDataset = buildDataset(tableName, meta);
                                break;
                            }
                        }
                    }

                    // A table with no geometry metadata row becomes a TableDataset whose name and
                    // alias are both the stored table name.
                    if(geoDataset == null){
                        //普通表
                        geoDataset = new TableDataset(this, tableName, tableName);
                        ((TableDataset)geoDataset).table = database.getTable(tableName);
                    }

                    //读取字段
                    loadFields((TableDataset)geoDataset);
                }
                catch (Exception e){
                    // A table that fails to open or to load its fields is logged and left out, so
                    // one bad table does not abort the whole listing.
                    log.error(tableName + "打开失败", e);
                    geoDataset = null;
                }

                if(geoDataset != null) {
                    datasets.add(geoDataset);
                }
            }
            return datasets;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Turns one GDB_GeomColumns row into a dataset. A row with a FieldName becomes a
     * FeatureClassTable that carries geometry type, coordinate type, shape field, spatial
     * reference and extent. A row without one is treated as a plain table.
     */
    private IGeoDataset buildDataset(String tableName, Map<String, Object> m) throws IOException {
        Table table = database.getTable(tableName);
        String name, aliasName;
        name = aliasName = tableName;
        String shapeFieldName = (String)m.get("FieldName");
        if(shapeFieldName != null) {
            int geometryType = (Integer)m.get("ShapeType");
            boolean hasZ = (Boolean)m.get("HasZ");
            boolean hasM = (Boolean)m.get("HasM");
            Double xmin = (Double) m.get("ExtentLeft");
            Double ymin = (Double) m.get("ExtentBottom");
            Double xmax = (Double) m.get("ExtentRight");
            Double ymax = (Double) m.get("ExtentTop");
            String srText = (String) m.get("SRTEXT");
            CoordinateType coordType = CoordinateType.XY;
            GeometryType geomType = GeometryType.Unknown;
            FeatureType featureType = FeatureType.Unknown;
            // ShapeType codes 1 to 4 map to point, multipoint, polyline and polygon, with
            // multipoint still counted as a point feature class. Any other code leaves both the
            // feature type and the geometry type Unknown.
            if(geometryType == 1){
                featureType = FeatureType.Point;
                geomType = GeometryType.Point;
            }
            else if(geometryType == 2){
                featureType = FeatureType.Point;
                geomType = GeometryType.MultiPoint;
            }
            else if(geometryType == 3){
                featureType = FeatureType.Polyline;
                geomType = GeometryType.Polyline;
            }
            else  if(geometryType == 4){
                featureType = FeatureType.Polygon;
                geomType = GeometryType.Polygon;
            }

            // HasZ and HasM combine into the coordinate type: true/false gives Z, false/true gives
            // M, true/true gives ZM, and false/false keeps XY.
            if(hasZ && !hasM){
                coordType = CoordinateType.Z;
            }
            else if(!hasZ && hasM){
                coordType = CoordinateType.M;
            }
            else if(hasZ && hasM){
                coordType = CoordinateType.ZM;
            }

            FeatureClassTable fc = new FeatureClassTable(this, name, aliasName, featureType);
            fc.table = table;
            fc.setGeometryType(geomType);
            fc.setCoordinateType(coordType);
            // The shape field name must be set before loadFields runs, because loadFields finds
            // the geometry column by comparing column names against it.
            fc.setShapeFieldName(shapeFieldName);
            // A null or empty SRTEXT leaves the feature class without a spatial reference.
            if(srText != null && srText.length() > 0)
                fc.setSpatialReferenceSystem(SpatialReferenceSystemFunc.createSpatialReference(srText));
            // The extent is built only when ExtentLeft is present, from the four values in left,
            // bottom, right, top order.
            if(xmin != null)
                fc.setExtent(GeometryFunc.createEnvelope(xmin, ymin, xmax, ymax));
            return fc;
        }
        else{
            TableDataset tb = new TableDataset(this, name, aliasName);
            tb.table = table;
            return tb;
        }
    }

    @SneakyThrows
    private void loadFields(TableDataset dataset){
        try {
            List<IField> fields = new ArrayList<>();
            for (Column column : dataset.table.getColumns()) {
                String name = column.getName();
                short length = column.getLength();
                column.getSQLType();
                boolean autoId = column.isAutoNumber();

                Object defaultValue = null;
                boolean notnull = true;
                FieldType fieldType = FieldType.Unknown;
                // MONEY and NUMERIC both read as Decimal, BINARY and OLE as Blob, TEXT and GUID as
                // String, MEMO as Text, and LONG and BIG_INT as Long. Any other type is logged and
                // left Unknown.
                switch (column.getType()){
                    case BOOLEAN:
                        fieldType = FieldType.Boolean;
                        break;
                    case BYTE:
                        fieldType = FieldType.Byte;
                        break;
                    case INT:
                        fieldType = FieldType.Int;
                        break;
                    case LONG:
                        fieldType = FieldType.Long;
                        break;
                    case MONEY:
                        fieldType = FieldType.Decimal;
                        break;
                    case FLOAT:
                        fieldType = FieldType.Float;
                        break;
                    case DOUBLE:
                        fieldType = FieldType.Double;
                        break;
                    case SHORT_DATE_TIME:
                        fieldType = FieldType.DateTime;
                        break;
                    case BINARY:
                        fieldType = FieldType.Blob;
                        break;
                    case TEXT:
                        fieldType = FieldType.String;
                        break;
                    case OLE:
                        fieldType = FieldType.Blob;
                        break;
                    case MEMO:
                        fieldType = FieldType.Text;
                        break;
                    case GUID:
                        fieldType = FieldType.String;
                        break;
                    case NUMERIC:
                        fieldType = FieldType.Decimal;
                        break;
                    case BIG_INT:
                        fieldType = FieldType.Long;
                        break;
                    default:
                        log.info(name + "不支持的字段类型：" + column.getType());
                        break;
                }

                Field field = null;
                if(dataset instanceof IFeatureClass){
                    IFeatureClass fc = (IFeatureClass)dataset;
                    // The column whose name matches the shape field name, ignoring case, becomes a
                    // Shape-typed GeometryField whatever its stored column type. It copies
                    // geometry type, coordinate type and spatial reference from the feature class.
                    if(name.equalsIgnoreCase(((IFeatureClass) dataset).getShapeFieldName())){
                        GeometryField shapeField = new GeometryField();
                        shapeField.setFieldType(FieldType.Shape);
                        shapeField.setGeometryType(fc.getGeometryType());
                        shapeField.setCoordinateType(fc.getCoordinateType());
                        shapeField.setSpatialReferenceSystem(fc.getSpatialReferenceSystem());
                        field = shapeField;
                    }
                    else
                    {
                        field = new Field();
                        field.setFieldType(fieldType);
                    }
                }
                else
                {
                    field = new Field();
                    field.setFieldType(fieldType);
                }

                field.setName(name);
                field.setAliasName(name);
                field.setNullable(notnull);
                field.setDefaultValue(defaultValue);
                // Jackcess lengths are halved here and doubled in toColumnBuilder, so a length
                // survives a round trip: a TEXT column of length 100 yields field length 50, which
                // writes back as 100.
                field.setLength((int)length / 2);

                // An auto-number column becomes the OID field and is recorded as the dataset's OID
                // field. The OID field type stored is the mapped column type, for example Long for
                // a LONG column, not OID.
                if(autoId){
                    field.setFieldType(FieldType.OID);
                    dataset.setOidFieldName(name);
                    dataset.setOidFieldType(fieldType);
                }

                //如果字符串长度大于65536，则修改为文本
                if(field.getFieldType() == FieldType.String && field.getLength() > 65536)
                {
                    // Text fields carry length 0, which fits toColumnBuilder giving MEMO columns
                    // no length.
                    field.setFieldType(FieldType.Text);
                    field.setLength(0);
                }

                fields.add(field);
            }

            // The field list is replaced as a whole, so loading a dataset again does not add
            // duplicate fields.
            dataset.fields = new Fields(fields);
        } catch (IOException throwables) {
            throw throwables;
        }
    }

    @Override
    public List<IGeoDataset> getDatasets(GeoDatasetType... objTypes) {
        List<IGeoDataset> datasets = getDatasets();
        // A null array returns every dataset. An empty array filters against an empty list and
        // returns none.
        if(objTypes == null)
            return datasets;

        List<GeoDatasetType> filters = Arrays.asList(objTypes);
        // Datasets are kept when their getType() equals one of the requested types.
        return datasets.stream().filter(p->filters.contains(p.getType())).collect(Collectors.toList());
    }

    @Override
    public List<String> getDatasetNames(GeoDatasetType eObjectType) {
        // Builds complete datasets, fields included, on every call just to collect their names.
        List<IGeoDataset> datasets = getDatasets(eObjectType);
        List<String> names = new ArrayList<>();
        for(int i = 0; i < datasets.size(); i++) {
            names.add(datasets.get(i).getName());
        }
        return names;
    }

    @SneakyThrows
    @Override
    public boolean datasetExist(String name) {
        try {
            // Uses the same exclusion as getDatasets, so bookkeeping tables report false even
            // though they exist. openGeoDataset does not exclude them.
            Set<String> tableNames = database.getTableNames();
            for (String tableName : tableNames) {
                if(tableName.toUpperCase().startsWith("GDB_") || tableName.toUpperCase().endsWith("_SHAPE_INDEX")
                        || tableName.equalsIgnoreCase("SelectedObjects") || tableName.equalsIgnoreCase("Selections")){
                    continue;
                }

                if(tableName.equalsIgnoreCase(name)){
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw e;
        }
    }



    @SneakyThrows
    @Override
    public IGeoDataset openGeoDataset(String datasetName) {
        try {
            String tableName = null;
            IGeoDataset geoDataset = null;

            // The lookup ignores case, and the stored spelling kept in tableName is what Jackcess
            // is asked for. The plain-table fallback below still names the dataset with the
            // caller's spelling.
            Set<String> tableNames = database.getTableNames();
            for (String name : tableNames) {
                if(name.equalsIgnoreCase(datasetName)){
                    tableName = name;
                    break;
                }
            }
            if(tableName == null)
                return null;

            Map<String, Object> meta = null;
            try {
                // Metadata is re-read on every open. readGdbMetadata already catches its own
                // failures and returns null; this catch covers errors while matching rows, which
                // are logged as a warning, and the table then falls back to plain.
                List<Map<String, Object>> gdbMetas = readGdbMetadata();
                if(gdbMetas != null) {
                    for (Map<String, Object> m : gdbMetas) {
                        if (m.get("TableName").toString().equalsIgnoreCase(datasetName)) {
                            meta = m;
                            break;
                        }
                    }
                }
            }
            catch (Exception e){
                log.warn(connectionString + "读取gdb元数据失败");
            }

            if(meta != null) {
                geoDataset = buildDataset(tableName, meta);
            }

            if(geoDataset == null){
                TableDataset tb = new TableDataset(this, datasetName, datasetName);
                tb.table = database.getTable(tableName);
                geoDataset = tb;
            }

            loadFields((TableDataset)geoDataset);
            return geoDataset;
        } catch (IOException e) {
            throw e;
        }
    }


    @Override
    public boolean getInTransaction() {
        return false;
    }

    @Override
    public void beginTransaction() {
        //NA
    }

    @Override
    public void commitTransaction() {
        //NA
    }

    @Override
    public void rollbackTransaction() {
        //NA
    }

    @Override
    public int excuteSql(String sqlStatement) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int excuteSql(String sqlStatement, Object... parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ICursor excuteQuerySql(String sqlStatement) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ICursor excuteQuerySql(String sqlStatement, Object... parameters) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public Object queryScalar(String sqlStatement, Object... parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> queryOne(String sqlStatement, Object... parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> queryList(String sqlStatement, Object... parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean dataExist(String sqlStatement, Object... parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureDataset openFeatureDataset(String datasetName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem exSpatialReference) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureClass openFeatureClass(String datasetName) {
        IGeoDataset geoDataset = openGeoDataset(datasetName);
        if(geoDataset instanceof IFeatureClass)
            return (IFeatureClass)geoDataset;
        return null;
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType featureType,
                                            String shapeFieldName, String subtypeName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITable openTable(String datasetName) {
        IGeoDataset geoDataset = openGeoDataset(datasetName);
        if(geoDataset instanceof ITable)
            return (ITable)geoDataset;
        return null;
    }

    @SneakyThrows
    @Override
    public ITable createTable(String tableName, IFields fields) {
        try {
            TableBuilder builder = new TableBuilder(tableName);
            for (IField field : fields) {
                ColumnBuilder column = toColumnBuilder(field);
                builder.addColumn(column);
            }

            Table table = builder.toTable(database);
            TableDataset dataset = new TableDataset(this, tableName, tableName);
            dataset.table = table;
            dataset.fields = fields;
            return dataset;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Reverse of the mapping in loadFields; types without a case fall back to TEXT. Short and Int
     * both map to Jackcess INT, so a Short field reads back as Int. Shape becomes BINARY and reads
     * back as Blob unless a shape field name is set. OID becomes an auto-number LONG, which
     * loadFields turns back into OID.
     */
    private ColumnBuilder toColumnBuilder(IField field){
        DataType type = DataType.TEXT;
        Integer length = null;
        switch (field.getFieldType()){
            case Boolean:
                type = DataType.BOOLEAN;
                break;

            case Byte:
                type = DataType.BYTE;
                break;

            case Short:
                type = DataType.INT;
                break;

            case Int:
                type = DataType.INT;
                break;

            case Long:
                type = DataType.LONG;
                break;

            case Float:
                type = DataType.FLOAT;
                break;

            case Double:
                type = DataType.DOUBLE;
                break;

            case DateTime:
                type = DataType.SHORT_DATE_TIME;
                break;

            case Blob:
                type = DataType.BINARY;
                break;

            case String:
                type = DataType.TEXT;
                // Only String fields carry a length, and it is doubled below: a 50-character field
                // becomes a TEXT column of length 100.
                length = field.getLength();
                break;

            case Text:
                type = DataType.MEMO;
                break;

            case Decimal:
                type = DataType.NUMERIC;
                break;

            case Shape:
                type = DataType.BINARY;
                break;

            case OID:
                type = DataType.LONG;
                break;
            default:
                log.info(field.getName() + "不支持的字段类型：" + field.getFieldType());
                break;
        }

        ColumnBuilder column = new ColumnBuilder(field.getName(), type);
        if(field.getFieldType() == FieldType.OID){
            column.setAutoNumber(true);
        }
        if(length != null) {
            column.setLength(length * 2);
        }

        return column;
    }

    @Override
    public ITableView openTableView(String viewName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITableView createTableView(String viewName, String selectSql) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMosaicDataset createMosaicDataset(String name, IFields exFields, ISpatialReferenceSystem exSpatialReference, int nBandCount, PixelDataType nPixelDataType) {
        throw new UnsupportedOperationException();
    }


    @Override
    public IGroupDataset createGroupDataset(String groupName, String aliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IGroupDataset openGroupDataset(String groupName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    protected IGeometry toGeometry(Object shape){
        // Only a byte array is decoded, through GeometryCodec. Null or any other value gives null.
        if(shape != null && shape instanceof byte[]){
            byte[] bytes = (byte[])shape;
            return GeometryCodec.decode(bytes);
        }

        return null;
    }

    /**
     * Returns one map per GDB_GeomColumns row, holding every column of that row under its column
     * name plus an SRTEXT entry. If anything fails it logs and returns null. GDB_SpatialRefs and
     * GDB_GeomColumns are read without a check, while GDB_Items is skipped when getTable returns
     * null.
     */
    private List<Map<String, Object>> readGdbMetadata() {
        try {
            List<Map<String, Object>> gdbMetas = new ArrayList<>();
            // 读取空间参考系统表
            Table gdbSpatialRefs = database.getTable("GDB_SpatialRefs");
            Map<Integer, String> spatialRefMap = new HashMap<>();
            Iterator<Row> rows = gdbSpatialRefs.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                // SRIDs are keyed as Integer so they match the SRID read from each geometry row
                // below.
                Integer SRID = row.getInt("SRID");
                String SRTEXT = row.getString("SRTEXT");
                spatialRefMap.put(SRID, SRTEXT);
            }


            Table gdbItems = database.getTable("GDB_Items");
            // Maps each item name to its XML definition. Keys are compared exactly, so a TableName
            // in GDB_GeomColumns must match the Name spelling to find its definition.
            Map<String, String> sefinitionMap = new HashMap<>();
            if (gdbItems != null) {
                rows = gdbItems.iterator();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String Name = row.getString("Name");
                    String Definition = row.getString("Definition");
                    sefinitionMap.put(Name, Definition);
                }
            }


            Table gdbGeomColumns = database.getTable("GDB_GeomColumns");
            rows = gdbGeomColumns.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                Map<String, Object> metaItem = new HashMap<>();
                for (Column c : gdbGeomColumns.getColumns()) {
                    metaItem.put(c.getName(), row.get(c.getName()));
                }

                String tableName = row.getString("TableName");
                Integer srs = row.getInt("SRID");
                String text = null;

                // The WKT inside the table's GDB_Items definition is tried first. Only when it is
                // missing or empty does the SRID lookup in GDB_SpatialRefs supply the text.
                if(sefinitionMap.containsKey(tableName)){
                    String xml = sefinitionMap.get(tableName);
                    text = parseSpatialReference(xml);
                }

                if(text == null || text.length() == 0) {
                    if (spatialRefMap.containsKey(srs)) {
                        text = spatialRefMap.get(srs);
                        // Text from GDB_SpatialRefs that starts with '{' is dropped, which leaves
                        // SRTEXT null and the feature class without a spatial reference.
                        if (text != null && text.startsWith("{"))
                            text = null;
                    }
                }
                metaItem.put("SRTEXT", text);
                gdbMetas.add(metaItem);
            }

            return gdbMetas;
        } catch (Exception e) {
            log.error(connectionString + "读取gdb元数据失败", e);
        }
        return null;
    }


    /**
     * Extracts the first WKT node under /DEFeatureClassInfo/SpatialReference from a GDB_Items
     * definition. Empty input, or a document that fails to parse, gives null, and parse errors are
     * logged together with the XML.
     */
    private String parseSpatialReference(String xml){
        try {
            if(xml == null || xml.length() == 0)
                return null;

            Document document = XmlUtil.readDocumentFromStr(xml);
            if(document == null)
                return null;

            return XmlUtil.findfirstNodeStringValue(document, "/DEFeatureClassInfo/SpatialReference/WKT");
        }
        catch (Exception e){
            log.error("空间参考读取失败：\n" + xml, e);
        }

        return null;
    }

}
