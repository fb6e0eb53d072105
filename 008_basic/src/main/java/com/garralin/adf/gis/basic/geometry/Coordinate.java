/*
 * A mutable point with X, Y and an optional Z, each read and written through its own getter and
 * setter.
 */
package com.garralin.adf.gis.basic.geometry;

public class Coordinate
{
    private double x;
    private double y;
    private double z;

    public Coordinate(double x, double y)
    {
        // A two-dimensional point stores NaN as Z, so a missing height reads back as NaN, which
        // never compares equal to any value, itself included.
        this(x,y,Double.NaN);
    }
    public Coordinate(double x, double y, double z)
    {
        this.x=x;this.y=y;this.z=z;
    }

    public String toString()
    {
        return "("+x+", "+y+", "+getZ()+")";
    }

    public double getX()
    {
        return x;
    }

    public void setX(double x)
    {
        this.x = x;
    }

    public double getY()
    {
        return y;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    public double getZ()
    {
        return z;
    }

    public void setZ(double z)
    {
        this.z = z;
    }
}
