/*
 * Holds the attribute query settings as plain fields; Lombok generates the accessors, equals,
 * hashCode and toString.
 */
package com.garralin.adf.gis.geodb.filter;

import lombok.Data;

/**
 * 属性查询条件
 */
@Data
public class QueryFilter implements IQueryFilter {
    private String whereClause;
    private String subFields;
    private String postfixClause;
    private Integer offset;
    private Integer limit;
}
