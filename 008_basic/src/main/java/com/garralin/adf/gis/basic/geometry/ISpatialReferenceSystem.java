/*
 * Describes a coordinate reference system by SRID, name, type and WKT, with proj4 export and an
 * equivalence test between two systems.
 */
package com.garralin.adf.gis.basic.geometry;

public interface ISpatialReferenceSystem
{
    // ESPG编码
    public int getSrid();

    // 参考系统名称
    public String getName();

    // 参考系统类型（几何/投影）
    public SpatialReferenceSystemType getType();

    // 参考系WKT字符串
    public String getWkt();

    // 导出proj4字符串
    public String exportToProj4();

    // 判断是否为相同的空间参考系
    public boolean equalsSpatialReferenceSystem(ISpatialReferenceSystem other);
}
