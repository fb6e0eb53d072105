/*
 * Reads an Oracle schema as GIS datasets and turns query filters into Oracle SQL. Listing or
 * opening a dataset combines two sources: the schema's own tables, primary keys and mdsys geometry
 * metadata, and, when afterConnected found the sde item tables, the sde item rows and their XML
 * documents. Names, parent datasets, geometry kinds and coordinate systems are cut out of that XML
 * as plain text. The resulting OracleFeatureDataset, OracleFeatureClass and OracleTable objects
 * get this workspace passed to them. The workspace also provides the pieces queries need: field
 * lists, select lists, where clauses, CLOB text and geometry conversion.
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
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.geodb.oracle.OracleWorkspaceFactory;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.io.BufferedReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import oracle.jdbc.internal.OracleStruct;
import oracle.spatial.util.WKB;
import oracle.sql.STRUCT;

/**
 * The SQL text fields end in a space or newline and carry no ORDER BY, so callers append either an
 * ORDER BY or an extra "and ..." condition with a bind parameter. sdeItemsSql is built from
 * userName during field initialization, which runs after the superclass constructor returns, so it
 * depends on that constructor having set userName. userTablesSql returns F_OID as the table's
 * primary key columns joined by commas, so a two-column key yields a value such as A,B.
 */
public class OracleWorkspace extends JdbcWorkspace {

    /**
     * Sde 元数据表是否存在
     */
    private boolean sdeAvailable = false;

    /**
     * 读取sde图层信息的sql
     */
    private final String sdeItemsSql = "SELECT typ.NAME as type,ii.NAME,ii.PATH,tt.CONFIG_KEYWORD,tt.ROWID_COLUMN as F_OID,sg.COLUMN_NAME,sg.SRID,ii.DATASETSUBTYPE2 as GEOMETRYTYPE,dd.XML_DOC_VAL\n" +
            "FROM sde.GDB_ITEMS ii\n" +
            "join sde.gdb_itemtypes typ on typ.uuid=ii.type\n" +
            "join sde.SDE_XML_DOC1 dd on ii.definition=dd.sde_xml_id\n" +
            "left join sde.TABLE_REGISTRY tt on tt.OWNER||'.'||tt.TABLE_NAME=ii.PHYSICALNAME\n" +
            "left join sde.ST_GEOMETRY_COLUMNS sg on sg.OWNER||'.'||sg.TABLE_NAME=ii.PHYSICALNAME\n" +
            "where upper(ii.NAME) like '" + userName.toUpperCase() +".%'\n" +
            "and upper(ii.physicalname) NOT LIKE '%%_CSL' AND upper(ii.physicalname) NOT LIKE '%%_BND' ";

    /**
     * 读取空间数据元数据的sql
     */
    private final String geoMetadataSql = "select meta.*,tt.F_OID from mdsys.user_sdo_geom_metadata meta left join " +
            "(select col.TABLE_NAME,(listagg(col.COLUMN_NAME,',') within group (order by rownum)) as F_OID from user_constraints con,user_cons_columns col " +
            "where con.constraint_name=col.constraint_name and con.constraint_type='P' group by col.table_name) tt on meta.TABLE_NAME=tt.table_name ";

    /**
     * 读取oracle用户表的sql
     */
    private final String userTablesSql = "select user_tables.TABLE_NAME,tt.F_OID,geo_meta.TABLE_NAME as geo_table_name,geo_meta.COLUMN_NAME,geo_meta.SRID,geo_meta.DIMINFO from user_tables\n" +
            "    left join\n" +
            "        (select col.TABLE_NAME,(listagg(col.COLUMN_NAME,',') within group (order by rownum)) as F_OID from user_constraints con,user_cons_columns col\n" +
            "        where con.constraint_name=col.constraint_name and con.constraint_type='P' group by col.table_name) tt\n" +
            "        on user_tables.TABLE_NAME=tt.table_name\n" +
            "    left join mdsys.user_sdo_geom_metadata geo_meta on geo_meta.TABLE_NAME=user_tables.TABLE_NAME\n" +
            "where user_tables.TABLE_NAME not like '%$%' and user_tables.TABLE_NAME not like 'KEYSET_%' and user_tables.TABLE_NAME not like 'AMD_%' and (F_OID is null or F_OID not like '%SDE_STATE_ID%') ";

    static {
        // Runs once when the class is loaded, before any workspace can be built, while holding the
        // LicenseCheck class lock so it cannot overlap with other code synchronizing on that
        // class.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    /**
     * The Oracle validation query and a fetch size of 100 rows are assigned after super(...), so
     * they are in place when construction finishes whatever the superclass defaults are.
     */
    public OracleWorkspace(IWorkspaceFactory workspaceFactory, String url, String userName, String password, Map<String, String> options) {
        super(workspaceFactory, url, userName, password, options);
        this.workspaceFactory = workspaceFactory;
        this.poolValidationQuery = "SELECT 1 FROM DUAL";
        this.queryFetchSize = 100;
    }

    /**
     * Variant for a caller-supplied Connection, taking no password; it applies the same Oracle
     * validation query and fetch size as the other constructor.
     */
    public OracleWorkspace(IWorkspaceFactory workspaceFactory,Connection connection, String url, String userName, Map<String, String> options) {
        super(workspaceFactory,connection,url,userName,options);
        this.workspaceFactory = workspaceFactory;
        this.poolValidationQuery = "SELECT 1 FROM DUAL";
        this.queryFetchSize = 100;
    }

    @Override
    public String getDriverClassName() {
        return "oracle.jdbc.OracleDriver";
    }

    @Override
    public String getJdbcUrl() {
        // Prefixes the stored url with the thin-driver scheme, so host:1521/ORCL becomes
        // jdbc:oracle:thin:@host:1521/ORCL; url must already be in a form the thin driver accepts
        // after the @.
        return String.format("jdbc:oracle:thin:@%s", url);
    }

    @Override
    public IFeatureWorkspace clone() {
        // Builds a new workspace through a fresh OracleWorkspaceFactory from the stored url, user
        // name, password and options instead of copying this object, so no field of this instance,
        // sdeAvailable included, is carried over.
        return new OracleWorkspaceFactory().openWorkspace(url, userName, password, options);
    }

    @Override
    public void afterConnected() {
        //判断是否存在sde元数据表
        try {
            // Probes the sde item table with a one-row query. Any failure, such as the sde schema
            // or its grants being absent, leaves sdeAvailable false. Until this method has run,
            // sdeAvailable is false and every lookup uses user_tables and mdsys metadata only.
            queryScalar("select 1 from sde.GDB_ITEMS where rownum <=1");
            sdeAvailable = true;
        } catch (Exception ex) {
            sdeAvailable = false;
        }
    }

    /**
     * 返回数据集信息（包含数据集层级关系）
     * 1.查询sde元数据信息（如果存在）
     * 2.查询数据库用户表信息，并通过用户表名找到sde元数据（如果存在）
     * @return List<IGeoDataset>数据集信息列表
     */
    @Override
    public List<IGeoDataset> getDatasets() {
        // Rebuilt from the database on every call; nothing is cached, so each call runs the
        // metadata queries again.
        return loadDatasets();
    }

    @Override
    public List<IGeoDataset> getDatasets(GeoDatasetType... eTypes) {
        // A null array returns every top-level dataset, while an empty array matches nothing and
        // gives an empty list. Filtering applies to the top-level list only, so feature classes
        // nested in a feature dataset are never matched on their own.
        List<IGeoDataset> datasets = getDatasets();
        if (eTypes == null) {
            return datasets;
        } else {
            List<GeoDatasetType> list = Arrays.asList(eTypes);
            return datasets.stream().filter(d -> list.contains(d.getType())).collect(Collectors.toList());
        }
    }

    @Override
    public List<String> getDatasetNames(GeoDatasetType eType) {
        return null;
    }

    @Override
    public boolean datasetExist(String name) {
        // Delegates to tableExists, so only tables of the connected user count and the comparison
        // uses the upper-cased name.
        return tableExists(name);
    }

    @Override
    public IGeoDataset openGeoDataset(String name) {
        // Returns null when neither a feature dataset nor a user table of that name is found.
        return loadDataset(name);
    }

    @Override
    public ICursor excuteQuerySql(String sql) {
        // Query execution is handed to OracleCursor, which receives this workspace together with
        // the raw SQL text.
        return new OracleCursor(this, sql);
    }

    @Override
    public ICursor excuteQuerySql(String sql, Object... args) {
        return new OracleCursor(this, sql, args);
    }

    @Override
    public void synchronize() {

    }

    @Override
    public void synchronizeDataset(String datasetName) {

    }

    @Override
    public IFeatureDataset openFeatureDataset(String name) {
        // Returns null rather than throwing when the name resolves to a feature class, a plain
        // table or nothing.
        IGeoDataset geoDataset = openGeoDataset(name);
        if(geoDataset instanceof IFeatureDataset){
            return (IFeatureDataset) geoDataset;
        }
        return null;
    }

    /**
     * Datasets can only be read from existing tables and sde metadata. This method and the other
     * create methods throw UnsupportedOperationException, and so do the methods for table views,
     * mosaic datasets and group datasets.
     */
    @Override
    public IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem spatialReferenceSystem) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IFeatureClass openFeatureClass(String name) {
        // Returns null when the name resolves to a feature dataset, a plain table or nothing.
        IGeoDataset geoDataset = openGeoDataset(name);
        if(geoDataset instanceof IFeatureClass){
            return (IFeatureClass) geoDataset;
        }
        return null;
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType, String shapeFieldName, String subtypeName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public ITable openTable(String name) {
        // A missing table gives null, since casting null succeeds; unlike openFeatureClass there
        // is no instanceof check before the cast.
        return (ITable) openGeoDataset(name);
    }

    @Override
    public ITable createTable(String name, IFields fields) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public ITableView openTableView(String name) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public ITableView createTableView(String name, String createViewSql) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IMosaicDataset createMosaicDataset(String name, IFields fields, ISpatialReferenceSystem spatialReferenceSystem, int nBandCount, PixelDataType nPixelDataType) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IGroupDataset createGroupDataset(String name, String aliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public IGroupDataset openGroupDataset(String name) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    protected boolean tableExists(String tableName) {
        // Requires an open connection and throws otherwise. The name is upper-cased before the
        // lookup, so only names stored in upper case in user_tables can match.
        if (connection != null) {
            Object t = super.queryScalar("select t.table_name from user_tables t where t.table_name =?", tableName.toUpperCase());
            if (t != null)
                return true;
            return false;
        } else {
            throw new RuntimeException("连接未打开！");
        }
    }

    /**
     * 读取元数据，构建数据集
     * @return
     */
    private List<IGeoDataset> loadDatasets(){
        // Works in three stages: sde feature datasets, then one dataset per user table, then
        // nesting and sorting. The order matters because linkSubDatasets needs the feature
        // datasets already in the list before it can attach children to them.
        List<IGeoDataset> allDatasets = new ArrayList<>();

        //查询全部的sde元数据，构建FeatureDataset
        List<Map<String, Object>> sdeMetaDataList = null;
        // An error while reading sde metadata is only logged and the method continues with user
        // tables. sdeMetaDataList may then stay null, in which case no table is matched to an sde
        // item.
        try {
            if (sdeAvailable) {
                // Rows come back ordered by PATH. Only rows of type Feature Dataset become objects
                // here; the whole list is kept for matching to user tables below.
                sdeMetaDataList = queryList(sdeItemsSql + "order by PATH");
                for (Map<String, Object> sdeMeta : sdeMetaDataList) {
                    if (sdeMeta.get("TYPE").toString().equals("Feature Dataset")) {
                        OracleFeatureDataset fd = buildFeatureDataset(sdeMeta);
                        // buildFeatureDataset returns null when the item's XML has no coordinate
                        // system text, and such a dataset is left out of the list.
                        if (fd != null)
                            allDatasets.add(fd);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("读取sde元数据表失败", ex);
        }

        //查询全部用户表
        List<Map<String, Object>> userTableList = queryList(userTablesSql + "ORDER BY user_tables.TABLE_NAME");

        //构建全部IGeoDataset
        for (Map<String, Object> tableMetaDataMap : userTableList) {
            String tableName = tableMetaDataMap.get("TABLE_NAME").toString();
            Map<String, Object> sdeMetaData = null;
            //查找sde元数据
            if (sdeMetaDataList != null) {
                // Matches by qualified name: for user GIS and table ROADS it looks for an sde NAME
                // equal to GIS.ROADS, ignoring case. Tables without such an item get null and are
                // classified from user_tables alone.
                sdeMetaData = sdeMetaDataList.stream()
                        .filter(d -> d.get("NAME").toString().equalsIgnoreCase(userName.toUpperCase() + "." + tableName))
                        .findFirst().orElse(null);
            }

            //构建IGeoDataset
            IGeoDataset geoDataset = buildGeoDataset(tableMetaDataMap, sdeMetaData);
            // Null comes back for sde items of an unrecognised type and for feature classes whose
            // metadata could not be parsed; these tables are skipped.
            if (geoDataset != null)
                allDatasets.add(geoDataset);
        }

        //链接子集数据，返回设置了FeatureDataset的datasets
        allDatasets = linkSubDatasets(allDatasets);

        //排序
        allDatasets.sort(Comparator.comparingInt(d -> d.getType().getValue()));
        return allDatasets;
    }

    /**
     * 加载单个数据集
     * @param datasetName 数据集名称
     * @return 单个数据集元数据
     */
    private IGeoDataset loadDataset(String datasetName){
        //名称统一转为大写
        String upperName = datasetName.toUpperCase();
        //查询sde元数据
        Map<String, Object> sdeMetaData = null;
        // Looks up the sde item by its qualified upper-case name, e.g. GIS.ROADS for user gis and
        // name roads. If the item is a feature dataset, the method returns from inside this block.
        // Otherwise the row found is reused below to build the table or feature class.
        try {
            if (sdeAvailable) {
                sdeMetaData = firstOrNull(queryList(sdeItemsSql + " and upper(ii.NAME)=?", userName.toUpperCase() + "." + upperName));
                if (sdeMetaData != null && sdeMetaData.get("TYPE").toString().equals("Feature Dataset")) {
                    OracleFeatureDataset featureDataset = buildFeatureDataset(sdeMetaData);
                    if (featureDataset != null) {
                        //如果是FeatureDataset，需要读取并设置子数据
                        String featureDatasetName = sdeMetaData.get("NAME").toString();
                        // Children are the items whose PATH is a backslash, the dataset's full
                        // name, another backslash and more. For GIS.TRANSPORT the pattern is
                        // \GIS.TRANSPORT\%, which matches \GIS.TRANSPORT\GIS.ROADS.
                        List<Map<String, Object>> subSdeMetaDataList = queryList(sdeItemsSql + " and ii.PATH like ?", "\\" + featureDatasetName + "\\%");
                        if (subSdeMetaDataList != null && subSdeMetaDataList.size() > 0) {
                            List<IGeoDataset> subFcs = new ArrayList<>();
                            for (Map<String, Object> subSdeMeta : subSdeMetaDataList) {
                                // Strips the user prefix and its dot, so GIS.ROADS becomes ROADS,
                                // then fetches that table's user_tables row; items without a
                                // matching user table are skipped.
                                String tableName = subSdeMeta.get("NAME").toString().substring(userName.length() + 1);
                                //读取该表的元数据
                                Map<String, Object> subTableMeta = firstOrNull(queryList(userTablesSql + "and user_tables.TABLE_NAME=? ", tableName.toUpperCase()));
                                if (subTableMeta != null) {
                                    IGeoDataset geoDataset = buildGeoDataset(subTableMeta, subSdeMeta);
                                    if (geoDataset != null) {
                                        subFcs.add(geoDataset);
                                    }
                                }
                            }
                            // setSubsets runs only when the path query returned at least one row.
                            featureDataset.setSubsets(subFcs);
                            if (subFcs.size() > 0) {
                                // The feature dataset's spatial reference is replaced by that of
                                // its first child, overriding the one parsed from the dataset's
                                // own XML.
                                featureDataset.setSpatialReferenceSystem(((OracleFeatureClass) subFcs.get(0)).getSpatialReferenceSystem());
                            }
                        }
                    }
                    // Returns here even when buildFeatureDataset gave null, so a feature dataset
                    // without coordinate system text yields null instead of falling through to the
                    // user table lookup.
                    return featureDataset;
                }
            }
        } catch (Exception ex) {
            // On any sde error the method falls through to the user table lookup; sdeMetaData then
            // holds whatever was read before the failure, possibly null.
            log.error(datasetName + "读取sde元数据表失败", ex);
        }

        //查询该表的元数据
        Map<String, Object> tableMetaData = firstOrNull(queryList(userTablesSql + "and user_tables.TABLE_NAME=? ", upperName));
        if (tableMetaData == null) {
            return null;
        }
        //构建IGeoDataset
        return buildGeoDataset(tableMetaData, sdeMetaData);
    }

    private Map<String, Object> firstOrNull(List<Map<String, Object>> list) {
        // Used on query results so that an empty result becomes null instead of an index error.
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    /**
     * 链接子集数据，返回设置了FeatureDataset
     * @param allDatasets 所有数据集列表
     */
    private List<IGeoDataset> linkSubDatasets(List<IGeoDataset> allDatasets) {
        // Splits the datasets in one pass: those with a non-empty parent name are grouped under
        // that name, and the rest form the result. A group whose parent is not a feature dataset
        // in the result is never attached, so its members are dropped from the returned list.
        List<IGeoDataset> result = new ArrayList<>();
        Map<String, List<IGeoDataset>> subDatasetMap = new HashMap<>();
        allDatasets.forEach(d -> {
            //完成分组
            if (d.getParentDatasetName() != null && d.getParentDatasetName().length() > 0) {
                //子图层
                if (!subDatasetMap.containsKey(d.getParentDatasetName())) {
                    subDatasetMap.put(d.getParentDatasetName(), new ArrayList<>());
                }
                subDatasetMap.get(d.getParentDatasetName()).add(d);
            } else {
                //非子图层
                result.add(d);
            }
        });

        //设置子图层
        for (IGeoDataset d : result) {
            if (d.getType() == GeoDatasetType.FeatureDataset) {
                if (subDatasetMap.containsKey(d.getName())) {
                    //将子集数据赋予图层集
                    ((OracleFeatureDataset) d).setSubsets(Collections.unmodifiableList(subDatasetMap.get(d.getName())));
                    if(d.getSubsets().size()>0)
                        ((OracleFeatureDataset) d).setSpatialReferenceSystem(((OracleFeatureClass)d.getSubsets().get(0)).getSpatialReferenceSystem());
                }
            }
        }
        return result;
    }

    /**
     * 构建FeatureDataset
     *
     * @param sdeMeta sde_xml元数据
     * @return FeatureDataset
     */
    private OracleFeatureDataset buildFeatureDataset(Map<String, Object> sdeMeta) {
        // The item NAME is qualified by the owner, so removing the user name and its dot turns
        // GIS.TRANSPORT into TRANSPORT. That is also the parent name derived for its children. The
        // XML definition must yield coordinate system text, or no dataset is built.
        String datasetName = sdeMeta.get("NAME").toString().substring(userName.length() + 1);

        //空间参考
        String xmlDoc = readClob((Clob) sdeMeta.get("XML_DOC_VAL"));
        String spatialDesc = extractCoordinateSystemText(xmlDoc);

        if (spatialDesc != null && spatialDesc.length() > 0) {
            ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(spatialDesc);
            return new OracleFeatureDataset(this, datasetName, datasetName, srs);
        }
        return null;
    }

    /**
     * 构建多态元图层
     *
     * @param metaDataMap      user_tables元数据
     * @param sdeMetaDataTable sde_xml元数据
     * @return 多态元图层
     */
    private IGeoDataset buildGeoDataset(Map<String, Object> metaDataMap, Map<String, Object> sdeMetaDataTable) {
        // Decision order: a row in mdsys geometry metadata makes a feature class. Without one, the
        // sde item type picks between a table and a feature class, and any other sde type gives
        // null. With no sde item at all, the table is treated as a plain table.
        if (metaDataMap.get("GEO_TABLE_NAME") != null) {
            //拥有空间列，创建FeatureClass
            return buildFeatureClass(metaDataMap, sdeMetaDataTable);
        } else {
            if (sdeMetaDataTable != null) {
                String type = sdeMetaDataTable.get("TYPE").toString();
                if ("Table".equalsIgnoreCase(type)) {
                    //创建Table
                    return buildTable(metaDataMap);
                } else if ("Feature Class".equalsIgnoreCase(type)) {
                    //没有空间元数据，但sde中说是 Feature Class
                    return buildFeatureClass(metaDataMap, sdeMetaDataTable);
                } else {
                    //Unknown
                    return null;
                }
            } else {
                //看不出区别了，都是普通数据表
                return buildTable(metaDataMap);
            }
        }
    }

    /**
     * 构建FeatureClass
     *
     * @param metaDataTable    user_tables元数据
     * @param sdeMetaDataTable sde_items元数据
     * @return FeatureClass
     */
    private IGeoDataset buildFeatureClass(Map<String, Object> metaDataTable, Map<String, Object> sdeMetaDataTable) {
        // The user_tables and mdsys row supplies the defaults. The sde item, when present, can
        // override the shape column, SRID, OID field, display name and parent, and can add
        // coordinate system text.
        String tableName = metaDataTable.get("TABLE_NAME").toString();
        try {
            String datasetName = tableName;
            // COLUMN_NAME and SRID are null for tables without mdsys geometry metadata, and F_OID
            // is the comma-joined primary key or null.
            String shapeField = metaDataTable.get("COLUMN_NAME") == null ? null : metaDataTable.get("COLUMN_NAME").toString();
            String oidField = metaDataTable.get("F_OID") == null ? null : metaDataTable.get("F_OID").toString();
            Integer srid = metaDataTable.get("SRID") == null ? null : Integer.valueOf(metaDataTable.get("SRID").toString());
            String parentDatasetName = null;
            String coordinateSystem = null;
            // The geometry column kind defaults to SDO_GEOMETRY and changes only through the sde
            // CONFIG_KEYWORD. It later decides both the select list and the spatial SQL used for
            // this class.
            String sdeGeometryColumn = "SDO_GEOMETRY";
            CoordinateType eCoordType = CoordinateType.XY;
            FeatureType eFeatureType = FeatureType.Unknown;
            GeometryType eGeoType = GeometryType.Unknown;

            if (sdeMetaDataTable != null) {
                String xmlDoc = readClob((Clob) sdeMetaDataTable.get("XML_DOC_VAL"));
                //从sde元数据读取GeometryType
                eGeoType = toSdeGeometryType(sdeMetaDataTable.get("GEOMETRYTYPE").toString());
                if (sdeMetaDataTable.get("CONFIG_KEYWORD") != null) {
                    //通过sde的CONFIG_KEYWORD字段来读取ST_Geometry字段信息
                    sdeGeometryColumn = sdeMetaDataTable.get("CONFIG_KEYWORD").toString();

                    // Any keyword other than SDO_GEOMETRY is treated as an ST_Geometry layer. The
                    // shape column and SRID must then come from sde.ST_GEOMETRY_COLUMNS, and
                    // without that row the class is not built.
                    if (!sdeGeometryColumn.equalsIgnoreCase("SDO_GEOMETRY")) {
                        if (sdeMetaDataTable.get("COLUMN_NAME") == null) {
                            //说它是ST_Geometry字段，但就是没读取到该字段，兼容
                            log.error(tableName + "未注册的sde图层");
                            return null;
                        }

                        shapeField = sdeMetaDataTable.get("COLUMN_NAME").toString();
                        // This SRID replaces the mdsys value. Coordinate system text parsed from
                        // the XML, when present, still takes precedence over it when the spatial
                        // reference is set below.
                        srid = Integer.valueOf(sdeMetaDataTable.get("SRID").toString());
                        coordinateSystem = extractCoordinateSystemXml(xmlDoc);
                        if(coordinateSystem == null || coordinateSystem.length() == 0){
                            log.error("{} 未读取到空间参考，srid:{},xmlDoc:{}", tableName, srid, xmlDoc);
                        }
                    }
                }

                // The user_tables primary key wins; the row-id column registered in sde is used
                // only when the table has no primary key.
                if (oidField == null) {
                    //sde中注册了标记字段
                    if (sdeMetaDataTable.get("F_OID") != null) {
                        oidField = sdeMetaDataTable.get("F_OID").toString();
                    }
                }

                // The display name comes from the XML's Names entry and falls back to the table
                // name, so datasetName may differ from tableName.
                String datasetNameTmp = parseDatasetName(xmlDoc);
                //读取不到数据集名称，就以表名为数据集名称
                if (datasetNameTmp == null || datasetNameTmp.length() ==0) {
                    datasetNameTmp = tableName;
                }
                datasetName = datasetNameTmp;

                String realName = sdeMetaDataTable.get("NAME").toString();
                //去掉路径开头的分隔符
                String fullName = sdeMetaDataTable.get("PATH").toString().substring(1);
                //存在数据集
                if(!fullName.equals(realName)) {
                    //父数据集
                    parentDatasetName = fullName.substring(userName.length() + 1, fullName.length() - realName.length() - 1);
                }
            }

            //查询用户表的图层类型
            if (eGeoType == GeometryType.Unknown) {
                // Reads the first row's SDO_GTYPE. For 2003, the leading 2 gives XY and the
                // trailing 3 gives Polygon; for 3006 it is Z and Polyline. An empty table returns
                // null and the defaults stay, and a failing query is only logged. When the sde
                // item already supplied the geometry type, this step is skipped and the coordinate
                // type stays XY.
                try{
                    //空间类型
                    Object sdoGtype = queryScalar(String.format("select t.%s.SDO_GTYPE from %s t where rownum=1", shapeField, tableName));
                    if(sdoGtype != null){
                        String type = sdoGtype.toString();
                        //坐标类型
                        if (type.startsWith("2"))
                            eCoordType = CoordinateType.XY;
                        else if (type.startsWith("3"))
                            eCoordType = CoordinateType.Z;
                        else if (type.startsWith("4"))
                            eCoordType = CoordinateType.ZM;

                        //几何类型
                        eGeoType = toGeometryType(type);
                    }
                }catch (Exception ex){
                    log.error(tableName + "查询几何类型异常", ex);
                }
            }
            // The feature type is derived only after both sources for the geometry type have been
            // tried.
            eFeatureType = FeatureType.getByGeometryType(eGeoType);

            //容差
            double tolerance = 0d;
            // DIMINFO is the mdsys SDO_DIM_ARRAY. Only the first dimension element is read, and
            // its fourth attribute, index 3, is the SDO_TOLERANCE. If the first dimension has
            // tolerance 0.005, that value is stored. Tables without mdsys metadata keep 0.
            Array array = (Array) metaDataTable.get("DIMINFO");
            if (array != null && array.getArray() != null) {
                tolerance = ((BigDecimal) ((OracleStruct) ((Object[]) array.getArray())[0]).getObjectArray()[3]).doubleValue();
            }

            OracleFeatureClass featureClass = new OracleFeatureClass(this, tableName, datasetName, eFeatureType);
            featureClass.setGeometryType(eGeoType);
            featureClass.setCoordinateType(eCoordType);
            featureClass.setShapeFieldName(shapeField);
            featureClass.setOidFieldName(oidField);
            featureClass.setParentDatasetName(parentDatasetName);
            featureClass.setTolerance(tolerance);
            // sdoGeometryColumn and srid are written straight to fields. getWhereClause and
            // buildSelectFields read them back to choose between SDO and ST SQL and to get the
            // SRID literal.
            featureClass.sdoGeometryColumn = sdeGeometryColumn;
            featureClass.srid = srid;

            //设置空间参考
            if (coordinateSystem != null && coordinateSystem.length() > 0) {
                ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(coordinateSystem);
                featureClass.setSpatialReferenceSystem(srs);
            } else if (srid != null && srid > 0) {
                ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(srid);
                featureClass.setSpatialReferenceSystem(srs);
            }
            return featureClass;
        }catch (Exception ex){
            log.error(tableName + "元数据解析失败", ex);
            return null;
        }
    }

    /**
     * 构建普通表对象
     *
     * @param tableMetaData 表元数据
     * @return Table对象
     */
    private OracleTable buildTable(Map<String, Object> tableMetaData) {
        // Plain tables use the table name as dataset name and take the primary key columns,
        // comma-joined when composite, as their OID field name.
        String tableName = tableMetaData.get("TABLE_NAME").toString();
        String datasetName = tableName;
        String oidField = tableMetaData.get("F_OID") == null ? null : tableMetaData.get("F_OID").toString();
        OracleTable ncTable = new OracleTable(this, tableName, datasetName);
        ncTable.setOidFieldName(oidField);

        return ncTable;
    }

    /**
     * Builds the field list from user_tab_columns in column order, then applies aliases from the
     * sde XML definition when one exists. The table name is upper-cased before querying, so only
     * upper-case stored names match.
     */
    protected List<IField> loadFields(ITable ncTable) {
        String tableName = ncTable.getName().toUpperCase();
        List<IField> allFields = new ArrayList<>();

        //读取数据表全部字段
        List<Map<String, Object>> oracleFields = queryList("select * from user_tab_columns where table_name=? order by column_id", tableName);
        for (Map<String, Object> oracleField : oracleFields) {
            Field field = null;

            FieldType fieldType = toFieldType(oracleField.get("DATA_TYPE").toString());

            String fieldName = oracleField.get("COLUMN_NAME").toString();

            if (ncTable instanceof IFeatureClass) {
                IFeatureClass fc = (IFeatureClass) ncTable;
                // A GeometryField is used only when the column is the class's shape column and its
                // Oracle type maps to Shape. It copies geometry type, coordinate type and spatial
                // reference from the feature class, so these must already be set on the class.
                if (fieldName.equalsIgnoreCase(fc.getShapeFieldName()) && fieldType == FieldType.Shape) {
                    GeometryField geoField = new GeometryField();
                    geoField.setFieldType(FieldType.Shape);
                    geoField.setGeometryType(fc.getGeometryType());
                    geoField.setCoordinateType(fc.getCoordinateType());
                    geoField.setSpatialReferenceSystem(fc.getSpatialReferenceSystem());
                    field = geoField;
                } else {
                    field = new Field();
                }
            } else {
                field = new Field();
            }

            field.setName(fieldName);
            field.setAliasName(fieldName);
            field.setFieldType(fieldType);
            // NULLABLE holds Y or N in user_tab_columns; any value other than Y is treated as not
            // nullable.
            field.setNullable(oracleField.get("NULLABLE").toString().equalsIgnoreCase("Y"));
            field.setDefaultValue(oracleField.get("DATA_DEFAULT"));

            // DATA_LENGTH is set first; when DATA_PRECISION is present, its value replaces it as
            // the field length.
            if (oracleField.get("DATA_LENGTH") != null)
                field.setLength(Integer.valueOf(oracleField.get("DATA_LENGTH").toString()));
            if (oracleField.get("DATA_SCALE") != null)
                field.setScale(Integer.valueOf(oracleField.get("DATA_SCALE").toString()));
            if (oracleField.get("DATA_PRECISION") != null)
                field.setLength(Integer.valueOf(oracleField.get("DATA_PRECISION").toString()));

            allFields.add(field);

            //设置oid字段
            if (field.getName().equalsIgnoreCase(ncTable.getOidFieldName())) {
                field.setFieldType(FieldType.OID);
            }
        }

        try {
            //读取sde字段别名等元数据
            Object xmlDoc = queryScalar("select dd.XML_DOC_VAL FROM sde.SDE_XML_DOC1 dd join sde.GDB_ITEMS ii on ii.definition=dd.sde_xml_id where ii.PHYSICALNAME=?", userName.toUpperCase() + "." + tableName.toUpperCase());
            if (xmlDoc != null) {
                //key为字段名称，value为字段别名
                Map<String, String> fieldAliases = parseFieldAliases(readClob((Clob) xmlDoc));
                for (IField ifs : allFields) {
                    // Aliases are keyed by upper-case field name, so matching ignores the case of
                    // the column name.
                    if (fieldAliases.containsKey(ifs.getName().toUpperCase())) {
                        ifs.setAliasName(fieldAliases.get(ifs.getName().toUpperCase()));
                    }
                }
            }
        } catch (Exception ex) {
            log.error(tableName + "读取sde元数据表失败", ex);
        }
        return allFields;
    }

    /**
     * oracle SDO_GTYPE转GeometryType
     *
     * @param sdoGeometryType SDO_GTYPE值
     * @return GeometryType
     */
    private GeometryType toGeometryType(String sdoGeometryType) {
        // Only the last digit of the SDO_GTYPE is examined: 2001 is Point, 3002 LineString, 2007
        // MultiPolygon. Values ending in 0, 4, 8 or 9 give Unknown.
        if (sdoGeometryType.endsWith("1")) {
            return GeometryType.Point;
        } else if (sdoGeometryType.endsWith("2")) {
            return GeometryType.LineString;
        } else if (sdoGeometryType.endsWith("3")) {
            return GeometryType.Polygon;
        } else if (sdoGeometryType.endsWith("5")) {
            return GeometryType.MultiPoint;
        } else if (sdoGeometryType.endsWith("6")) {
            return GeometryType.Polyline;
        } else if (sdoGeometryType.endsWith("7")) {
            return GeometryType.MultiPolygon;
        }
        return GeometryType.Unknown;
    }

    /**
     * oracle字段类型转FieldType
     *
     * @param sODataType oracle字段类型
     * @return 系统字段类型
     */
    private FieldType toFieldType(String sODataType) {
        FieldType eType = FieldType.Unknown;
        // NUMBER maps to Double whatever its precision or scale. Only TIMESTAMP(6) is listed, so
        // other TIMESTAMP precisions reach the default branch. Unlisted types are logged and stay
        // Unknown, while ROWID and NROWID give Unknown without a log.
        switch (sODataType) {
            case "VARCHAR2":
            case "CHAR":
            case "NCHAR":
            case "NVARCHAR2":
                eType = FieldType.String;
                break;
            case "NUMBER":
                eType = FieldType.Double;
                break;
            case "LONG":
            case "CLOB":
            case "NCLOB":
                eType = FieldType.Text;
                break;
            case "DECIMAL":
                eType = FieldType.Decimal;
                break;
            case "REAL":
                eType = FieldType.Float;
                break;
            case "FLOAT":
                eType = FieldType.Double;
                break;
            case "INTEGER":
                eType = FieldType.Int;
                break;
            case "DATE":
            case "TIMESTAMP(6)":
                eType = FieldType.DateTime;
                break;
            case "BLOB":
            case "RAW":
            case "LONG RAW":
            case "BFILE":
                eType = FieldType.Blob;
                break;
            // SDO_GEOMETRY falls through to the ST_GEOMETRY case, so both become Shape.
            case "SDO_GEOMETRY":
                //sde
            case "ST_GEOMETRY":
                eType = FieldType.Shape;
                break;
            case "ROWID":
            case "NROWID":
                eType = FieldType.Unknown;
                break;
            default:
                log.error("不支持的字段类型：" + sODataType);
        }
        return eType;
    }

    /**
     * sde字段类型转GeometryType
     *
     * @param sdeGeometryType sde字段类型
     * @return GeometryType
     */
    private GeometryType toSdeGeometryType(String sdeGeometryType) {
        // Maps the sde geometry subtype code read from DATASETSUBTYPE2. Codes not listed give
        // Unknown, which makes buildFeatureClass fall back to reading SDO_GTYPE from the first
        // row.
        switch (sdeGeometryType) {
            case "1":
                return GeometryType.Point;
            case "2":
                return GeometryType.MultiPoint;
            case "3":
                return GeometryType.Polyline;
            case "4":
                return GeometryType.Polygon;
            case "11":
                return GeometryType.LinearRing;
            case "13":
                return GeometryType.LineString;
            default:
                return GeometryType.Unknown;
        }
    }

    /**
     * 从oracle sde doc描述中读取图层名称
     * <sp:eainfo>
     * <typens:Names ; typens:INSDE_DEM_IMAGE ; typens:</typens:Names>
     * </sp:eainfo>
     *
     * @param esriXMLDoc doc描述
     * @return 图层名称
     */
    private String parseDatasetName(String esriXMLDoc) {
        // Takes the text from the Names marker up to the next typens: marker and splits it on
        // semicolons. If there are more than three items, it returns the second one trimmed:
        // typens:Names ; ROADS ; a ; b gives ROADS. Fewer items or a missing marker give null.
        if (esriXMLDoc == null) {
            return null;
        }
        int pos = esriXMLDoc.indexOf("typens:Names");
        if (pos > -1) {
            int pos2 = esriXMLDoc.indexOf("typens:", pos + "typens:Names".length());
            if (pos2 < 0)
                pos2 = esriXMLDoc.length();
            String[] items = esriXMLDoc.substring(pos, pos2).split(";");
            if (items.length > 3)
                return items[1].trim();
        }
        return null;
    }

    /**
     * 从oracle sde doc描述中读取SpatialReferenceSystem定义
     *
     * @param esriXMLDoc doc描述
     * @return 空间参考定义
     */
    private String extractCoordinateSystemXml(String esriXMLDoc) {
        if (esriXMLDoc == null) {
            return null;
        }
        // Skips the header including its semicolon, reads up to the next typens: marker and cuts
        // after the last closing bracket. A space, semicolon, space and quote sequence becomes a
        // plain quote, and the result is trimmed. Without a bracket past index 0, the raw segment
        // is returned untrimmed.
        String sHeader = "typens:GeographicCoordinateSystem ;";
        int pos1 = esriXMLDoc.indexOf(sHeader);
        if (pos1 > -1) {
            pos1 += sHeader.length();
            int pos2 = esriXMLDoc.indexOf("typens:", pos1);
            if (pos2 < 0) {
                pos2 = esriXMLDoc.length();
            }
            String crs = esriXMLDoc.substring(pos1, pos2);
            int pos3 = crs.lastIndexOf("]");
            if (pos3 > 0) {
                crs = crs.substring(0, pos3 + 1).replace(" ; \"", "\"").trim();
            }
            return crs;
        }
        return null;
    }

    /**
     * 从oracle sde doc描述中读取字段定义
     *
     * @param esriXMLDoc doc描述
     * @return 字段别名列表 key=字段名 value=别名
     */
    private Map<String, String> parseFieldAliases(String esriXMLDoc) {
        Map<String, String> fieldAliases = new HashMap<>();
        if (esriXMLDoc == null) {
            return fieldAliases;
        }
        int beginPos = 0;
        int fieldsIndex = 0;
        // Each typens:GPFieldInfoEx marker starts one field entry that runs to the next marker or
        // the end. Split on semicolons, item 1 is the field name and item 2 the alias, so
        // typens:GPFieldInfoEx ; ROAD_NM ; Road name ; x maps ROAD_NM to Road name. An alias
        // starting with esriFieldType that differs from item 3 is replaced by the field name.
        while (esriXMLDoc.indexOf("typens:GPFieldInfoEx", beginPos) != -1) {
            beginPos = esriXMLDoc.indexOf("typens:GPFieldInfoEx", beginPos);
            int endPos = esriXMLDoc.indexOf("typens:GPFieldInfoEx", beginPos + 1);
            String fieldInfoX = "";
            if (endPos == -1)
                fieldInfoX = esriXMLDoc.substring(beginPos);
            else
                fieldInfoX = esriXMLDoc.substring(beginPos, endPos);
            String[] items = fieldInfoX.split(";");
            if (items.length < 3) {
                beginPos++;
                continue;
            }
            String fieldName = items[1].toUpperCase().trim();
            String aliasName = items[2].trim();
            if (aliasName.toLowerCase().startsWith("esrifieldtype") && (!aliasName.equalsIgnoreCase(items[3].trim())))
                aliasName = fieldName;
            fieldAliases.put(fieldName, aliasName);
            // Moving one character past the current marker makes the next indexOf find the
            // following entry. A later entry for the same name overwrites an earlier one.
            beginPos++;
        }
        return fieldAliases;
    }

    /**
     * 从oracle sde doc描述中读取SpatialReferenceSystem定义
     *
     * @param esriXMLDoc doc描述
     * @return 空间参考定义
     */
    private String extractCoordinateSystemText(String esriXMLDoc) {
        if (esriXMLDoc == null) {
            return null;
        }
        // Works like extractCoordinateSystemXml, with three differences: the header has no
        // semicolon, the result is null when no closing bracket exists, and every
        // space-semicolon-space sequence is removed, not only one before a quote.
        int pos1 = esriXMLDoc.indexOf("typens:GeographicCoordinateSystem");
        if (pos1 > -1) {
            int pos2 = esriXMLDoc.indexOf("typens:", pos1 + "typens:GeographicCoordinateSystem".length());
            if (pos2 < 0)
                pos2 = esriXMLDoc.length();
            String crs = esriXMLDoc.substring(pos1 + "typens:GeographicCoordinateSystem".length(), pos2);
            int index3 = crs.lastIndexOf("]");
            if (index3 < 0)
                return null;
            return crs.substring(0, index3 + 1).replace(" ; ", "");
        }
        return null;
    }

    protected String buildSelectFields(ITable table, IQueryFilter queryFilter) {
        // With no filter, or an empty or * subfield list, the text of the table's fields is split
        // on commas. Otherwise the filter's own list is used, unchanged apart from the shape
        // substitution below.
        String[] subFields = (queryFilter == null || queryFilter.getSubFields() == null || queryFilter.getSubFields().trim().length() == 0 || queryFilter.getSubFields().trim().equals("*")) ? table.getFields().toString().split(",") : queryFilter.getSubFields().split(",");

        // For ST_Geometry classes the shape column is selected through sde.st_astext under its own
        // name, so ID,SHAPE becomes ID,sde.st_astext(SHAPE) as SHAPE and the value arrives as
        // text. The name match ignores case but not surrounding spaces.
        if (table instanceof OracleFeatureClass && !"SDO_GEOMETRY".equalsIgnoreCase(((OracleFeatureClass) table).sdoGeometryColumn)) {
            String shapeFieldName = ((OracleFeatureClass) table).getShapeFieldName();
            for (int index = 0; index < subFields.length; index++) {
                if (subFields[index].equalsIgnoreCase(shapeFieldName)) {
                    subFields[index] = String.format("sde.st_astext(%s) as %s", subFields[index], subFields[index]);
                }
            }
        }
        return String.join(",", subFields);
    }

    @Override
    public String getWhereClause(ITable table, IQueryFilter queryFilter) {
        // Returns either an empty string or a clause starting with " where ", so the result can be
        // appended to a SELECT as it is.
        if (queryFilter == null) {
            return "";
        }

        String whereClause = "";
        //属性条件
        if (queryFilter.getWhereClause() != null && queryFilter.getWhereClause().trim().length() > 0) {
            whereClause = queryFilter.getWhereClause();
        }
        //空间条件
        if (queryFilter instanceof ISpatialFilter) {
            ISpatialFilter spatialFilter = (ISpatialFilter) queryFilter;
            if (spatialFilter.getGeometry() != null) {
                String shapeField = spatialFilter.getGeometryField();
                Integer srid = null;
                double tolerance = 0;
                String sdoGeometryColumn = "";

                // SRID and geometry kind come only from an OracleFeatureClass. For other tables
                // the kind stays empty, which buildSpatialClause treats as ST_Geometry, and the
                // SRID stays null.
                if (table instanceof OracleFeatureClass) {
                    OracleFeatureClass featureClass = (OracleFeatureClass) table;
                    if (shapeField == null || shapeField.trim().length() == 0) {
                        shapeField = featureClass.getShapeFieldName();
                    }
                    srid = featureClass.srid;
                    tolerance = featureClass.getTolerance();
                    sdoGeometryColumn = featureClass.sdoGeometryColumn;
                }

                // If no shape field can be found, the spatial part is dropped and only the
                // attribute condition remains.
                if (shapeField != null && shapeField.trim().length() > 0) {
                    if (whereClause != null && whereClause.trim().length() > 0) {
                        // The attribute condition is wrapped in parentheses before "and", so an
                        // "or" inside it cannot escape into the spatial condition.
                        whereClause = String.format("(%s) and ", whereClause);
                    }

                    // Several relations are OR-ed together, each kept whole. Overlaps is always
                    // written as intersects and not touches rather than with a mask of its own.
                    if (spatialFilter.getSpatialRels() != null && spatialFilter.getSpatialRels().length > 0) {
                        //多个空间关系组合成一个查询条件
                        List<String> spatialClauses = new ArrayList<>();
                        for (SpatialRelationType eSpatialRel : spatialFilter.getSpatialRels()) {
                            if (eSpatialRel == SpatialRelationType.Overlaps) {
                                String iSpatialClause = buildSpatialClause(SpatialRelationType.Intersects, spatialFilter.getGeometry().toWkt(), srid, shapeField, sdoGeometryColumn);
                                String iTouchSpatialClause = buildSpatialClause(SpatialRelationType.Touches, spatialFilter.getGeometry().toWkt(), srid, shapeField, sdoGeometryColumn);
                                spatialClauses.add(String.format("(%s and not %s)", iSpatialClause, iTouchSpatialClause));
                            } else {
                                String iSpatialClause = buildSpatialClause(eSpatialRel, spatialFilter.getGeometry().toWkt(), srid, shapeField, sdoGeometryColumn);
                                spatialClauses.add(iSpatialClause);
                            }
                        }
                        whereClause += String.format("(%s)", String.join(" or ", spatialClauses));
                    }
                    //overlap 单独处理
                    else if (spatialFilter.getSpatialRel() == SpatialRelationType.Overlaps) {
                        String iSpatialClause = buildSpatialClause(SpatialRelationType.Intersects, spatialFilter.getGeometry().toWkt(), srid, shapeField, sdoGeometryColumn);
                        String iTouchSpatialClause = buildSpatialClause(SpatialRelationType.Touches, spatialFilter.getGeometry().toWkt(), srid, shapeField, sdoGeometryColumn);

                        whereClause += String.format("(%s and not %s)", iSpatialClause, iTouchSpatialClause);
                    } else {
                        //SpatialRelationType
                        String iSpatialClause = buildSpatialClause(spatialFilter.getSpatialRel(), spatialFilter.getGeometry().toWkt(), srid, shapeField, sdoGeometryColumn);
                        // With NAME='A', Intersects, an SDO class and SRID 4326, the result is:
                        // where (NAME='A') and SDO_RELATE(SHAPE,
                        // SDO_GEOMETRY('WKT',4326),'mask=ANYINTERACT') = 'TRUE'.
                        whereClause += iSpatialClause;
                    }
                }
            }
        }

        // The " where " keyword is added only here, once the attribute and spatial parts have been
        // combined.
        if (whereClause != null && whereClause.trim().length() > 0) {
            whereClause = " where " + whereClause;
        }

        return whereClause;
    }

    /**
     * 构建空间条件
     */
    private String buildSpatialClause(SpatialRelationType eSpatialRel, String wkt, Integer srid, String shapeField, String config_keyword) {
        // SDO_GEOMETRY layers use SDO_RELATE with a mask and compare against 'TRUE'. Every other
        // kind uses the sde ST_ functions and compares against 1. The WKT is embedded as a
        // literal, and the SRID is printed with %d.
        if ("SDO_GEOMETRY".equalsIgnoreCase(config_keyword)) {
            //SDO_GEOMETRY
            String mask;
            switch (eSpatialRel) {
                case Intersects:
                    mask = "mask=ANYINTERACT";
                    break;
                case Contains:
                    mask = "mask=CONTAINS";
                    break;
                case Crosses:
                    mask = "mask=OVERLAPBDYINTERSECT";
                    break;
                case Disjoint:
                    mask = "mask=DISJOINT";
                    break;
                case Equals:
                    mask = "mask=EQUAL";
                    break;
                case Overlaps:
                    mask = "mask=COVERS";
                    break;
                case Touches:
                    mask = "mask=TOUCH";
                    break;
                case Within:
                    mask = "mask=INSIDE";
                    break;
                default:
                    throw new RuntimeException("不支持的空间关系：" + eSpatialRel);
            }
            return String.format("SDO_RELATE(%s, SDO_GEOMETRY('%s',%d),'%s') = 'TRUE'", shapeField, wkt, srid, mask);
        }

        //ST_Geometry
        String mask;
        switch (eSpatialRel) {
            case Intersects:
                mask = "ST_Intersects";
                break;
            case Contains:
                mask = "ST_Contains";
                break;
            case Crosses:
                mask = "ST_Crosses";
                break;
            case Disjoint:
                mask = "ST_Disjoint";
                break;
            case Equals:
                mask = "ST_Equals";
                break;
            case Overlaps:
                mask = "ST_Overlaps";
                break;
            case Touches:
                mask = "ST_Touches";
                break;
            case Within:
                mask = "ST_Within";
                break;
            default:
                throw new RuntimeException("不支持的空间关系：" + eSpatialRel);
        }
        // For Within on an ST layer with SRID 4326 this produces ST_Within(SHAPE,
        // ST_Geometry('WKT',4326)) = 1.
        return String.format("%s(%s, ST_Geometry('%s',%d)) = 1", mask, shapeField, wkt, srid);
    }

    protected Object convertValue(Object obj) {
        // CLOB values are turned into Strings before they are returned; every other value passes
        // through unchanged.
        if (obj instanceof Clob) {
            obj = this.readClob((Clob) obj);
        }
        return obj;
    }

    /**
     * 读取Oracle的Clob字段值
     *
     * @param clob Clob对象
     * @return clob値
     */
    protected String readClob(Clob clob) {
        try {
            if (clob == null)
                return null;
            String ret = "";
            // Reads the character stream in 4096-character chunks until read returns -1. An empty
            // CLOB gives an empty string and a null CLOB gives null. A read failure is logged and
            // also gives null, so callers cannot tell it apart from a null value.
            try (Reader is = clob.getCharacterStream();// 得到流
                 BufferedReader br = new BufferedReader(is)) {
                char[] buf = new char[4096];
                int n = br.read(buf);
                StringBuffer sb = new StringBuffer();
                while (n != -1) {// 执行循环将字符串全部取出付值给StringBuffer由StringBuffer转成STRING
                    sb.append(buf, 0, n);
                    n = br.read(buf);
                }
                ret = sb.toString();
            }
            return ret;
        } catch (Exception ex) {
            log.error("clob读取失败", ex);
            return null;
        }
    }

    @SneakyThrows
    protected IGeometry toGeometry(Object shapeBytes){
        if(shapeBytes == null){
            return null;
        }
        else if (shapeBytes instanceof byte[]) {
            return GeometryFunc.createGeometry((byte[])shapeBytes);
        }
        else if(shapeBytes instanceof Blob){
            return GeometryFunc.createGeometry(blobToBytes((Blob)shapeBytes));
        }else if(shapeBytes instanceof STRUCT){
            byte[] bytes=(new WKB()).fromSTRUCT((STRUCT)shapeBytes);
            if(bytes == null || bytes.length==0){
                return null;
            }
            return GeometryFunc.createGeometry(bytes);
        }else if(shapeBytes instanceof Clob){
            return GeometryFunc.createGeometry(readClob((Clob)shapeBytes));
        }
        else {
            return null;
        }
    }
}
