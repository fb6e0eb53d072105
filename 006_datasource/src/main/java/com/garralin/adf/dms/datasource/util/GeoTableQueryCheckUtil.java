/*
 * Checks SQL text against Druid's SQL wall rules for the configured database type before it is
 * run. Both public checks get a fresh provider from getWallProvider. That provider blocks write,
 * DDL, transaction and multi-statement SQL, and each check reports the first violation as a
 * SQLException. checkTableSingleQuery also wraps the filter parts in a synthetic single-table
 * select and requires the parsed result to be a plain single-table query. Database types without a
 * matching wall provider skip checking entirely.
 */
package com.garralin.adf.dms.datasource.util;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.wall.Violation;
import com.alibaba.druid.wall.WallCheckResult;
import com.alibaba.druid.wall.WallConfig;
import com.alibaba.druid.wall.WallProvider;
import com.alibaba.druid.wall.spi.MySqlWallProvider;
import com.alibaba.druid.wall.spi.OracleWallProvider;
import com.alibaba.druid.wall.spi.PGWallProvider;
import com.alibaba.druid.wall.spi.SQLServerWallProvider;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;

import java.sql.SQLException;

public class GeoTableQueryCheckUtil {

    //检查是否存在注入风险
    public static void checkTableQuerySql(DataSourceTypeEnum dataSourceType, String sql) throws SQLException {
        // A null provider means the database type has no wall dialect here, and the SQL passes
        // unchecked. Only the first violation is reported: its message, its toString as the SQL
        // state, and its error code.
        WallProvider provider = getWallProvider(dataSourceType);
        if (provider == null) return;
        WallCheckResult result = provider.check(sql);
        if (!result.getViolations().isEmpty()) {
            Violation violation = result.getViolations().get(0);
            throw new SQLException(violation.getMessage(), violation.toString(), violation.getErrorCode());
        }
    }

    /**
     * Validates the field list, condition and order-by of a filter by embedding them in one select
     * against a placeholder table name. A null filter or an unsupported database type passes
     * silently.
     */
    public static void checkTableSingleQuery(DataSourceTypeEnum dataSourceType, QueryFilterBasicDTO filter) throws SQLException {
        WallProvider provider = getWallProvider(dataSourceType);
        if (provider == null) return;
        if (filter == null) return;
        // Example: fields "id,name", condition "id > 5", empty order-by gives "select id,name from
        // tableName  where id > 5". Blank fields become "*".
        String sql = "select ";
        sql += StringUtil.isEmptyOrWhiteSpace(filter.getFields()) ? "*" : filter.getFields();
        sql += " from tableName ";
        if (StringUtil.isNotEmpty(filter.getCondition())) {
            sql += " where " + filter.getCondition();
        }
        if (StringUtil.isNotEmpty(filter.getOrderBy())) {
            sql += " order by " + filter.getOrderBy();
        }
        // These changes apply only to this call's provider, because getWallProvider builds a new
        // config each time.
        provider.getConfig().setMinusAllow(false);
        provider.getConfig().setIntersectAllow(false);
        WallCheckResult result = provider.check(sql);
        if (result.getViolations().isEmpty()) {
            // After the wall check passes, the parsed SQL must be one SELECT whose query is a
            // single block, not a union, reading from a plain table expression. A condition ending
            // in "union select ..." makes the query a union, so it fails here with a
            // RuntimeException.
            if (result.getStatementList().size() > 1) throw new RuntimeException("不允许的查询语句");
            SQLStatement statement = result.getStatementList().get(0);
            if (!(statement instanceof SQLSelectStatement)) throw new RuntimeException("不允许的查询语句");
            SQLSelectStatement selectStatement = (SQLSelectStatement) statement;
            SQLSelectQuery sqlSelectQuery = selectStatement.getSelect().getQuery();
            if (!(sqlSelectQuery instanceof SQLSelectQueryBlock)) throw new RuntimeException("不允许的查询语句");
            SQLSelectQueryBlock queryBlock = (SQLSelectQueryBlock) sqlSelectQuery;
            SQLTableSource from = queryBlock.getFrom();
            if (!(from instanceof SQLExprTableSource)) throw new RuntimeException("不允许的查询语句");
        } else {
            Violation violation = result.getViolations().get(0);
            throw new SQLException(violation.getMessage(), violation.toString(), violation.getErrorCode());
        }
    }

    /**
     * Builds a new config on every call, so no settings carry over between checks.
     */
    private static WallProvider getWallProvider(DataSourceTypeEnum dataSourceType) {
        WallConfig wallConfig = new WallConfig();
        //禁用语句类型
        wallConfig.setSelectIntoAllow(false);
        wallConfig.setDeleteAllow(false);
        wallConfig.setUpdateAllow(false);
        wallConfig.setInsertAllow(false);
        wallConfig.setReplaceAllow(false);
        wallConfig.setMergeAllow(false);
        wallConfig.setCallAllow(false);
        wallConfig.setSetAllow(false);
        wallConfig.setTruncateAllow(false);
        wallConfig.setCreateTableAllow(false);
        wallConfig.setAlterTableAllow(false);
        wallConfig.setDropTableAllow(false);
        wallConfig.setCommitAllow(false);
        wallConfig.setRollbackAllow(false);
        wallConfig.setMultiStatementAllow(false);
        // Always-true and constant conditions are allowed, so filters such as "1=1" or "1=1 and
        // x=2" pass the wall check.
        wallConfig.setSelectWhereAlwayTrueCheck(false);
        wallConfig.setSelectHavingAlwayTrueCheck(false);
        wallConfig.setConditionAndAlwayTrueAllow(true);
        wallConfig.setConditionAndAlwayFalseAllow(true);
        wallConfig.setConditionDoubleConstAllow(true);
        wallConfig.setConstArithmeticAllow(true);
        //根据不同的数据库设置检查规则
        WallProvider provider = null;
        // PostgreSQL-compatible types share the PG dialect, and any type not listed returns null.
        switch (dataSourceType) {
            case OracleSpatial:
                provider = new OracleWallProvider(wallConfig);
                break;
            case PostgreSql:
            case KingBase:
            case Highgo:
            case HighgoSecurity:
            case GaussDB:
                provider = new PGWallProvider(wallConfig);
                break;
            case SqlServer:
                provider = new SQLServerWallProvider(wallConfig);
                break;
            case MySql:
                provider = new MySqlWallProvider(wallConfig);
                break;
            default:
                break;
        }
        return provider;
    }
}
