/*
 * Enumerates feature types, each with an integer code. getByValue turns a code back into a type,
 * and any code the IEnum lookup does not match gives Unknown. getByGeometryType sorts geometry
 * types into point, line and polygon families.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.IEnum;
import com.garralin.adf.gis.basic.geometry.GeometryType;

/**
 * 要素类型
 */
public enum FeatureType implements IEnum {
    /**
     * 未知(非空间表)；元数据表中记为99
     */
    Unknown(-1),
    /**
     * 点
     */
    Point(1),
    /**
     * 线
     */
    Polyline(2),
    /**
     * 面
     */
    Polygon(3),
    /**
     * 注记
     */
    Annotation(4);

    private final int value;

    FeatureType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * The Optional from IEnum.getByValue falls back to Unknown, so this method never returns null.
     */
    public static FeatureType getByValue(Integer value) {
        return IEnum.getByValue(FeatureType.class, value).orElse(Unknown);
    }

    /**
     * 由几何类型得到要素类型：点类为点，线类为线，面类为面，其余为未知
     */
    public static FeatureType getByGeometryType(GeometryType geometryType) {
        // The null check comes first because a switch on a null enum throws NullPointerException.
        if (geometryType == null) {
            return Unknown;
        }
        switch (geometryType) {
            case Point:
            case MultiPoint:
                return Point;
            case LineString:
            case Polyline:
            case LinearRing:
            case Curve:
            case MultiCurve:
            case CircularString:
            case CompoundCurve:
                return Polyline;
            case Polygon:
            case MultiPolygon:
            // An Envelope counts as a polygon.
            case Envelope:
            case CurvePolygon:
            case MultiCurvePolygon:
                return Polygon;
            // No geometry type maps to Annotation; it can only come from getByValue.
            default:
                return Unknown;
        }
    }
}
