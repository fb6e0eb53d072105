/*
 * Scans every *.dao package for MyBatis mappers and, in tenant mode, rewrites each statement's SQL
 * so the tables registered for its mapper carry the current user's tenant schema. addMapper
 * records tables per mapper and compiles one case-insensitive pattern for each. addSqlInterceptor
 * attaches a single shared interceptor to the SqlSessionFactory beans present at that moment. On
 * each prepare, the interceptor takes the mapper name from the statement id, asks getTenantSchema
 * for the schema and passes the bound SQL through qualifyTables. mapperTables is read on every
 * statement and can grow at any time, so both its levels are concurrent maps.
 */
package com.garralin.adf.dms.config.component;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * MyBatis 配置：扫描各部分的 DAO 接口，并记录每个 mapper 的语句所用的表。
 * 租户模式（right.tenant-enabled）下，SQL 拦截器把这些表名加上当前用户租户的 schema（tenantKey.表名）；
 * 未登录时拒绝（401），租户标识为空时保持原表名。
 */
@Configuration
@MapperScan("com.garralin.adf.dms.*.dao")
public class MybatisInterceptorConfig {

    /**
     * mapper 接口全名 -> 其语句所用的表及匹配该表未限定写法的模式（登记时编译）
     */
    private final Map<String, Map<String, Pattern>> mapperTables = new ConcurrentHashMap<>();

    /**
     * Read and written only inside the synchronized addSqlInterceptor, so repeated calls never
     * attach a second interceptor to the same factories.
     */
    private volatile boolean interceptorAdded = false;

    /**
     * Streamed when addSqlInterceptor runs, so a factory created after that call gets no
     * interceptor.
     */
    @Resource
    private ObjectProvider<SqlSessionFactory> sqlSessionFactories;

    @Resource
    private UserRightProperties userRightProperties;

    @Resource
    private LoginUserHelper loginUserHelper;

    /**
     * 登记 mapper 所用的表；同一 mapper 多次登记时合并
     */
    public void addMapper(String mapperName, String... tableNames) {
        // computeIfAbsent merges repeated registrations for one mapper instead of replacing them.
        // The inner map is concurrent because the interceptor iterates it while other threads may
        // add tables.
        Map<String, Pattern> tables = mapperTables.computeIfAbsent(mapperName, k -> new ConcurrentHashMap<>());
        for (String table : tableNames) {
            // The lookbehind rejects a word character, dot or double quote before the name, and
            // the lookahead rejects a word character or quote after it. For table cm_item, "FROM
            // CM_ITEM" matches, but "s.cm_item", "cm_item_x" and "\"cm_item\"" do not.
            // "cm_item.id" still matches, because a following dot is allowed.
            tables.computeIfAbsent(table, t -> Pattern.compile("(?<![\\w.\"])" + Pattern.quote(t) + "(?![\\w\"])", Pattern.CASE_INSENSITIVE));
        }
    }

    /**
     * 把租户拦截器加入每个 SqlSessionFactory（只加一次）
     */
    public synchronized void addSqlInterceptor() {
        // Later calls return here.
        if (interceptorAdded) {
            return;
        }
        TenantTableInterceptor interceptor = new TenantTableInterceptor();
        // The same interceptor instance goes into every factory's Configuration. Being an inner
        // class, it reads this bean's mapperTables and helpers.
        sqlSessionFactories.orderedStream().forEach(f -> f.getConfiguration().addInterceptor(interceptor));
        interceptorAdded = true;
    }

    /**
     * 语句所属 mapper 登记过的表名前加上 schema；已带限定的表名不变
     */
    public String qualifyTables(String mapperName, String sql, String schema) {
        // An unregistered mapper or an empty schema returns the SQL unchanged.
        Map<String, Pattern> tables = mapperTables.get(mapperName);
        if (tables == null || StringUtil.isEmpty(schema)) {
            return sql;
        }
        // The schema is quoted as an SQL identifier, with embedded quotes doubled. For example,
        // t"1 becomes "t""1".
        String quotedSchema = "\"" + schema.replace("\"", "\"\"") + "\"";
        // Each registered table is applied in turn. An inserted "schema". prefix leaves a dot
        // before the name, so a later pass cannot qualify the same occurrence twice. Example: with
        // schema t1, "select * from CM_ITEM" becomes select * from "t1".cm_item, using the
        // registered spelling.
        for (Map.Entry<String, Pattern> table : tables.entrySet()) {
            // quoteReplacement keeps $ and \ in the schema or table literal in the replacement
            // text.
            sql = table.getValue().matcher(sql).replaceAll(Matcher.quoteReplacement(quotedSchema + "." + table.getKey()));
        }
        return sql;
    }

    /**
     * 当前用户的租户 schema；非租户模式或租户标识为空时为 null
     */
    private String getTenantSchema() {
        // A null tenantEnabled property counts as disabled.
        if (!Boolean.TRUE.equals(userRightProperties.getTenantEnabled())) {
            return null;
        }
        // Outside a web request thread, RequestContextHolder yields null, and the user is read
        // from ThreadLocalUtil instead.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        LoginUserInfo userInfo = attributes != null
                ? loginUserHelper.getCurrentUser(attributes.getRequest()) : ThreadLocalUtil.getCurrentUser();
        // Throwing here aborts the statement with 401. This only happens for registered mappers in
        // tenant mode, because intercept checks registration first.
        if (userInfo == null) {
            throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "系统未登录");
        }
        return StringUtil.isEmpty(userInfo.getTenantKey()) ? null : userInfo.getTenantKey();
    }

    /**
     * Hooks prepare(Connection, Integer), which runs before the JDBC statement is built from
     * BoundSql, so rewriting the SQL here still takes effect.
     */
    @Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
    private class TenantTableInterceptor implements Interceptor {

        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            // realTarget unwraps plugin proxies so the MappedStatement and BoundSql come from the
            // real handler.
            PluginUtils.MPStatementHandler statementHandler = PluginUtils.mpStatementHandler(PluginUtils.realTarget(invocation.getTarget()));
            String statementId = statementHandler.mappedStatement().getId();
            // The method name is stripped from the statement id. For example,
            // com.a.dao.FooDao.selectById gives com.a.dao.FooDao.
            String mapperName = statementId.substring(0, statementId.lastIndexOf('.'));
            // Unregistered mappers skip getTenantSchema entirely, so they never require a
            // logged-in user.
            if (mapperTables.containsKey(mapperName)) {
                String schema = getTenantSchema();
                if (schema != null) {
                    PluginUtils.MPBoundSql boundSql = statementHandler.mPBoundSql();
                    // The rewritten SQL is written back into BoundSql before proceed, so prepare
                    // uses it.
                    boundSql.sql(qualifyTables(mapperName, boundSql.sql(), schema));
                }
            }
            return invocation.proceed();
        }
    }
}
