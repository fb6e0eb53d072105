/*
 * Connects to a PostgreSQL database over JDBC and presents its tables, views, materialized views
 * and geometry tables as geodatabase datasets, with extra PostGIS handling when the extension is
 * installed. After connecting, afterConnected probes PostGIS, the search path, reserved keywords
 * and the metadata catalog tables, and sets the flags that every open and create method checks.
 * Lookups go to the metadata catalog first when useMetaTable is on, and otherwise fall back to the
 * system catalogs through queryTableInfos, buildDataset and loadFields. Create methods run their
 * DDL and catalog writes in one transaction, rolling back and rethrowing on failure. Query support
 * turns filters into select lists and WHERE clauses with ST_ predicates, and converts geometries
 * between WKB and PGgeometry.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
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
import com.garralin.adf.gis.geodb.IPgWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableMaterializedView;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.RegisterDatasetParams;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.geodb.postgresql.PgInsertCursorBatch;
import com.garralin.adf.gis.geodb.postgresql.PgWorkspaceFactory;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.postgis.jdbc.PGgeometry;
import net.postgis.jdbc.geometry.Geometry;
import net.postgis.jdbc.geometry.binary.BinaryParser;
import net.postgis.jdbc.geometry.binary.BinaryWriter;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * postgis数据库支持
 * */
public class PgWorkspace extends JdbcWorkspace implements IPgWorkspace {
    /**
     * First schema tried for the metadata tables, and the metaSchema value kept when metadata
     * setup fails or is never attempted.
     */
    protected final static String DEFAULT_SCHEMA = "public";
    //postgis 是否启用
    protected boolean postgisEnabled = false;
    //postgis 的约束是否生效
    protected boolean postgisConstraints = false;
    //元数据所在的schema
    protected String metaSchema = DEFAULT_SCHEMA;
    //元数据读写
    protected MetadataCatalog metaTable;
    //当前用户的默认搜索路径
    protected List<String> searchSchemas = new ArrayList<>();
    //系统表所在的schema
    protected List<String> systemSchemas = new ArrayList() {{
        // Schemas dropped from searchSchemas in afterConnected and removed from the result of
        // getSchemaNames; the list is filled in the instance initializer of an anonymous ArrayList
        // subclass.
        add("pg_catalog");
        add("pg_toast");
        add("information_schema");
        add("sde");
    }};
    protected List<String> systemTables = new ArrayList() {{
        // Bare relation names skipped by listDatasets in every schema; the match is case-sensitive
        // against pg_class.relname, so only these exact lowercase spellings are excluded.
        add("gw_class_metadata");
        add("gw_geom_metadata");
        add("gw_spatial_ref_metadata");
        add("gw_field_metadata");
        add("gw_raster_metadata");
        add("gw_record_locks");
        add("spatial_ref_sys");
        add("geography_columns");
        add("geometry_columns");
        add("pointcloud_columns");
        add("raster_columns");
        add("raster_overviews");
        add("dbtune");
        add("gdb_itemrelationships");
        add("gdb_itemrelationshiptypes");
        add("gdb_items");
        add("gdb_itemtypes");
        add("gdb_replicalog");
        add("gdb_tables_last_modified");
        add("st_geometry_columns");
        add("st_spatial_references");
        add("sde_spatial_references");
    }};

    //许可校验
    static {
        // Runs once when the class is first loaded, before any instance exists; locking on
        // LicenseCheck.class serialises the call with any other code that synchronizes on that
        // same class object.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    //数据库字段名称规则只能包含大小写字母、数字、下划线、中文，且不以数字开头
    protected static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z_\\u4e00-\\u9fa5][a-zA-Z0-9_\\u4e00-\\u9fa5]*$");
    /**
     * 当前postgis 数据库地址的所有保留字
     * */
    protected static final Map<String, List<String>> reservedWords = new ConcurrentHashMap<>();
    /**
     * 每个连接有自己的meta数据
     * */
    protected static final Map<String, MetaState> metaCache = new ConcurrentHashMap<>();

    /**
     * 构造方法
     * @param workspaceFactory 工作空间工厂
     * @param url              连接地址
     * @param userName         用户名
     * @param password         密码
     * @param options          参数
     * */
    public PgWorkspace(IWorkspaceFactory workspaceFactory, String url, String userName, String password, Map options) {
        // The parent constructor handles connection details; the metadata catalog is bound to this
        // workspace before any query runs.
        super(workspaceFactory, url, userName, password, options);
        this.metaTable = new MetadataCatalog(this);
        // Both metadata flags start enabled and are only narrowed in afterConnected, after the
        // catalog tables and their privileges have been checked.
        this.useMetaTable = true;
        this.metaTableCanWrite = true;
    }

    /**
     * 构造方法
     * @param workspaceFactory 工作空间工厂
     * @param connection             外部连接
     * @param url              连接地址
     * @param userName         用户名
     * @param options          参数
     * */
    public PgWorkspace(IWorkspaceFactory workspaceFactory, Connection connection, String url, String userName, Map options) {
        // Same setup as the other constructor, but reuses a connection supplied by the caller
        // instead of opening one from a password.
        super(workspaceFactory, connection, url, userName, options);
        this.metaTable = new MetadataCatalog(this);
        this.useMetaTable = true;
        this.metaTableCanWrite = true;
    }

    /**
     * 连接jdbc的驱动类型
     * @return 字符串类型驱动类名称
     * */
    public String getDriverClassName() {
        return "org.postgresql.Driver";
    }

    /**
     * 连接数据库串
     * @return 连接
     * */
    public String getJdbcUrl() {
        String jdbcUrl = "jdbc:postgresql://" + url;
        if (null != options && options.size() > 0) {
            if (jdbcUrl.contains("?")) {
                jdbcUrl += "&";
            } else {
                jdbcUrl += "?";
            }
            jdbcUrl += getConnectOptionsStr();
        }
        return jdbcUrl;
    }

    /**
     * 连接成功之后的处理
     * */
    public void afterConnected() {
        //postgis扩展
        try {
            // dataExist is true when the query returns at least one row, so postgisEnabled
            // reflects whether the postgis extension is installed in this database.
            postgisEnabled = dataExist("select extname from pg_catalog.pg_extension where extname='postgis'");
            if (postgisEnabled) {
                //查询geometry_columns在pg_constraint定义的约束
                String sql = "SELECT 1 FROM pg_constraint con JOIN pg_class c ON con.conrelid = c.oid JOIN pg_namespace n " +
                        "ON c.relnamespace = n.oid WHERE con.contype = 'c' AND (con.conname LIKE 'enforce_srid_%' OR " +
                        "con.conname LIKE 'enforce_dims_%' OR con.conname LIKE 'enforce_geotype_%') limit 1";
                postgisConstraints = dataExist(sql);
            }
        } catch (Exception ex) {
            // A failed probe is only logged, so both PostGIS flags stay false and the workspace
            // behaves as plain PostgreSQL.
            log.error(userName + "@" + getJdbcUrl() + " postgis扩展查询失败", ex);
        }
        //当前用户的搜索路径中存在的schema
        try {
            // current_schemas(false) lists the effective search path without implicit schemas, in
            // search order; resolveName later walks this order to place unqualified new objects.
            List<Map<String, Object>> kvs = queryList("SELECT unnest(current_schemas(false)) AS schema_name");
            // Clearing first stops a repeated afterConnected call from appending the same schemas
            // twice.
            searchSchemas.clear();
            for (Map<String, Object> kv : kvs) {
                String sn = kv.get("schema_name").toString();
                if (!systemSchemas.contains(sn)) {
                    searchSchemas.add(sn);
                }
            }
        } catch (Exception ex) {
            log.error(userName + "@" + getJdbcUrl() + " 搜索路径查询失败", ex);
        }
        //保留字
        try {
            // Keywords are fetched once per url for the whole JVM and shared by every workspace on
            // that address; if the query throws, computeIfAbsent stores nothing, the error is
            // logged, and the next connection retries.
            reservedWords.computeIfAbsent(url, key -> {
                // Only keywords in categories R, T and C are kept, as the words pg_get_keywords
                // returns; buildColumnDef compares them against the lowercased field name, and
                // Optional turns a null result into an empty list.
                return Optional.ofNullable(queryList("SELECT word FROM pg_get_keywords() WHERE catcode IN ('R', 'T', 'C')"))
                        .orElseGet(ArrayList::new)
                        .stream()
                        .map(m -> m.get("word").toString())
                        .collect(Collectors.toList());
            });
        } catch (Exception ex) {
            log.error(userName + "@" + getJdbcUrl() + "系统保留字查询失败", ex);
        }
        //元数据
        if(useMetaTable) {
            // The cache key is user plus full JDBC URL, so the catalog probing below runs once per
            // user and database per JVM, and later workspaces with the same key reuse the stored
            // state without querying again.
            String metaKey = userName + "@" + getJdbcUrl();
            MetaState state = metaCache.computeIfAbsent(metaKey, key->{
                MetaState metaState = new MetaState();
                try {
                    String targetSchema = DEFAULT_SCHEMA;
                    boolean tableReady = false;
                    // 1. 检查 public schema
                    if (metaTable.createMetaTables(DEFAULT_SCHEMA)) {
                        tableReady = true;
                        targetSchema = DEFAULT_SCHEMA;
                    } else if (metaTable.createMetaTables(userName)) {
                        // 2. 检查用户 schema
                        tableReady = true;
                        targetSchema = userName;
                    }
                    if (tableReady) {
                        // 3. 校验元数据表权限
                        String checkSql =
                                "SELECT " +
                                        // 可读取
                                        "has_table_privilege(c.oid, 'SELECT') as can_read," +
                                        // 可写入
                                        "has_table_privilege(c.oid, 'UPDATE')  as can_write " +
                                        "FROM pg_class c " +
                                        "JOIN pg_namespace n ON n.oid = c.relnamespace " +
                                        "where n.nspname = ? AND c.relname = ?";
                        // The privilege check is made on gw_class_metadata alone and stands for
                        // the whole catalog; a null row means that table is not present in the
                        // chosen schema, so metadata is switched off.
                        Map kv = queryOne(checkSql, targetSchema, "gw_class_metadata");
                        if (null != kv) {
                            metaState.metaUsable = true;
                            metaState.metaSchema = targetSchema;
                            // Boolean.TRUE.equals turns a null or non-boolean column value into
                            // false rather than throwing.
                            metaState.metaReadable = Boolean.TRUE.equals(kv.get("can_read"));
                            metaState.metaTableCanWrite = Boolean.TRUE.equals(kv.get("can_write"));
                        } else {
                            // 元数据表不存在 -> 不使用元数据
                            tableReady = false;
                        }
                    }
                    // 4. 所有校验通过才使用元数据
                    if (!tableReady) {
                        metaState.metaUsable = false;
                        metaState.metaReadable = false;
                        metaState.metaTableCanWrite = false;
                    }
                } catch (Exception ex) {
                    // Any exception during setup disables metadata for this key permanently in the
                    // cache, not just for this connection.
                    log.error(key + " 元数据表初始化失败", ex);
                    metaState.metaUsable = false;
                    metaState.metaReadable = false;
                    metaState.metaTableCanWrite = false;
                }
                log.info("init meta:{} {},{},{},{}", key,metaState.metaSchema,metaState.metaUsable,metaState.metaReadable,metaState.metaTableCanWrite);
                return metaState;
            });
            // The instance flags are taken from the shared state; when metadata is unusable,
            // useMetaTable is turned off so every lookup falls back to the system catalogs.
            if(state.metaUsable){
                this.metaTableCanWrite = state.metaTableCanWrite;
                this.metaSchema = state.metaSchema;
            }else{
                this.useMetaTable = false;
                this.metaTableCanWrite = false;
            }
        }else{
            // When metadata was already off at connect time, writing is forced off as well.
            this.metaTableCanWrite = false;
        }
    }

    /**
     * 克隆工作空间
     * @return 工作空间
     * */
    public IFeatureWorkspace clone(){
        // Opens an independent workspace through a new factory with the same url, credentials and
        // options, so the clone gets its own connection and runs afterConnected itself.
        PgWorkspaceFactory factory = new  PgWorkspaceFactory();
        return factory.openWorkspace(url,userName,password,options);
    }

    /**
     * 获取数据库名称
     * @return 数据库名称
     * */
    public List<String> getDatabaseNames(){
        // Lists databases that are not templates and accept connections, sorted by name.
        return queryList("select datname from pg_database where datistemplate='f' and datallowconn='t' order by datname")
                .stream()
                .map(m->m.get("datname").toString())
                .collect(Collectors.toList());
    }

    /**
     * 获取模式名称（含public）
     * @return 模式名称
     * */
    public List<String> getSchemaNames(){
        // Keeps schemas where current_user has USAGE, drops names starting with pg_ or PG_, and
        // sorts the current schema first through a -1 sort key, then the rest by oid; removeAll
        // then takes out information_schema and sde.
        List<String> schemas = queryList("select nspname as schema_name from pg_catalog.pg_namespace N where has_schema_privilege(current_user, nspname, 'USAGE') and nspname not like 'pg_%' and nspname not like 'PG_%' order by case when nspname = current_schema then -1::bigint else N.oid::bigint end")
        .stream()
                .map(m->m.get("schema_name").toString())
                .collect(Collectors.toList());
        //去除系统schema
        schemas.removeAll(systemSchemas);
        return schemas;
    }

    /**
     * 数据集信息与数据库表信息同步
     * @param schema 模式名称
     * */
    public void synchronize(String schema){
        // A null schema is rejected before any metadata work; the cleanup itself is done by
        // DatasetMetaSync.
        if(schema==null){
            throw new IllegalArgumentException("模式名不能为空");
        }
        DatasetMetaSync uidMetaSync = new DatasetMetaSync(this);
        uidMetaSync.cleanSchemaMetadata(schema);
    }

    /**
     * 手动注册数据集到ADF
     *
     * @param registerDatasetParams 注册参数
     * */
    @Override
    public void synchronize(RegisterDatasetParams registerDatasetParams){
        // Registration is passed straight to DatasetMetaSync with the given parameters.
        DatasetMetaSync uidMetaSync = new DatasetMetaSync(this);
        uidMetaSync.registerDataset(registerDatasetParams);
    }

    /**
     * 同步单个数据集到ADF
     * @param datasetName 数据集名称
     * */
    public void synchronizeDataset(String datasetName){
        // Container datasets are synced one subset at a time; a feature class is synced by its
        // shape field so the right geometry column is used, and other types by schema and object
        // name only.
        DatasetMetaSync uidMetaSync = new DatasetMetaSync(this);
        IGeoDataset dataset = openGeoDataset(datasetName);
        if(dataset!=null){
            if (dataset.getType()==GeoDatasetType.FeatureDataset
                    ||dataset.getType()==GeoDatasetType.MosaicDataset
                    ||dataset.getType()==GeoDatasetType.GroupDataset){
                if(dataset.getSubsets()!=null){
                    for(IGeoDataset subset:dataset.getSubsets()){
                        QualifiedName qn2 = new QualifiedName(subset);
                        if (subset.getType()==GeoDatasetType.FeatureClass){
                            IFeatureClass featureClass = (IFeatureClass)subset;
                            uidMetaSync.getDatasetByShapeField(qn2.schemaName, qn2.objectName, featureClass.getShapeFieldName());
                        }else{
                            uidMetaSync.getDataset(qn2.schemaName, qn2.objectName);
                        }
                    }
                }
            }else {
                QualifiedName qn = new QualifiedName(dataset);
                if (dataset.getType()==GeoDatasetType.FeatureClass){
                    IFeatureClass featureClass = (IFeatureClass)dataset;
                    uidMetaSync.getDatasetByShapeField(qn.schemaName, qn.objectName, featureClass.getShapeFieldName());
                }else{
                    uidMetaSync.getDataset(qn.schemaName, qn.objectName);
                }
            }
        }else{
            // When the name cannot be opened at all, the sync is still attempted from the parsed
            // name so that catalog entries for missing tables can be handled.
            QualifiedName qn = new QualifiedName(datasetName, false);
            uidMetaSync.getDataset(qn.schemaName, qn.objectName);
        }
    }

    /**
     * 同步数据集信息
     * */
    public void synchronize(){
        DatasetMetaSync uidMetaSync = new DatasetMetaSync(this);
        uidMetaSync.cleanMetadata();
    }

    /**
     * 获取模式下的数据集集合
     *
     * @param schema 模式名称
     * @param eTypes 数据类型
     * @return 数据集集合
     * */
    public List<IGeoDataset> getDatasets(String schema,GeoDatasetType... eTypes){
        // With the catalog on, filtering is done by the catalog; otherwise every table in the
        // schema is built without fields and filtered here by type, with a null eTypes array
        // returning all.
        if(useMetaTable){
            return metaTable.listDatasetsInSchema(schema,eTypes);
        }else{
            List<IGeoDataset> geoDatasets = listDatasets(schema);
            if(eTypes==null){
                return geoDatasets;
            }else{
                return geoDatasets.stream().filter(d-> Arrays.asList(eTypes).contains(d.getType())).collect(Collectors.toList());
            }
        }
    }
    /**
     * 获取所有数据集的集合
     * */
    public List<IGeoDataset> getDatasets(){
        // Without the catalog, a null schema makes listDatasets scan every schema returned by
        // getSchemaNames.
        if(useMetaTable){
            return metaTable.listAllDatasets();
        }else{
            return listDatasets(null);
        }
    }
    /**
     * 获取所有类型的数据集集合
     *
     * @param eTypes 数据类型
     * @return 数据集集合
     * */
    public List<IGeoDataset> getDatasets(GeoDatasetType... eTypes){
        // Same split as the schema-scoped overload, but across all accessible schemas.
        if(useMetaTable){
            return metaTable.listDatasets(eTypes);
        }else{
            List<IGeoDataset> geoDatasets = listDatasets(null);
            if(eTypes==null){
                return geoDatasets;
            }else{
                return geoDatasets.stream().filter(d-> Arrays.asList(eTypes).contains(d.getType())).collect(Collectors.toList());
            }
        }
    }
    /**
     * 获取数据集名称列表
     * @param eType 数据集类型
     * @return 数据集名称
     * */
    public List<String> getDatasetNames(GeoDatasetType eType){
        return null;
    }

    /**
     * 数据集是否存在
     * @param datasetName 数据集名称
     * @return 是否存在
     * */
    public boolean datasetExist(String datasetName){
        // A catalog hit returns immediately; otherwise the name is parsed and checked
        // case-insensitively in pg_class, which also counts views, materialized views, foreign and
        // partitioned tables the user can read.
        if(useMetaTable&&metaTable.hasDataset(datasetName)){
            return true;
        }
        QualifiedName qn = new QualifiedName(datasetName,true);
        return tableExists(qn.schemaName,qn.objectName,true);
    }

    /**
     * 打开数据集
     *
     * @param name 数据集名称
     * @return 数据集对象
     * */
    public IGeoDataset openGeoDataset(String name){
        // The catalog entry wins when present; otherwise the dataset is built live from the system
        // catalogs with its fields loaded.
        IGeoDataset dataset = null;
        if(useMetaTable){
            dataset = metaTable.findDataset(name);
        }
        if(dataset==null){
            dataset = openDatasetByName(name);
        }
        return dataset;
    }

    /**
     * 执行一个Sql语句，查询结果返回游标
     * @param sql sql语句
     * */
    public ICursor excuteQuerySql(String sql) {
        // The query runs through ResultCursor bound to this workspace and its connection.
        return new ResultCursor(this,sql);
    }

    /**
     * 执行一个Sql语句，查询结果返回游标
     * @param sql sql语句
     * @param args 参数
     * */
    public ICursor excuteQuerySql(String sql, Object... args) {
        // Arguments are handed to ResultCursor along with the SQL text.
        return new ResultCursor(this,sql,args);
    }

    /**
     * 获取要素数据集
     * @param name 名称
     * @return 对象
     * */
    public IFeatureDataset openFeatureDataset(String name){
        // Feature datasets only exist as catalog records, since createFeatureDataset runs no DDL,
        // so without the catalog this returns null.
        if(useMetaTable){
            return (IFeatureDataset) metaTable.findDatasetByType(GeoDatasetType.FeatureDataset,name);
        }else{
            return null;
        }
    }

    /**
     * 创建要素数据集
     *
     * @param name 名称
     * @param spatialReferenceSystem 空间参考
     * @return 数据集
     * */
    public IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem spatialReferenceSystem){
        // Writes only a catalog record, with the resolved name used as both name and alias;
        // resolveName's privilege queries run inside the same transaction.
        try {
            beginTransaction();
            QualifiedName qn = resolveName(name);
            PostgisFeatureDataset dataset = new PostgisFeatureDataset(this,qn.name,qn.name);
            dataset.setFullName(qn.fullName);
            dataset.setSpatialReferenceSystem(spatialReferenceSystem);
            metaTable.saveDataset(dataset);
            commitTransaction();
            return dataset;
        } catch (Exception ex) {
            rollbackTransaction();
            throw ex;
        }
    }

    /**
     * 获取要素数据集中的要素类
     * @param name 名称
     * @return 要素类
     * */
    public IFeatureClass openFeatureClass(String name){
        // The catalog is searched for a FeatureClass first; the live fallback may return a plain
        // table, which the instanceof check turns into null.
        IGeoDataset dataset=null;
        if(useMetaTable){
            dataset = metaTable.findDatasetByType(GeoDatasetType.FeatureClass,name);
        }
        if(dataset==null){
            dataset = openDatasetByName(name);
        }
        return (dataset instanceof IFeatureClass)?(IFeatureClass)dataset:null;
    }

    /**
     * 创建要素类
     *
     * @param name 名称
     * @param fields 字段集合
     * @param eType 要素类型
     * @param shapeFieldName shape字段名称
     * @param subtypeName 子类型
     * @return 要素类
     * */
    public IFeatureClass createFeatureClass(String name,IFields fields,FeatureType eType,String shapeFieldName,String subtypeName){
        return createFeatureClassIn(name, fields, eType, shapeFieldName, subtypeName, null);
    }

    /**
     * The full name takes the resolved schema, or the parent dataset's schema when a parent is
     * given, e.g. name "roads" under a parent in schema "gis" becomes "gis.roads" and records the
     * parent's name.
     */
    protected IFeatureClass createFeatureClassIn(String name,IFields fields,FeatureType eType,String shapeFieldName,String subtypeName,IGeoDataset parentDataset){
        QualifiedName qn = resolveName(name);
        String fullName = qn.schemaName+"."+qn.name;
        String parentDatasetName = null;
        if(parentDataset!=null){
            QualifiedName pqn = new QualifiedName(parentDataset);
            fullName= pqn.schemaName+"."+qn.name;
            parentDatasetName=pqn.name;
        }
        // The existence check runs before validation and the transaction, so a duplicate fails
        // without touching the database.
        if(datasetExist(fullName)){
            throw new RuntimeException(name+"已存在");
        }

        // Only the first OID field is used; it becomes the SERIAL primary key in
        // buildFeatureClassTable.
        IField oidField = Arrays.stream(fields.toArray()).filter(f->f.getFieldType()== FieldType.OID).findFirst().orElse(null);
        if (oidField == null) {
            throw new RuntimeException("不包含oid字段！");
        }
        // The shape field is matched by name ignoring case; a matching field that is not a
        // GeometryField makes the cast throw ClassCastException.
        GeometryField shapeField = (GeometryField) Arrays.stream(fields.toArray()).filter(f->f.getName().equalsIgnoreCase(shapeFieldName)).findFirst().orElse(null);
        if (shapeField == null) {
            throw new RuntimeException("不包含几何字段！");
        }
        // Table DDL and the catalog write share one transaction, so a catalog failure also rolls
        // back the CREATE TABLE.
        try {
            beginTransaction();
            IFeatureClass featureClass=buildFeatureClassTable(fullName, fields, eType, oidField,shapeField,subtypeName,parentDatasetName);
            //同步到meta表
            if(useMetaTable){
                metaTable.saveDataset(featureClass);
            }
            commitTransaction();
            return featureClass;
        } catch (Exception ex) {
            rollbackTransaction();
            throw ex;
        }
    }

    /**
     * 创建要素类数据库表
     * */
    protected IFeatureClass buildFeatureClassTable(String name,IFields fields,FeatureType eType,IField oidField,GeometryField shapeField,String subtypeName,String parentDatasetName){
        // Builds the geometry type modifier from the coordinate type, e.g. CoordinateType.Z with
        // SRID 4326 gives "shape geometry(GEOMETRYZ,4326)"; the column stays generic GEOMETRY, so
        // the geometry type is kept only in the returned object.
        String coordinateType = "GEOMETRY";
        if(eType==FeatureType.Unknown){
            // An Unknown feature type is derived from the shape field's geometry type, so callers
            // such as createMosaicDataset can pass Unknown.
            eType = FeatureType.getByGeometryType(shapeField.getGeometryType());
        }
        if (shapeField.getCoordinateType()==CoordinateType.ZM){
            coordinateType += "ZM";
        }else if(shapeField.getCoordinateType()==CoordinateType.Z) {
            coordinateType += "Z";
        }else if(shapeField.getCoordinateType()==CoordinateType.M) {
            coordinateType += "M";
        }
        // SRID 0 is written when the shape field has no spatial reference.
        int srid=0;
        if (shapeField.getSpatialReferenceSystem()!=null) {
            srid = shapeField.getSpatialReferenceSystem().getSrid();
        }
        // The name is parsed again here because mosaic callers pass names they built themselves;
        // only the object part is checked against NAME_PATTERN and the 63-character limit.
        QualifiedName qn = new QualifiedName(name,true);
        String tbName = qn.objectName;
        String fullName = qn.fullName;
        if (!isValidName(tbName)) {
            throw new IllegalArgumentException(String.format("[%s]名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于63", qn.name));
        }

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE "+fullName+"(\n");
        // The OID column is always SERIAL PRIMARY KEY, so the database assigns its values whatever
        // type the OID field declared.
        sb.append(oidField.getName()+" SERIAL PRIMARY KEY,\n");
        sb.append(String.format("%s geometry(%s,%s),\n", shapeField.getName(),coordinateType,srid));
        // OID and shape are matched ignoring case and skipped because they were already written
        // above; every other field goes through buildColumnDef, which may change the field's
        // length, scale and physical name.
        for (IField field : fields) {
            if (!field.getName().equalsIgnoreCase(oidField.getName())
                    &&!field.getName().equalsIgnoreCase(shapeField.getName())) {
                String columnSql = buildColumnDef(field);
                sb.append(columnSql + ",\n");
            }
        }
        // Each column line ends with ",\n", so deleting the character two before the end removes
        // the last comma, e.g. "a int4,\n" becomes "a int4\n"; the shape line ensures there is
        // always one.
        sb.deleteCharAt(sb.length() - 2);
        sb.append(")");
        excuteSql(sb.toString());
        // Name and alias are both the parsed name, without schema.
        PostgisFeatureClass featureclass = new PostgisFeatureClass(this,qn.name,qn.name,eType);
        featureclass.setFullName(fullName);
        featureclass.setExtent(null);
        featureclass.setSpatialReferenceSystem(shapeField.getSpatialReferenceSystem());
        featureclass.setOidFieldName(oidField.getName());
        featureclass.setShapeFieldName(shapeField.getName());
        // The shape column is written unquoted, so PostgreSQL folds it to lower case, and the real
        // column name is stored lowercased to match.
        featureclass.setRealShapeFieldName(shapeField.getName().toLowerCase());
        featureclass.setGeometryType(shapeField.getGeometryType());
        featureclass.setCoordinateType(shapeField.getCoordinateType());
        // Tolerance is derived from the shape field's spatial reference by SpatialRefMetadata.
        featureclass.setTolerance(SpatialRefMetadata.computeTolerance(shapeField.getSpatialReferenceSystem()));
        featureclass.setParentDatasetName(parentDatasetName);
        featureclass.setSubtypeFieldName(subtypeName);
        featureclass.setFields(fields);
        return featureclass;
    }
    /**
     * 获取属性表
     * */
    public ITable openTable(String name){
        // Looks up Table entries in the catalog first; the live fallback may return a view or
        // feature class, and anything that is not an ITable becomes null.
        IGeoDataset dataset=null;
        if(useMetaTable){
            dataset = metaTable.findDatasetByType(GeoDatasetType.Table,name);
        }
        if(dataset==null){
            dataset = openDatasetByName(name);
        }
        return (dataset instanceof ITable)?(ITable)dataset:null;
    }

    /**
     * 创建属性表
     * @param name 名称
     * @param fields 字段集合
     * @return 属性表
     * */
    public ITable createTable(String name,IFields fields){
        // A field set without an OID field is allowed; buildTable then creates no primary key
        // column.
        if(datasetExist(name)){
            throw new RuntimeException(name+"已存在");
        }
        ITable table = null;
        try {
            beginTransaction();
            table = buildTable(name, fields, Arrays.stream(fields.toArray()).filter(f -> f.getFieldType() == FieldType.OID).findFirst().orElse(null),null);
            //同步到meta表
            if(useMetaTable){
                metaTable.saveDataset(table);
            }
            commitTransaction();
            return table;
        } catch (Exception ex) {
            rollbackTransaction();
            throw ex;
        }
    }

    /**
     * With a parent dataset, the schema is replaced by the parent's schema while the object name
     * is kept, e.g. "x.GWMD_dem_ART" under a parent in schema "gis" becomes "gis.GWMD_dem_ART".
     */
    protected ITable buildTable(String name,IFields fields, IField oidField, IGeoDataset parentDataset){
        QualifiedName qn = resolveName(name);
        String fullName = qn.fullName;
        String parentDatasetName = null;
        if(parentDataset!=null){
            QualifiedName pqn = new QualifiedName(parentDataset);
            fullName= pqn.schemaName+"."+qn.objectName;
            parentDatasetName=pqn.name;
        }
        // Only the object part is validated; the error message shows the name as passed in.
        if(!isValidName(qn.objectName)) {
                throw new IllegalArgumentException(String.format("[%s]名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于63",name));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE "+fullName+"(\n");
        // The OID column, when present, is written first as SERIAL PRIMARY KEY and skipped in the
        // loop below by a case-insensitive name match.
        if(oidField!=null) {
            sb.append(oidField.getName()+" SERIAL PRIMARY KEY,\n");
        }
        for (IField field: fields){
            if(oidField==null
                    ||!field.getName().equalsIgnoreCase(oidField.getName())) {
                String columnSql = buildColumnDef(field);
                sb.append(columnSql + ",\n");
            }
        }
        // Removes the comma after the last column, as in buildFeatureClassTable.
        sb.deleteCharAt(sb.length()-2);
        sb.append(")");
        excuteSql(sb.toString());
        // Name and alias are the parsed name; the OID name stays null when no OID field was given.
        PgTable table = new PgTable(this,qn.name,qn.name);
        table.setFullName(fullName);
        table.setOidFieldName(oidField==null?null:oidField.getName());
        table.setFields(fields);
        table.setParentDatasetName(parentDatasetName);
        return table;
    }

    /**
     * 打开表视图
     * @param name 名称
     * @return 表视图
     * */
    public ITableView openTableView(String name){
        // Catalog TableView entries first, then the live lookup, where a view read from pg_class
        // comes back as a PgTableView.
        IGeoDataset dataset=null;
        if(useMetaTable){
            dataset = metaTable.findDatasetByType(GeoDatasetType.TableView,name);
        }
        if(dataset==null){
            dataset = openDatasetByName(name);
        }
        return (dataset instanceof ITableView)?(ITableView)dataset:null;
    }

    /**
     * 创建表视图
     * @param name 名称
     * @param createViewSql 视图语句
     * @return 表视图
     * */
    public ITableView createTableView(String name, String createViewSql){
        // Validation runs before the existence check, and the view SQL is appended as given after
        // "AS".
        QualifiedName qn  = resolveName(name);
        String tbName = qn.objectName;
        String fullName = qn.fullName;
        if (!isValidName(tbName)) {
            throw new IllegalArgumentException(String.format("[%s]名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于63", name));
        }
        if(datasetExist(name)){
            throw new RuntimeException(name+"已存在");
        }
        try {
            beginTransaction();
            // The view and its catalog entry are created in one transaction; the stored definition
            // is the caller's SQL, not the text PostgreSQL normalises.
            excuteSql("CREATE VIEW "+fullName+" AS "+createViewSql);
            PgTableView pgTableView = new PgTableView(this,qn.name,qn.name);
            pgTableView.setFullName(fullName);
            pgTableView.setDefinitionSql(createViewSql);
            if (useMetaTable){
                metaTable.saveDataset(pgTableView);
            }
            commitTransaction();
            return pgTableView;
        } catch (Exception ex) {
            rollbackTransaction();
            throw ex;
        }
    }

    /**
     * 打开镶嵌库
     * @param name 名称
     * @return 镶嵌库
     * */
    public IMosaicDataset openMosaicDataset(String name){
        // Mosaic datasets are catalog-only composites, so without the catalog there is nothing to
        // return.
        if(useMetaTable){
            return (IMosaicDataset) metaTable.findDatasetByType(GeoDatasetType.MosaicDataset,name);
        }else{
            return null;
        }
    }
    /**
     * 创建镶嵌库
     * @param name 镶嵌库名称
     * @param spatialReferenceSystem 空间参考
     * @param exFields 扩展字段
     * @param nBandCount 波段数量
     * @param nPixelDataType 像素类型
     * @return 镶嵌库
     * */
    public IMosaicDataset createMosaicDataset(String name,
                                              IFields exFields,
                                              ISpatialReferenceSystem spatialReferenceSystem,
                                              int nBandCount,
                                              PixelDataType nPixelDataType){
        // Creates three physical tables named from the dataset, e.g. "dem" in schema public gives
        // public.GWMD_dem_CAT, public.GWMD_dem_BND and public.GWMD_dem_ART; the names are
        // unquoted, so PostgreSQL stores them in lower case.
        QualifiedName qn = resolveName(name);
        String tbName = qn.objectName;
        String fullName = qn.fullName;
        if (!isValidName(tbName)) {
            throw new IllegalArgumentException(String.format("[%s]名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于63", name));
        }
        try {
            beginTransaction();
            //1:创建镶嵌库要素类
            MosaicDatasetImpl mdt = new MosaicDatasetImpl(this,qn.name,qn.name);
            mdt.setFullName(fullName);
            mdt.setSpatialReferenceSystem(spatialReferenceSystem);
            // The same oid and shape field objects go into both the catalog and the boundary field
            // sets; buildFeatureClassTable writes them directly and never passes them to
            // buildColumnDef, so they are not changed in between.
            Field oid = new Field("objectid", "objectid", FieldType.OID);
            GeometryField shape = new GeometryField("Shape", "Shape", GeometryType.Polygon, spatialReferenceSystem);
            IFields catFields = new Fields();
            catFields.addField(oid);
            catFields.addField(shape);
            catFields.addField(new Field("raster", "raster", FieldType.String,2000));
            catFields.addField(new Field("name", "name", FieldType.String, 512));
            catFields.addField(new Field("minps", "minps", FieldType.Double));
            catFields.addField(new Field("maxps", "maxps", FieldType.Double));
            catFields.addField(new Field("lowps", "lowps", FieldType.Double));
            catFields.addField(new Field("highps", "highps", FieldType.Double));
            catFields.addField(new Field("category", "category", FieldType.Int));
            catFields.addField(new Field("tag", "tag", FieldType.String, 20));
            catFields.addField(new Field("centerx", "centerx", FieldType.Double));
            catFields.addField(new Field("centery", "centery", FieldType.Double));
            catFields.addField(new Field("sorder", "sorder", FieldType.Int));
            catFields.addField(new Field("zorder", "zorder", FieldType.Int));
            catFields.addField(new Field("typeid", "typeid", FieldType.Int));
            catFields.addField(new Field("itemts", "itemts", FieldType.Double));
            catFields.addField(new Field("uri", "uri", FieldType.Blob));
            catFields.addField(new Field("urihash", "urihash", FieldType.String, 1024));
            catFields.addField(new Field("rasterdata", "rasterdata", FieldType.Blob));
            catFields.addField(new Field("datasize", "datasize", FieldType.Long));
            //扩充字段
            if (exFields != null) {
                for (IField fd : exFields) {
                    catFields.addField(fd);
                }
            }
            //影像编目
            IFeatureClass catalog = buildFeatureClassTable(qn.schemaName + ".GWMD_" + qn.name + "_CAT",
                    catFields,
                    FeatureType.Unknown,
                    oid,
                    shape,
                    "",
                    qn.name);
            //2:创建镶嵌数据集边界
            String boundaryTableName = qn.schemaName + ".GWMD_" + qn.name + "_BND";
            IFields boundaryFields = new Fields();
            boundaryFields.addField(oid);
            boundaryFields.addField(shape);
            // The boundary table holds only the OID and a polygon shape column.
            IFeatureClass boundary = buildFeatureClassTable(boundaryTableName,
                    boundaryFields,
                    FeatureType.Unknown,
                    oid,
                    shape,
                    "",
                    qn.name);
            //3:创建属性表
            String artTableName = qn.schemaName + ".GWMD_" + qn.name + "_ART";
            IFields artFields = new Fields();
            artFields.addField(oid);
            artFields.addField(new Field("typename", "typename", FieldType.String, 50));
            artFields.addField(new Field("rastertype", "rastertype", FieldType.Blob));
            artFields.addField(new Field("description", "description", FieldType.String, 50));
            artFields.addField(new Field("firstadd", "firstadd", FieldType.DateTime));
            artFields.addField(new Field("lastadd", "lastadd", FieldType.DateTime));
            artFields.addField(new Field("lastsync", "lastsync", FieldType.DateTime));
            // Passing the mosaic object as parent makes buildTable take the mosaic's schema and
            // record it as parent.
            ITable artTable =buildTable(artTableName,
                    artFields,
                    oid,
                    mdt);
            //4:设置属性
            mdt.setCatalog(catalog);
            mdt.setBoundary(boundary);
            // The raster description starts with the given band count and pixel type, resolution
            // -1 on both axes, and one invalid value per band set to 0, with a one-element array
            // when nBandCount is zero or negative.
            RasterInfo rasterInfo = new RasterInfo();
            rasterInfo.setBandCount(nBandCount);
            rasterInfo.setPixelDataType(nPixelDataType);
            rasterInfo.setXResolution(-1d);
            rasterInfo.setYResolution(-1d);
            rasterInfo.setHasInvalidValue(true);
            rasterInfo.setInvalidValue(new Double[nBandCount > 0 ? nBandCount : 1]);
            Arrays.fill(rasterInfo.getInvalidValue(), 0d);
            // The initial extent comes from PgWorkspaceMetaGeom's default bounds, passed in the
            // argument order shown.
            rasterInfo.setExtent(GeometryFunc.createEnvelope(PgWorkspaceMetaGeom.defaultMax,PgWorkspaceMetaGeom.defaultMax,PgWorkspaceMetaGeom.defaultMin,PgWorkspaceMetaGeom.defaultMin));
            rasterInfo.setSpatialReferenceSystem(spatialReferenceSystem);
            mdt.setRasterInfo(rasterInfo);
            // Subsets are fixed, in the order catalog, boundary, attribute table, and wrapped so
            // callers cannot change the list.
            mdt.setSubsets(Collections.unmodifiableList(Arrays.asList(new IGeoDataset[]{catalog,boundary,artTable})));
            // The catalog write happens inside the same transaction as the three CREATE TABLE
            // statements, so a failure leaves none of them behind.
            metaTable.saveDataset(mdt);
            commitTransaction();
            return mdt;
        } catch (Exception ex) {
            rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Group datasets exist only as catalog records, so null is returned without the catalog.
     */
    public IGroupDataset openGroupDataset(String name){
        if(useMetaTable){
            return (IGroupDataset) metaTable.findDatasetByType(GeoDatasetType.GroupDataset,name);
        }else{
            return null;
        }
    }

    /**
     * 创建组数据集
     *
     * @param name 名称
     * @param aliasName 别名
     * @return 数据集
     * */
    public IGroupDataset createGroupDataset(String name, String aliasName){
        // Writes only a catalog record, using the resolved name and the caller's alias; an
        // exception rolls back and is rethrown, so null is never returned on failure.
        IGroupDataset groupDataset = null;
        try {
            beginTransaction();
            QualifiedName qn = resolveName(name);
            PostgisGroupDataset dataset = new PostgisGroupDataset(this,qn.name,aliasName);
            dataset.setFullName(qn.fullName);
            metaTable.saveDataset(dataset);
            commitTransaction();
            groupDataset = dataset;
        } catch (Exception ex) {
            rollbackTransaction();
            throw ex;
        }
        return groupDataset;
    }

    /**
     * 转换字段类型
     * @param colType 字段类型
     * */
    public FieldType convertFieldType(int colType){
        // 1111 is java.sql.Types.OTHER, used for types with no standard JDBC mapping; when the
        // parent mapping gives Unknown for it, the column is treated as a shape.
        FieldType type = super.convertFieldType(colType);
        if (type==FieldType.Unknown&&colType==1111){
            type = FieldType.Shape;
        }
        return type;
    }

    /**
     *  创建table的插入游标
     * @param table 属性表
     * @return 游标
     * */
    protected ICursor createInsertCursor(ITable table){
        // Inserts for PostgreSQL tables go through the batching cursor instead of the parent's
        // default.
        return new PgInsertCursorBatch(this,table);
    }

    /**
     * 表是否存在
     * @param schema 模式名
     * @param tableName 表名
     * @param ignoreCase 是否忽略大小写
     * @return 是否存在
     * */
    protected boolean tableExists(String schema,String tableName,boolean ignoreCase){
        // Matches ordinary, partitioned, foreign tables, views and materialized views that the
        // user can SELECT or whose owner role the user has; other sessions' temp schemas are
        // excluded, and a null schema searches all schemas.
        if (connection == null) {
            throw new RuntimeException("连接未打开！");
        } else {
            String hasSql = "SELECT 1 FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid " +
                    "WHERE c.relkind IN ('r', 'v', 'm', 'f', 'p') " +
                    " AND NOT pg_is_other_temp_schema(n.oid) " +
                    "AND (has_table_privilege(c.oid, 'SELECT') OR pg_has_role(c.relowner, 'USAGE'))";
            List<Object> vs = new ArrayList<>();
            if (schema!=null){
                hasSql+=" AND n.nspname=?";
                vs.add(schema);
            }

            // With ignoreCase both sides are lowercased, so "Roads" matches a relation named
            // "roads" or "ROADS".
            if (ignoreCase) {
                hasSql+=" AND lower(c.relname)=?";
                vs.add(tableName.toLowerCase());
            } else {
                hasSql+=" AND c.relname=?";
                vs.add(tableName);
            }
            // queryScalar gives the first value or null, so any matching row means the table
            // exists.
            Object ret = super.queryScalar(hasSql, vs.toArray());
            if (ret != null) {
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * 表字段是否存在
     * @param schema 模式名
     * @param tableName 表名
     * @param fieldName 字段名
     * @return 是否存在
     * */
    protected boolean columnExists(String schema,String tableName,String fieldName){
        if (connection == null) {
            throw new RuntimeException("连接未打开！");
        } else {
            // Compares schema, table and column names exactly, so case must match the stored
            // names.
            return super.dataExist("SELECT * FROM information_schema.COLUMNS where table_schema=? and table_name=? and column_name=?", schema,tableName,fieldName);
        }
    }

    /**
     * 关系型数据表是否存在
     * @param schema 模式名
     * @param relName 关系名称
     * @return 是否存在
     * */
    protected boolean relationExists(String schema,String relName){
        // Matches any pg_class entry of any kind, including indexes and sequences, with no
        // privilege filter.
        return super.dataExist("SELECT 1 FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid where n.nspname = ? and relname=?",schema,relName);
    }

    protected String queryViewDefinition(String schema,String tableName){
        // Only views and materialized views match; for any other relation or a missing one, null
        // is returned.
        Object o =  queryScalar("SELECT pg_get_viewdef(c.oid) AS definition FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE c.relkind IN ('v', 'm') and n.nspname=? and c.relname=?", schema,tableName);
        if (o!=null){
            return o.toString();
        }else{
            return null;
        }
    }
    /**
     * 获取表记录数
     *
     * @param schema 模式名
     * @param relName 关系名称
     * @return 记录数
     * */
    protected Long queryRowEstimate(String schema,String relName) {
        // reltuples is the planner's row estimate stored as a float, e.g. "1234.0" becomes 1234; a
        // missing relation gives -1.
        Object o = queryScalar("SELECT reltuples FROM pg_class c JOIN pg_namespace n ON c.relnamespace = n.oid WHERE n.nspname = ? AND c.relname = ?",schema,relName);
        if (o!=null){
            return Float.valueOf(o.toString()).longValue();
        }else{
            return -1L;
        }
    }

    /**
     * 获取表总字节数
     *
     * @param schema 模式名
     * @param relName 关系名称
     * @return 字节数
     * */
    protected Long queryTotalSize(String schema,String relName) {
        // quote_ident keeps mixed-case names exact; a missing relation makes the regclass cast
        // raise an error instead of returning null.
        Object o = queryScalar("select pg_total_relation_size((quote_ident(?) || '.' || quote_ident(?))::regclass)",schema,relName);
        if (o!=null){
            return Long.valueOf(o.toString());
        }else{
            return 0L;
        }
    }

    /**
     * 是否包含schema权限
     *
     * @param schema 模式名
     * @param privilege 权限（USAGE:使用该模式；CREATE：在模式中创建对象；CREATE,USAGE:两者都有）
     * @return 是否包含权限
     * */
    protected boolean hasSchemaPrivilege(String schema,String privilege){
        // The EXISTS guard returns false for a missing schema, because has_schema_privilege would
        // otherwise raise an error for an unknown name.
        String sql = "SELECT CASE WHEN EXISTS (SELECT 1 FROM pg_namespace WHERE nspname = ?) " +
                "THEN has_schema_privilege(?,?) " +
                "ELSE false END AS has_privilege";
        Object o = queryScalar(sql,schema,schema,privilege);
        return Boolean.TRUE.equals(o);
    }

    /**
     * 解析模式名称
     *
     * @param name 模式名称
     * */
    protected QualifiedName resolveName(String name){
        // A name without a dot, or starting with one, is placed in the first search-path schema
        // where the user has CREATE, e.g. "roads" with path [appuser, public] and no CREATE on
        // appuser gives "public.roads"; if none qualifies, the name is parsed as given.
        if(name.indexOf(".")<=0){
            for (String schema:searchSchemas){
                if(hasSchemaPrivilege(schema,"CREATE")){
                    return  new QualifiedName(schema+"."+name,true);
                }
            }
        }
        return new QualifiedName(name,true);
    }

    /**
     * 名称是否合法
     *
     * @param tableName 表名
     * */
    protected boolean isValidName(String tableName) {
        // The pattern allows ASCII letters, digits, underscore and CJK characters in U+4E00 to
        // U+9FA5 and rejects a leading digit, e.g. "道路_1" passes while "1road" and "my-table"
        // fail; a length above 63 chars also fails.
        if(!NAME_PATTERN.matcher(tableName).matches()){
            return false;
        }
        if (tableName.length()>63){
            return false;
        }
        return true;
    }
    /**
     * 拼接字段定义
     *
     * */
    protected String buildColumnDef(IField field) {
        // A set physical name is quoted and used as-is, keeping case; otherwise a reserved word or
        // invalid name is quoted and stored as the physical name so later SELECTs quote it too,
        // e.g. "order" becomes "\"order\"", while a plain "Name" stays unquoted and is created as
        // column "name".
        String fldName = field.getName();
        if(field.getPhysicalName()!=null
                &&!field.getPhysicalName().isEmpty()){
            fldName = quoteIdentifier(field.getPhysicalName().trim());
        }else{
            //检查字段名称是否是保留字
            if (reservedWords.getOrDefault(url,new ArrayList<>()).contains(field.getName().toLowerCase())||!isValidName(field.getName())){
                field.setPhysicalName(field.getName().trim());
                fldName = quoteIdentifier(field.getName().trim());
            }
        }

        // Each branch also normalises the field's length and scale to what the column stores, e.g.
        // Int gets length 32, matching the numeric_precision that loadFields reads back.
        String sql = "";
        switch (field.getFieldType()) {
            case Boolean:
                // parseBoolean is true only for "true" in any case, so a default such as "1" or
                // "yes" becomes DEFAULT 'f'.
                field.setLength(1);
                field.setScale(null);
                sql = fldName + " bool";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    if (Boolean.parseBoolean(field.getDefaultValue().toString())) {
                        sql += " DEFAULT 't'";
                    } else {
                        sql += " DEFAULT 'f'";
                    }
                }
                break;
            case Byte:
                // A missing or non-positive length gives a bare char column; otherwise char(n)
                // with the field's length.
                if (field.getLength() == null || field.getLength() < 1) {
                    sql = fldName + String.format(" char");
                } else {
                    sql = fldName + String.format(" char(%d)", field.getLength());
                }
                field.setScale(null);
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT " + quoteLiteral(trimQuotes(field.getDefaultValue().toString(), "'"));
                }
                break;
            // Precision and scale are only written when both are set, length at least 1 and scale
            // at least 0, e.g. 10 and 2 give numeric(10,2); otherwise an unconstrained numeric is
            // created.
            case Decimal:
                if (field.getLength() == null || field.getLength() < 1
                        || field.getScale() == null || field.getScale() < 0) {
                    sql = fldName + String.format(" numeric");
                } else {
                    sql = fldName + String.format(" numeric(%d,%d)", field.getLength(), field.getScale());
                }
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                // Numeric defaults are written unquoted and only when NumberUtils.isCreatable
                // accepts them; any other default text is silently left out.
                if (field.getDefaultValue() != null
                        && field.getDefaultValue().toString().length() > 0
                        && NumberUtils.isCreatable(field.getDefaultValue().toString())) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Double:
                field.setLength(53);
                field.setScale(null);
                sql = fldName + " float8";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0
                        && NumberUtils.isCreatable(field.getDefaultValue().toString())) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Short:
                field.setLength(16);
                field.setScale(null);
                sql = fldName + " int2";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0
                        && NumberUtils.isCreatable(field.getDefaultValue().toString())) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case String:
                if (field.getLength() == null || field.getLength() < 1) {
                    sql = fldName + String.format(" varchar");
                } else {
                    sql = fldName + String.format(" varchar(%d)", field.getLength());
                }
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                // Unlike the other types, a string default is written even when it is empty,
                // giving DEFAULT ''.
                if (field.getDefaultValue() != null) {
                    sql += " DEFAULT " + quoteLiteral(trimQuotes(field.getDefaultValue().toString(), "'"));
                }
                break;
            case Int:
                field.setLength(32);
                field.setScale(null);
                sql = fldName + " int4";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0
                        && NumberUtils.isCreatable(field.getDefaultValue().toString())) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Long:
                field.setLength(64);
                field.setScale(null);
                sql = fldName + " int8";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0
                        && NumberUtils.isCreatable(field.getDefaultValue().toString())) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Float:
                field.setLength(24);
                field.setScale(null);
                sql = fldName + " float4";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0
                        && NumberUtils.isCreatable(field.getDefaultValue().toString())) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case DateTime:
                // Timestamps are always created with precision 6; the exact text "NULL" gives
                // DEFAULT NULL, while any other default has one outer pair of single quotes
                // removed and is requoted as a literal.
                field.setLength(6);
                field.setScale(null);
                sql = fldName + " timestamp(6)";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    if (!field.getDefaultValue().toString().equals("NULL")) {
                        sql += " DEFAULT " + quoteLiteral(trimQuotes(field.getDefaultValue().toString(), "'"));
                    } else {
                        sql += " DEFAULT NULL";
                    }
                }
                break;
            case Blob:
                // Binary columns take no default; length is set to 0 to mark them unbounded.
                field.setLength(0);
                field.setScale(null);
                sql = fldName + " bytea";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                break;
            case Text:
                field.setLength(0);
                field.setScale(null);
                sql = fldName + " text";
                if (!field.getNullable()) {
                    sql += " NOT NULL";
                }
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT " + quoteLiteral(trimQuotes(field.getDefaultValue().toString(), "'"));
                }
                break;
            // OID and Shape fields reach this branch if passed here, because callers write those
            // columns themselves; any other unmapped type also throws.
            default:
                throw new RuntimeException(field.getName() + "不支持的字段类型：" + field.getFieldType());
        }
        return sql;
    }

    /**
     * 生成带双引号的标识符
     * @param name 名称
     * @return 标识符
     * */
    private String quoteIdentifier(String name) {
        // Embedded double quotes are doubled, e.g. a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 生成带单引号的字符串常量
     * @param value 值
     * @return 字符串常量
     * */
    private String quoteLiteral(String value) {
        // Embedded single quotes are doubled, e.g. it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     *  去掉前后引号
     * @param str 原始字符串
     * @param trimStr 去掉的字符串
     * @return 去掉后的字符串
     * */
    protected String trimQuotes(String str, String trimStr) {
        // Removes at most one leading and one trailing occurrence, e.g. "'abc'" becomes "abc"; a
        // single "'" becomes an empty string because the end check runs on the already trimmed
        // text.
        String trimmedStr = str;
        if (str.startsWith(trimStr)) {
            trimmedStr = str.substring(trimStr.length());
        }
        if (trimmedStr.endsWith(trimStr)) {
            trimmedStr = trimmedStr.substring(0, trimmedStr.length() - trimStr.length());
        }
        return trimmedStr;
    }

    /**
     * 加载空间参考信息
     * @param srid 空间参考码
     * @return 空间参考
     * */
    private ISpatialReferenceSystem loadSpatialRef(int srid){
        // Fallback lookup in spatial_ref_sys for SRIDs the built-in factory does not know; a
        // missing row or query error is logged and null is returned.
        try{
            Object o = queryScalar("select srtext from spatial_ref_sys where srid=?",srid);
            if(o!=null){
                return SpatialReferenceSystemFunc.createSpatialReferenceByWkt(o.toString(),srid);
            }else{
                log.error("spatial_ref_sys中未找对应的空间参考："+srid);
            }
        }catch (Exception ex){
            log.error("spatial_ref_sys查找"+srid+"异常",ex);
        }
        return null;
    }

    /**
     * 获取真实的字段名称
     * @param table 表
     * @param filter 过滤
     * @return 字段名
     * */
    protected String getSelectFields(ITable table,IQueryFilter filter){
       // A null filter or a blank or "*" sub-field list expands to every field, quoting those with
       // a physical name and writing others raw so PostgreSQL folds them to lower case; an
       // explicit list is passed through unchanged.
       if(filter==null
               ||filter.getSubFields()==null
               ||filter.getSubFields().trim().length()==0
               ||filter.getSubFields().trim().equals("*")){
           //所有字段
           List<String> fldList = new ArrayList<>();
           for (IField field : table.getFields()) {
               if(field.getPhysicalName()!=null
                       &&!field.getPhysicalName().isEmpty()){
                   fldList.add(quoteIdentifier(field.getPhysicalName()));
               }else{
                   fldList.add(field.getName());
               }
           }
           return String.join(",",fldList);
       }else{
           //指定字段
           return filter.getSubFields();
       }
    }
    /**
     * 获取where子句，构造过滤条件
     * @param table 数据集
     * @param filter 过滤器
     * @return where语句
     * */
    public String getWhereClause(ITable table, IQueryFilter filter){
        // Returns "" when there is no condition, otherwise text starting with " where ", so
        // callers can append it straight after the FROM clause.
        if (filter == null) {
            return "";
        }
        String where = "";
        if(filter.getWhereClause()!=null
                &&filter.getWhereClause().trim().length()>0){
            where = filter.getWhereClause();
        }

        // The spatial part is added only when the filter carries a geometry; otherwise the
        // attribute clause is used alone.
        if (filter instanceof ISpatialFilter
                &&((ISpatialFilter)filter).getGeometry()!=null) {
            ISpatialFilter sFilter = (ISpatialFilter)filter;
            String geoFld = sFilter.getGeometryField();
            IField shapeField = null;
            int srid = 0;
            if(geoFld==null||geoFld.trim().length()==0){
                // With no field named, a feature class uses its shape field and its own spatial
                // reference; other tables use the first GeometryField. If no field is found, the
                // spatial condition is silently skipped.
                if(table.getType()== GeoDatasetType.FeatureClass){
                    IFeatureClass fc = (IFeatureClass)table;
                    shapeField = table.getFields().findField(fc.getShapeFieldName());
                    if (fc.getSpatialReferenceSystem()!=null){
                        srid = fc.getSpatialReferenceSystem().getSrid();
                    }
                }else{
                    for (IField field: table.getFields()){
                        if (field instanceof GeometryField){
                            shapeField = field;
                            GeometryField sf = (GeometryField)shapeField;
                            if (sf.getSpatialReferenceSystem()!=null){
                                srid = sf.getSpatialReferenceSystem().getSrid();
                            }
                            break;
                        }
                    }
                }
            }else{
                // A named field must exist and be a GeometryField, otherwise an exception is
                // thrown instead of dropping the spatial condition.
                shapeField= table.getFields().findField(geoFld);
                if(shapeField instanceof GeometryField){
                    GeometryField sf = (GeometryField)shapeField;
                    if (sf.getSpatialReferenceSystem()!=null){
                        srid = sf.getSpatialReferenceSystem().getSrid();
                    }
                }else{
                    throw new RuntimeException(geoFld+"几何字段不存在");
                }
            }
            if(shapeField!=null){
                // The attribute clause is wrapped in parentheses before "and", so an OR inside it
                // cannot absorb the spatial condition.
                if (where!=null
                        &&where.trim().length() > 0) {
                    where = String.format("(%s) and ",where);
                }
                // Several relations are joined with OR; Overlaps is written as
                // intersects-and-not-touches, e.g. [Intersects, Overlaps] gives
                // "(ST_Intersects(..) or (ST_Intersects(..) and not ST_Touches(..)))".
                if(sFilter.getSpatialRels()!=null
                        &&sFilter.getSpatialRels().length>0){
                    List<String> sps = new ArrayList<>();
                    for (SpatialRelationType type:sFilter.getSpatialRels()){
                        if (type==SpatialRelationType.Overlaps){
                            String sp1 = spatialPredicate(SpatialRelationType.Intersects,sFilter.getGeometry().toWkt(),srid, shapeField);
                            String sp2 = spatialPredicate(SpatialRelationType.Touches,sFilter.getGeometry().toWkt(),srid, shapeField);
                            sps.add(String.format("(%s and not %s)",sp1,sp2));
                        }else {
                            sps.add(spatialPredicate(type, sFilter.getGeometry().toWkt(), srid, shapeField));
                        }
                    }
                    String sp = String.join(" or ",sps);
                    where +=String.format("(%s)",sp);
                }else {
                    // With a single relation, the same Overlaps rewrite applies, and no extra
                    // outer parentheses are added.
                    if (sFilter.getSpatialRel()==SpatialRelationType.Overlaps){
                        String sp1 = spatialPredicate(SpatialRelationType.Intersects,sFilter.getGeometry().toWkt(),srid, shapeField);
                        String sp2 = spatialPredicate(SpatialRelationType.Touches,sFilter.getGeometry().toWkt(),srid, shapeField);
                        where +=String.format("(%s and not %s)",sp1,sp2);
                    }else {
                        where += spatialPredicate(sFilter.getSpatialRel(), sFilter.getGeometry().toWkt(), srid, shapeField);
                    }
                }
            }
        }
        if (where != null
                &&where.trim().length() > 0) {
            where = " where " + where;
        }
        return where;
    }

    /**
     * 空间过滤条件生成
     * @param spatialRelationType 空间关系
     * @param filterWkt 过滤条件的wkt
     * @param srid 空间参考
     * @param shapeField 空间字段
     * @return where子句
     * */
    private String spatialPredicate(SpatialRelationType spatialRelationType,String filterWkt,int srid,IField shapeField){
        // Emits the function with the filter geometry first and the column second, e.g.
        // "ST_Contains(st_geomfromtext('<wkt>',  4326),  shape)", so Contains selects rows inside
        // the filter shape and Within selects rows containing it.
        String where = "";
        String spatialRel;
        switch (spatialRelationType) {
            case Equals:
                spatialRel = "ST_Equals";
                break;
            case Intersects:
                spatialRel = "ST_Intersects";
                break;
            case Contains:
                spatialRel= "ST_Contains";
                break;
            case Crosses:
                spatialRel = "ST_Crosses";
                break;
            case Disjoint:
                spatialRel = "ST_Disjoint";
                break;
            case Overlaps:
                spatialRel = "ST_Overlaps";
                break;
            case Touches:
                spatialRel = "ST_Touches";
                break;
            case Within:
                spatialRel = "ST_Within";
                break;
            default:
                throw new RuntimeException("不支持的空间关系："+spatialRelationType);
        }
        // A physical column name is quoted so its exact case is used; otherwise the logical name
        // is written raw.
        String shapeFld = shapeField.getName();
        if(shapeField.getPhysicalName()!=null
                &&!shapeField.getPhysicalName().isEmpty()){
            shapeFld = quoteIdentifier(shapeField.getPhysicalName());
        }
        where +=  String.format("%s(st_geomfromtext('%s',  %d),  %s)", spatialRel, filterWkt, srid, shapeFld);
        return where;
    }

    /**
     * 转换为几何对象
     * @param value geometry
     * @return 几何图形
     * */
    protected IGeometry toGeometry(Object value){
        // Accepts WKB bytes, hex WKB text or a driver PGgeometry; null gives null and any other
        // type throws.
        IGeometry geometry=null;
        if (value != null) {
            if (value instanceof byte[]) {
                geometry = GeometryFunc.createGeometry((byte[]) value);
            } else if (value instanceof String) {
                geometry = GeometryFunc.createGeometryFromHex((String) value);
            } else if (value instanceof PGgeometry) {
                PGgeometry pgGeom = (PGgeometry) value;
                // Clearing the SRID on the driver object makes BinaryWriter emit plain WKB without
                // the SRID header, which createGeometry reads; the value passed in is changed in
                // the process.
                pgGeom.getGeometry().setSrid(0);

                geometry = GeometryFunc.createGeometry(new BinaryWriter().writeBinary(pgGeom.getGeometry()));
            } else {
                throw new RuntimeException("不支持的几何对象：" + value.getClass().getName());
            }
        }
        return geometry;
    }

    /**
     * 转换为pg的几何对象
     * @param geometry 几何图形
     * @param srid 空间参考
     * @return geometry
     * */
    protected Object toPgGeometry(IGeometry geometry,int srid){
        // The geometry is encoded as EWKB carrying the SRID and parsed by the driver so it can be
        // bound as a PGgeometry; null or empty geometries give null, which binds as SQL NULL.
        Geometry obj = null;
        if (geometry != null&&!geometry.isEmpty()) {
            BinaryParser parser = new BinaryParser();
            obj = parser.parse(geometry.toEWkb(srid));
            return new PGgeometry(obj);
        }
        return null;
    }

    /**
     * 查询表信息
     * @param schemaName 模式名
     * @param tableName 表名
     * @param ignoreCase 是否忽略大小写
     * @return 表信息
     * */
    protected List<Map<String, Object>> queryTableInfos(String schemaName,String tableName,boolean ignoreCase) {
        // The %s in the template receives the schema and name conditions built below; all_tables
        // keeps the same relation kinds and privilege rule as tableExists and labels each row with
        // a table_type string.
        String tableInfoByNameSqlTemplate =
                "WITH all_tables AS (\n" +
                        " SELECT " +
                        "c.oid as table_oid," +
                        "n.nspname AS table_schema," +
                        "c.relname AS table_name, " +
                        " CASE " +
                        "   WHEN c.relkind = 'r' THEN 'BASE TABLE' " +
                        "   WHEN c.relkind = 'p' THEN 'BASE TABLE' " +  // 分区表展示为 BASE TABLE
                        "   WHEN c.relkind = 'v' THEN 'VIEW' " +
                        "   WHEN c.relkind = 'm' THEN 'MATERIALIZED VIEW' " +
                        "   WHEN c.relkind = 'f' THEN 'FOREIGN' " +        // Foreign Table
                        "   ELSE NULL " +                                  // 未知类型标记为 NULL
                        " END AS table_type " +
                        "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace " +
                        "WHERE c.relkind IN ('r', 'v', 'm', 'f', 'p') " +
                        "AND NOT pg_is_other_temp_schema(n.oid) " +
                        " AND (has_table_privilege(c.oid, 'SELECT') OR pg_has_role(c.relowner, 'USAGE')) " +
                        " AND %s" +
                        ") \n";

        String tableInfoByNameSql;
        // The geometry join is a LEFT JOIN, so tables without geometry still appear with null
        // geometry columns, while a table with two geometry columns appears twice.
        if (postgisEnabled) {
            // Without constraint metadata, dimensions, SRID and type are decoded from each
            // geometry column's type modifier; COALESCE and NULLIF leave a real value as it is and
            // replace null with 2, 0 or GEOMETRY.
            if(!postgisConstraints) {
                // postgis 且无约束时，从pg_attribute查询几何列
                tableInfoByNameSql = tableInfoByNameSqlTemplate +
                        ",geom_cols AS (\n" +
                        " SELECT " +
                        "t.table_schema as f_table_schema, " +
                        "t.table_name as f_table_name, " +
                        "a.attname AS f_geometry_column, " +
                        // coord_dimension
                        "COALESCE(NULLIF(postgis_typmod_dims(a.atttypmod), 2), 2) AS coord_dimension, " +
                        // srid
                        "COALESCE(NULLIF(postgis_typmod_srid(a.atttypmod), 0), 0) AS srid, " +
                        // type
                        "COALESCE(NULLIF(UPPER(postgis_typmod_type(a.atttypmod)), 'GEOMETRY'), 'GEOMETRY') AS type " +
                        "FROM all_tables t " +
                        "JOIN pg_attribute a ON a.attrelid = t.table_oid\n" +
                        "WHERE a.attnum > 0 AND NOT a.attisdropped AND a.atttypid = 'geometry'::regtype) \n" +
                        "SELECT * FROM all_tables t " +
                        "LEFT JOIN geom_cols g ON t.table_schema = g.f_table_schema AND t.table_name = g.f_table_name " +
                        "ORDER BY t.table_name";
            }else{
                // postgis 且有 约束
                tableInfoByNameSql = tableInfoByNameSqlTemplate +
                        "SELECT * FROM all_tables t " +
                        "LEFT JOIN geometry_columns g ON t.table_schema = g.f_table_schema AND t.table_name = g.f_table_name " +
                        "ORDER BY t.table_name";
            }
        } else {
            // 非Postgis 数据库
            tableInfoByNameSql = tableInfoByNameSqlTemplate + " SELECT * FROM all_tables ORDER BY table_name";
        }

        //条件拼接
        String whereClause="";
        List<Object> vs = new ArrayList<>();
        // A given schema is bound as a parameter; otherwise the accessible schemas are inlined as
        // literals with single quotes doubled, and an empty schema list returns no rows without
        // querying.
        if (schemaName!=null){
            whereClause +="n.nspname=?";
            vs.add(schemaName);
        }else{
            List<String> schemas = getSchemaNames();
            if (schemas.size()==0) {
                log.warn(userName + "@" + getJdbcUrl() + " 未查询到模式");
                return new ArrayList<>();
            }else{
                whereClause +="n.nspname IN ("+schemas.stream().map(s -> "'" + s.replace("'", "''") + "'").collect(Collectors.joining(","))+")";
            }
        }
        // The name filter is optional; without it every relation in the chosen schemas is
        // returned.
        if (tableName!=null){
            if (ignoreCase) {
                whereClause+=" AND lower(c.relname)=?";
                vs.add(tableName.toLowerCase());
            } else {
                whereClause+=" AND c.relname=?";
                vs.add(tableName);
            }
        }
        // The condition text replaces %s before the query runs, and the parameters are bound in
        // the order they were added.
        String sql = String.format(tableInfoByNameSql,whereClause);
        return queryList(sql,vs.toArray());
    }

    /**
     * 获取模式下的所有数据集
     * @param schemaName 模式名称
     * @return 数据集
     * */
    private List<IGeoDataset> listDatasets(String schemaName){
        List<IGeoDataset> datasets = new ArrayList<>();

        // Datasets are built without fields to keep the scan cheap; a table that fails to build is
        // logged and skipped so one bad table does not stop the listing.
        List<Map<String,Object>> tbs = queryTableInfos(schemaName,null,false);
        for (Map<String,Object> kv:tbs){
            String schema = kv.get("table_schema").toString();
            String tableName = kv.get("table_name").toString();
            String tbType = kv.get("table_type").toString();
            String name=schema+"."+tableName;
            try {
                if (systemTables.contains(tableName)) {
                    continue;
                }
                IGeoDataset dataset = buildDataset(kv,false);
                if (dataset!=null) {
                    datasets.add(dataset);
                }
            }catch (Exception ex){
                log.error(name+"读取失败",ex);
            }
        }
        return datasets;
    }

    /**
     * 数据类型构造
     * @param kv 关系型映射
     * @return 返回数据集
     * */
    protected IGeoDataset buildDataset(Map<String,Object> kv,boolean loadField){
        // Maps table_type to a dataset class: views and materialized views carry only their names,
        // base and foreign tables become tables or, with PostGIS and a geometry column, feature
        // classes; any other type returns null.
        String schemaName = kv.get("table_schema").toString();
        String tableName = kv.get("table_name").toString();
        String tbType = kv.get("table_type").toString();
        String name=schemaName+"."+tableName;
        if (tbType.equals("VIEW")){
            PgTableView view = new PgTableView(this,tableName,tableName);
            view.setFullName(name);
            return view;
        }else if (tbType.equals("MATERIALIZED VIEW")) {
            PgMaterializedView view = new PgMaterializedView(this,tableName,tableName);
            view.setFullName(name);
            return view;
        }else if (tbType.equals("BASE TABLE")
                ||tbType.equals("FOREIGN")){
            if (postgisEnabled) {
                if (kv.get("f_geometry_column") == null) {
                    PgTable table = new PgTable(this,tableName,tableName);
                    table.setFullName(name);
                    if (loadField) {
                        List<IField> fields = loadFields(schemaName, tableName, table);
                        table.setFields(new Fields(fields));
                    }
                    return table;
                } else {
                    String geoFldName = kv.get("f_geometry_column").toString();
                    // A null geometry type and the type name "GEOMETRY" both become Unknown, which
                    // is then stored as null on the feature class together with the matching
                    // Unknown feature type.
                    String geoType = kv.get("type") == null ? null : kv.get("type").toString();
                    String coordStr = kv.get("coord_dimension").toString();
                    // The SRID is cast directly to Integer, which relies on the catalog column
                    // arriving as an integer.
                    int srid = (Integer) kv.get("srid");
                    GeometryType geometryType = toGeometryType(geoType);
                    FeatureType featureType = FeatureType.getByGeometryType(geometryType);
                    // Coordinate type comes from the type name and dimension count, e.g. dimension
                    // 3 with type "POINTM" gives M and with "POINTZ" gives Z.
                    CoordinateType coordinateType = toCoordinateType(geoType, coordStr);
                    if (featureType == FeatureType.Unknown) featureType = null;
                    if (geometryType == GeometryType.Unknown) geometryType = null;
                    PostgisFeatureClass featureclass = new PostgisFeatureClass(this, tableName, tableName, featureType);
                    featureclass.setFullName(name);
                    featureclass.setGeometryType(geometryType);
                    featureclass.setCoordinateType(coordinateType);
                    featureclass.setShapeFieldName(geoFldName);
                    featureclass.setRealShapeFieldName(geoFldName);
                    featureclass.srid = srid;
                    // Loading fields also decides the OID name: loadFields marks a single-column
                    // primary key as OID, and that field's name becomes the feature class's OID
                    // field.
                    if (loadField) {
                        List<IField> fields = loadFields(schemaName, tableName, featureclass);
                        featureclass.setFields(new Fields(fields));
                        IField oidField = fields.stream().filter(f -> f.getFieldType() == FieldType.OID).findFirst().orElse(null);
                        //设置oid字段名称
                        featureclass.setOidFieldName(oidField == null ? null : oidField.getName());
                    }
                    return featureclass;
                }
            }else{
                PgTable table = new PgTable(this,tableName,tableName);
                table.setFullName(name);
                if (loadField){
                    // Without PostGIS every base or foreign table is a plain table; its OID field
                    // is likewise taken from primary-key detection in loadFields.
                    List<IField> fields = loadFields(schemaName, tableName,table);
                    table.setFields(new Fields(fields));
                    IField oidField = fields.stream().filter(f->f.getFieldType()==FieldType.OID).findFirst().orElse(null);
                    table.setOidFieldName(oidField == null ? null : oidField.getName());
                }
                return table;
            }
        }
        return null;
    }

    /**
     * 数据类型构造
     * @param datasetName 数据集名称
     * @return 返回数据集
     * */
    protected IGeoDataset openDatasetByName(String datasetName){
        // Splits at the first dot only, e.g. "a.b.c" gives schema "a" and table "b.c"; without a
        // dot every accessible schema is searched.
        String tbSql=datasetName;
        String schemaName = null;
        Map<String, Object> kv = null;
        int sIndex = datasetName.indexOf(".");
        if(sIndex > 0) {
            schemaName=datasetName.substring(0,sIndex);
            tbSql=datasetName.substring(sIndex+1);
        }
        // 1. 优先匹配小写表名
        List<Map<String, Object>> tables = queryTableInfos(schemaName, tbSql.toLowerCase(), false);

        // 2. 小写没找到时，忽略大小写匹配
        if (tables.size() == 0) {
            // The first query matches the lowercased name exactly; only when nothing is found is a
            // case-insensitive match tried, so "Roads" can still find a relation created as
            // "ROADS".
            tables = queryTableInfos(schemaName,tbSql,true);
        }
        if (tables.size()>0){
            // 优先找table_name与名称完全一致的记录
            for (Map<String, Object> table : tables) {
                String tableName = table.get("table_name").toString();
                if (tableName.equals(tbSql)) {
                    kv = table;
                    break;
                }
            }
            // 没有完全一致的记录时取第一条
            if (kv == null) {
                kv = tables.get(0);
            }
            return buildDataset(kv,true);
        }else {
            return null;
        }
    }

    /**
     * 获取字段信息
     * @param schema 模式
     * @param tableName 表名
     * @param table 表
     * @return 字段集合
     * */
    protected List<IField> loadFields(String schema,String tableName,ITable table) {
        PreparedStatement statement=null;
        ResultSet rs=null;
        List<IField> fields = new ArrayList<>();
        try {
            // Column rows come from information_schema, and the regclass oid cross join supplies
            // column comments; names are quoted with quote_ident and single quotes doubled so
            // mixed case and quotes in names resolve.
            String columnSql = "with col as(\n" +
                    //数据库字段信息
                    "SELECT v_col.table_schema, v_col.table_name, v_col.ordinal_position, v_col.column_name, v_col.data_type, v_col.udt_name, v_col.is_nullable, v_col.column_default, col_description(t.oid, v_col.ordinal_position) AS column_comment, v_col.character_maximum_length, v_col.numeric_precision, v_col.numeric_scale, v_col.datetime_precision FROM information_schema.columns v_col \n"+
                    //字段属性补充
                    " CROSS JOIN (SELECT (quote_ident('"+schema.replace("'", "''")+"') || '.' || quote_ident('"+tableName.replace("'", "''")+"'))::regclass AS oid) t \n" +
                    "WHERE v_col.table_schema = ? AND v_col.table_name = ?)";
            // Materialized views are not listed in information_schema.columns, so the same columns
            // are rebuilt from pg_attribute, e.g. numeric(10,2) has typmod ((10<<16)|2)+4, giving
            // precision 10 and scale 2 after subtracting 4, and varchar(n) has typmod n+4.
            if(table instanceof ITableMaterializedView){
                //物化视图从系统表查询字段信息
                columnSql = "with col as (\n" +
                        "SELECT\n" +
                        "    n.nspname AS table_schema,\n" +
                        "    c.relname AS table_name,\n" +
                        "    a.attnum AS ordinal_position,\n" +
                        "    a.attname AS column_name,\n" +
                        "    CASE WHEN t.typtype = 'd' \n" +
                        "        THEN CASE WHEN bt.typelem <> 0 AND bt.typlen = -1 THEN 'ARRAY'::text WHEN nbt.nspname = 'pg_catalog'::name THEN format_type(t.typbasetype, NULL) ELSE 'USER-DEFINED'::text END\n" +
                        "        ELSE CASE WHEN t.typelem <> 0 AND t.typlen = -1 THEN 'ARRAY'::text WHEN nt.nspname = 'pg_catalog'::name THEN format_type(a.atttypid, NULL) ELSE 'USER-DEFINED'::text END\n" +
                        "    END AS data_type,\n" +
                        "    CASE WHEN t.typtype = 'd' THEN bt.typname ELSE t.typname END AS udt_name,\n" +
                        "    CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END AS is_nullable,\n" +
                        "    pg_get_expr(d.adbin, d.adrelid) AS column_default,\n" +
                        "    col_description(c.oid, a.attnum) AS column_comment,\n" +
                        "    CASE WHEN t.typname IN ('varchar', 'bpchar', 'nvarchar2', 'varchar2') AND a.atttypmod > 0 THEN (a.atttypmod - 4) ELSE NULL\n" +
                        "    END AS character_maximum_length,\n" +
                        "    CASE WHEN t.typname = 'numeric' THEN CASE WHEN a.atttypmod = -1 THEN NULL ELSE ((a.atttypmod - 4) >> 16) & 65535 END\n" +
                        "        WHEN t.typname = 'int2' THEN 16 WHEN t.typname = 'int4' THEN 32 WHEN t.typname = 'int8' THEN 64\n" +
                        "        WHEN t.typname = 'float4' THEN 24 WHEN t.typname = 'float8' THEN 53 ELSE NULL\n" +
                        "    END AS numeric_precision,\n" +
                        "    CASE WHEN t.typname = 'numeric' THEN CASE WHEN a.atttypmod = -1 THEN NULL ELSE (a.atttypmod - 4) & 65535 END ELSE NULL\n" +
                        "    END AS numeric_scale,\n" +
                        "    CASE WHEN t.typname IN ('timestamp', 'timestamptz', 'time', 'timetz') THEN CASE WHEN a.atttypmod >= 0 THEN a.atttypmod ELSE 6 END\n" +
                        "    WHEN t.typname = 'date' THEN 0 ELSE NULL\n" +
                        "    END AS datetime_precision\n" +
                        "FROM pg_attribute a\n" +
                        "JOIN pg_class c ON a.attrelid = c.oid\n" +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid\n" +
                        "JOIN pg_type t ON a.atttypid = t.oid\n" +
                        "LEFT JOIN pg_attrdef d ON d.adrelid = c.oid AND d.adnum = a.attnum\n" +
                        "LEFT JOIN pg_type bt ON t.typtype = 'd' AND bt.oid = t.typbasetype\n" +
                        "LEFT JOIN pg_namespace nbt ON bt.typnamespace = nbt.oid\n" +
                        "LEFT JOIN pg_namespace nt ON t.typnamespace = nt.oid\n" +
                        "WHERE a.attnum > 0 AND NOT a.attisdropped\n" +
                        "    AND n.nspname = ? AND c.relname = ?)";
            }
            // With PostGIS, each column is left-joined to geometry_columns to pick up its
            // dimension, SRID and geometry type; rows stay in column order.
            if (!postgisEnabled) {
                //非Postgis 数据库
                columnSql+="select col.* from col ORDER BY ordinal_position";
            }else{
                columnSql+="select col.*, geo_col.coord_dimension, geo_col.srid, geo_col.type AS geometry_type from col LEFT JOIN geometry_columns geo_col ON col.table_schema=geo_col.f_table_schema and col.table_name=geo_col.f_table_name and col.column_name=geo_col.f_geometry_column \n ORDER BY ordinal_position";
            }

            // The constants are ResultSet.TYPE_FORWARD_ONLY and CONCUR_READ_ONLY; schema and table
            // are bound to the two placeholders of the col CTE.
            statement = getConnection().prepareStatement(columnSql, 1003, 1007);
            statement.setObject(1, schema);
            statement.setObject(2, tableName);
            rs = statement.executeQuery();
            while (rs.next()) {
                Field field =null;
                String colName = rs.getString("column_name");
                String remarks = rs.getString("column_comment");
                String colType = rs.getString("data_type");
                // For extension types information_schema reports USER-DEFINED, so the underlying
                // type name such as geometry is used for mapping.
                if (colType!=null&&"USER-DEFINED".equalsIgnoreCase(colType)) {
                    colType = rs.getString("udt_name");
                }
                FieldType fieldType = toFieldType(colType);
                if (fieldType==FieldType.Shape){
                    String strGeoType= rs.getString("geometry_type");
                    // getInt gives 0 for a SQL NULL, so a geometry column missing from
                    // geometry_columns is read as dimension "0", which maps to XY.
                    String strCoordinate= String.valueOf(rs.getInt("coord_dimension"));
                    int srid = rs.getInt("srid");
                    GeometryType geoType = toGeometryType(strGeoType);
                    CoordinateType coType = toCoordinateType(strGeoType,strCoordinate);
                    GeometryField gf = new GeometryField();
                    field=gf;
                    gf.setGeometryType(geoType);
                    gf.setCoordinateType(coType);
                    ISpatialReferenceSystem spRef = null;
                    // A positive SRID is resolved by the built-in factory first and then from
                    // spatial_ref_sys; SRID 0 leaves the field without a spatial reference.
                    if(srid>0) {
                        spRef = SpatialReferenceSystemFunc.createSpatialReference(srid);
                        if(spRef==null) {
                            spRef = loadSpatialRef(srid);
                        }
                    }
                    gf.setSpatialReferenceSystem(spRef);

                    // For the feature class's own shape column, the real column name, coordinate
                    // type and any resolved spatial reference are copied to the class, and a
                    // geometry type already known to the class overrides the field's.
                    if (table instanceof IFeatureClass
                            &&colName.equalsIgnoreCase(((IFeatureClass)table).getShapeFieldName())){
                        PostgisFeatureClass featureClass = (PostgisFeatureClass)table;
                        featureClass.setRealShapeFieldName(colName);
                        featureClass.setCoordinateType(coType);
                        if(spRef!=null) {
                            featureClass.setSpatialReferenceSystem(gf.getSpatialReferenceSystem());
                        }
                        GeometryType gt = featureClass.getGeometryType();
                        if (gt != GeometryType.Unknown) {
                            gf.setGeometryType(gt);
                        }
                    }else{
                        // Other geometry columns with no declared type have their type inferred by
                        // reading one stored row.
                        if (geoType==GeometryType.Unknown) {
                            gf.setGeometryType(queryGeometryType(schema,tableName,"\""+colName.replace("\"", "\"\"")+"\""));
                        }
                    }
                }else {
                    field = new Field();
                }
                field.setFieldType(fieldType);
                field.setName(colName);
                field.setAliasName(remarks == null || remarks.trim().isEmpty() ? colName : remarks);
                // The driver maps the 'YES' and 'NO' text of is_nullable to true and false.
                field.setNullable(rs.getBoolean("is_nullable"));
                field.setPhysicalName(colName);
                Object defObj = rs.getObject("column_default");
                if (defObj!=null) {
                    String strDef = defObj.toString();
                    // Sequence and NULL defaults are dropped; a cast suffix is cut at the last
                    // "::" and outer quotes removed, e.g. "'abc'::character varying" becomes abc,
                    // while a default without a cast, such as 0, is kept unchanged.
                    if(strDef.toUpperCase().startsWith("NEXTVAL")
                            ||strDef.toUpperCase().startsWith("NULL")){
                        defObj=null;
                    }else{
                        int fIndex = strDef.lastIndexOf("::");
                        if(fIndex>0){
                            String space = strDef.substring(0,fIndex);
                            defObj = trimQuotes(space,"'");
                        }
                    }
                }
                field.setDefaultValue(defObj);
                String char_length = rs.getString("character_maximum_length");
                String num_scale = rs.getString("numeric_scale");
                String num_precision = rs.getString("numeric_precision");
                String datetime_precision = rs.getString("datetime_precision");
                // Later non-null values overwrite earlier ones, so a type's numeric or datetime
                // precision wins over character length; a column with none of them gets length 0,
                // e.g. int4 reads precision 32 to match buildColumnDef.
                if (char_length!=null) field.setLength(Integer.valueOf(char_length));
                if (num_precision!=null) field.setLength(Integer.valueOf(num_precision));
                if (datetime_precision!=null) field.setLength(Integer.valueOf(datetime_precision));
                if (field.getLength()==null) field.setLength(0);
                field.setScale(num_scale==null?null:Integer.valueOf(num_scale));
                fields.add(field);
            }
            // Views are skipped; for other tables a single-column primary key is matched by
            // physical name, recorded on the table with its original type, and that field is then
            // retyped as OID.
            if (fields.size() > 0) {
                // 视图不查询主键
                if (!(table instanceof ITableView)) {
                    String pkName = queryPrimaryKey(schema, tableName);
                    if (pkName != null) {
                        for (IField field : fields) {
                            if (field.getPhysicalName().equals(pkName)) {
                                ((PgTable) table).setOidFieldName(field.getPhysicalName());
                                ((PgTable) table).setOidType(field.getFieldType());
                                //设置oid字段类型
                                field.setFieldType(FieldType.OID);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // SQL errors are rethrown with the table name attached, and the result set and
            // statement are closed on both success and failure.
            throw new RuntimeException(schema+"."+tableName+" 查询字段信息失败", ex);
        } finally {
            closeObject(rs);
            closeObject(statement);
        }
        return fields;
    }

    /**
     * 转换字段类型
     * @param strFieldType 字段类型
     * @return 字段类型
     * */
    protected FieldType toFieldType(String strFieldType) {
        //int (int4)	integer	4	整数，范围约 ±21 亿	4字节
        //–2147483648 到 +2147483647
        //bigint (int8)	bigint	8	大范围整数，范围约 ±9.2e18	8字节，适合大数据量
        //–9223372036854775808 到 +9223372036854775807
        //smallint (int2)	smallint	2	小范围整数，范围 ±32K	2字节
        //                                –32768 到 +32767
        String strType = strFieldType.toLowerCase();
        // Branch order matters because most tests are substring checks, e.g. "double precision"
        // reaches Double and "time without time zone" contains "time with" and becomes DateTime;
        // unmatched types are logged and stay Unknown.
        FieldType fieldType = FieldType.Unknown;
        if (strType.equals("smallint")||strType.equals("int2")) {//2字节
            fieldType = FieldType.Short;
        }else if (strType.equals("integer")||strType.equals("int4")) {//4字节
            fieldType = FieldType.Int;
        } else if (strType.equals("bigint")||strType.equals("int8")) {//8字节
            fieldType = FieldType.Long;
        } else if (strType.contains("character")
                ||strType.contains("varchar")
                ||strType.equals("name")) {
            fieldType = FieldType.String;
        } else if (strType.contains("bpchar")) {
            fieldType = FieldType.String;
        } else if (strType.contains("date")) {//日期
            fieldType = FieldType.DateTime;
        } else if (strType.contains("time with")) {//带时区的时间
            fieldType = FieldType.DateTime;
        } else if (strType.contains("timestamp")) {//时间戳
            fieldType = FieldType.DateTime;
        } else if (strType.contains("bytea")) {
            fieldType = FieldType.Blob;
        } else if (strType.equals("real")||strType.equals("float4")) {
            fieldType = FieldType.Float;
        } else if (strType.contains("double")||strType.equals("float8")) {
            fieldType = FieldType.Double;
        } else if (strType.contains("geometry")
                ||strType.contains("point")
                ||strType.contains("line")
                ||strType.contains("polygon")) {
            fieldType = FieldType.Shape;
        } else if (strType.contains("text")) {
            fieldType = FieldType.Text;
        } else if (strType.contains("boolean")) {
            fieldType = FieldType.Boolean;
        } else if (strType.contains("numeric")) {
            fieldType = FieldType.Decimal;
        } else {
            log.error("不支持的字段类型：" + strType);
        }
        return fieldType;
    }

    /**
     * 获取PK信息
     * @param schema 模式
     * @param tableName 表名
     * @return PK信息
     * */
    protected String queryPrimaryKey(String schema,String tableName) {
        // Only a primary key with exactly one column is returned; a composite key yields several
        // rows and therefore null.
        List<Map<String, Object>> pks=
        queryList("SELECT pg_attribute.attname as column_name FROM pg_constraint\n" +
                "INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid\n" +
                "INNER JOIN pg_namespace ON pg_namespace.oid = pg_class.relnamespace\n" +
                "INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid AND pg_attribute.attnum = any(pg_constraint.conkey)\n" +
                "WHERE pg_namespace.nspname=? and pg_class.relname=? AND pg_constraint.contype = 'p'",schema,tableName);
        if (pks!=null&&pks.size() == 1) {
            return pks.get(0).get("column_name").toString();
        }
        return null;
    }
    /**
     * geometryFld must arrive already quoted as an identifier; the type is sampled from one
     * arbitrary row, so an empty table or a query error gives Unknown.
     */
    protected GeometryType queryGeometryType(String schema,String tableName,String geometryFld) {
        try {
            Object value =
                    queryScalar(String.format("select geometrytype(%s)" +
                            " from \"%s\".\"%s\" limit 1" ,geometryFld,schema.replace("\"", "\"\""),tableName.replace("\"", "\"\"")));
            if (value!=null){
                return toGeometryType(value.toString().toUpperCase());
            }
        } catch (Exception ex) {
            log.error(schema+"."+tableName+"."+geometryFld+"获取几何类型异常", ex);
        }
        return GeometryType.Unknown;
    }
    /**
     * "GEOMETRY" and null give Unknown; multi types are tested before their single forms because
     * contains would also match them, e.g. "MULTILINESTRINGZ" gives Polyline and "LINESTRING"
     * gives LineString.
     */
    protected GeometryType toGeometryType(String strGeometryType){
        if ("GEOMETRY".equalsIgnoreCase(strGeometryType)){
            return GeometryType.Unknown;
        }
        if (strGeometryType != null) {
            if (strGeometryType.startsWith("MULTIPOINT")) {
                return GeometryType.MultiPoint;
            } else if(strGeometryType.startsWith("POINT")) {
                return GeometryType.Point;
            } else if(strGeometryType.contains("MULTILINESTRING")){
                return GeometryType.Polyline;
            } else if(strGeometryType.contains("LINESTRING")){
                return GeometryType.LineString;
            } else if(strGeometryType.contains("LINEARRING")){
                return GeometryType.LinearRing;
            } else if(strGeometryType.contains("MULTIPOLYGON")){
                return GeometryType.MultiPolygon;
            } else if(strGeometryType.contains("POLYGON")){
                return GeometryType.Polygon;
            }
        }
        return GeometryType.Unknown;
    }
    protected CoordinateType toCoordinateType(String strGeometryType, String strCoordDimension){
        // Dimension "3" means M when the type name ends in M and Z otherwise, "4" means ZM, and
        // anything else XY; the dimension text must not be null, while a null type name is
        // allowed.
        if (strCoordDimension.equals("3")&&strGeometryType!=null&&strGeometryType.endsWith("M")) {
            return CoordinateType.M;
        }else if (strCoordDimension.equals("3")) {
            return CoordinateType.Z;
        } else if (strCoordDimension.equals("4")) {
            return CoordinateType.ZM;
        } else {
            return CoordinateType.XY;
        }
    }

    /**
     * Holds the result of afterConnected's metadata probing for one user and URL key; its fields
     * are only set inside the computeIfAbsent callback, and each completed probe sets the usable,
     * readable and writable flags explicitly.
     */
    class MetaState{
        boolean metaUsable=true;
        boolean metaReadable=true;
        boolean metaTableCanWrite=true;
        String metaSchema=DEFAULT_SCHEMA;
    }
}
