/*
 * Pairs parsed where text with its ordered placeholder values; the list starts out empty, so
 * adding needs no null check.
 */
package com.garralin.adf.dms.common.sql;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析得到的查询条件：带 ? 占位符的 where 子句及其参数值（按占位符顺序），没有参数时为空列表
 */
@Data
public class SQLQueryWhereClause {

    private String where;

    private List<Object> values = new ArrayList<>();
}
