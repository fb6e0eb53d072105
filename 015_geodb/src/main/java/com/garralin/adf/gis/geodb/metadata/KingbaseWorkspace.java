/*
 * Adapts the PostgreSQL workspace to Kingbase servers: it supplies the kingbase8 driver and URL,
 * excludes Kingbase system schemas, writes geometries as KBobject values and bulk-loads through
 * KingbaseInsertCursorBatch. After a connection opens, afterConnected reads the server's major
 * version; below 12 it marks the workspace legacy and runs its own setup against the sys_-prefixed
 * catalogs. Each catalog-query override checks legacyVersion and either delegates to PgWorkspace
 * or runs an equivalent query on sys_class, sys_namespace and related views, so afterConnected
 * must run before those queries give version-correct results.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.util.HexStrUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.postgresql.KingbaseWorkspaceFactory;
import com.kingbase8.util.KBobject;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class KingbaseWorkspace extends PgWorkspace {

    /**
     * Stays false until afterConnected finds a major version below 12. While false, every override
     * below falls through to the PgWorkspace implementation.
     */
    private boolean legacyVersion = false;

    public KingbaseWorkspace(IWorkspaceFactory workspaceFactory, String url, String userName, String password, Map options) {
        super(workspaceFactory, url, userName, password, options);
        // The inherited systemSchemas gains these names; in the legacy path they are removed from
        // the search schemas and from getSchemaNames results.
        addReservedSchemas();
    }

    public KingbaseWorkspace(IWorkspaceFactory workspaceFactory, Connection connection, String url, String userName, Map options) {
        super(workspaceFactory, connection, url, userName, options);
        addReservedSchemas();
    }

    private void addReservedSchemas() {
        systemSchemas.add("dbms_job");
        systemSchemas.add("dbms_scheduler");
        systemSchemas.add("kdb_schedule");
        systemSchemas.add("perf");
        systemSchemas.add("sys");
        systemSchemas.add("sysaudit");
        systemSchemas.add("sysbulkload");
        systemSchemas.add("sysmac");
    }

    @Override
    public String getDriverClassName() {
        return "com.kingbase8.Driver";
    }

    @Override
    public String getJdbcUrl() {
        String jdbcUrl = "jdbc:kingbase8://" + url;
        if (options != null && options.size() > 0) {
            String temp;
            if (jdbcUrl.contains("?")) temp = jdbcUrl + "&";
            else temp = jdbcUrl + "?";
            jdbcUrl = temp + getConnectOptionsStr();
        }
        return jdbcUrl;
    }

    @Override
    public void afterConnected() {
        try {
            // Reset before probing, so reconnecting to a version 12 or newer server clears an
            // earlier legacy flag. If getMetaData throws, the flag stays false and the PgWorkspace
            // setup runs.
            legacyVersion = false;
            DatabaseMetaData dbmd = connection.getMetaData();
            int versionNum = dbmd.getDatabaseMajorVersion();
            // Example: major version 9 gives legacyVersion true; 12 gives false.
            if (versionNum < 12) legacyVersion = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (!legacyVersion) {
            super.afterConnected();
        } else {
            try {
                // On failure the error is logged and postgisEnabled keeps its previous value.
                postgisEnabled = dataExist("select extname from sys_catalog.sys_extension where extname='postgis'");
            } catch (Exception e) {
                log.error(userName + "@" + getJdbcUrl() + " postgis扩展查询失败", e);
            }

            try {
                // current_schemas(false) lists the effective search path without implicit schemas.
                // The list is cleared only after the query returns, so a failed query leaves the
                // previous searchSchemas intact.
                String sql = "SELECT unnest(current_schemas(false)) AS schema_name";
                List<Map<String, Object>> schemaList = queryList(sql);
                searchSchemas.clear();
                for (Map<String, Object> schemaInfo : schemaList) {
                    String schemaName = schemaInfo.get("schema_name").toString();
                    // Kingbase system schemas are left out of the search path even when they
                    // appear on it.
                    if (!systemSchemas.contains(schemaName)) searchSchemas.add(schemaName);
                }
            } catch (Exception e) {
                log.error(userName + "@" + getJdbcUrl() + " 搜索路径查询失败", e);
            }

            try {
                // The keyword list is computed once per url and reused by later connections. If
                // queryList returns null, an empty list is stored. If the lambda throws,
                // computeIfAbsent stores nothing, so the next connection retries.
                reservedWords.computeIfAbsent(this.url, k -> {
                    String sql = "SELECT word FROM sys_get_keywords() WHERE catcode IN ('R', 'T', 'C')";
                    return Optional.ofNullable(queryList(sql)).orElseGet(ArrayList::new).stream()
                            .map(m -> m.get("word").toString()).collect(Collectors.toList());
                });
            } catch (Exception e) {
                log.error(userName + "@" + getJdbcUrl() + "系统保留字查询失败", e);
            }

            if (useMetaTable) {
                String metaCacheKey = userName + "@" + getJdbcUrl();
                // The state is cached per user and URL, so later workspaces with the same key skip
                // table creation and privilege checks. Failed probes are cached too, because the
                // lambda catches its own exceptions and always returns a state.
                MetaState metaState = metaCache.computeIfAbsent(metaCacheKey, k -> {
                    MetaState state = new MetaState();
                    try {
                        boolean metaTableExist = false;
                        String tempMetaSchema = "public";
                        // The metadata tables are tried first in "public" and, if that fails, in a
                        // schema named after the login user; the first schema that works becomes
                        // the metadata schema.
                        if (metaTable.createMetaTables(tempMetaSchema)) {
                            metaTableExist = true;
                            tempMetaSchema = "public";
                        } else if (metaTable.createMetaTables(userName)) {
                            metaTableExist = true;
                            tempMetaSchema = userName;
                        }

                        if (metaTableExist) {
                            String sql2 = "SELECT has_table_privilege(c.oid, 'SELECT') as can_read," +
                                    "has_table_privilege(c.oid, 'UPDATE')  as can_write " +
                                    "FROM sys_class c " +
                                    "JOIN sys_namespace n ON n.oid = c.relnamespace " +
                                    "where n.nspname = ? AND c.relname = ?";
                            // If the privilege query finds no gw_class_metadata row in the chosen
                            // schema, the tables are treated as missing and all flags end up
                            // false.
                            Map<String, Object> metaTableInfo = queryOne(sql2, tempMetaSchema, "gw_class_metadata");
                            if (metaTableInfo != null) {
                                state.metaUsable = true;
                                state.metaSchema = tempMetaSchema;
                                state.metaReadable = Boolean.TRUE.equals(metaTableInfo.get("can_read"));
                                state.metaTableCanWrite = Boolean.TRUE.equals(metaTableInfo.get("can_write"));
                            } else {
                                metaTableExist = false;
                            }
                        }

                        if (!metaTableExist) {
                            state.metaUsable = false;
                            state.metaReadable = false;
                            state.metaTableCanWrite = false;
                        }

                    } catch (Exception e) {
                        log.error(k + " 元数据表初始化失败", e);
                        state.metaUsable = false;
                        state.metaReadable = false;
                        state.metaTableCanWrite = false;
                    }
                    log.info("init meta:{} {},{},{},{}", k, state.metaSchema, state.metaUsable, state.metaReadable, state.metaTableCanWrite);
                    return state;
                });

                // Only a usable cached state supplies metaSchema and the write flag. Otherwise
                // useMetaTable is switched off for this instance only, not for others sharing the
                // cache entry.
                if (metaState.metaUsable) {
                    metaTableCanWrite = metaState.metaTableCanWrite;
                    metaSchema = metaState.metaSchema;
                } else {
                    useMetaTable = false;
                    metaTableCanWrite = false;
                }
            } else {
                metaTableCanWrite = false;
            }
        }
    }

    @Override
    public IFeatureWorkspace clone() {
        // Uses a new KingbaseWorkspaceFactory rather than the stored workspaceFactory, opened with
        // the stored url, user, password and options.
        return new KingbaseWorkspaceFactory().openWorkspace(url, userName, password, options);
    }

    @Override
    public List<String> getDatabaseNames() {
        if (legacyVersion) {
            // Lists databases that are not templates and allow connections, in name order.
            String sql = "select datname from sys_database where datistemplate='f' and datallowconn='t' order by datname";
            return queryList(sql).stream().map(m -> m.get("datname").toString()).collect(Collectors.toList());
        } else return super.getDatabaseNames();
    }

    @Override
    public List<String> getSchemaNames() {
        if (legacyVersion) {
            // Keeps schemas the current user can use, drops names starting with sys or SYS, and
            // sorts the current schema first (it gets -1 while others sort by oid). removeAll then
            // drops the remaining Kingbase system schemas, such as perf and dbms_job, which the
            // prefix test misses.
            String sql = "select nspname as schema_name from sys_catalog.sys_namespace N " +
                    "where has_schema_privilege(current_user, nspname, 'USAGE') and nspname not like 'sys%' and nspname not like 'SYS%' " +
                    "order by case when nspname = current_schema then -1::bigint else N.oid::bigint end";
            List<String> schemas = queryList(sql).stream().map(map -> map.get("schema_name").toString()).collect(Collectors.toList());
            schemas.removeAll(systemSchemas);
            return schemas;
        } else return super.getSchemaNames();
    }

    @Override
    protected List<Map<String, Object>> queryTableInfos(String tableSchema, String tableName, boolean ignoreCase) {
        // String.format fills the %s placeholder in the CTE with the schema and name condition, so
        // any literal percent sign added to these templates must be written as %%. Values go as
        // bind arguments, added to args in the same order as the ? placeholders they match.
        if (legacyVersion) {
            // 查询表、视图等关系的基本信息
            String sqlTemplate = "WITH all_tables AS (\n " +
                    "SELECT c.oid as table_oid," +
                    "n.nspname AS table_schema," +
                    "c.relname AS table_name, " +
                    " CASE c.relkind   " +
                    " WHEN 'r' THEN 'BASE TABLE'  " +
                    " WHEN 'p' THEN 'BASE TABLE'  " + //分区表
                    " WHEN 'v' THEN 'VIEW'  " +
                    " WHEN 'm' THEN 'MATERIALIZED VIEW'  " +
                    " WHEN 'f' THEN 'FOREIGN'  " +
                    " ELSE NULL END AS table_type " +
                    "FROM sys_class c " +
                    "JOIN sys_namespace n ON n.oid = c.relnamespace " +
                    "WHERE c.relkind IN ('r', 'v', 'm', 'f', 'p') " + // 包含普通表(r)、视图(v)、物化视图(m)、外部表(f)、分区表(p)
                    "AND NOT sys_is_other_temp_schema(n.oid)  " + // 临时模式检查
                    "AND (has_table_privilege(c.oid, 'SELECT') OR sys_has_role(c.relowner, 'USAGE')) " + // 权限检查
                    " AND %s) \n";

            //同时包含地理对象类型
            String sql;
            // With PostGIS, the LEFT JOIN adds geometry_columns data. A table with two geometry
            // columns gives two rows; a table with none keeps one row with nulls.
            if (postgisEnabled) {
                sql = sqlTemplate + "SELECT * FROM all_tables t " +
                        "LEFT JOIN geometry_columns g ON t.table_schema = g.f_table_schema AND t.table_name = g.f_table_name " +
                        "ORDER BY t.table_name";
            } else {
                sql = sqlTemplate + "SELECT * FROM all_tables ORDER BY table_name";
            }

            List<Object> args = new ArrayList<>();
            String conditionStr;
            String schemaCondition;
            if (tableSchema != null) {
                schemaCondition = "n.nspname=?";
                args.add(tableSchema);
            } else {
                List<String> schemas = getSchemaNames();
                // An empty schema list returns early, because "IN ()" would be invalid SQL.
                if (schemas.size() == 0) {
                    log.warn(userName + "@" + getJdbcUrl() + " 未查询到模式");
                    return new ArrayList<>();
                }
                // Example: schemas [public, gis] with tableName "Roads" and ignoreCase give
                // "n.nspname IN (?,?) AND lower(c.relname)=?" with args [public, gis, roads].
                schemaCondition = "n.nspname IN (" + schemas.stream().map(s -> "?").collect(Collectors.joining(",")) + ")";
                args.addAll(schemas);
            }
            if (tableName != null) {
                if (ignoreCase) {
                    conditionStr = schemaCondition + " AND lower(c.relname)=?";
                    args.add(tableName.toLowerCase());
                } else {
                    conditionStr = schemaCondition + " AND c.relname=?";
                    args.add(tableName);
                }
            } else {
                conditionStr = schemaCondition;
            }

            return queryList(String.format(sql, conditionStr), args.toArray());
        } else return super.queryTableInfos(tableSchema, tableName, ignoreCase);
    }

    @Override
    protected String queryPrimaryKey(String schema, String tableName) {
        if (legacyVersion) {
            String sql = "SELECT sys_attribute.attname as column_name FROM sys_constraint\n" +
                    "INNER JOIN sys_class ON sys_constraint.conrelid = sys_class.oid\n" +
                    "INNER JOIN sys_namespace ON sys_namespace.oid = sys_class.relnamespace\n" +
                    "INNER JOIN sys_attribute ON sys_attribute.attrelid = sys_class.oid AND sys_attribute.attnum = any(sys_constraint.conkey)\n" +
                    "WHERE sys_namespace.nspname=? and sys_class.relname=? AND sys_constraint.contype = 'p'";
            List<Map<String, Object>> result = queryList(sql, schema, tableName);
            // Returns a name only for a single-column primary key. Composite keys and tables
            // without one both give null.
            if (result != null && result.size() == 1) {
                return result.get(0).get("column_name").toString();
            } else return null;
        } else return super.queryPrimaryKey(schema, tableName);
    }

    @Override
    protected boolean tableExists(String schema, String tableName, boolean ignoreCase) {
        if (!legacyVersion) return super.tableExists(schema, tableName, ignoreCase);

        // A null connection throws rather than returning false. A null schema searches every
        // schema the user can see. Only relations the user may select from, or whose owner role
        // the user holds, count as existing.
        if (connection != null) {
            // 包含视图和物化视图
            String queryBase = "SELECT 1 FROM sys_class c " +
                    "JOIN sys_namespace n ON c.relnamespace = n.oid " +
                    "WHERE c.relkind IN ('r', 'v', 'm', 'f', 'p')  " + // 包含普通表(r)、视图(v)、物化视图(m)、外部表(f)、分区表(p)
                    "AND NOT sys_is_other_temp_schema(n.oid) " + // 排除临时模式
                    "AND (has_table_privilege(c.oid, 'SELECT') OR sys_has_role(c.relowner, 'USAGE'))"; // 权限检查

            List<Object> args = new ArrayList<>();
            String wc;
            if (schema != null) {
                wc = " AND n.nspname=?";
                args.add(schema);
            } else wc = "";

            String strQuery;
            if (ignoreCase) {
                strQuery = queryBase + wc + " AND lower(c.relname)=?";
                args.add(tableName.toLowerCase());
            } else {
                strQuery = queryBase + wc + " AND c.relname=?";
                args.add(tableName);
            }
            Object obj = super.queryScalar(strQuery, args.toArray());
            if (obj != null) return true;
        } else {
            throw new RuntimeException("连接未打开！");
        }
        return false;
    }

    @Override
    protected boolean relationExists(String schema, String relName) {
        if (!legacyVersion) return super.relationExists(schema, relName);

        // Unlike tableExists, this matches any relation kind and applies no privilege filter.
        return dataExist("SELECT 1 FROM sys_class c JOIN sys_namespace n ON c.relnamespace = n.oid where n.nspname = ? and relname=?", schema, relName);
    }

    @Override
    protected String queryViewDefinition(String schema, String tableName) {
        if (!legacyVersion) return super.queryViewDefinition(schema, tableName);

        // Only views ('v') and materialized views ('m') match, so a plain table returns null.
        Object obj = queryScalar("SELECT sys_get_viewdef(c.oid) AS definition " +
                "FROM sys_class c " +
                "JOIN sys_namespace n ON n.oid = c.relnamespace " +
                "WHERE c.relkind IN ('v', 'm') " +
                "and n.nspname=? and c.relname=?", schema, tableName);
        return obj != null ? obj.toString() : null;
    }

    @Override
    protected Long queryRowEstimate(String schema, String relName) {
        if (!legacyVersion) return super.queryRowEstimate(schema, relName);

        String sql = "SELECT reltuples FROM sys_class c JOIN sys_namespace n ON c.relnamespace = n.oid WHERE n.nspname = ? AND c.relname = ?";
        Object obj = queryScalar(sql, schema, relName);
        // reltuples is a float estimate parsed through Float and truncated, so "1234.0" becomes
        // 1234. A missing relation gives -1.
        return obj != null ? Float.valueOf(obj.toString()).longValue() : -1;
    }

    @Override
    protected Long queryTotalSize(String schema, String relName) { //包含索引和表文件整体大小
        if (!legacyVersion) return super.queryTotalSize(schema, relName);

        // Example: schema "gis" and relName "Roads" give the text gis."Roads", which is cast to
        // regclass. Only the relation name is quoted and keeps its case. If no row comes back, the
        // result is 0.
        Object obj = queryScalar("select sys_total_relation_size(?::regclass)", schema + ".\"" + relName + "\"");//relName加引号，区分大小写
        return obj != null ? Long.valueOf(obj.toString()) : 0;
    }

    @Override
    protected boolean hasSchemaPrivilege(String schema, String priv) { //判断模式权限
        if (!legacyVersion) return super.hasSchemaPrivilege(schema, priv);

        // The existence check comes first because has_schema_privilege raises an error for an
        // unknown schema; a missing schema yields false instead.
        String sql = "SELECT CASE WHEN EXISTS (SELECT 1 FROM sys_namespace WHERE nspname = ?) " +
                "THEN has_schema_privilege(?, ?) " +
                "ELSE false END AS has_privilege";
        Object obj = queryScalar(sql, schema, schema, priv);
        // Anything other than Boolean TRUE, including null, counts as no privilege.
        return Boolean.TRUE.equals(obj);
    }

    @Override
    protected ICursor createInsertCursor(ITable table) {
        // Bulk inserts go through KingbaseInsertCursorBatch, which loads rows with COPY through
        // the kingbase8 driver.
        return new KingbaseInsertCursorBatch(this, table);
    }

    @SneakyThrows
    @Override
    protected Object toPgGeometry(IGeometry g, int srid) {
        // A null or empty geometry becomes SQL NULL. Any other geometry is sent as hex-encoded
        // EWKB carrying the SRID, wrapped in the kingbase8 driver's KBobject typed "geometry".
        if (g == null || g.isEmpty()) return null;

        KBobject pgObject = new KBobject();
        pgObject.setType("geometry");
        pgObject.setValue(HexStrUtil.bytesToHexStr(g.toEWkb(srid)));
        return pgObject;
    }
}
