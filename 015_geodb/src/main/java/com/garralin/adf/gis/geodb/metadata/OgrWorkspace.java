/*
 * Wraps one GDAL/OGR data source as a feature workspace. open() connects either through a named
 * driver or through OGR's own driver detection. createDataset then turns each layer into an
 * OgrFeatureClass or an S57Table: it converts the OGR field definitions, adds an OID field and,
 * for spatial layers, a geometry field. The creation methods work the other way, mapping the
 * framework's geometry and field types onto OGR codes before calling CreateLayer and CreateField.
 * The public dataSource field is the shared state that most methods dereference directly, so
 * open() must succeed before they are called, and close() releases it.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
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
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;
import com.garralin.adf.gis.geodb.ogr.OgrWorkspaceFactory;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IFeatureWorkspace on top of one OGR DataSource. Interface operations that OGR cannot
 * serve throw UnsupportedOperationException. The exceptions are the two synchronize methods, which
 * do nothing, and openFeatureDataset, which returns null.
 */
public class OgrWorkspace implements IFeatureWorkspace {

    /**
     * Column name used for the OID field when a layer reports no FID column of its own (see
     * getOidColumn).
     */
    public static final String DEFAULT_FID_COLUMN = "FID";
    /**
     * Name given to the geometry field when a spatial layer reports an empty or null geometry
     * column name.
     */
    public static final String DEFAULT_SHAPE_COLUMN = "Shape";
    protected static final Logger log = LoggerFactory.getLogger(OgrWorkspace.class);


    static {
        // Runs once when the class is loaded. Locking on LicenseCheck.class serialises this check
        // with any other code that synchronises on the same class object.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    //region 构造函数


    private IWorkspaceFactory workspaceFactory;
    /**
     * Null unless a constructor set it. After a successful open() it is overwritten with the name
     * the driver reports. Later branches compare it against exact strings such as "PGeo", "ESRI
     * Shapefile", "MapInfo File", "OpenFileGDB" and "GeoJSON".
     */
    public String driverName;
    protected String connectionString;
    /**
     * In this class only the DRIVER key of this map is read, and only in the constructor.
     */
    protected Map options;

    public OgrWorkspace(IWorkspaceFactory workspaceFactory, String szConnString, Map options) {
        this.connectionString = szConnString;
        this.workspaceFactory = workspaceFactory;
        this.options = options;
        // A DRIVER entry selects the OGR driver by name, and its toString value is used, so any
        // object type is accepted. Without that entry, or with a null map, open() lets OGR pick
        // the driver itself.
        if(options != null && options.containsKey("DRIVER")) {
            this.driverName = options.get("DRIVER").toString();
        }
    }

    /**
     * Takes the driver name directly and leaves options null; a null or empty driver falls back to
     * OGR's detection in open().
     */
    public OgrWorkspace(IWorkspaceFactory workspaceFactory, String driver, String szConnString) {
        this.driverName = driver;
        this.connectionString = szConnString;
        this.workspaceFactory = workspaceFactory;
    }

    @Override
    public String getConnectionString(){
        return this.connectionString;
    }

    @Override
    public IWorkspaceFactory getWorkspaceFactory(){
        return this.workspaceFactory;
    }

    /**
     * True between a successful open() and the next close(). Every failure path in open() leaves
     * dataSource null.
     */
    @Override
    public boolean getOpened() {
        return this.dataSource != null;
    }

    //连接
    public DataSource dataSource;
    @Override
    public boolean open(){
        try {
            // An already open data source is reused, so repeated open() calls do nothing until
            // close() is called.
            if (dataSource != null) {
                return true;
            }

            // When a driver name is given, only that driver is tried. A name OGR does not know
            // raises an exception, which the catch below turns into a logged false return.
            if (driverName != null && !driverName.isEmpty()) {
                Driver drv = ogr.GetDriverByName(driverName);
                if (drv == null) {
                    throw new RuntimeException(driverName + " 驱动不可用！");
                } else {
                    // Update mode (1) is tried first so that layers can be created and edited.
                    // Read-only mode (0) is the fallback; a source opened this way then fails the
                    // CreateLayer and DeleteLayer capability tests.
                    dataSource = drv.Open(connectionString, 1);//DataSource
                    if (dataSource == null) {
                        dataSource = drv.Open(connectionString, 0);//DataSource
                    }
                }
            } else {
                // With no driver name, OGR probes the path itself, again trying update mode before
                // read-only.
                dataSource = ogr.Open(connectionString, 1);//DataSource
                if (dataSource == null) {
                    dataSource = ogr.Open(connectionString, 0);//DataSource
                }
            }

            //打开失败且路径为普通目录（非.gdb）时，作为shapefile目录创建数据源
            if (dataSource == null) {
                // Last resort for an existing plain directory: a new Shapefile data source is
                // created over it, so an empty folder opens as a writable workspace. Folders whose
                // name ends in .gdb (any case) are excluded, so a file geodatabase that failed to
                // open is not turned into a Shapefile folder.
                File dir = new File(connectionString);
                if (dir.isDirectory() && dir.exists() && !dir.getName().toLowerCase().endsWith(".gdb")) {
                    Driver drv = ogr.GetDriverByName("ESRI Shapefile");
                    dataSource = drv.CreateDataSource(connectionString);
                }
            }

            if (dataSource == null) {
                log.error(connectionString + " 打开失败");
                return false;
            }

            // Records the driver actually used, which matters when OGR chose it. Blob support, the
            // PGeo layer filter, MapInfo shape naming, annotation detection and the GeoJSON/KML
            // geometry probe all branch on this name.
            driverName = dataSource.GetDriver().GetName();

            return true;
        } catch (Exception e) {
            // Any exception leaves the workspace closed with dataSource cleared, so getOpened()
            // then reports false.
            log.error(connectionString + " 打开失败", e);
            dataSource = null;
            return false;
        }
    }   //打开连接
    @Override
    public void close(){
        if (dataSource != null) {
            // Pending writes are flushed before delete() destroys the native handle. The field is
            // then nulled so no later call reaches the destroyed object; calling close() twice is
            // harmless.
            dataSource.FlushCache();
            dataSource.delete();
        }
        dataSource = null;
    } //关闭连接
    @Override
    public IFeatureWorkspace clone(){
        // The clone is a separate connection opened through a new OgrWorkspaceFactory with only
        // the connection string. This instance's driver name and options are not passed on.
        return new OgrWorkspaceFactory().openWorkspace(this.connectionString, null, null, null);
    }   //克隆

    //endregion


    //region 数据集


    @Override
    public List<IGeoDataset> getDatasets() {
        List<IGeoDataset> datasets = new ArrayList<>();

        // Walks layers by index and builds a dataset for each one. Layers for which createDataset
        // returns null are skipped. The workspace must be open, because dataSource is dereferenced
        // directly.
        int layerCount = dataSource.GetLayerCount();
        for (int i = 0; i < layerCount; i++) {
            Layer ogrLayer = dataSource.GetLayerByIndex(i);

            //过滤系统数据集
            if(driverName.equals("PGeo")  && isSystemLayer(ogrLayer.GetName())){
                // PGeo internal layers recognised by isSystemLayer are not exposed as datasets;
                // layers from other drivers are all kept.
                continue;
            }

            //实例化数据集
            IGeoDataset dataset = createDataset(ogrLayer);
            if (dataset != null) {
                datasets.add(dataset);
            }
        }

        return datasets;
    }

    /**
     * Matches by name only: a GDB_ prefix or a _SHAPE_Index suffix (both case-sensitive), or the
     * names SelectedObjects and Selections in any case. For example, "GDB_Items" and
     * "Roads_SHAPE_Index" match, while "Roads_shape_index" does not.
     */
    private boolean isSystemLayer(String layerName)
    {
        if (layerName.startsWith("GDB_") || layerName.endsWith("_SHAPE_Index") || layerName.equalsIgnoreCase("SelectedObjects") || layerName.equalsIgnoreCase("Selections"))
        {
            return true;
        }

        return  false;
    }

    @Override
    public List<IGeoDataset> getDatasets(GeoDatasetType... eTypes) {
        // Builds every dataset first and filters afterwards, so all layers are converted even when
        // one type is asked for. A null array returns the full list; an empty array returns an
        // empty list, because no type is contained in it.
        List<IGeoDataset> datasets = getDatasets();
        if(eTypes == null){
            return datasets;
        }
        List<GeoDatasetType> ls = Arrays.asList(eTypes);
        return datasets.stream().filter(c -> ls.contains(c.getType()))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getDatasetNames(GeoDatasetType eType) {
        List<String> names = new ArrayList<>();

        // Returns the raw name of every layer, including PGeo system layers, without the filtering
        // that getDatasets applies.
        int layerCount = dataSource.GetLayerCount();
        for (int i = 0; i < layerCount; i++) {
            Layer ogrLayer = dataSource.GetLayerByIndex(i);
            names.add(ogrLayer.GetName());
        }

        return names;
    }

    @Override
    public boolean datasetExist(String name) {
        // A missing layer makes GetLayerByName return null, so the result is false.
        return dataSource.GetLayerByName(name) != null;
    }

    @Override
    public IGeoDataset openGeoDataset(String name) {
        // An unknown name gives a null layer, which createDataset turns into a null result.
        Layer ogrLayer = dataSource.GetLayerByName(name);
        return createDataset(ogrLayer);
    }

    protected boolean canDeleteLayer(){

        if(dataSource.TestCapability("DeleteLayer")){
            return true;
        }
        return false;
    }

    public boolean deleteDataset(String name) {
        // Throws rather than returning false when the driver cannot delete layers, so callers can
        // tell "unsupported" apart from "not found".
        if(!dataSource.TestCapability("DeleteLayer")){
            throw new UnsupportedOperationException("不支持删除数据集");
        }

        // Only the first layer whose name matches, ignoring case, is deleted; the layer count is
        // re-read on each pass.
        for(int i=0;i<dataSource.GetLayerCount();i++)
        {
            if(dataSource.GetLayerByIndex(i).GetName().equalsIgnoreCase(name))
            {
                int nReturn = dataSource.DeleteLayer(i);
                // OGR returns 0 (OGRERR_NONE) on success, so any other error code is reported as
                // false.
                return nReturn == 0;
            }

        }

        return false;
    }

    //endregion


    //region 事务


    @Override
    public boolean getInTransaction() {
        // For drivers without the Transactions capability this returns false regardless of the
        // flag.
        if(!dataSource.TestCapability("Transactions")){
            return false;
        }
        return inTransaction;
    }

    /**
     * Set by beginTransaction and cleared by commit or rollback. It only changes on drivers that
     * report the Transactions capability.
     */
    protected boolean inTransaction = false;

    @Override
    public void beginTransaction() {
        // On drivers without transactions, begin, commit and rollback are all silent no-ops, so
        // callers get no error and no transaction.
        if(dataSource.TestCapability("Transactions")){
            dataSource.StartTransaction();
            inTransaction = true;
        }
    }

    @Override
    public void commitTransaction() {
        if(dataSource.TestCapability("Transactions")){
            // The flag is cleared before the native commit runs, so it already reads false while
            // CommitTransaction executes.
            inTransaction = false;
            dataSource.CommitTransaction();
        }
    }

    @Override
    public void rollbackTransaction() {
        if(dataSource.TestCapability("Transactions")){
            inTransaction = false;
            dataSource.RollbackTransaction();
        }
    }


    //endregion


    //region 通用SQL


    @Override
    public int excuteSql(String sql) {
        throw new UnsupportedOperationException("不支持执行sql！");
    }

    @Override
    public int excuteSql(String sql, Object... args) {
        throw new UnsupportedOperationException("不支持执行sql！");
    }

    @Override
    public ICursor excuteQuerySql(String sql) {
        // The SQL text goes unchanged to an OgrCursor over this data source. The overload that
        // takes arguments is not supported, so values have to be placed in the string itself.
        return new OgrCursor(this,dataSource,sql);
    }

    @Override
    public ICursor excuteQuerySql(String sql, Object... args) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public Object queryScalar(String sql, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> queryOne(String sql, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, Object>> queryList(String sql, Object... args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean dataExist(String sql, Object... args) {
        throw new UnsupportedOperationException();
    }


    //endregion


    @Override
    public void synchronize() {


    }

    /**
     * Like synchronize above, this does nothing for OGR sources.
     */
    @Override
    public void synchronizeDataset(String datasetName) {


    }


    //region 要素数据集


    @Override
    public IFeatureDataset openFeatureDataset(String name) {
        // OGR layers are not grouped into feature datasets here; callers get null rather than an
        // exception.
        return null;
    }

    @Override
    public IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem spatialReferenceSystem) {
        throw new UnsupportedOperationException("不支持创建要素数据集！");
    }

    //endregion


    //region 注记、要素和表


    @Override
    public IFeatureClass openFeatureClass(String name) {
        // Returns null both for unknown names and for layers that createDataset builds as
        // attribute-only tables.
        Layer ogrLayer = dataSource.GetLayerByName(name);
        IGeoDataset dataset = createDataset(ogrLayer);
        if (dataset instanceof IFeatureClass) {
            return (IFeatureClass) dataset;
        }
        return null;
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType, String shapeFieldName, String subtypeName) {
        // The layer's geometry type comes from the GeometryField named by shapeFieldName, inside
        // createFeatureClassFromFields.
        return createFeatureClassFromFields(name,fields,shapeFieldName);
    }

    /**
     * Creates the layer in four steps: checks, choice of an OGR geometry code, CreateLayer with
     * UTF-8 encoding, then attribute fields. The new layer is then wrapped through createDataset.
     * shapeField must name a GeometryField in fields; otherwise the method throws before anything
     * is written.
     */
    public IFeatureClass createFeatureClassFromFields(String name, IFields fields, String shapeField)
    {
        // Both checks run before any native call. A driver without the CreateLayer capability, or
        // an existing layer name, is rejected without touching the data source.
        if(!dataSource.TestCapability("CreateLayer"))
        {
            throw new RuntimeException("不支持创建数据集");
        }else if(datasetExist(name)) {
            throw new RuntimeException("数据集已存在："+name);
        }

        int   ogr_geometry_type = 0;

        // Takes the first field whose name equals shapeField, ignoring case. A field with that
        // name that is not a GeometryField counts as missing.
        IField pShapeField  = Arrays.stream(fields.toArray()).filter(c -> c.getName().equalsIgnoreCase(shapeField)).findFirst().orElse(null);
        GeometryField pGeometryField = (pShapeField instanceof GeometryField) ? (GeometryField)pShapeField : null;
        if(pGeometryField==null) {

            throw new RuntimeException("几何字段不存在");
        }else {
            // Each branch picks the OGR code for a geometry family, testing ZM first, then Z, then
            // M, with plain XY as the fallback. For example, Polyline with CoordinateType.Z
            // becomes wkbMultiLineString25D, while LineString, CircularString, CompoundCurve and
            // Curve use the single-linestring family.
            switch (pGeometryField.getGeometryType()) {
                case Point:
                    if(pGeometryField.getCoordinateType() == CoordinateType.ZM) {
                        ogr_geometry_type = ogr.wkbPointZM;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.Z){
                        ogr_geometry_type = ogr.wkbPoint25D;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.M){
                        ogr_geometry_type = ogr.wkbPointM;
                    }else {
                        ogr_geometry_type = ogr.wkbPoint;
                    }
                    break;
                // Cube uses numeric codes written directly, with the same ZM, Z, M, XY order as
                // the other branches.
                case Cube:
                    if(pGeometryField.getCoordinateType() == CoordinateType.ZM) {
                        ogr_geometry_type = 3013;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.Z){
                        ogr_geometry_type = 1013;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.M){
                        ogr_geometry_type = 2013;
                    }else {
                        ogr_geometry_type = 13;
                    }
                    break;
                case MultiPoint:
                    if(pGeometryField.getCoordinateType() == CoordinateType.ZM) {
                        ogr_geometry_type = ogr.wkbMultiPointZM;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.Z){
                        ogr_geometry_type = ogr.wkbMultiPoint25D;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.M){
                        ogr_geometry_type = ogr.wkbMultiPointM;
                    }else {
                        ogr_geometry_type = ogr.wkbMultiPoint;
                    }
                    break;
                // MultiCurvePolygon shares the multipolygon codes; CurvePolygon below likewise
                // shares the polygon codes.
                case MultiPolygon:
                case MultiCurvePolygon:
                    if(pGeometryField.getCoordinateType() == CoordinateType.ZM) {
                        ogr_geometry_type = ogr.wkbMultiPolygonZM;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.Z){
                        ogr_geometry_type = ogr.wkbMultiPolygon25D;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.M){
                        ogr_geometry_type = ogr.wkbMultiPolygonM;
                    }else {
                        ogr_geometry_type = ogr.wkbMultiPolygon;
                    }
                    break;
                case LineString:
                case CircularString:
                case CompoundCurve:
                case Curve:
                    if(pGeometryField.getCoordinateType() == CoordinateType.ZM) {
                        ogr_geometry_type = ogr.wkbLineStringZM;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.Z){
                        ogr_geometry_type = ogr.wkbLineString25D;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.M){
                        ogr_geometry_type = ogr.wkbLineStringM;
                    }else {
                        ogr_geometry_type = ogr.wkbLineString;
                    }
                    break;
                case Polyline:
                case MultiCurve:
                    if(pGeometryField.getCoordinateType() == CoordinateType.ZM) {
                        ogr_geometry_type = ogr.wkbMultiLineStringZM;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.Z){
                        ogr_geometry_type = ogr.wkbMultiLineString25D;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.M){
                        ogr_geometry_type = ogr.wkbMultiLineStringM;
                    }else {
                        ogr_geometry_type = ogr.wkbMultiLineString;
                    }
                    break;
                case CurvePolygon:
                case Polygon:
                    if(pGeometryField.getCoordinateType() == CoordinateType.ZM) {
                        ogr_geometry_type = ogr.wkbPolygonZM;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.Z){
                        ogr_geometry_type = ogr.wkbPolygon25D;
                    }else if(pGeometryField.getCoordinateType() == CoordinateType.M){
                        ogr_geometry_type = ogr.wkbPolygonM;
                    }else {
                        ogr_geometry_type = ogr.wkbPolygon;
                    }
                    break;
                case LinearRing:
                    // LinearRing takes the plain ring code whatever its coordinate type.
                    ogr_geometry_type = ogr.wkbLinearRing;
                    break;

                default:
                    // Geometry types without a branch above are rejected before any layer is
                    // created.
                    throw new RuntimeException("不支持的几何类型："+pGeometryField.getGeometryType().toString());
            }
        }

        // The reference system is rebuilt from its WKT. Without one, the layer is created with a
        // null SpatialReference.
        SpatialReference oSRS = null;
        if(pGeometryField.getSpatialReferenceSystem() != null) {
            oSRS = new SpatialReference(pGeometryField.getSpatialReferenceSystem().getWkt());
        }

        // This layer-creation option is sent to every driver. The same option list is used by
        // createTable.
        Vector<String> vOption = new Vector<>();
        vOption.add("ENCODING=UTF-8");

        Layer pOgrLayer  = dataSource.CreateLayer(name,oSRS, ogr_geometry_type, vOption );

        if(pOgrLayer ==null) {
            throw new RuntimeException(connectionString+"创建图层["+name+"]失败");
        }
        else
        {
            FeatureDefn ogrFeatureDefn = pOgrLayer.GetLayerDefn();//featureDefn

            // Skips the fields OGR manages itself: OID fields, the shape field (exact name here),
            // and names equal to the new layer's FID or geometry column. Names the layer already
            // defines are skipped too, so a field list copied from another feature class does not
            // create duplicates.
            for (IField e :fields) {
                //OGR接口自动生成FID，此处不做处理
                if(e.getFieldType() == FieldType.OID) {
                    continue;
                } else if(e.getName().equals(shapeField)){
                    continue;
                } else if(e.getName().equalsIgnoreCase(getOidColumn(pOgrLayer))){
                    continue;
                } else if(e.getName().equalsIgnoreCase(pOgrLayer.GetGeometryColumn())){
                    continue;
                }
                if(ogrFeatureDefn.GetFieldIndex(e.getName())>=0){
                    continue;
                }
                // Unsupported types are logged and left out instead of failing the whole creation.
                // For example, a Blob field on a Shapefile is dropped.
                if(!isFieldTypeSupported(e.getFieldType())) {
                    log.error("{}不支持的字段类型：{}", driverName, e.getFieldType());
                    continue;
                }
                FieldDefn fieldDefn = toFieldDefn(e);
                try {
                    pOgrLayer.CreateField(fieldDefn);
                }
                catch (Exception exception)
                {
                    // A failing CreateField stops creation with an exception naming the layer, the
                    // field and its type, with the native error as the cause.
                    throw new RuntimeException(String.format("[%s]创建字段[%s (%s)]失败，",name,e.getName(),e.getFieldType().toString()),exception);
                }
                // Each native FieldDefn built by toFieldDefn is released after use.
                fieldDefn.delete();
            }

            ogrFeatureDefn.delete();
            // Both the layer and the data source are synced before the layer is wrapped. A data
            // source sync failure is only logged by syncToDisk.
            pOgrLayer.SyncToDisk();
            syncToDisk();
        }

        // The new layer is read back through createDataset, so the returned class gets the same
        // OID and shape field handling as a layer opened later.
        OgrFeatureClass featureClass = (OgrFeatureClass)createDataset(pOgrLayer);
        // The layer takes geometries in the reference system it was created with, which some
        // writers do not answer from GetSpatialRef (GeoJSON: none, KML: always WGS 84).
        if(oSRS != null) {
            featureClass.setSpatialReferenceSystem(pGeometryField.getSpatialReferenceSystem());
        }
        return featureClass;
    }

    @Override
    public ITable createTable(String name, IFields fields) {
        if (!dataSource.TestCapability("CreateLayer")) {
            throw new RuntimeException("不支持创建数据集");
        } else if (datasetExist(name)) {
            throw new RuntimeException("数据集已存在：" + name);
        }

        // A table is created with a null reference system and geometry code 100. Only OID fields,
        // names already present and unsupported types are skipped, because there is no shape
        // column to exclude.
        Vector<String> vOption = new Vector<>();
        vOption.add("ENCODING=UTF-8");

        Layer pOgrLayer = dataSource.CreateLayer(name, null, 100, vOption);

        if (pOgrLayer == null) {
            throw new RuntimeException(connectionString + "创建表格[" + name + "]失败");
        } else {
            FeatureDefn ogrFeatureDefn = pOgrLayer.GetLayerDefn();//featureDefn

            for (IField e : fields) {
                if (e.getFieldType() == FieldType.OID) {
                    continue;
                }
                if (ogrFeatureDefn.GetFieldIndex(e.getName()) >= 0) {
                    continue;
                }
                if (!isFieldTypeSupported(e.getFieldType())) {
                    log.error("{}不支持的字段类型：{}", driverName, e.getFieldType());
                    continue;
                }
                FieldDefn fieldDefn = toFieldDefn(e);
                try {
                    pOgrLayer.CreateField(fieldDefn);
                } catch (Exception exception) {
                    throw new RuntimeException(String.format("[%s]创建字段[%s (%s)]失败，", name, e.getName(), e.getFieldType().toString()), exception);
                }
                fieldDefn.delete();
            }

            ogrFeatureDefn.delete();
            pOgrLayer.SyncToDisk();
            syncToDisk();
        }

        // The cast relies on createDataset taking its table branch: the layer must report no
        // geometry column and a code that maps to FeatureType.Unknown.
        return (ITable) createDataset(pOgrLayer);
    }

    /**
     * Errors are logged with their message only and swallowed, so the create methods go on even if
     * the flush failed.
     */
    protected void syncToDisk() {
        try {
            dataSource.SyncToDisk();
        } catch (Exception ex) {
            log.error("syncToDisk失败：" + ex.getMessage());
        }
    }

    @Override
    public ITableView openTableView(String name) {
        throw new UnsupportedOperationException("不支持视图！");
    }

    @Override
    public ITableView createTableView(String name, String createViewSql) {
        throw new UnsupportedOperationException("不支持视图！");
    }

    @Override
    public ITable openTable(String name) {
        // Returns null for an unknown name, or when the built dataset does not implement ITable.
        Layer ogrLayer = dataSource.GetLayerByName(name);

        IGeoDataset dataset = createDataset(ogrLayer);
        if (dataset instanceof ITable) {
            return (ITable) dataset;
        }

        return null;
    }

    //endregion


    //region 镶嵌及分组数据集


    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        throw new UnsupportedOperationException("不支持打开镶嵌数据集！");
    }

    @Override
    public IMosaicDataset createMosaicDataset(String name, IFields fields, ISpatialReferenceSystem spatialReferenceSystem, int nBandCount, PixelDataType nPixelDataType) {
        throw new UnsupportedOperationException("不支持创建镶嵌数据集！");
    }

    @Override
    public IGroupDataset createGroupDataset(String name, String aliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IGroupDataset openGroupDataset(String name) {
        throw new UnsupportedOperationException("不支持的操作");
    }


    //endregion


    //region 内部方法


    protected boolean isFieldTypeSupported(FieldType fieldType) {
        // Shape fields are refused for every driver, because geometry is declared through the
        // layer's geometry code rather than as an attribute. Blob is refused only when the driver
        // is ESRI Shapefile.
        if ("ESRI Shapefile".equals(driverName)) {
            //Shapefile不支持存储二进制类型
            if (fieldType == FieldType.Blob) {
                return false;
            }
        }

        if (fieldType == FieldType.Shape) {
            return false;
        }

        return true;
    }

    /**
     * Converts one OGR layer into a dataset. It derives feature, geometry and coordinate types
     * from the layer's code, copies the attribute fields, and makes sure an OID field exists. A
     * layer with a geometry column name or a known feature type becomes an OgrFeatureClass with a
     * geometry field, reference system, extent and possible annotation flag; any other layer
     * becomes an S57Table. A null layer gives null.
     */
    protected IGeoDataset createDataset(Layer oLayer) {
        if (oLayer == null) {
            return null;
        }

        IGeoDataset dataset = null;
        // For GeoJSON and KML layers that declare code 0, this may read the first feature to find
        // the type.
        int geometryType  = getGeometryTypeCode(oLayer);

        //通过WKB类型判断图层类型
        RefObject<FeatureType> refFeatureType = new RefObject<>();
        RefObject<GeometryType> refGeometryType = new RefObject<>();

        RefObject<CoordinateType> refCoordinateType = new RefObject<>();
        convertGeometryType(geometryType,refFeatureType,refGeometryType,refCoordinateType);
        FeatureType eFeatureType = refFeatureType.get();
        GeometryType eGeometryType = refGeometryType.get();
        CoordinateType eCoordinateType = refCoordinateType.get();

        //属性定义
        List<IField> iFields = new ArrayList<>();
        FeatureDefn ogrFeatureDefn = oLayer.GetLayerDefn();//featureDefn
        for (int i = 0, n = ogrFeatureDefn.GetFieldCount(); i < n; i++) {
            FieldDefn ogrFieldDefn = ogrFeatureDefn.GetFieldDefn(i);
            iFields.add(toField(ogrFieldDefn));
            // Each FieldDefn is a native wrapper and is released right after conversion; the layer
            // definition itself is released after the loop.
            ogrFieldDefn.delete();
        }
        ogrFeatureDefn.delete();

        //补充几何字段、OID字段
        String fidName = getOidColumn(oLayer);

        // If the FID column already appears among the attribute fields, that field is reused and
        // turned into the OID field where it stands. Otherwise a new field is put at index 0.
        // Either way it is named from getOidColumn, e.g. "FID" when the layer reports no FID
        // column.
        IField oidField = iFields.stream().filter(c -> c.getName().equalsIgnoreCase(fidName)).findFirst().orElse(null);
        if(oidField == null){
            oidField = new Field();
            iFields.add(0, oidField);
        }
        oidField.setName(fidName);
        oidField.setAliasName(fidName);
        oidField.setFieldType(FieldType.OID);

        //定义数据
        String szLayer = oLayer.GetName();
        // The description falls back to the layer name when OGR returns null.
        String description = oLayer.GetDescription();
        if (description == null) {
            description = szLayer;
        }
        String shapeName = oLayer.GetGeometryColumn();
        // For MapInfo the geometry field is always named "Shape". This also sends every MapInfo
        // layer down the feature-class branch below.
        if ("MapInfo File".equals(driverName)) {//mapinfo几何字段都是Shape
            shapeName = "Shape";
        }

        // A layer counts as spatial when it names a geometry column or its code maps to a known
        // feature type; a layer with neither becomes a table.
        if ((shapeName != null && shapeName.length() != 0) || eFeatureType != FeatureType.Unknown) {

            //通过读取第一个要素确定地理图层类型
            if (eFeatureType == FeatureType.Unknown) {
                // When the code gave no feature type, the geometry of the first feature decides.
                // Reading is reset before and after, so later cursors start at the first feature.
                // With no feature, or no geometry, the Unknown types remain.
                Feature oFeature = null;
                try {
                    oLayer.ResetReading();
                    oFeature = oLayer.GetNextFeature();
                    if(oFeature != null) {
                        Geometry geometry = oFeature.GetGeometryRef();
                        if (geometry != null) {
                            convertGeometryType(geometry.GetGeometryType(), refFeatureType, refGeometryType, refCoordinateType);
                            eFeatureType = refFeatureType.get();
                            eGeometryType = refGeometryType.get();
                            eCoordinateType = refCoordinateType.get();
                        }
                    }
                }
                catch (Exception ex)
                {
                    log.error("获取要素类型异常",ex);
                }
                finally {
                    if (oFeature != null) {
                        oFeature.delete();
                    }
                    oLayer.ResetReading();
                }
            }

            //要素类
            OgrFeatureClass featureClass = new OgrFeatureClass(this, oLayer, szLayer, description, eFeatureType);
            featureClass.setGeometryType(eGeometryType);
            featureClass.setCoordinateType(eCoordinateType);
            // If the layer has no spatial reference, the class keeps whatever reference system it
            // started with. The shape field copies the class's value either way.
            SpatialReference srs = oLayer.GetSpatialRef();
            ISpatialReferenceSystem oSpatialReferenceSystem  = null;
            if (srs != null) {
                oSpatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReferenceByObject(srs);
                featureClass.setSpatialReferenceSystem(oSpatialReferenceSystem);
            }

            //定义几何字段，当几何名为空时生成默认几何字段
            if(shapeName ==null || shapeName.isEmpty())
            {
                // An empty geometry column name, as on layers made spatial only by their code,
                // gets the default name "Shape".
                shapeName = DEFAULT_SHAPE_COLUMN;
            }
            GeometryField shapeField = new GeometryField();
            shapeField.setName(shapeName);
            shapeField.setAliasName(shapeName);
            shapeField.setFieldType(FieldType.Shape);
            shapeField.setGeometryType(eGeometryType);
            shapeField.setCoordinateType(eCoordinateType);
            shapeField.setSpatialReferenceSystem(featureClass.getSpatialReferenceSystem());
            // The geometry field is inserted second. With a newly added OID field the order
            // becomes OID, Shape, then the attributes in layer order.
            iFields.add(1, shapeField);

            featureClass.setOidFieldName(fidName);
            featureClass.setShapeFieldName(shapeName);

            //要素字段
            IFields fields = new Fields(iFields);
            featureClass.setFields(fields);


            // OGR's GetExtent yields minX, maxX, minY, maxY. createEnvelope receives them as
            // envelope[0], envelope[2], envelope[1], envelope[3], that is minX, minY, maxX, maxY.
            double[] envelope = oLayer.GetExtent();
            if (envelope != null) {
                featureClass.setExtent(GeometryFunc.createEnvelope(envelope[0], envelope[2], envelope[1], envelope[3]));
            }

            //注记分类根据字段AnnotationClassID判断
            if (eFeatureType == FeatureType.Polygon && "OpenFileGDB".equals(driverName)) {
                IField oAnnotationField = iFields.stream().filter(c -> c.getName().equalsIgnoreCase("AnnotationClassID")).findFirst().orElse(null);
                if (oAnnotationField != null) {
                    featureClass.setFeatureType(FeatureType.Annotation);
                }
            }

            dataset = featureClass;
        }
        else {
            //表
            S57Table table = new S57Table(
                    this,
                    oLayer,
                    szLayer,
                    description);

            //表的OID
            table.setOidFieldName(fidName);

            //字段
            IFields fields = new Fields(iFields);
            // Tables get the attribute fields plus the OID field, with no geometry field.
            table.setFields(fields);

            dataset = table;
        }
        return dataset;
    }

    /**
     * Returns the layer's declared code unless it is 0. Only for GeoJSON and KML drivers is the
     * first feature's geometry used as a fallback, and in that path reading is reset afterwards.
     * If the probe finds nothing, 0 is returned.
     */
    private int getGeometryTypeCode(Layer oLayer)
    {
        int geometryType = oLayer.GetGeomType();
        if(geometryType != 0)
        {
            return geometryType;
        }

        //通过读取第一个要素识别
        Feature ogrFeature = null;
        try {
            // driverName is dereferenced here, so this path relies on a successful open() having
            // set it.
            if ("GeoJSON".equals(driverName) || driverName.contains("KML")) {
                ogrFeature = oLayer.GetNextFeature();
                if (ogrFeature != null) {
                    Geometry geometry = ogrFeature.GetGeometryRef();
                    if(geometry != null) {
                        return geometry.GetGeometryType();
                    }
                }
            }
        } catch (Exception ex) {
            log.error(oLayer.GetName() + "图层读取几何类型异常", ex);
        } finally {
            if (ogrFeature != null) {
                ogrFeature.delete();
            }

            oLayer.ResetReading();
        }
        return geometryType;
    }


    //endregion


    //region 静态方法


    /// <summary>
    /// 几何类型转换
    /// </summary>
    /// <param name="ogr_geometry_type"></param>
    /// <param name="featureType"></param>
    /// <param name="geometryType"></param>
    /// <param name="coordinateType"></param>
    static void convertGeometryType(int ogr_geometry_type, RefObject<FeatureType> featureType, RefObject<GeometryType> geometryType, RefObject<CoordinateType> coordinateType)
    {
        // Defaults are set first, so the outputs hold values even if convertWkbType leaves them
        // untouched. The feature type is then derived from whatever geometry type results.
        geometryType.set(GeometryType.Unknown);
        coordinateType.set(CoordinateType.XY);
        GeometryFunc.convertWkbType(ogr_geometry_type, geometryType, coordinateType);
        featureType.set(FeatureType.getByGeometryType(geometryType.get()));
    }

    /// <summary>
    /// 字段
    /// </summary>
    /// <param name="field"></param>
    static FieldDefn toFieldDefn(IField field)
    {
        // Builds a native FieldDefn that the caller must release with delete(), as the create
        // methods do. Integer defaults are normalised by parsing, so "007" is stored as "7", while
        // a value such as "4.2" on an Int field is logged and dropped. Real defaults are only
        // checked, so "1e3" is stored as "1e3".
        FieldDefn oField = new FieldDefn();
        oField.SetName(field.getName());
        oField.SetNullable(field.getNullable() ? 1 : 0);

        switch (field.getFieldType())
        {
            case Short:
            case Int:
                // The type codes match those listed in toField: 0 Integer, 12 Integer64, 2 Real, 4
                // String, 11 DateTime, 8 Binary. Short and Int both become 0 and read back as Int.
                oField.SetType(0);
                if (field.getDefaultValue() != null) {
                    try {
                        int i = Integer.parseInt(field.getDefaultValue().toString());
                        oField.SetDefault(String.valueOf(i));
                    }catch (NumberFormatException ex){
                        log.warn("字段[{}]默认值[{}]不是数值型",field.getName(),field.getDefaultValue());
                    }
                }
                break;
            case Long:
                oField.SetType(12);
                if (field.getDefaultValue() != null) {
                    try {
                        long i = Long.parseLong(field.getDefaultValue().toString());
                        oField.SetDefault(String.valueOf(i));
                    }catch (NumberFormatException ex){
                        log.warn("字段{}默认值{}不是数值型",field.getName(),field.getDefaultValue());
                    }
                }
                break;
            case Float:
            case Double:
            case Decimal:
                oField.SetType(2);
                // Width and precision are set only when both length and scale are present; one
                // without the other leaves OGR's defaults.
                if(field.getLength() != null && field.getScale() != null) {
                    oField.SetWidth(field.getLength());
                    oField.SetPrecision(field.getScale());
                }

                if (field.getDefaultValue() != null) {
                    try {
                        double i = Double.parseDouble(field.getDefaultValue().toString());
                        oField.SetDefault(field.getDefaultValue().toString());
                    }catch (NumberFormatException ex){
                        log.warn("字段{}默认值{}不是数值型",field.getName(),field.getDefaultValue());
                    }
                }
                break;
            case String:
                oField.SetType(4);
                // A null length leaves the OGR width unset.
                if(field.getLength() != null) {
                    oField.SetWidth(field.getLength());
                }
                if (field.getDefaultValue() != null) {
                    oField.SetDefault(field.getDefaultValue().toString());
                }
                break;
            case DateTime:
                // DateTime is written as code 11, which toField labels OFTDateTime. Reading back
                // yields DateTime because 9, 10 and 11 all map to it.
                oField.SetType(11);
                break;

            case Blob:
                oField.SetType(8);
                break;
            case Text:
                // Text uses the same string code as String but sets no width, even when a length
                // is given.
                oField.SetType(4);
                if (field.getDefaultValue() != null) {
                    oField.SetDefault(field.getDefaultValue().toString());
                }
                break;
            default:
                // OID, Shape and any other unlisted type throw here. The create methods filter OID
                // and Shape out before calling this.
                throw new RuntimeException("不支持的字段类型："+field.getFieldType().toString());
        }
        return oField;
    }

    /**
     * 字段
     */
    static IField toField(FieldDefn oField)
    {
        // Length and scale are copied for every type; the list types then reset the length to 0
        // when they are mapped to strings.
        Field field = new Field();
        field.setName(oField.GetName());
        field.setAliasName(oField.GetName());
        field.setLength(oField.GetWidth());
        field.setScale(oField.GetPrecision());
        field.setNullable(oField.IsNullable() > 0 );
        field.setDefaultValue(oField.GetDefault());

        //FILEGEODATABASE_SHAPE
        if (oField.GetDefault() != null)
        {
            // Defaults starting with FILEGEODATABASE_ are cleared rather than exposed as literal
            // default values.
            if (oField.GetDefault().startsWith("FILEGEODATABASE_"))
            {
                field.setDefaultValue(null);
            }
        }

        // Codes are matched against OGR's field-type numbers, as labelled on each case. Any code
        // outside 0–13 becomes FieldType.Unknown, which fillRow then leaves unread.
        switch (oField.GetFieldType())
        {
            case 0: //OFTInteger
                field.setFieldType(FieldType.Int);
                break;
            case 1: //OFTIntegerList
                field.setFieldType(FieldType.String);
                field.setLength(0);
                break;
            case 2: //OFTReal
                field.setFieldType(FieldType.Double);
                break;
            case 3: //OFTRealList
                field.setFieldType(FieldType.String);
                field.setLength(0);
                break;
            case 4: //OFTString
                field.setFieldType(FieldType.String);
                break;
            case 5: //OFTStringList
                field.setFieldType(FieldType.String);
                field.setLength(0);
                break;
            case 6: //OFTWideString
                field.setFieldType(FieldType.String);
                break;
            case 7: //OFTWideStringList
                field.setFieldType(FieldType.String);
                field.setLength(0);
                break;
            case 8: //OFTBinary
                field.setFieldType(FieldType.Blob);
                break;
            case 9: //OFTDate
            case 10: //OFTTime
            case 11: //OFTDateTime
                field.setFieldType(FieldType.DateTime);
                break;
            case 12: //OFTInteger64
                field.setFieldType(FieldType.Long);
                break;
            case 13: //OFTInteger64List
                field.setFieldType(FieldType.String);
                field.setLength(0);
                break;
            default:
                field.setFieldType(FieldType.Unknown);
                break;
        }
        return field;
    }

    /**
     * Returns the FID column OGR reports, or "FID" when it reports null or an empty name.
     */
    static String getOidColumn(Layer ogrLayer)
    {
        String szOid = ogrLayer.GetFIDColumn();
        if (szOid == null || szOid.length() == 0) {
            szOid = DEFAULT_FID_COLUMN;
        }
        return szOid;
    }

    /**
     * Same fallback pattern for the geometry column, with "Shape" as the default.
     */
    static String getShapeColumn(Layer ogrLayer)
    {
        String szShape = ogrLayer.GetGeometryColumn();
        if (szShape == null || szShape.length() == 0) {
            szShape = DEFAULT_SHAPE_COLUMN;
        }
        return szShape;
    }

    /// <summary>
    /// 填充
    /// </summary>
    /// <param name="oidField"></param>
    /// <param name="ogrFeature"></param>
    /// <param name="iRow"></param>
    static void fillRow(String oidField,Feature ogrFeature, IRow iRow) {
        // Copies attribute values from an OGR feature into the row by field name, skipping the OID
        // field. Short, Int and Long become null when unset or null. DateTime is set only when
        // getFieldAsDate accepts the value. Types without a case, such as Shape or Unknown, are
        // left untouched, so geometry has to be set elsewhere.
        for (IField field : iRow.getFields())
        {
            if (field.getName().equalsIgnoreCase(oidField) ) {
                continue;
            }else
            switch (field.getFieldType()) {
                case Short:
                case Int:
                    iRow.setValue(field.getName(), ogrFeature.IsFieldSetAndNotNull(field.getName()) ? Integer.valueOf(ogrFeature.GetFieldAsInteger(field.getName())) : null);
                    break;
                case Long:
                    iRow.setValue(field.getName(), ogrFeature.IsFieldSetAndNotNull(field.getName()) ? Long.valueOf(ogrFeature.GetFieldAsInteger64(field.getName())) : null);
                     break;
                case Float:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsDouble(field.getName()));
                    break;
                case Double:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsDouble(field.getName()));
                    break;
                case Decimal:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsDouble(field.getName()));
                    break;
                case String:
                    iRow.setValue(field.getName(), ogrFeature.GetFieldAsString(field.getName()));
                    break;
                case DateTime:
                    Date date = getFieldAsDate(ogrFeature, field.getName());
                    if (date != null)
                    {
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

    /// <summary>
    /// 获取日期类型
    /// </summary>
    /// <param name="ogrFeature"></param>
    /// <param name="fieldName"></param>
    /// <returns></returns>
    static Date getFieldAsDate(Feature ogrFeature, String fieldName) {
        // Reads the date parts through one-element output arrays. A year outside 0–9999, a month
        // outside 1–12 or a day outside 1–31 yields null. The time zone flag is not applied, so
        // the parts are read in the JVM's default zone.
        int[] pnYear = new int[1];
        int[] pnMonth = new int[1];
        int[] pnDay = new int[1];
        int[] pnHour = new int[1];
        int[] pnMinute = new int[1];
        float[] pfSecond = new float[1];
        int[] pnTZFlag = new int[1];
        ogrFeature.GetFieldAsDateTime(fieldName, pnYear, pnMonth, pnDay, pnHour, pnMinute, pfSecond, pnTZFlag);
        if (pnYear[0] < 0 || pnYear[0] > 9999 || pnMonth[0] < 1 || pnMonth[0] > 12 || pnDay[0] < 1 || pnDay[0] > 31) {
            return null;
        } else {
            // Seconds arrive as a float and are split by truncation; for example, 12.5 gives 12
            // seconds and 500 milliseconds.
            int nSeconds = (int) pfSecond[0];
            int nMiliSec = (int) ((pfSecond[0] - nSeconds) * 1000);

            // getInstance starts at the current moment, but every field down to milliseconds is
            // overwritten below, so nothing of the current time remains. The month is shifted
            // because Calendar months start at 0: March (3) becomes 2.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, pnYear[0]);
            calendar.set(Calendar.MONTH, pnMonth[0] - 1);
            calendar.set(Calendar.DATE, pnDay[0]);
            calendar.set(Calendar.HOUR_OF_DAY, pnHour[0]);
            calendar.set(Calendar.MINUTE, pnMinute[0]);
            calendar.set(Calendar.SECOND, nSeconds);
            calendar.set(Calendar.MILLISECOND, nMiliSec);
            return calendar.getTime();
        }
    }

    /**
     * Sets the attribute filter from the where clause. For a spatial filter with a geometry, it
     * also sets a spatial filter built by a WKB round trip. A null filter leaves the layer's
     * earlier filters in place until clearFilter removes them.
     */
    static void applyFilter(Layer ogrLayer, IQueryFilter filter) {
        if (filter != null) {
            //属性过滤
            ogrLayer.SetAttributeFilter(filter.getWhereClause());
            //空间过滤
            if (filter instanceof ISpatialFilter) {
                ISpatialFilter spatialFilter = (ISpatialFilter) filter;
                if (spatialFilter.getGeometry() != null) {
                    ogrLayer.SetSpatialFilter(Geometry.CreateFromWkb(spatialFilter.getGeometry().toWkb()));
                }
            }
        }
    }

    /**
     * Removes both filters. Errors are printed and ignored, so this cleanup never throws to its
     * caller.
     */
    static void clearFilter(Layer ogrLayer) {
        try {
            ogrLayer.SetSpatialFilter(null);
            ogrLayer.SetAttributeFilter(null);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    //endregion




}
