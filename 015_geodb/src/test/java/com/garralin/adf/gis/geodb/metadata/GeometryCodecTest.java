/*
 * Checks GeometryCodec.decode against shape records that the parts helper assembles byte by byte
 * in little-endian order. The cases cover a polygon whose second ring must become a hole, a
 * two-part Z polyline, and a record holding only a zero shape type, which must decode to null.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Decoding of the ESRI shape blobs that personal geodatabases store: ring roles, parts and Z.
 */
class GeometryCodecTest {

    /**
     * A polygon record: one clockwise shell and one counter-clockwise hole.
     */
    @Test
    void polygonWithHole() {
        // The shell runs clockwise in x/y and the hole counter-clockwise. An area of 100 - 4 = 96
        // shows that the second ring was subtracted as a hole rather than read as a second
        // polygon.
        double[][] shell = {{0, 0}, {0, 10}, {10, 10}, {10, 0}, {0, 0}};
        double[][] hole = {{2, 2}, {4, 2}, {4, 4}, {2, 4}, {2, 2}};
        IGeometry g = GeometryCodec.decode(parts(5, false, shell, hole));
        String wkt = g.toWkt().toUpperCase();
        assertTrue(wkt.startsWith("POLYGON"), wkt);
        assertEquals(96, g.getArea(), 1e-9);
    }

    @Test
    void multipartPolylineWithZ() {
        // Type 13 with two 2-point parts. The check for "7" relies on no x or y coordinate
        // containing 7, so the digit can only come from the Z values.
        IGeometry g = GeometryCodec.decode(parts(13, true, new double[][]{{0, 0}, {1, 1}}, new double[][]{{5, 5}, {6, 6}}));
        String wkt = g.toWkt().toUpperCase();
        assertTrue(wkt.startsWith("MULTILINESTRING"), wkt);
        assertTrue(wkt.contains("7"), wkt);
    }

    @Test
    void nullShapeGivesNull() {
        // A 4-byte record holding only the shape type 0.
        assertNull(GeometryCodec.decode(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array()));
    }

    /**
     * Writes a shape record (polyline or polygon layout) of the given type; with Z every point
     * gets the elevation 7.
     */
    private static byte[] parts(int type, boolean z, double[][]... rings) {
        // The size is a 44-byte header (4 type, 32 bounding box, 4 part count, 4 point count),
        // plus 4 per part offset and 16 per point, plus with Z a 16-byte range and 8 per point.
        // Two 5-point rings give 44 + 8 + 160 = 212 bytes. The bounding box is written as zeros,
        // and the part offsets are cumulative point indexes, such as 0 and 5.
        int n = 0;
        for (double[][] ring : rings) {
            n += ring.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(44 + rings.length * 4 + n * 16 + (z ? 16 + n * 8 : 0)).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(type).putDouble(0).putDouble(0).putDouble(0).putDouble(0).putInt(rings.length).putInt(n);
        int start = 0;
        for (double[][] ring : rings) {
            buf.putInt(start);
            start += ring.length;
        }
        for (double[][] ring : rings) {
            for (double[] p : ring) {
                buf.putDouble(p[0]).putDouble(p[1]);
            }
        }
        if (z) {
            buf.putDouble(7).putDouble(7);
            for (int i = 0; i < n; i++) {
                buf.putDouble(7);
            }
        }
        return buf.array();
    }
}
