/*
 * Axis-aligned rectangle backed by a GDAL/OGR geometry. It stores x, y and z bounds as doubles and
 * turns the x/y bounds into an OGR polygon through WKT, caching the result in the inherited
 * geometry field. Setters and setRange clear that cache for getGeometry to refill, expand rebuilds
 * it directly, and isEmpty and clone read it through getGeometry. An instance starts from either
 * an OGR geometry's bounding box or four given numbers.
 */
package com.garralin.adf.gis.basic.envelope;

import com.garralin.adf.gis.basic.geometry.Coordinate;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.ogr.OgrGeometry;

import java.text.MessageFormat;

import org.gdal.ogr.Geometry;

public class OgrEnvelope extends OgrGeometry implements IEnvelope {
    double xMin;
    double yMin;
    double xMax;
    double yMax;
    /**
     * Z bounds are held apart from the polygon and default to 0.0.
     */
    double zMin;
    double zMax;

    OgrEnvelope(Geometry ogrGeometry) {
        super(ogrGeometry);
        if (ogrGeometry != null) {
            double[] env = new double[4];
            // OGR fills the array as minX, maxX, minY, maxY, which is why indexes 1 and 2 map to
            // xMax and yMin.
            ogrGeometry.GetEnvelope(env);
            xMin = env[0];
            xMax = env[1];
            yMin = env[2];
            yMax = env[3];
        }
    }

    OgrEnvelope(double xmin, double ymin, double xmax, double ymax) {
        // Starts with no geometry, so the first getGeometry call creates the polygon; the type is
        // fixed to an XY envelope here.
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
        // Once built, the polygon is reused until a bound setter clears it. The setters do not rebuild it.
        if (geometry != null)
            return geometry;
        // 范围无效（含NaN）时不创建几何
        if (!(xMin <= xMax && yMin <= yMax))
            return geometry;
        // The closed ring goes (xMin yMin),(xMin yMax),(xMax yMax),(xMax yMin),(xMin yMin).
        // Passing the numbers as strings keeps MessageFormat from adding locale grouping
        // separators or cutting decimals.
        String wkt =
                MessageFormat.format("POLYGON(({0} {1},{0} {2},{3} {2},{3} {1},{0} {1}))",
                        String.valueOf(xMin), String.valueOf(yMin), String.valueOf(yMax),
                        String.valueOf(xMax));
        // OGR parses the WKT, and the result becomes the cached polygon.
        geometry = Geometry.CreateFromWkt(wkt);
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
        // Z changes leave the cached polygon alone since it is purely 2D.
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
            // In ratio mode each side moves out by (factor − 1) × extent. A 20 × 10 box with
            // factors 1.5 and 1.5 gains 10 on each x side and 5 on each y side, becoming 40 × 20.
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
        String wkt =
                MessageFormat.format("POLYGON(({0} {1},{0} {2},{3} {2},{3} {1},{0} {1}))",
                        String.valueOf(xMin), String.valueOf(yMin), String.valueOf(yMax),
                        String.valueOf(xMax));
        // The polygon is replaced immediately instead of waiting for getGeometry.
        geometry = Geometry.CreateFromWkt(wkt);
    }

    @Override
    public Coordinate getCenter() {
        double centerX = (xMin + xMax) / 2;
        double centerY = (yMin + yMax) / 2;
        // Because z defaults to 0.0, the centre carries a z value unless zMin or zMax holds NaN.
        if (!Double.isNaN(zMin) && !Double.isNaN(zMax)) {
            double centerZ = (zMin + zMax) / 2;
            return new Coordinate(centerX, centerY, centerZ);
        } else
            return new Coordinate(centerX, centerY);
    }

    @Override
    public boolean isEmpty() {
        // Without a polygon the box is empty only if both axes are inverted; NaN or a single
        // inverted axis reports false.
        if (getGeometry() == null)
            return xMin > xMax && yMin > yMax;
        else
            return getGeometry().IsEmpty();
    }

    @Override
    public IGeometry clone() {
        // Without a polygon, GeometryFunc.createEnvelope makes a new bounds-only envelope;
        // otherwise an OGR clone of the polygon is wrapped.
        if (getGeometry() == null)
            return GeometryFunc.createEnvelope(xMin, yMin, xMax, yMax);
        else
            return wrapGeometry(getGeometry().Clone());
    }

    public static IEnvelope createEnvelope(double xmin, double ymin, double xmax, double ymax) {
        return new OgrEnvelope(xmin, ymin, xmax, ymax);
    }
}
