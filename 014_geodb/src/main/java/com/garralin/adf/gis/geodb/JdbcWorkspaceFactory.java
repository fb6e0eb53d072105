/*
 * Opens a JdbcWorkspace from a pooled DataSource by borrowing one connection and reading its user
 * name and URL from the JDBC metadata. It then hands the connection to the vendor factory that
 * matches the database type in the URL. The static openWorkspace parses the URL and picks the
 * subclass, and each subclass's protected openWorkspace builds the workspace from the connection.
 * Subclasses can call initPoolParams to copy the pool settings, which the chained setters collect,
 * onto the workspace they build.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.oracle.OracleWorkspaceFactory;
import com.garralin.adf.gis.geodb.postgresql.GaussDBWorkspaceFactory;
import com.garralin.adf.gis.geodb.postgresql.HighgoWorkspaceFactory;
import com.garralin.adf.gis.geodb.postgresql.KingbaseWorkspaceFactory;
import com.garralin.adf.gis.geodb.postgresql.PgWorkspaceFactory;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 抽象工作空间工厂
 */
public abstract class JdbcWorkspaceFactory implements IWorkspaceFactory {

    /**
     * The pool fields stay null until their setters run, and initPoolParams passes them on as they
     * are.
     */
    protected Integer poolMaxActive;

    protected Integer poolInitialSize;

    protected Integer poolMinIdle;

    protected Integer poolMaxWait;

    protected Boolean poolTestOnBorrow;

    protected Boolean useMetaTable;

    @SneakyThrows
    public static JdbcWorkspace openWorkspace(DataSource dataSource){
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            DatabaseMetaData metaData = connection.getMetaData();
            String user = metaData.getUserName();
            String url = metaData.getURL();
            // Cutting off "jdbc:" makes the text before the next colon the vendor name; a URL with
            // no further colon makes substring throw, and the catch closes the connection.
            url = url.substring("jdbc:".length());
            String dbType = url.substring(0, url.indexOf(":"));
            url = url.substring(dbType.length() + 1);
            // options stays null when the URL has no query or an empty one after "?".
            Map<String, String> options = null;
            if (url.contains("?")) {
                int firstIndex = url.indexOf("?");
                String tmpStr = url.substring(firstIndex + 1);
                if (!tmpStr.isEmpty()) {
                    options = new LinkedHashMap<>();
                    String[] parts = tmpStr.split("&");
                    for (String part : parts) {
                        // The limit of 2 keeps any later "=" in the value, so "k=a=b" maps k to
                        // "a=b". A bare key maps to "", and a repeated key keeps its last value.
                        String[] subParts = part.split("=", 2);
                        options.put(subParts[0], subParts.length>1? subParts[1]:"");
                    }
                }
                url = url.substring(0, firstIndex);
            }
            // Drops the "//" authority prefix that PostgreSQL-style URLs carry after the vendor
            // name.
            if(url.startsWith("//")){
                url = url.substring(2);
            }
            String pg_type = "postgresql";
            String oracle_type = "oracle";
            String mysql_type = "mysql";
            String kingbase_type = "kingbase";
            String highgo_type = "highgo";
            String gaussdb_type = "gaussdb";
            String sqlite_type = "sqlite";
            if(dbType.equals(pg_type)){
                return new PgWorkspaceFactory().openWorkspace(connection, url, user, options);
            }else if(dbType.contains(kingbase_type)){
                return new KingbaseWorkspaceFactory().openWorkspace(connection, url, user, options);
            }else if(dbType.equals(oracle_type)){
                // For "jdbc:oracle:thin:@h:1521:orcl" url is "thin:@h:1521:orcl" here and becomes
                // "h:1521:orcl". Without an "@", indexOf gives -1 and the url stays whole.
                int atIndex = url.indexOf("@");
                url = url.substring(atIndex + 1);
                return new OracleWorkspaceFactory().openWorkspace(connection, url, user, options);
            }else if(dbType.equals(highgo_type)){
                return new HighgoWorkspaceFactory().openWorkspace(connection, url, user, options);
            }else if(dbType.equals(gaussdb_type)){
                return new GaussDBWorkspaceFactory().openWorkspace(connection, url, user, options);
            }
            connection.close();
            throw new RuntimeException("不支持的数据源类型：" + dbType);
        } catch (SQLException | RuntimeException throwables) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closeEx) {
                    throwables.addSuppressed(closeEx);
                }
            }
            throw throwables;
        }
    }

    /**
     * 打开jdbc工作空间
     * @param connection DataSource中的jdbc连接
     * @param url jdbc连接key值
     * @param userName jdbc用户名
     * @param options 连接参数
     */
    protected abstract JdbcWorkspace openWorkspace(Connection connection, String url, String userName, Map<String, String> options);

    @Override
    public IFeatureWorkspace createWorkspace(String url, String userName, String password, Map<String, String> options) {
        // Every vendor factory inherits this, so creating a database through this hierarchy always
        // throws.
        throw new UnsupportedOperationException("不支持创建postgresql数据库");
    }

    protected void initPoolParams(JdbcWorkspace jdbcWorkspace){
        jdbcWorkspace.setPoolMaxActive(poolMaxActive);
        jdbcWorkspace.setPoolInitialSize(poolInitialSize);
        jdbcWorkspace.setPoolMinIdle(poolMinIdle);
        jdbcWorkspace.setPoolMaxWait(poolMaxWait);
        jdbcWorkspace.setPoolTestOnBorrow(poolTestOnBorrow);
        // useMetaTable is copied only when it was set, so otherwise the workspace keeps its own
        // value.
        if(useMetaTable != null){
            jdbcWorkspace.setUseMetaTable(useMetaTable);
        }
    }

    public Integer getPoolMaxActive() {
        return poolMaxActive;
    }

    public IWorkspaceFactory setPoolMaxActive(Integer poolMaxActive) {
        this.poolMaxActive = poolMaxActive;
        return this;
    }

    public Integer getPoolInitialSize() {
        return poolInitialSize;
    }

    public IWorkspaceFactory setPoolInitialSize(Integer poolInitialSize) {
        this.poolInitialSize = poolInitialSize;
        return this;
    }

    public Integer getPoolMinIdle() {
        return poolMinIdle;
    }

    public IWorkspaceFactory setPoolMinIdle(Integer poolMinIdle) {
        this.poolMinIdle = poolMinIdle;
        return this;
    }

    public Boolean getPoolTestOnBorrow() {
        return poolTestOnBorrow;
    }

    public Integer getPoolMaxWait() {
        return poolMaxWait;
    }

    public IWorkspaceFactory setPoolMaxWait(Integer poolMaxWait) {
        this.poolMaxWait = poolMaxWait;
        return this;
    }

    public IWorkspaceFactory setPoolTestOnBorrow(Boolean poolTestOnBorrow) {
        this.poolTestOnBorrow = poolTestOnBorrow;
        return this;
    }

    /**
     * The primitive parameter means that once this has been called, useMetaTable is never null
     * again.
     */
    public IWorkspaceFactory setUseMetaTable(boolean useMetaTable) {
        this.useMetaTable = useMetaTable;
        return this;
    }
}
