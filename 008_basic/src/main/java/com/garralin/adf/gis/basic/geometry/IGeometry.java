package com.garralin.adf.gis.basic.geometry;

// 几何根类型
public interface IGeometry
{
    // 获取底层几何对象
    Object getObject();

    // 获取几何对象的类型
    GeometryType getType();

    // 获取几何对象的坐标维度类型
    CoordinateType getCoordinateType();

    // 转换几何对象的坐标维度类型((改变当前对象)
    void changeDimension(CoordinateType coordinateType);

    // 获取几何对象的最小外轮廓
    IEnvelope getEnvelope();

    // 将几何对象转换为WKT字符串
    String toWkt();

    // 将几何对象转换为EWKT字符串
    String toEWkt(int srid);

    // 将几何对象转换为WKB字节数组
    byte[] toWkb();

    // 将几何对象转换为EWKB字节数组
    byte[] toEWkb(int srid);

    // 判断几何对象是否为空
    boolean isEmpty();

    // 几何复制体
    IGeometry clone();

    // 几何有效性
    boolean isValid();

    // 拓扑修改无效几何体
    IGeometry makeValid();

    // 拓扑简化
    IGeometry simplify(double tolerance);

    // 几何面积
    double getArea();

    // 几何长度
    double getLenth();

    // 几何质心
    Coordinate getCentroid();

    // 几何表面上的点
    Coordinate getPointOnSurface();

    // 几何缓冲区
    IGeometry buffer(double distance);

    // 几何差集
    IGeometry difference(IGeometry other);

    // 几何交集
    IGeometry intersection(IGeometry other);

    // 几何并集
    IGeometry union(IGeometry other);

    // 投影拷贝
    IGeometry projectToCopy(ISpatialReferenceSystem oldSrs, ISpatialReferenceSystem newSrs);

    // 投影变换
    boolean project(ISpatialReferenceSystem oldSrs, ISpatialReferenceSystem newSrs);

    // 判断geometry是否含另一个geometry
    boolean contains(IGeometry other);

    // 判断geometry是否与另一个geometry相交
    boolean intersects(IGeometry other);

    // 判断geometry是否与另一个geometry存在交叉
    boolean crosses(IGeometry other);

    // 判断geometry是否与另一个geometry不相交
    boolean disjoint(IGeometry other);

    // 判断geometry是否与另一个geometry相同
    boolean equals(IGeometry other);

    // 判断geometry是否与另一个geometry存在重叠
    boolean overlaps(IGeometry other);

    // 判断geometry是否与另一个geometry存在接触
    boolean touches(IGeometry other);

    // 判断geometry是否被另一个geometry包含
    boolean within(IGeometry other);
}
