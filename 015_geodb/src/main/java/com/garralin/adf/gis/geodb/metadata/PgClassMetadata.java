/*
 * Maps registered geodatabase classes to rows of a PostgreSQL metadata table, keyed by class name,
 * and back. ensureMetadataTable prepares a schema: it creates the table or adds its table_name
 * column, then builds two lower-case indexes. The instance methods insert and update write one
 * object's fields, and the static methods look up, list, delete or patch single rows. Every lookup
 * compares lower(class_name) with the lower-cased argument, so names match regardless of case.
 * toClassType and fromClassType translate between GeoDatasetType and the integer kept in
 * class_type, and fromMap rebuilds an object from a row map returned by PgWorkspace queries.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
class PgClassMetadata {
    // 元数据表
    protected static final String metadataTable = "gw_class_metadata";
    /**
     * Column names shared by the CREATE TABLE text, the INSERT and UPDATE statements and fromMap,
     * which reads row maps by these same keys, so renaming one affects all four.
     */
    protected static final String classNameColumn = "class_name";
    protected static final String tableNameColumn = "table_name";
    protected static final String classTypeColumn = "class_type";
    protected static final String featureTypeColumn = "feature_type";
    protected static final String datasetNameColumn = "dataset_name";
    protected static final String aliasNameColumn = "alias_name";
    protected static final String oidNameColumn = "oid_name";
    protected static final String subtypeNameColumn = "subtype_name";
    protected static final String scaleColumn = "scale";
    protected static final String usageColumn = "usage";
    protected static final String reservedColumn = "reserved";

    /**
     * fromClassType reads both this value and 7 as TableView, while toClassType writes 7 for
     * TableView.
     */
    protected static final int tableViewClassType= 9;

    // 图层注册名称
    private String className;
    // 注册表名，视图名
    private String tableName = null;
    // 数据集类型 GeoDatasetType.Value
    private GeoDatasetType datasetType;
    // 要素类型
    private FeatureType featureType = FeatureType.Unknown;
    // 空间图层所在的数据集
    private String datasetName = "";

    /**
     * insert and update write this as is, so a null alias is stored as NULL, whereas null
     * datasetName, oidName and subtypeName are stored as empty strings.
     */
    private String aliasName;
    // objectIdField
    private String oidName = "";
    //子类名称
    private String subtypeName = "";
    // 比例尺
    private Double scale = (double)0;

    private String usage = "";
    //保留字段
    private String reserved = "";

    /**
     * Leaves datasetType null; calling insert or update without setting it throws
     * NullPointerException from the switch in toClassType.
     */
    public PgClassMetadata()
    {
    }

    /**
     * Takes the schema as an argument, while every other method addresses geoWorkspace.metaSchema,
     * so rows are found only if dbSchema names that same schema.
     */
    public static void ensureMetadataTable(PgWorkspace geoWorkspace, String dbSchema) throws SQLException {

        // A missing table is created whole; an existing table is only given the table_name column
        // if it lacks it.
        if(!geoWorkspace.tableExists(dbSchema, metadataTable,false))
        {
            // 42501 is PostgreSQL's insufficient_privilege SQL state, so callers get the same
            // error code the server would raise for the CREATE.
            if(!geoWorkspace.hasSchemaPrivilege(dbSchema, "CREATE"))
                throw new SQLException("permission denied for schema " + dbSchema, "42501");

            StringBuilder sb = new StringBuilder();
            String table = String.format("%s.%s", dbSchema, metadataTable);
            sb.append("CREATE TABLE ").append(table).append(" (\n");
            sb.append(classNameColumn).append(" character varying(128) NOT NULL,\n");
            sb.append(tableNameColumn).append(" character varying(128),\n");
            sb.append(classTypeColumn).append(" int4,\n");
            sb.append(featureTypeColumn).append(" int4,\n");
            sb.append(datasetNameColumn).append(" character varying(128),\n");
            sb.append(aliasNameColumn).append(" character varying(255),\n");
            sb.append(oidNameColumn).append(" character varying(255),\n");
            sb.append(subtypeNameColumn).append(" character varying(64),\n");
            sb.append(scaleColumn).append(" float8,\n");
            sb.append(usageColumn).append(" character varying(64),\n");
            sb.append(reservedColumn).append(" text,\n");
            // class_name is the only NOT NULL column and the primary key, so a second insert with
            // an identical name is rejected by the database.
            sb.append("CONSTRAINT ").append(metadataTable).append("_pkey PRIMARY KEY (class_name))");
            String tableSql = sb.toString();
            geoWorkspace.excuteSql(tableSql);
            log.info(tableSql);
        } else {
            try{
                // Any error while checking or adding the column is logged and swallowed, so the
                // index step below still runs.
                if(!geoWorkspace.columnExists(dbSchema, metadataTable, tableNameColumn))
                {
                    String sql = new StringBuilder()
                            .append("ALTER TABLE ").append(" ")
                            .append(dbSchema).append(".").append(metadataTable)
                            .append("  ADD COLUMN ").append(tableNameColumn).append(" character varying(128)")
                            .toString();
                    geoWorkspace.excuteSql(sql);
                }
            }catch (Exception ex) {
                log.error("创建元数据字段失败：" + ex.getMessage());
            }
        }

        // Both indexes are on lower(...) to serve the lower(class_name)=? predicates used by the
        // lookups; relationExists is checked first so repeated calls do not try to recreate them,
        // and failures are only logged.
        try {
            //创建索引
            String indexName = "idx_" + metadataTable;
            if(!geoWorkspace.relationExists(dbSchema, indexName))
            {
                String sql = String.format("CREATE INDEX %s ON %s.%s (lower(%s))",
                        indexName, dbSchema, metadataTable, classNameColumn);
                geoWorkspace.excuteSql(sql);
            }

            indexName = "idx2_" + metadataTable;
            if(!geoWorkspace.relationExists(dbSchema, indexName))
            {
                String sql = String.format("CREATE INDEX %s ON %s.%s (lower(%s))",
                        indexName, dbSchema, metadataTable, datasetNameColumn);
                geoWorkspace.excuteSql(sql);
            }
        } catch (Exception ex) {
            log.error("创建元数据字段索引失败：" + ex.getMessage());
        }
    }

    /**
     * Derives class_type from datasetType, e.g. FeatureClass is stored as 4 and MosaicDataset as
     * 30.
     */
    public void insert(PgWorkspace geoWorkspace) {
        insert(geoWorkspace, toClassType(datasetType));
    }

    /**
     * Binds eleven parameters in the same order as the column list, so the values list below must
     * keep that order.
     */
    public void insert(PgWorkspace geoWorkspace, int meta_class_type) {
        String columns = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                classNameColumn, tableNameColumn, classTypeColumn, featureTypeColumn,
                datasetNameColumn, aliasNameColumn, oidNameColumn, subtypeNameColumn,
                scaleColumn, usageColumn, reservedColumn);

        // 要素类型值为负时存为 99
        int featureTypeValue = featureType.getValue() < 0 ? 99 : featureType.getValue();
        // Targets metaSchema, so ensureMetadataTable must already have been run on that schema.
        String tableName = String.format("%s.%s", geoWorkspace.metaSchema, metadataTable);
        String sql = String.format("INSERT INTO %s (%s) VALUES (?,?,?,?,?,?,?,?,?,?,?)", tableName, columns);

        List<Object> values = new ArrayList<>();
        values.add(this.className);
        values.add(this.tableName);
        values.add(meta_class_type);
        values.add(featureTypeValue);
        // Null datasetName, oidName and subtypeName become empty strings, while aliasName, usage
        // and reserved may go in as NULL.
        values.add(this.datasetName == null ? "" : this.datasetName);
        values.add(this.aliasName);
        values.add(this.oidName == null ? "" : this.oidName);
        values.add(this.subtypeName == null ? "" : this.subtypeName);
        values.add(this.scale);
        values.add(this.usage);
        values.add(this.reserved);

        geoWorkspace.excuteSql(sql, values.toArray());
    }

    public boolean update(PgWorkspace geoWorkspace) {
        return update(geoWorkspace, toClassType(datasetType));
    }

    /**
     * Rewrites every column except class_name on the row whose name matches case-insensitively;
     * the lower-cased className is added last to fill the WHERE placeholder.
     */
    public boolean update(PgWorkspace geoWorkspace, int meta_class_type) {
        // 要素类型值为负时存为 99
        int featureTypeValue = featureType.getValue() < 0 ? 99 : featureType.getValue();
        String sqlFormat = "update %s set %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? where lower(%s)=?";
        String tableName = String.format("%s.%s", geoWorkspace.metaSchema, metadataTable);

        String sql = String.format(sqlFormat, tableName, tableNameColumn, classTypeColumn, featureTypeColumn,
                datasetNameColumn, aliasNameColumn, oidNameColumn, subtypeNameColumn,
                scaleColumn, usageColumn, reservedColumn, classNameColumn);

        List<Object> values = new ArrayList<>();
        values.add(this.tableName);
        values.add(meta_class_type);
        values.add(featureTypeValue);
        values.add(this.datasetName == null ? "" : this.datasetName);
        values.add(this.aliasName);
        values.add(this.oidName == null ? "" : this.oidName);
        values.add(this.subtypeName == null ? "" : this.subtypeName);
        values.add(this.scale);
        values.add(this.usage);
        values.add(this.reserved);
        values.add(className.toLowerCase());

        // True only when excuteSql reports at least one affected row, so false means no row
        // matched the name.
        return geoWorkspace.excuteSql(sql, values.toArray()) > 0;
    }

    /**
     * Any exception, including a missing table or a null class_name failing at toLowerCase, is
     * logged and reported as false, so false does not tell an absent class from a failed query.
     */
    public static boolean classExists(PgWorkspace geoWorkspace, String class_name) {
        try{
            String sql = new StringBuilder().append("select ").append(classNameColumn).append(" from ").append(geoWorkspace.metaSchema).append(".").append(metadataTable)
                    .append(" where lower(").append(classNameColumn).append(")=?").toString();
            Object rlt = geoWorkspace.queryScalar(sql, class_name.toLowerCase());
            return rlt != null;
        }catch (Exception ex) {
            log.error(ex.getMessage(),ex);
            return false;
        }
    }

    /**
     * Unlike classExists, nothing is caught here, so a null class_name throws NullPointerException
     * and query errors propagate; a null map from queryOne yields null.
     */
    public static PgClassMetadata findByName(PgWorkspace geoWorkspace, String class_name) {
        String sql = String.format("select * from %s where lower(%s)=?",
                geoWorkspace.metaSchema + "." +  metadataTable, classNameColumn);
        Map<String, Object> map = geoWorkspace.queryOne(sql, class_name.toLowerCase());
        if(map == null)
            return null;
        return fromMap(map);
    }

    /**
     * Returns an empty list, never null, when queryList yields null.
     */
    public static List<PgClassMetadata> findAll(PgWorkspace geoWorkspace) {
        List<PgClassMetadata> metas = new ArrayList<>();
        String sql = String.format("select * from %s", geoWorkspace.metaSchema + "." + metadataTable);

        List<Map<String, Object>> maps = geoWorkspace.queryList(sql);
        if(maps == null)
            return metas;

        for (Map<String, Object> map : maps) {
            PgClassMetadata meta = fromMap(map);
            metas.add(meta);
        }
        return metas;
    }

    /**
     * Numeric columns are read through toString and parsed, so any numeric JDBC type works, e.g. a
     * float8 scale of 1000.0 parses to 1000.0; class_type, feature_type and scale must be non-null
     * in the row or the toString call throws. An unrecognized class_type becomes
     * GeoDatasetType.Unknown instead of failing.
     */
    private static PgClassMetadata fromMap(Map<String, Object> metaMap) {
        PgClassMetadata metaClass = new PgClassMetadata();
        metaClass.className = (String)metaMap.get(classNameColumn);
        metaClass.tableName = (String)metaMap.get(tableNameColumn);
        metaClass.datasetType = fromClassType(Integer.valueOf(metaMap.get(classTypeColumn).toString()));
        metaClass.featureType = FeatureType.getByValue(Integer.valueOf(metaMap.get(featureTypeColumn).toString()));
        metaClass.datasetName = (String)metaMap.get(datasetNameColumn);
        metaClass.aliasName = (String)metaMap.get(aliasNameColumn);
        metaClass.oidName = (String)metaMap.get(oidNameColumn);
        metaClass.subtypeName = (String)metaMap.get(subtypeNameColumn);
        metaClass.scale = Double.valueOf(metaMap.get(scaleColumn).toString());
        metaClass.usage = (String)metaMap.get(usageColumn);
        metaClass.reserved = (String)metaMap.get(reservedColumn);

        return metaClass;
    }

    /**
     * Returns null both when no row matches and when the row's reserved column is NULL.
     */
    public static String queryReserved(PgWorkspace geoWorkspace, String class_name) {
        String sqlFormat = "select %s from %s where lower(%s)=?";
        String sql = String.format(sqlFormat, reservedColumn, geoWorkspace.metaSchema + "." +  metadataTable, classNameColumn);
        Object scalar = geoWorkspace.queryScalar(sql, class_name.toLowerCase());
        return scalar == null ? null : scalar.toString();
    }

    /**
     * Removes every row whose name matches case-insensitively; nothing reports whether any row
     * existed.
     */
    public static void deleteByName(PgWorkspace geoWorkspace, String class_name) {
        String sqlFormat = "delete from %s where lower(%s)=?";
        String sql = String.format(sqlFormat, geoWorkspace.metaSchema + "." +  metadataTable, classNameColumn);
        geoWorkspace.excuteSql(sql, class_name.toLowerCase());
    }

    /**
     * Changes only alias_name; true when at least one row was updated.
     */
    public static boolean updateAliasName(PgWorkspace geoWorkspace, String class_name, String newAliasName) {
        String sqlFormat = "update %s set %s=? where lower(%s)=?";
        String sql = String.format(sqlFormat, geoWorkspace.metaSchema + "." +  metadataTable, aliasNameColumn, classNameColumn);

        return geoWorkspace.excuteSql(sql, newAliasName, class_name.toLowerCase()) > 0;
    }


    public static boolean updateReserved(PgWorkspace geoWorkspace, String class_name, String info) {
        String sqlFormat = "update %s set %s=? where lower(%s)=?";
        String sql = String.format(sqlFormat, geoWorkspace.metaSchema + "." +  metadataTable, reservedColumn, classNameColumn);

        // PostgreSQL text values cannot hold the NUL character, so any are stripped before
        // binding; a null info throws NullPointerException here.
        String retInfo = info.replace("\0", "");
        return geoWorkspace.excuteSql(sql, retInfo, class_name.toLowerCase()) > 0;
    }

    /**
     * Any type not listed, such as Unknown, throws IllegalStateException, and a null argument
     * throws NullPointerException from the switch, so insert and update fail before any SQL runs.
     */
    protected static int toClassType(GeoDatasetType datasetType) {
        int count = 0;

        switch (datasetType) {

            case Table:
                count = 8;
                break;
            case TableView:
                count = 7;
                break;
            case FeatureDataset:
                count = 3;
                break;
            case FeatureClass:
                count = 4;
                break;
            case MosaicDataset:
                count = 30;
                break;
            case GroupDataset:
                count = 201;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + datasetType);
        }
        return count;
    }

    /**
     * Inverse of toClassType, except that 9 is also read as TableView and any unlisted number,
     * such as 0, falls through to Unknown instead of throwing.
     */
    protected static GeoDatasetType fromClassType(int class_type) {
        GeoDatasetType result;
        result = GeoDatasetType.Unknown;
        switch(class_type)
        {
            case 8:
                result = GeoDatasetType.Table;
                break;
            case 9:
            case 7:
                result = GeoDatasetType.TableView;
                break;
            case 3:
                result = GeoDatasetType.FeatureDataset;
                break;
            case 4:
                result = GeoDatasetType.FeatureClass;
                break;
            case 30:
                result = GeoDatasetType.MosaicDataset;
                break;
            case 201:
                result = GeoDatasetType.GroupDataset;
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        return "PgWorkspaceMetaClass(class_name=" + className + ", table_name=" + tableName + ", class_type=" + datasetType
                + ", feature_type=" + featureType + ", dataset_name=" + datasetName + ", alias_name=" + aliasName
                + ", oid_name=" + oidName + ", subtype_name=" + subtypeName + ", scale=" + scale + ", usage=" + usage
                + ", reserved=" + reserved + ")";
    }
}
