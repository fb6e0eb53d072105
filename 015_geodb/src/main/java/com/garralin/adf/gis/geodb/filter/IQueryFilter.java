/*
 * Declares an attribute query: a condition, the fields to return, a trailing clause such as
 * ordering, and offset and limit for paging.
 */
package com.garralin.adf.gis.geodb.filter;

/**
 * 属性查询条件
 */
public interface IQueryFilter {

    /**
     * where条件(不含where)
     */
    String getWhereClause();

    void setWhereClause(String whereClause);

    /**
     * 查询字段，逗号分隔，null或*为全部
     */
    String getSubFields();

    void setSubFields(String subFields);

    /**
     * 追加在条件后的子句，如 order by
     */
    String getPostfixClause();

    void setPostfixClause(String postfixClause);

    /**
     * 跳过的记录数
     */
    Integer getOffset();

    /**
     * Offset and limit are boxed Integers, so either one can be left null.
     */
    void setOffset(Integer offset);

    /**
     * 最多返回的记录数
     */
    Integer getLimit();

    void setLimit(Integer limit);
}
