/*
 * Holds a mutable x, y, z coordinate triple, set through the constructor or setters, so a 3D point
 * can be passed as one argument.
 */
package com.garralin.adf.gis.tile.dataset;

//定义一个三维点的坐标，便于参数传递
public class Vector3d {
    private double x;
    private double y;
    private double z;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
