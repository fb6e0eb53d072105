/*
 * Checks one shared set of envelope expectations against two implementations: an OGR-backed
 * envelope from GeometryFunc and a JTS one from JtsEnvelope. Each test passes in the matching WKT
 * factory, so the probe points and lines come from the same backend as the envelope. The GDAL test
 * first requires the GDAL availability check to pass and the factory to return an OgrEnvelope.
 */
package com.garralin.adf.gis.basic;

import com.garralin.adf.gis.basic.envelope.JtsEnvelope;
import com.garralin.adf.gis.basic.envelope.JtsGeometry;
import com.garralin.adf.gis.basic.envelope.OgrEnvelope;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Envelopes: made from bounds or from a geometry, expanded, used as geometries.
 */
class EnvelopeTest {

    @Test
    void gdalEnvelope() {
        assertTrue(gdalFunc.isAvailable());
        IEnvelope env = GeometryFunc.createEnvelope(0, 0, 10, 4);
        assertTrue(env instanceof OgrEnvelope);
        envelope(env, GeometryFunc::createGeometry);
    }

    @Test
    void jtsEnvelope() {
        envelope(JtsEnvelope.createEnvelope(0, 0, 10, 4), JtsGeometry::createGeometry);
    }

    private void envelope(IEnvelope env, Function<String, IGeometry> create) {
        assertEquals(GeometryType.Envelope, env.getType());
        assertEquals(10, env.getWidth(), 0);
        assertEquals(4, env.getHeight(), 0);
        // Bounds from (0,0) to (10,4) give width 10, height 4, area 10 × 4 = 40 and centre x 5.
        assertEquals(40, env.getArea(), 1e-9);
        assertEquals(5, env.getCenter().getX(), 0);
        assertFalse(env.isEmpty());
        assertTrue(env.intersects(create.apply("POINT (1 1)")));
        // (11 1) lies 1 unit beyond xmax 10, so it misses now and hits only after the expansion
        // below.
        assertFalse(env.intersects(create.apply("POINT (11 1)")));

        // A line's envelope is the box of its extreme ordinates: x from 1 to 5 and y from 2 to 8.
        IEnvelope ofLine = create.apply("LINESTRING (1 2,5 8)").getEnvelope();
        assertArrayEquals(new double[]{1, 2, 5, 8},
                new double[]{ofLine.getXMin(), ofLine.getYMin(), ofLine.getXMax(), ofLine.getYMax()});

        // The test expects a relative expand by 2 to push each side out by twice half the extent:
        // x goes from 0..10 to -10..20 (width 10 to 30) and y from 0..4 to -4..8.
        env.expand(2, 2, true);
        assertArrayEquals(new double[]{-10, -4, 20, 8},
                new double[]{env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax()});
        assertTrue(env.intersects(create.apply("POINT (11 1)")), "the polygon follows the expanded bounds");

        assertTrue(GeometryFunc.createEnvelope(1, 1, 0, 0).isEmpty(), "inverted bounds are empty");
    }
}
