/*
 * Lists the geometry kinds this library tells apart, each bound to a fixed integer code that
 * getValue exposes and getByValue maps back.
 */
package com.garralin.adf.gis.basic.geometry;

import com.garralin.adf.gis.basic.IEnum;

public enum GeometryType implements IEnum
{
    Unknown(0),		// 未知几何类型
    Point(1),		// 点
    MultiPoint(2),		// 多点
    LineString(3),		// 线
    Polyline(4),	// 折线
    LinearRing(5),	// 线性环
    Polygon(6),		// 面
    MultiPolygon(7),	// 多面
    Envelope(8),	// 包络线
    Cube(9),        // 立方体
    Curve(10),// 曲线
    MultiCurve(11),	// 多曲线
    CurvePolygon(12),// 曲面
    MultiCurvePolygon(13),// 多个曲面
    CircularString(14),//圆弧
    CompoundCurve(15),
    
    GeometryCollection(20);		// 几何集合
    

    private final int value;

    GeometryType(int value)
    {
        this.value = value;
    }

    @Override
    public int getValue()
    {
        return this.value;
    }

    public static GeometryType getByValue(Integer value)
    {
        // Codes with no constant, such as 16 to 19, resolve to Unknown whenever the lookup finds
        // nothing.
        return IEnum.getByValue(GeometryType.class, value).orElse(GeometryType.Unknown);
    }
}
