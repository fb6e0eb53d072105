/*
 * Holds one bounding volume: its type, a number array laid out by that type, and, for boxes, a
 * 16-element transform that the parser has combined with ancestor transforms. Setters keep the
 * given array references.
 */
package com.garralin.adf.gis.tile.model3d.parse;

public class Tiles3dBoundingVolume {

    public enum Type{
        box,
        region,
        sphere
    }

    private Tiles3dBoundingVolume.Type type;
    private double[] values;
    private double[] transform;

    public Tiles3dBoundingVolume.Type getType() {
        return type;
    }

    public void setType(Tiles3dBoundingVolume.Type type) {
        this.type = type;
    }

    public double[] getValues() {
        return values;
    }

    public void setValues(double[] values) {
        this.values = values;
    }

    public double[] getTransform() {
        return transform;
    }

    public void setTransform(double[] transform) {
        this.transform = transform;
    }
}
