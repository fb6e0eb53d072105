/*
 * Abstract JDBC workspace that borrows its connection from Druid pools shared by every instance,
 * keyed by the string from getConnectionString(), and runs SQL on that one held connection. open()
 * must come before the query and transaction methods, since they use the connection field
 * directly; close() releases it and clears the field. Transactions switch auto-commit on that same
 * connection. The query helpers bind parameters by position, turn rows into column-name maps, and
 * close statements and result sets in finally blocks; the class also maps JDBC type codes to
 * FieldType and reads blobs into byte arrays.
 */
package com.garralin.adf.gis.geodb;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.pool.GetConnectionTimeoutException;
import com.garralin.adf.gis.geodb.field.FieldType;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RDBMS数据库数据工作区
 */
public abstract class RDBMSWorkspace implements IFeatureWorkspace {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Static, so all instances of every subclass share it; workspaces that produce the same
     * connection string get the same pool. getDataSource is synchronized so that two threads
     * cannot each build a pool for one key.
     */
    private static Map<String, DruidDataSource> dataSources = new ConcurrentHashMap<>();

    /**
     * 用户名密码
     */
    protected String userName, password;
    /**
     * 连接信息
     */
    protected String url;
    /**
     * 连接信息
     */
    protected Map options;
    /**
     * 连接
     */
    protected Connection connection;


    /**
     * 构造函数
     *
     * @param url
     * @param userName
     * @param password
     */
    public RDBMSWorkspace(String url, String userName, String password, Map options) {
        this.userName = userName;
        this.password = password;
        this.url = url;
        this.options = options;
    }


    /**
     * Returns null before open() succeeds and after close().
     */
    public Connection getConnection() {
        return connection;
    }


    /**
     * 获取驱动类名
     */
    protected abstract String getDriverClassName();

    /**
     * 获取jdbcUrl
     */
    protected abstract String getJdbcUrl();

    /**
     * 克隆工作空间，由子类实现
     */
    @Override
    public abstract IFeatureWorkspace clone();


    /**
     * 创建连接
     */
    @SneakyThrows
    protected Connection createConnection() {
        String jdbcUrl = getJdbcUrl();
        //统一连接信息
        String connectionString = getConnectionString();
        // Finds or builds the shared pool for this connection string; jdbcUrl and credentials only
        // matter when the pool is first built for that key.
        DruidDataSource ds = getDataSource(connectionString, getDriverClassName(), jdbcUrl, userName, password);
        DruidPooledConnection conn = null;
        try {
            // Waits up to the pool's maxWait of 30 seconds for a free connection before timing
            // out.
            conn = ds.getConnection();
        } catch (SQLException e) {
            // A wait timeout only means the shared pool is busy, so the pool is kept and the error
            // is passed on.
            if (e instanceof GetConnectionTimeoutException) throw e;
            // On any other failed borrow the pool is dropped from the cache and closed, so the next
            // call builds a new pool. The pool is shared, so this also closes it for every other
            // workspace using the same key.
            dataSources.remove(connectionString);
            if (null != conn) {
                conn.close();
                conn = null;
            }
            ds.close();
            ds = null;
            throw e;
        }

        // A Druid pooled connection; closing it returns it to the pool rather than ending the
        // database session.
        return conn;
    }

    /**
     * 获取druid数据源
     *
     * @param connectionString
     * @param driverClassName
     * @param dbUrl
     * @param userName
     * @return
     */
    @SneakyThrows
    private static synchronized DruidDataSource getDataSource(String connectionString,
                                                              String driverClassName,
                                                              String dbUrl,
                                                              String userName,
                                                              String pwd) {
        // Check-then-put runs under the class lock, so a key gets one pool even with concurrent
        // callers.
        DruidDataSource ds = null;
        try {
            ds = dataSources.get(connectionString);
            if (ds == null) {
                System.out.println("初始化连接");
                ds = new DruidDataSource();
                ds.setDriverClassName(driverClassName);

                // 基本属性 url、user、password
                ds.setUrl(dbUrl);
                ds.setUsername(userName);
                ds.setPassword(pwd);

                //配置初始化大小、最小、最大
                ds.setMaxActive(200);
                // 30 * 1000 = 30000 ms, the longest a borrow waits before
                // GetConnectionTimeoutException, which createConnection passes on without dropping
                // the pool.
                ds.setMaxWait(30 * 1000);
                // The idle-connection eviction check runs every 60 s.
                ds.setTimeBetweenEvictionRunsMillis(60 * 1000);
                // These settings make the pool give up on failed connection creation instead of
                // retrying; a borrow that then fails with anything other than a timeout reaches
                // the catch in createConnection, which removes and closes the pool.
                ds.setFailFast(true);
                ds.setBreakAfterAcquireFailure(true);
                ds.setNotFullTimeoutRetryCount(-1);
                ds.setConnectionErrorRetryAttempts(0);
                // The 10 initial connections are created in the background, so building the pool
                // does not block on the database.
                ds.setAsyncInit(true);
                // 10 connections are kept open and idle from the start, out of at most 200 active.
                ds.setInitialSize(10);
                ds.setMinIdle(10);
                // Turns on Druid's built-in statistics filter for this pool.
                ds.setFilters("stat");

                // Stored only after configuration is complete, so other callers never see a
                // half-set-up pool.
                dataSources.put(connectionString, ds);
            }
        } catch (Exception e) {
            throw e;
        }
        return ds;
    }

    /**
     * 获取连接参数字符串
     *
     * @return
     */
    protected String getConnectOptionsStr() {
        // Joins options as key=value pairs with "&"; e.g. {ssl=true, timeout=10} gives
        // "ssl=true&timeout=10", in the map's own key order. Values are not encoded, and null or
        // empty options give "".
        String res = "";
        if (options != null && options.size() > 0) {
            ArrayList list = new ArrayList();
            options.keySet().forEach(key -> {
                String s = key + "=" + options.get(key);
                list.add(s);
            });
            res = String.join("&", list);
        }

        return res;
    }

    /**
     * 打开状态
     */
    @Override
    public boolean getOpened() {
        // False when never opened, after close(), or when isClosed() itself fails, which is
        // logged.
        if (connection == null) {
            return false;
        }

        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            log.error("查看数据库连接异常", e);
        }
        return false;
    }

    /**
     * 打开工作区
     */
    @Override
    public boolean open() {
        // Reuses a live connection; borrows a new one if there is none, if it is closed, or if
        // isClosed() throws. Errors from createConnection propagate as unchecked exceptions rather
        // than a false result.
        if (connection != null) {
            try {
                if (!connection.isClosed()) return true;
                connection = createConnection();
                return connection != null;
            } catch (SQLException e) {
                log.error("数据库重新连接异常", e);
                connection = createConnection();
                return connection != null;
            }
        } else {
            connection = createConnection();
            return connection != null;
        }
    }

    /**
     * 关闭工作区
     */
    @Override
    public void close() {
        // Clearing the field in finally, even when close() fails, makes getOpened() report false
        // and lets open() borrow afresh.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            connection = null;
        }
    }

    /**
     * 是否开启事务
     */
    @Override
    public boolean getInTransaction() {
        // "In a transaction" means auto-commit is off; a missing connection or a failing check
        // both count as not in one.
        try {
            if (connection == null) return false;
            else return !connection.getAutoCommit();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }

        return false;
    }

    /**
     * 开始事务
     */
    @Override
    @SneakyThrows
    public void beginTransaction() {
        // Does nothing when the workspace is not open; otherwise refuses nesting, then switches
        // auto-commit off to start the transaction.
        try {
            if (connection != null) {
                if (getInTransaction()) throw new RuntimeException("不能嵌套事务！");
                connection.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 提交事务
     */
    @Override
    @SneakyThrows
    public void commitTransaction() {
        // Checks only that a connection exists, not that a transaction is running; after
        // committing it turns auto-commit back on so later statements commit on their own.
        try {
            if (connection == null) throw new RuntimeException("事务未开启");
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * 回滚事务
     */
    @Override
    @SneakyThrows
    public void rollbackTransaction() {
        try {
            // getInTransaction() also returns false for a null connection, so this one check
            // covers both cases before rolling back and restoring auto-commit.
            if (!getInTransaction()) throw new RuntimeException("事务未开启");
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw e;
        }
    }


    /**
     * 执行SQL
     *
     * @param sql
     * @return
     */
    @Override
    @SneakyThrows
    public int excuteSql(String sql) {
        // Runs a statement without parameters and returns the driver's update count; on failure
        // the SQL text is logged and the original exception rethrown, and the statement is always
        // closed.
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.error(String.format("执行sql异常：%s", sql));
            throw e;
        } finally {
            closeObject(ps);
        }
    }

    /**
     * 执行SQL
     *
     * @param sql
     * @return
     */
    @Override
    @SneakyThrows
    public int excuteSql(String sql, Object... params) {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);

            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // Placeholders are 1-based, so params[0] binds to the first "?"; null values
                    // are bound with setNull and Types.NULL.
                    if (params[i] == null) {
                        ps.setNull(i + 1, Types.NULL);
                    } else {
                        ps.setObject(i + 1, params[i]);
                    }
                }
            }

            return ps.executeUpdate();
        } catch (SQLException e) {
            log.error(String.format("执行sql异常：%s", sql));
            throw e;
        } finally {
            closeObject(ps);
        }
    }

    /**
     * 查询单个值
     *
     * @param sql
     * @param params
     * @return
     */
    @Override
    @SneakyThrows
    public Object queryScalar(String sql, Object... params) {
        // Returns the first column of the first row; no rows and a SQL NULL value both give null,
        // so callers cannot tell them apart.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Object ret = null;
            ps = prepare(sql, params);
            rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getObject(1);
            }
            return ret;
        } catch (SQLException e) {
            log.error(String.format("执行sql异常：%s", sql));
            throw e;
        } finally {
            closeObject(rs);
            closeObject(ps);
        }
    }

    /**
     * 返回单条记录
     *
     * @param sql
     * @param params
     * @return
     */
    @Override
    @SneakyThrows
    public Map<String, Object> queryOne(String sql, Object... params) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Map<String, Object> ret = null;
            ps = prepare(sql, params);
            rs = ps.executeQuery();
            // No rows gives null, not an empty map; only the first row is read and any further
            // rows are ignored.
            if (!rs.next()) return ret;
            ret = new HashMap<String, Object>();

            ResultSetMetaData rsmd = rs.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            for (int i = 1; i <= numberOfColumns; i++) {
                // Keys come from getColumnName, so columns with the same name collapse into one
                // key and the later column's value wins, e.g. selecting a.id and b.id leaves one
                // "id" holding b.id.
                ret.put(rsmd.getColumnName(i), rs.getObject(i));
            }
            return ret;
        } catch (SQLException e) {
            log.error(String.format("执行sql异常：%s", sql));
            throw e;
        } finally {
            closeObject(rs);
            closeObject(ps);
        }
    }

    /**
     * 查询记录
     * 带参数的sql语句
     *
     * @param sql
     * @param params
     * @return
     */
    @Override
    @SneakyThrows
    public List<Map<String, Object>> queryList(String sql, Object... params) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Starts empty, so a query with no rows returns an empty list rather than null.
            List<Map<String, Object>> ret = new ArrayList<>();
            ps = prepare(sql, params);
            rs = ps.executeQuery();
            // Metadata is read once before the loop; every row map uses the same column names,
            // with the same duplicate-name overwriting as queryOne.
            ResultSetMetaData rsmd = rs.getMetaData();
            int numberOfColumns = rsmd.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= numberOfColumns; i++) {
                    row.put(rsmd.getColumnName(i), rs.getObject(i));
                }
                ret.add(row);
            }
            return ret;
        } catch (SQLException e) {
            log.error(String.format("执行sql异常：%s", sql));
            throw e;
        } finally {
            closeObject(rs);
            closeObject(ps);
        }
    }

    /**
     * 数据是否存在
     *
     * @param sql
     * @param params
     * @return
     */
    @Override
    @SneakyThrows
    public boolean dataExist(String sql, Object... params) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = prepare(sql, params);
            rs = ps.executeQuery();
            // Only the presence of a first row is checked; no row data is read.
            if (!rs.next()) return false;
            return true;
        } catch (SQLException e) {
            log.error(String.format("执行sql异常：%s", sql));
            throw e;
        } finally {
            closeObject(rs);
            closeObject(ps);
        }
    }

    /**
     * Builds a forward-only, read-only statement for the query methods with the same positional
     * binding as excuteSql; the caller owns it and must close it.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = null;
        ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] == null) {
                    ps.setNull(i + 1, Types.NULL);
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
        }
        return ps;
    }


    /**
     * 关闭对象
     *
     * @param o
     */
    public void closeObject(AutoCloseable o) {
        // Null-safe; close errors are logged and swallowed so cleanup in a finally block does not
        // replace the exception already being thrown.
        try {
            if (o != null) {
                o.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * 将sql类型转换为FieldType
     *
     * @param colType
     * @return
     */
    public FieldType convertFieldType(int colType) {
        // Any code not listed falls through to the String default; e.g. Types.INTEGER gives Int,
        // while Types.CHAR has no case and gives String.
        FieldType type = FieldType.String;
        switch (colType) {
            case Types.BOOLEAN:
                type = FieldType.Boolean;
                break;
            case Types.VARCHAR:
                type = FieldType.String;//长字符串
                break;
            case Types.LONGNVARCHAR:
                type = FieldType.String;//长字符串
                break;
            case Types.NCHAR:
                type = FieldType.String;//字符串
                break;
            case Types.NVARCHAR:
                type = FieldType.String;//长字符串
                break;
            case Types.CLOB:
                type = FieldType.Text;//长字符串
                break;
            case Types.SMALLINT:
                type = FieldType.Short;
                break;
            case Types.INTEGER:
                type = FieldType.Int;
                break;
            case Types.BIGINT:
                type = FieldType.Long;
                break;
            case Types.REAL://4字节
                type = FieldType.Float;
                break;
            case Types.FLOAT://8字节
                type = FieldType.Double;
                break;
            case Types.DOUBLE://8字节
                type = FieldType.Double;
                break;
            case Types.DATE://日期
                type  = FieldType.DateTime;
                break;
            case Types.TIME://日期
                type  = FieldType.DateTime;
                break;
            case Types.TIMESTAMP://日期
                type = FieldType.DateTime;
                break;
            case Types.DECIMAL:
                type = FieldType.Decimal;
                break;
            case 2013://TIMESTAMP WITH TIME ZONE
                type =  FieldType.DateTime;
                break;
            case 2014://TIMESTAMP WITH LOCAL TIME ZONE
                type = FieldType.DateTime;
                break;
            case 2004://blob
                type = FieldType.Blob;
                break;
        }
        return type;
    }

    /**
     * 将blob转换为字节数组
     *
     * @param blob
     * @return
     * @throws SQLException
     */
    public byte[] blobToBytes(Blob blob) throws SQLException, IOException {
        // Reads the whole blob into an array sized from blob.length().
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(blob.getBinaryStream());
            byte[] bytes = new byte[(int) blob.length()];
            int len = bytes.length;
            int offset = 0;
            int read = 0;
            // read() may return fewer bytes than asked, so offset accumulates until the array is
            // full or the stream reports end with -1; e.g. a 10-byte blob read as 6 then 4 ends
            // with offset 10. If the stream ends early, the rest of the array stays zero.
            while (offset < len && (read = is.read(bytes, offset, len - offset)) >= 0) {
                offset += read;
            }
            return bytes;
        } finally {
            // The stream is closed whether the read finishes or fails.
            closeObject(is);
        }

    }


}
