/*
 * Extends IGeometry with the bounds of an axis-aligned rectangle: X and Y limits with setters,
 * optional Z limits, derived width, height and center, and an expand operation whose asRatio flag
 * chooses how dx and dy are applied.
 */
package com.garralin.adf.gis.basic.geometry;

// 表示一个包络线
public interface IEnvelope extends IGeometry
{
    // 最小经度
    double getXMin();

    void setXMin(double xmin);

    // 最小纬度
    double getYMin();

    void setYMin(double ymin);

    // 最大经度
    double getXMax();

    void setXMax(double xmax);

    // 最大纬度
    double getYMax();

    void setYMax(double ymax);

    // 设置矩形参数
    void setRange(double xmin, double ymin, double xmax, double ymax);

    // Z最小值
    double getZMin();
    void setZMin(double zmin);

    // Z最大值
    double getZMax();
    void setZMax(double zmax);

    //宽度
    double getWidth();

    //高度
    double getHeight();

    //扩展范围
    void expand(double dx, double dy, boolean asRatio);

    //外接矩形中心点
    Coordinate getCenter();
}
