/*
 * Runs one set of spatial checks on both backends by passing each backend's WKT factory into
 * operations. Each backend then gets its own checks for merging and type forcing through the
 * static helpers of GeometryFunc or JtsGeometry. Squares A and B, each 10×10 and offset by 5,
 * overlap in a 5×5 corner; FAR touches neither.
 */
package com.garralin.adf.gis.basic;

import com.garralin.adf.gis.basic.envelope.JtsGeometry;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.util.Arrays;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Buffer, overlay, predicates, merge and type forcing, for the GDAL/OGR and the JTS geometries.
 */
class GeometryOperationTest {

    static final String A = "POLYGON ((0 0,0 10,10 10,10 0,0 0))";
    static final String B = "POLYGON ((5 5,5 15,15 15,15 5,5 5))";
    static final String FAR = "POLYGON ((20 20,20 30,30 30,30 20,20 20))";

    @Test
    void gdalOperations() {
        assertTrue(gdalFunc.isAvailable());
        operations(GeometryFunc::createGeometry);

        // A and FAR do not touch, so the merge keeps two parts: a MultiPolygon of area 100 + 100 =
        // 200.
        IGeometry merged = GeometryFunc.mergeGeometrys(Arrays.asList(GeometryFunc.createGeometry(A), GeometryFunc.createGeometry(FAR)));
        assertEquals(GeometryType.MultiPolygon, merged.getType());
        assertEquals(200, merged.getArea(), 1e-9);
        // Here only the type of the forced result is checked; the JTS test instead expects area
        // 100, which is one of the two squares.
        assertEquals(GeometryType.Polygon, GeometryFunc.forceToPolygon(merged).getType());
        // A polygon forced to lines is expected to come back as Polyline, the enum's name for line
        // geometry.
        assertEquals(GeometryType.Polyline, GeometryFunc.forceToMultiLineString(GeometryFunc.createGeometry(A)).getType());
    }

    @Test
    void jtsOperations() {
        operations(JtsGeometry::createGeometry);

        IGeometry merged = JtsGeometry.mergeGeometrys(Arrays.asList(JtsGeometry.createGeometry(A), JtsGeometry.createGeometry(FAR)));
        assertEquals(GeometryType.MultiPolygon, merged.getType());
        assertEquals(200, merged.getArea(), 1e-9);
        assertEquals(100, JtsGeometry.forceToPolygon(merged).getArea(), 1e-9);
        assertEquals(GeometryType.Polyline, JtsGeometry.forceToMultiLineString(JtsGeometry.createGeometry(A)).getType());
    }

    private void operations(Function<String, IGeometry> create) {
        IGeometry a = create.apply(A), b = create.apply(B), far = create.apply(FAR);

        IGeometry buffer = create.apply("POINT (0 0)").buffer(1);
        // The buffer is a segmented circle, slightly smaller than π·1², hence the 0.05 tolerance.
        assertEquals(Math.PI, buffer.getArea(), 0.05);
        assertEquals(GeometryType.Polygon, buffer.getType());

        // The overlap 5..10 by 5..10 has area 25, so the union is 100 + 100 − 25 = 175 and the
        // difference is 100 − 25 = 75.
        assertEquals(25, a.intersection(b).getArea(), 1e-9);
        assertEquals(175, a.union(b).getArea(), 1e-9);
        assertEquals(75, a.difference(b).getArea(), 1e-9);
        assertNull(a.intersection(far), "an empty overlay gives null");

        assertTrue(a.intersects(b));
        // overlaps holds because each square has area outside the other; for the same reason,
        // contains(b) below is false.
        assertTrue(a.overlaps(b));
        assertTrue(a.disjoint(far));
        assertFalse(a.contains(b));
        assertTrue(create.apply("POINT (1 1)").within(a));
        assertTrue(a.equals(create.apply(A)));

        // A segment from (0,0) to (3,4) is the hypotenuse of a 3-4-5 triangle, so its length is 5.
        assertEquals(5, create.apply("LINESTRING (0 0,3 4)").getLenth(), 1e-9);
        assertEquals(5, a.getCentroid().getX(), 1e-9);
        // The ring crosses itself and forms a bow-tie, which is invalid as given; makeValid is
        // expected to repair it.
        assertTrue(create.apply("POLYGON ((0 0,10 10,0 10,10 0,0 0))").makeValid().isValid());
    }
}
