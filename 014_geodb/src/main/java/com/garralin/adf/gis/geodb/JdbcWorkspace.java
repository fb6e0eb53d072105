/*
 * Opens JDBC connections through Druid pools shared by all instances and runs SQL on one held
 * connection. createConnection looks up a pool in the static map by getConnectionString, builds it
 * once with the pool fields, and borrows a connection; open stores it in the connection field,
 * which every query, update and transaction method then uses. Transactions are tracked by the
 * inTransaction flag together with the connection's auto-commit state. Each query method prepares
 * a forward-only, read-only statement, binds positional arguments and closes the result set and
 * statement before returning. Subclasses provide the driver class name, JDBC URL, where-clause
 * building and the afterConnected hook.
 */
package com.garralin.adf.gis.geodb;

import com.alibaba.druid.pool.DataSourceNotAvailableException;
import com.alibaba.druid.pool.DruidDataSource;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcWorkspace implements IFeatureWorkspace {
    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * 数据源缓存
     */
    private static Map<String, DruidDataSource> dataSources = new ConcurrentHashMap<>();

    /**
     * 数据库连接池配置-最大连接
     */
    protected int poolMaxActive = 200;
    /**
     * 数据库连接池配置-获取连接等待超时的时间
     */
    protected int poolMaxWait = 30000;

    /**
     * 数据库连接池配置-初始化大小
     */
    protected int poolInitialSize = 2;

    /**
     * 数据库连接池配置-最小空闲
     */
    protected int poolMinIdle = 4;

    /**
     * 数据库连接池配置-申请连接的时候执行validationQuery检测连接是否有效
     */
    protected boolean poolTestOnBorrow = true;

    /**
     * 数据库连接池配置-验证使用
     * 如果validationQuery为null，testOnBorrow、testOnReturn、testWhileIdle都不会其作用。
     */
    public String poolValidationQuery = "select 'x'";

    /**
     * Its getName() is the scheme part of getConnectionString, so pools are kept apart per
     * factory.
     */
    protected IWorkspaceFactory workspaceFactory;

    protected String userName;
    protected String password;
    protected String url;
    protected Map options;

    /**
     * The single connection all SQL methods use; it is null before open and after close, and the
     * SQL methods call it without a null check.
     */
    protected Connection connection;
    /**
     * 是否正在事务
     */
    protected boolean inTransaction = false;

    /**
     * 数据库查询超时时间，单位：秒
     */
    protected int queryTimeout = 0;

    /**
     * 数据库查询页大小
     */
    public int queryFetchSize = 1000;

    /**
     * 是否使用元表(对GDB目录有效)
     */
    protected boolean useMetaTable = false;

    /**
     * 是否支持修改元表
     */
    protected boolean metaTableCanWrite = false;

    /**
     * Only stores the credentials; no connection exists until open() borrows one from the pool.
     */
    public JdbcWorkspace(IWorkspaceFactory workspaceFactory, String url, String user, String password, Map options) {
        this.workspaceFactory = workspaceFactory;
        this.userName = user;
        this.password = password;
        this.url = url;
        this.options = options;
    }

    /**
     * Wraps a connection made elsewhere; the password stays null, so if open() must reconnect, the
     * pool key and pool credentials carry a null password.
     */
    public JdbcWorkspace(IWorkspaceFactory workspaceFactory, Connection connection, String url, String userName, Map options) {
        this.workspaceFactory = workspaceFactory;
        this.userName = userName;
        this.password = null;
        this.url = url;
        this.options = options;
        this.connection = connection;
    }

    /**
     * 获取数据库连接对象
     *
     * @return 数据库连接
     */
    public Connection getConnection() {
        return connection;
    }


    /**
     * 创建数据库连接
     *
     * @return Connection
     */
    @SneakyThrows
    protected Connection createConnection() {
        // The pool key includes factory name, user, password, URL and options, so workspaces that
        // differ in any of these get separate pools.
        String cons = getConnectionString();
        DruidDataSource ds = dataSources.get(cons);
        if (ds == null) {
            String url = getJdbcUrl();
            // The pool fields of whichever instance first builds the pool for a key are the ones
            // used; later changes to poolMaxActive and the like on any instance with the same key
            // have no effect.
            ds = getOrCreateDataSource(cons, getDriverClassName(), url, userName, password);
        }
        Connection conn = null;
        try {
            conn = ds.getConnection();
        } catch (DataSourceNotAvailableException e) {
            // 数据源不可用时移出缓存并关闭
            dataSources.remove(cons);
            try {
                ds.close();
            } catch (Exception e1) {
                log.error(this.getJdbcUrl() + "\u6570\u636e\u6e90\u5173\u95ed\u5f02\u5e38", e1);
            }
            throw e;
        }
        return conn;
    }

    private DruidDataSource getOrCreateDataSource(String id, String driverName, String dataBaseUrl, String userName, String userPWD) {
        // computeIfAbsent makes pool creation atomic per key, so concurrent callers with the same
        // connection string share one pool.
        return dataSources.computeIfAbsent(id, k -> {
            DruidDataSource ds;
            if (dataSources.containsKey(id)) {
                ds = dataSources.get(id);
            } else {
                log.info("init dataSource:" + this.userName + "@" + dataBaseUrl);
                ds = new DruidDataSource();
                ds.setDriverClassName(driverName);
                ds.setUrl(dataBaseUrl);
                ds.setUsername(userName);
                ds.setPassword(userPWD);

                // With async init and fail-fast settings, and zero error retries, a failed
                // connection attempt ends the borrow quickly instead of waiting out poolMaxWait.
                ds.setAsyncInit(true);
                ds.setInitialSize(poolInitialSize);
                ds.setMinIdle(poolMinIdle);
                ds.setMaxActive(poolMaxActive);
                ds.setPoolPreparedStatements(true);
                ds.setMaxOpenPreparedStatements(100);
                ds.setMaxWait(poolMaxWait);
                ds.setKeepAlive(true);
                ds.setValidationQuery(poolValidationQuery);
                // Idle connections are checked every 90 seconds; testWhileIdle and keepAlive use
                // poolValidationQuery, so the check depends on that query being set.
                ds.setTimeBetweenEvictionRunsMillis(90 * 1000);
                ds.setTestOnReturn(false);
                ds.setTestOnBorrow(poolTestOnBorrow);
                ds.setTestWhileIdle(true);
                ds.setFailFast(true);
                ds.setBreakAfterAcquireFailure(true);
                ds.setNotFullTimeoutRetryCount(-1);
                ds.setConnectionErrorRetryAttempts(0);

                try {
                    // A failure to add the stat filter is only printed; the pool is still returned
                    // and cached.
                    ds.setFilters("stat");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return ds;
        });
    }

    public abstract String getDriverClassName();

    public abstract String getJdbcUrl();

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Joins each option as key=value with "&", in the map's key order; for {a=1, b=2} the result
     * is "a=1&b=2", and a null or empty map gives "".
     */
    protected String getConnectOptionsStr() {
        String str = "";
        if (options != null && options.size() > 0) {
            List<String> l = new ArrayList<>();
            options.keySet().forEach(k -> {
                l.add(k + "=" + options.get(k));
            });
            str = String.join("&", l);
        }
        return str;
    }

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setQueryFetchSize(int queryFetchSize) {
        this.queryFetchSize = queryFetchSize;
    }

    /**
     * A null argument keeps the current default, so callers can pass optional configuration values
     * as they stand.
     */
    void setPoolMaxActive(Integer poolMaxActive) {
        if (poolMaxActive != null) {
            this.poolMaxActive = poolMaxActive;
        }
    }

    void setPoolInitialSize(Integer poolInitialSize) {
        if (poolInitialSize != null) {
            this.poolInitialSize = poolInitialSize;
        }
    }

    void setPoolMinIdle(Integer poolMinIdle) {
        if (poolMinIdle != null) {
            this.poolMinIdle = poolMinIdle;
        }
    }

    void setPoolMaxWait(Integer poolMaxWait) {
        if (poolMaxWait != null) {
            this.poolMaxWait = poolMaxWait;
        }
    }

    void setPoolTestOnBorrow(Boolean poolTestOnBorrow) {
        if (poolTestOnBorrow != null) {
            this.poolTestOnBorrow = poolTestOnBorrow;
        }
    }

    public boolean getUseMetaTable() {
        return useMetaTable;
    }

    public void setUseMetaTable(boolean value) {
        useMetaTable = value;
    }

    public boolean getMetaTableCanWrite() {
        return metaTableCanWrite;
    }

    @Override
    public String getConnectionString() {
        String str = String.format("%s://%s:%s@%s", workspaceFactory.getName(), userName, password, url);
        if (options != null && options.size() > 0) {
            // If the URL already holds a query string the options are appended with "&" instead of
            // a second "?".
            if (str.contains("?")) {
                str += "&";
            } else {
                str += "?";
            }
            str += getConnectOptionsStr();
        }
        return str;
    }

    @Override
    public IWorkspaceFactory getWorkspaceFactory() {
        return workspaceFactory;
    }

    @Override
    public boolean getOpened() {
        // Reports false for a missing connection, a closed one, or one whose state cannot be read.
        if (connection == null) {
            return false;
        }
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            log.error("\u67e5\u770b\u6570\u636e\u5e93\u8fde\u63a5\u5f02\u5e38", e);
        }
        return false;
    }

    /**
     * 链接数据库
     */
    @Override
    public boolean open() {
        boolean connected = false;

        // An open connection is reused; a closed one, or one whose isClosed() throws, is replaced
        // with a new pooled connection.
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connected = true;
                } else {
                    connection = createConnection();
                    connected = connection != null;
                }
            } catch (SQLException e) {
                log.error("\u6570\u636e\u5e93\u91cd\u65b0\u8fde\u63a5\u5f02\u5e38", e);
                connection = createConnection();
                connected = connection != null;
            }
        } else {
            connection = createConnection();
            connected = connection != null;
        }

        //连接成功后的操作
        if (connected) {
            afterConnected();
        }
        return connected;
    }

    /**
     * 连接成功后的操作
     */
    protected void afterConnected() {

    }

    /**
     * 关闭数据库连接
     */
    @Override
    public void close() {
        // For a pooled connection, close() hands it back to the Druid pool.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            // Clearing the field in finally means getOpened() reports false and the next open()
            // borrows a new connection even if close() threw.
            connection = null;
        }
    }

    /**
     * 克隆工作空间对象，不支持
     */
    @SneakyThrows
    @Override
    public IFeatureWorkspace clone() {
        // SneakyThrows lets the checked CloneNotSupportedException escape a method that declares
        // none; every call fails.
        throw new CloneNotSupportedException();
    }

    @Override
    public boolean getInTransaction() {
        boolean b = false;
        try {
            if (connection == null) {
                return false;
            }
            // Both the flag and disabled auto-commit must hold, so auto-commit turned back on by
            // other code also ends the reported transaction; a failing getAutoCommit is logged and
            // reads as false.
            b = this.inTransaction && !connection.getAutoCommit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return b;
    }

    @SneakyThrows
    @Override
    public void beginTransaction() {
        // With no connection the call does nothing and inTransaction stays false.
        if (connection != null) {
            if (getInTransaction()) {
                // Throws when a transaction is already active, because a second begin would
                // otherwise silently join the first.
                throw new RuntimeException("\u4e0d\u80fd\u5d4c\u5957\u4e8b\u52a1\uff01");
            }
            connection.setAutoCommit(false);
            this.inTransaction = true;
        }
    }

    @SneakyThrows
    @Override
    public void commitTransaction() {
        // Only a missing connection is checked here, not inTransaction; afterwards auto-commit is
        // back on and the flag cleared, so a new beginTransaction is allowed.
        if (connection == null) {
            throw new RuntimeException("\u4e8b\u52a1\u672a\u5f00\u542f");
        }

        connection.commit();
        connection.setAutoCommit(true);
        this.inTransaction = false;
    }

    @SneakyThrows
    @Override
    public void rollbackTransaction() {
        // Unlike commit, rollback requires an active transaction as getInTransaction defines it.
        if (!getInTransaction()) {
            throw new RuntimeException("\u4e8b\u52a1\u672a\u5f00\u542f");
        }

        connection.rollback();
        connection.setAutoCommit(true);
        this.inTransaction = false;
    }

    @SneakyThrows
    @Override
    public int excuteSql(String sql) {
        int i;
        PreparedStatement pstmt = null;
        try {
            // The statement is prepared directly on the connection rather than through
            // prepareStatement, so queryTimeout is not applied to updates.
            pstmt = connection.prepareStatement(sql);
            // Returns the driver's update count, which is 0 for statements such as DDL.
            i = pstmt.executeUpdate();
        } catch (SQLException se) {
            // 处理 JDBC 错误
            log.error(String.format("\u6267\u884csql\u5f02\u5e38\uff0c%s\uff1a%s", se.getMessage(), sql));
            throw se;
        } finally {
            this.closeObject(pstmt);
        }
        return i;
    }

    @SneakyThrows
    @Override
    public int excuteSql(String sql, Object... args) {
        int i;
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            if (args != null) {
                for (int j = 0; j < args.length; j++) {
                    if (args[j] == null) {
                        // JDBC parameter indexes start at 1, so args[0] binds to the first "?";
                        // null values are bound as SQL NULL with Types.NULL.
                        pstmt.setNull(j + 1, Types.NULL);
                    } else {
                        pstmt.setObject(j + 1, args[j]);
                    }
                }
            }
            i = pstmt.executeUpdate();
        } catch (SQLException se) {
            // 处理 JDBC 错误
            log.error(String.format("\u6267\u884csql\u5f02\u5e38\uff0c%s\uff1a%s", se.getMessage(), sql));
            throw se;
        } finally {
            this.closeObject(pstmt);
        }
        return i;
    }

    @SneakyThrows
    @Override
    public Object queryScalar(String sql, Object... args) {
        Object obj = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = prepareStatement(sql, args);
            rs = pstmt.executeQuery();
            // 获取结果
            if (rs.next()) {
                // Only the first column of the first row is read; the result is null both when no
                // row matches and when that value is NULL.
                obj = rs.getObject(1);
            }
        } catch (SQLException se) {
            // 处理 JDBC 错误
            log.error(String.format("\u6267\u884csql\u5f02\u5e38\uff0c%s\uff1a%s", se.getMessage(), sql));
            throw se;
        } finally {
            this.closeObject(rs);
            this.closeObject(pstmt);
        }
        return obj;
    }

    /**
     * 根据参数把结果集解析成单个Map数据
     *
     * @param sql  sql语句
     * @param args 参数
     */
    @SneakyThrows
    @Override
    public Map<String, Object> queryOne(String sql, Object... args) {
        Map<String, Object> row = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = prepareStatement(sql, args);
            rs = pstmt.executeQuery();
            // Returns null when no row matches; later rows are never read.
            if (rs.next()) {
                row = new HashMap<String, Object>();
                ResultSetMetaData md = rs.getMetaData();
                int columnCount = md.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    // Keys are the driver's column names; two columns with the same name leave
                    // only the later value in the map.
                    row.put(md.getColumnName(i), rs.getObject(i));
                }
            }
        } catch (SQLException se) {
            // 处理 JDBC 错误
            log.error(String.format("\u6267\u884csql\u5f02\u5e38\uff0c%s\uff1a%s", se.getMessage(), sql));
            throw se;
        } finally {
            this.closeObject(rs);
            this.closeObject(pstmt);
        }
        return row;
    }

    /**
     * 根据参数把结果集解析成多个Map数据行 rows:{ {colname1: v1,colname2: v2...},...}
     *
     * @param sql  sql语句
     * @param args 参数
     */
    @SneakyThrows
    @Override
    public List<Map<String, Object>> queryList(String sql, Object... args) {
        List<Map<String, Object>> rows = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The list is created before the query, so a query with no rows returns an empty list
            // rather than null.
            rows = new ArrayList<Map<String, Object>>();
            pstmt = prepareStatement(sql, args);
            rs = pstmt.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            Map<String, Object> row = null;
            while (rs.next()) {
                row = new HashMap<String, Object>();
                for (int i = 1; i <= columnCount; i++) {
                    row.put(md.getColumnName(i), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException se) {
            // 处理 JDBC 错误
            log.error(String.format("\u6267\u884csql\u5f02\u5e38\uff0c%s\uff1a%s", se.getMessage(), sql));
            throw se;
        } finally {
            this.closeObject(rs);
            this.closeObject(pstmt);
        }
        return rows;
    }


    @SneakyThrows
    @Override
    public boolean dataExist(String sql, Object... args) {
        boolean ret = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = prepareStatement(sql, args);
            rs = pstmt.executeQuery();
            // True as soon as one row exists; the rest of the result set is not fetched.
            if (rs.next()) {
                ret = true;
            }
        } catch (SQLException se) {
            // 处理 JDBC 错误
            log.error(String.format("\u6267\u884csql\u5f02\u5e38\uff0c%s\uff1a%s", se.getMessage(), sql));
            throw se;
        } finally {
            this.closeObject(rs);
            this.closeObject(pstmt);
        }
        return ret;
    }

    public abstract String getWhereClause(ITable table, IQueryFilter filter);

    /**
     * 获取数据库服务器时间
     */
    public Timestamp getServerDate() {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Uses standard SQL CURRENT_TIMESTAMP, so it works on any database that supports it
            // without a FROM clause.
            pstmt = prepareStatement("SELECT CURRENT_TIMESTAMP");
            rs = pstmt.executeQuery();
            // 获取结果
            Timestamp ts = null;
            if (rs.next()) {
                ts = rs.getTimestamp(1);
            }
            return ts;
        } catch (SQLException ex) {
            log.error("\u67e5\u8be2\u6570\u636e\u5e93\u65f6\u95f4\u5f02\u5e38", ex);
        } finally {
            this.closeObject(rs);
            this.closeObject(pstmt);
        }
        return null;
    }

    private PreparedStatement prepareStatement(String sql, Object... args) throws SQLException {
        PreparedStatement pstmt;
        // Forward-only, read-only statements let the driver stream rows; all query methods above
        // build their statements here.
        pstmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // A value of 0 or less leaves the driver's default, which for JDBC means no limit.
        if (queryTimeout > 0) {
            pstmt.setQueryTimeout(queryTimeout);
        }
        if (args != null) {
            for (int j = 0; j < args.length; j++) {
                if (args[j] == null) {
                    pstmt.setNull(j + 1, Types.NULL);
                } else {
                    pstmt.setObject(j + 1, args[j]);
                }
            }
        }
        return pstmt;
    }

    /**
     * Accepts any AutoCloseable, so result sets, statements and streams share one null-tolerant
     * close that logs instead of throwing.
     */
    public void closeObject(AutoCloseable pstmt) {
        try {
            if (pstmt != null) {
                pstmt.close();
            }
        } catch (Exception se) {
            log.error(se.getMessage(), se);
        }
    }

    /**
     * 将SQL列类型转换为字段类型
     *
     * @param colType SQL列类型
     * @return 字段类型
     */
    public FieldType convertFieldType(int colType) {
        FieldType fieldType;
        switch (colType) {
            case Types.BIT:
            case Types.BOOLEAN:
                fieldType = FieldType.Boolean;
                break;
            case Types.TINYINT:
                fieldType = FieldType.Byte;
                break;
            case Types.SMALLINT:
                fieldType = FieldType.Short;
                break;
            case Types.BIGINT:
                fieldType = FieldType.Long;
                break;
            case Types.INTEGER:
                fieldType = FieldType.Int;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                fieldType = FieldType.Decimal;
                break;
            case Types.REAL:
                fieldType = FieldType.Float;
                break;
            // JDBC FLOAT is double precision, so it maps to Double, while REAL, single precision,
            // maps to Float.
            case Types.FLOAT:
            case Types.DOUBLE:
                fieldType = FieldType.Double;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                fieldType = FieldType.String;
                break;
            // All date and time kinds, with or without time zone, become DateTime; for example
            // Types.TIME gives DateTime.
            case Types.DATE:
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                fieldType = FieldType.DateTime;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                fieldType = FieldType.Blob;
                break;
            case Types.BLOB:
                fieldType = FieldType.Blob;
                break;
            case Types.CLOB:
                fieldType = FieldType.Text;
                break;
            // Any code not listed, such as Types.ARRAY or Types.OTHER, becomes Unknown.
            default:
                fieldType = FieldType.Unknown;
                break;
        }

        return fieldType;
    }

    public byte[] blobToBytes(Blob blob) throws SQLException, IOException {
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(blob.getBinaryStream());
            // The buffer size is the blob length cast to int.
            byte[] bytes = new byte[(int) blob.length()];// len是blob对象的长度
            int len = bytes.length;
            int offset = 0;
            int read = 0;
            // read() may return fewer bytes than asked, so the loop keeps going until the buffer
            // is full or the stream ends; a 10-byte blob read as 6 then 4 bytes moves offset 0, 6,
            // 10 and stops.
            while (offset < len && (read = is.read(bytes, offset, len - offset)) >= 0) {
                offset += read;
            }
            return bytes;
        } finally {
            closeObject(is);
        }
    }
}
