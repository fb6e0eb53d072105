package com.garralin.adf.gis.geodb.filter;

/**
 * 空间关系
 */
public enum SpatialRelationType {
    /**
     * 相交
     */
    Intersects,
    /**
     * 相等
     */
    Equals,
    /**
     * 包含
     */
    Contains,
    /**
     * 穿越
     */
    Crosses,
    /**
     * 相离
     */
    Disjoint,
    /**
     * 重叠
     */
    Overlaps,
    /**
     * 相接
     */
    Touches,
    /**
     * 在内部
     */
    Within
}
