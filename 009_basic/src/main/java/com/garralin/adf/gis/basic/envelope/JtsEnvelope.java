/*
 * Axis-aligned rectangle backed by JTS. It keeps x, y and z bounds as plain doubles and builds a
 * JTS polygon from the x/y bounds only when needed, caching it in the inherited geometry field.
 * The x/y setters and setRange drop that cache so getGeometry rebuilds it, while expand rebuilds
 * it at once. isEmpty and clone both go through getGeometry, so they see the current bounds.
 * Instances come either from an existing JTS geometry, taking its bounding box, or from four
 * numbers via createEnvelope.
 */
package com.garralin.adf.gis.basic.envelope;

import com.garralin.adf.gis.basic.geometry.Coordinate;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.text.MessageFormat;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;

public class JtsEnvelope extends JtsGeometry implements IEnvelope {
    double xMin;
    double yMin;
    double xMax;
    double yMax;
    /**
     * The z bounds never enter the polygon and start at 0.0.
     */
    double zMin;
    double zMax;

    /**
     * Copies only the 2D bounding box of the given geometry, which is also handed to the base
     * class; the z bounds stay at 0.0.
     */
    JtsEnvelope(Geometry jtsGeometry) {
        super(jtsGeometry);
        if (jtsGeometry != null) {
            Envelope env = jtsGeometry.getEnvelopeInternal();
            xMin = env.getMinX();
            xMax = env.getMaxX();
            yMin = env.getMinY();
            yMax = env.getMaxY();
        }
    }

    /**
     * Bounds are stored as given, without reordering. No geometry is passed up, so the polygon is
     * built later by getGeometry and the type is set to an XY envelope here.
     */
    JtsEnvelope(double xmin, double ymin, double xmax, double ymax) {
        super(null);
        xMin = xmin;
        yMin = ymin;
        xMax = xmax;
        yMax = ymax;
        coordinateType = CoordinateType.XY;
        geometryType = GeometryType.Envelope;
    }

    @Override
    protected Geometry getGeometry() {
        // Once built, the polygon is reused. The setters clear it so that it is rebuilt here.
        if (geometry != null)
            return geometry;
        // 范围无效（含NaN）时不创建几何
        if (!(xMin <= xMax && yMin <= yMax))
            return geometry;
        // The ring runs (xMin yMin),(xMin yMax),(xMax yMax),(xMax yMin) and back to the start to
        // close it. The numbers are passed as strings so MessageFormat applies no locale grouping
        // or rounding: 1234.5678 stays 1234.5678 rather than becoming 1,234.568.
        String wkt =
                MessageFormat.format("POLYGON(({0} {1},{0} {2},{3} {2},{3} {1},{0} {1}))",
                        String.valueOf(xMin), String.valueOf(yMin), String.valueOf(yMax),
                        String.valueOf(xMax));
        try {
            geometry = new WKTReader(geometryFactory).read(wkt);
        } catch (Exception e) {
            // A parse failure is rethrown unchecked, with the WKT text at the front of the
            // message.
            throw new RuntimeException(wkt + "\n创建几何图形失败", e);
        }
        return geometry;
    }

    @Override
    public String toString() {
        return String.format("%s,%s,%s,%s", xMin, yMin, xMax, yMax);
    }

    @Override
    public double getXMin() {
        return xMin;
    }

    @Override
    public void setXMin(double xMin) {
        this.xMin = xMin;
        geometry = null;
    }

    @Override
    public double getYMin() {
        return yMin;
    }

    @Override
    public void setYMin(double yMin) {
        this.yMin = yMin;
        geometry = null;
    }

    @Override
    public double getXMax() {
        return xMax;
    }

    @Override
    public void setXMax(double xMax) {
        this.xMax = xMax;
        geometry = null;
    }

    @Override
    public double getYMax() {
        return yMax;
    }

    @Override
    public void setYMax(double yMax) {
        this.yMax = yMax;
        geometry = null;
    }

    @Override
    public void setRange(double xMin, double yMin, double xMax, double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
        geometry = null;
    }

    @Override
    public double getZMin() {
        return zMin;
    }

    @Override
    public void setZMin(double zMin) {
        // The cache is not reset here because z is not part of the polygon.
        this.zMin = zMin;
    }

    @Override
    public double getZMax() {
        return zMax;
    }

    @Override
    public void setZMax(double zMax) {
        this.zMax = zMax;
    }

    @Override
    public double getWidth() {
        return xMax - xMin;
    }

    @Override
    public double getHeight() {
        return yMax - yMin;
    }

    @Override
    public void expand(double dx, double dy, boolean asRatio) {
        if (asRatio) {
            // As a ratio, dx is a factor and each side moves by (dx − 1) × width. For example,
            // width 10 with dx 1.2 moves xMin and xMax out by 2, giving width 14. A factor of 1
            // leaves the box unchanged, and a factor below 1 shrinks it.
            dx = (dx - 1) * getWidth();
            dy = (dy - 1) * getHeight();
        }
        xMin -= dx;
        yMin -= dy;
        xMax += dx;
        yMax += dy;
        // With inverted or NaN bounds no polygon is built, and the earlier geometry is cleared.
        if (!(xMin <= xMax && yMin <= yMax)) {
            geometry = null;
            return;
        }
        // The polygon is rebuilt here straight away rather than left for getGeometry.
        String wkt =
                MessageFormat.format("POLYGON(({0} {1},{0} {2},{3} {2},{3} {1},{0} {1}))",
                        String.valueOf(xMin), String.valueOf(yMin), String.valueOf(yMax),
                        String.valueOf(xMax));
        try {
            geometry = new WKTReader(geometryFactory).read(wkt);
        } catch (Exception e) {
            throw new RuntimeException(wkt + "\n创建几何图形失败", e);
        }
    }

    @Override
    public Coordinate getCenter() {
        double centerX = (xMin + xMax) / 2;
        double centerY = (yMin + yMax) / 2;
        // zMin and zMax default to 0.0, so a 3D centre is returned unless either of them was set
        // to NaN.
        if (!Double.isNaN(zMin) && !Double.isNaN(zMax)) {
            double centerZ = (zMin + zMax) / 2;
            return new Coordinate(centerX, centerY, centerZ);
        } else
            return new Coordinate(centerX, centerY);
    }

    @Override
    public boolean isEmpty() {
        // With no polygon, meaning inverted or NaN bounds, the box counts as empty only when both
        // axes are inverted. A box that is valid on one axis, or holds NaN, is reported as
        // non-empty.
        if (getGeometry() == null)
            return xMin > xMax && yMin > yMax;
        else
            return getGeometry().isEmpty();
    }

    @Override
    public IGeometry clone() {
        // A box without a polygon is cloned as a fresh bounds-only envelope. Otherwise a copy of
        // the polygon is wrapped through fromJtsGeometry.
        if (getGeometry() == null)
            return createEnvelope(xMin, yMin, xMax, yMax);
        else
            return fromJtsGeometry(getGeometry().copy());
    }

    public static IEnvelope createEnvelope(double xmin, double ymin, double xmax, double ymax) {
        return new JtsEnvelope(xmin, ymin, xmax, ymax);
    }
}
