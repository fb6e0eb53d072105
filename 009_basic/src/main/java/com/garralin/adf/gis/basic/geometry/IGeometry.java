package com.garralin.adf.gis.basic.geometry;

/**
 * 图形接口
 */
public interface IGeometry {
	/**
	 * 获取矢量对象
	 *
	 * @return Object
	 */
	Object getObject();

	/**
	 * 获取矢量类别
	 *
	 * @return GeometryType
	 */
	GeometryType getType();

	/**
	 * 获取坐标类别
	 *
	 * @return CoordinateType
	 */
	CoordinateType getCoordinateType();

	/**
	 * 转换维度
	 *
	 * @param type 维度类别
	 */
	void changeDimension(CoordinateType type);

	/**
	 * 获取范围
	 *
	 * @return IEnvelope
	 */
	IEnvelope getEnvelope();

	/**
	 * 获取几何对象的WKT字符串
	 *
	 * @return String
	 */
	String toWkt();

	/**
	 * 获取带SRID的几何对象的WKT字符串
	 *
	 * @param srid 坐标系ID
	 * @return String
	 */
	String toEWkt(int srid);

	/**
	 * 获取几何对象的WKB字节数组
	 *
	 * @return byte[]
	 */
	byte[] toWkb();

	/**
	 * 获取带SRID的几何对象的WKB字节数组
	 *
	 * @param srid 坐标系ID
	 * @return byte[]
	 */
	byte[] toEWkb(int srid);

	/**
	 * 获取几何对象的GeoJson字符串
	 *
	 * @return String
	 */
	String toJson();

	/**
	 * 检测是否为空几何对象
	 *
	 * @return boolean
	 */
	boolean isEmpty();

	/**
	 * 克隆几何对象
	 *
	 * @return IGeometry
	 */
	IGeometry clone();

	/**
	 * 检测几何对象是否有效
	 *
	 * @return boolean
	 */
	boolean isValid();

	/**
	 * 修改无效几何对象，得到有效的几何对象
	 *
	 * @return IGeometry
	 */
	IGeometry makeValid();

	/**
	 * 进行拓扑平滑，可以按指定的容差进行拓扑简化
	 *
	 * @param tolerance 容差
	 * @return IGeometry
	 */
	IGeometry simplify(double tolerance);

	/**
	 * 获取面积
	 *
	 * @return double
	 */
	double getArea();

	/**
	 * 获取长度
	 *
	 * @return double
	 */
	double getLenth();

	/**
	 * 获取中心点
	 *
	 * @return Coordinate
	 */
	Coordinate getCentroid();

	/**
	 * 获取图形上的一个点，记得 getCentroid 不一定在图形内部
	 *
	 * @return Coordinate
	 */
	Coordinate getPointOnSurface();

	/**
	 * 获取缓冲区域
	 *
	 * @param distance 距离
	 * @return IGeometry
	 */
	IGeometry buffer(double distance);

	/**
	 * 图形裁切
	 *
	 * @param erase_geom 被裁切图形
	 * @return IGeometry
	 */
	IGeometry difference(IGeometry erase_geom);

	/**
	 * 图形求交
	 *
	 * @param sinter_geom 被求交图形
	 * @return IGeometry
	 */
	IGeometry intersection(IGeometry sinter_geom);

	/**
	 * 图形求并，即合并
	 *
	 * @param union_geom 被合并图形
	 * @return IGeometry
	 */
	IGeometry union(IGeometry union_geom);

	/**
	 * 向量投影转换
	 *
	 * @param from_srs 源空间参考
	 * @param to_srs   目标空间参考
	 * @return IGeometry
	 */
	IGeometry projectToCopy(ISpatialReferenceSystem from_srs, ISpatialReferenceSystem to_srs);

	/**
	 * 向量投影转换
	 *
	 * @param from_srs 源空间参考
	 * @param to_srs   目标空间参考
	 * @return boolean true表示转换成功，false表示转换失败
	 */
	boolean project(ISpatialReferenceSystem from_srs, ISpatialReferenceSystem to_srs);

	/**
	 * 判断空间关系，返回包含关系否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean contains(IGeometry other);

	/**
	 * 判断空间关系，返回相交否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean intersects(IGeometry other);

	/**
	 * 判断空间关系，返回穿越否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean crosses(IGeometry other);

	/**
	 * 判断空间关系，返回分离否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean disjoint(IGeometry other);

	/**
	 * 判断空间关系，返回相等否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean equals(IGeometry other);

	/**
	 * 判断空间关系，返回重叠否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean overlaps(IGeometry other);

	/**
	 * 判断空间关系，返回触碰否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean touches(IGeometry other);

	/**
	 * 判断空间关系，返回在内部否
	 *
	 * @param other 另一个图形
	 * @return boolean
	 */
	boolean within(IGeometry other);

	/**
	 * 释放图形对象，清除内存中图形对象
	 */
	void release();

}
