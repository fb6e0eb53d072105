/*
 * Round-trips a 10×10 square and a 3D point through WKT, EWKT, WKB, EWKB, hex and GeoJSON on both
 * backends. The GDAL tests use the GeometryFunc factories and expect OgrGeometry results, compared
 * as WKT text. The JTS tests use the JtsGeometry static factories and mostly compare with equals.
 * The expected WKT spellings differ between the two backends.
 */
package com.garralin.adf.gis.basic;

import com.garralin.adf.gis.basic.envelope.JtsGeometry;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.ogr.OgrGeometry;
import com.garralin.adf.gis.basic.util.HexStrUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Geometry from and to WKT, WKB, EWKB and GeoJSON, through GeometryFunc (GDAL/OGR) and JtsGeometry.
 */
class GeometryFormatTest {

    static final String POLYGON = "POLYGON ((0 0,0 10,10 10,10 0,0 0))";

    @Test
    void gdalWktWkbJson() {
        assertTrue(gdalFunc.isAvailable(), "GDAL natives (libgdalalljni) not loaded");
        // The SRID=4490; prefix makes the input EWKT, but the parsed shape does not echo it. toWkt
        // below yields the plain polygon, and toEWkt adds the prefix only for the SRID passed in.
        IGeometry g = GeometryFunc.createGeometry("SRID=4490;" + POLYGON);
        assertTrue(g instanceof OgrGeometry);
        assertEquals(GeometryType.Polygon, g.getType());
        assertEquals(CoordinateType.XY, g.getCoordinateType());
        assertEquals(100, g.getArea(), 1e-9);
        assertEquals(POLYGON, g.toWkt());
        assertEquals("SRID=4490;" + POLYGON, g.toEWkt(4490));

        // The WKB bytes carry no SRID, so only the shape is checked after reading them back.
        IGeometry fromWkb = GeometryFunc.createGeometry(g.toWkb());
        assertEquals(POLYGON, fromWkb.toWkt());

        IGeometry fromJson = GeometryFunc.createGeometryFromJson(g.toJson());
        assertEquals(POLYGON, fromJson.toWkt());
        assertNull(GeometryFunc.createGeometryFromJson(""));
    }

    @Test
    void gdalEwkbWithSridAndZ() {
        // PostGIS hands geometries over as EWKB (SRID flag and Z flag in the type word)
        IGeometry point = GeometryFunc.createGeometry("POINT Z (116.4 39.9 50)");
        assertEquals(CoordinateType.Z, point.getCoordinateType());
        byte[] ewkb = point.toEWkb(4326);
        // EWKB inserts a 4-byte SRID after the type word. For this point, 29 bytes of WKB (1
        // byte-order byte, 4 type bytes, three 8-byte ordinates) become 33.
        assertEquals(point.toWkb().length + 4, ewkb.length);

        // Hex text is the form in which PostGIS prints EWKB. createGeometryFromHex has to honour
        // the SRID and Z flags to recover the type and the dimension checked below.
        IGeometry back = GeometryFunc.createGeometryFromHex(HexStrUtil.bytesToHexStr(ewkb));
        assertEquals(GeometryType.Point, back.getType());
        assertEquals(CoordinateType.Z, back.getCoordinateType());
        assertEquals(116.4, back.getCentroid().getX(), 1e-12);
        assertEquals(39.9, back.getCentroid().getY(), 1e-12);
        // The Z ordinate is checked through the WKT tail, because the centroid assertions cover
        // only x and y.
        assertTrue(back.toWkt().endsWith(" 50)"), back.toWkt());
    }

    @Test
    void jtsWktWkbJson() {
        IGeometry g = JtsGeometry.createGeometry(POLYGON);
        assertEquals(GeometryType.Polygon, g.getType());
        assertEquals(100, g.getArea(), 1e-9);

        IGeometry fromWkb = JtsGeometry.createGeometry(g.toWkb());
        // JTS round-trips are compared with equals rather than as WKT strings.
        assertTrue(g.equals(fromWkb));

        IGeometry fromEwkb = JtsGeometry.createGeometry(g.toEWkb(4326));
        assertTrue(g.equals(fromEwkb));

        String json = g.toJson();
        // The JTS GeoJSON writer prints every ordinate as a double with .0, so the expected text
        // has to match that format exactly.
        assertEquals("{\"type\":\"Polygon\",\"coordinates\":[[[0.0,0.0],[0.0,10.0],[10.0,10.0],[10.0,0.0],[0.0,0.0]]]}", json);
        assertTrue(g.equals(JtsGeometry.createGeometryFromJson(json)));

        IGeometry z = JtsGeometry.createGeometry("POINT Z (1 2 3)");
        assertEquals(CoordinateType.Z, z.getCoordinateType());
        // The JTS writer puts no space between Z and the parenthesis, unlike the input spelling.
        assertEquals("POINT Z(1 2 3)", z.toWkt());

        // Truncated WKT must raise a runtime exception rather than return null.
        assertThrows(RuntimeException.class, () -> JtsGeometry.createGeometry("POLYGON ((0 0"));
    }

    @Test
    void jtsPointFromGeoJson() {
        IGeometry p = JtsGeometry.createGeometryFromJson("{\"type\":\"Point\",\"coordinates\":[116.4,39.9]}");
        assertEquals(GeometryType.Point, p.getType());
        // Whole-looking decimals stay as written, and x stays first, as in the GeoJSON coordinate
        // order.
        assertEquals("POINT (116.4 39.9)", p.toWkt());
    }
}
