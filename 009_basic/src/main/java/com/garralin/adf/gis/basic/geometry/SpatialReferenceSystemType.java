package com.garralin.adf.gis.basic.geometry;

/**
 * 空间参考系统类型
 */
public enum SpatialReferenceSystemType
{
    Unknown,        // 未知
    Geographic,     // 地理坐标系
    Projected       // 投影坐标系
}
