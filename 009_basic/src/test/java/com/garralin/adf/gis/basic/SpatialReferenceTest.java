/*
 * Runs the same SRID and reprojection checks against two back ends by handing each back end's
 * factory methods, as method references, to the shared helpers references and projection. Each
 * test then adds checks that only its back end needs: the GDAL test rebuilds a reference from PROJ
 * text and from WKT, and the proj4j test resolves a WKT by its name alone. The helpers share the
 * Beijing constants, which hold the expected coordinates in both systems.
 */
package com.garralin.adf.gis.basic;

import com.garralin.adf.gis.basic.envelope.JtsGeometry;
import com.garralin.adf.gis.basic.envelope.ProjSpatialReference;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;

import java.util.function.Function;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Spatial references EPSG 4326, 4490 and 3857 and projecting between them, through
 * SpatialReferenceSystemFunc (GDAL) and ProjSpatialReference (proj4j, with the JTS geometries).
 */
class SpatialReferenceTest {

    // Beijing, lon/lat, and the same point in Web Mercator
    static final double LON = 116.4, LAT = 39.9, X = 12957588.728, Y = 4851421.175;

    @Test
    void gdalReferencesAndProjection() {
        // If the native back end reports itself unavailable, assertTrue fails the test here,
        // before any reference is created.
        assertTrue(gdalFunc.isAvailable());
        references(SpatialReferenceSystemFunc::createSpatialReference);
        projection(SpatialReferenceSystemFunc::createSpatialReference, GeometryFunc::createGeometry);

        // a WKT without authority code is matched to its SRID by the registry, or by its name
        ISpatialReferenceSystem fromProj4 = SpatialReferenceSystemFunc.createSpatialReferenceByProj4Text("+proj=longlat +ellps=GRS80 +no_defs", null);
        // The WKT exported from PROJ text with no EPSG code must still resolve to SRID 4490 when
        // it is read back.
        ISpatialReferenceSystem fromWkt = SpatialReferenceSystemFunc.createSpatialReference(fromProj4.getWkt());
        assertEquals(4490, fromWkt.getSrid());
        assertTrue(SpatialReferenceSystemFunc.equals(fromWkt, SpatialReferenceSystemFunc.createSpatialReference(4490)));
        // When an EPSG code is given, the WKT argument is not used: nonsense text still yields
        // SRID 3857.
        assertEquals(3857, SpatialReferenceSystemFunc.createSpatialReferenceByWkt("ignored for an EPSG code", 3857).getSrid());
        // SRID 0 yields null rather than an exception.
        assertNull(SpatialReferenceSystemFunc.createSpatialReference(0));
    }

    @Test
    void proj4jReferencesAndProjection() {
        references(ProjSpatialReference::createSpatialReference);
        projection(ProjSpatialReference::createSpatialReference, JtsGeometry::createGeometry);

        // This WKT carries only a name and a datum, with no parameters and no authority, yet it
        // must resolve to 4490.
        ISpatialReferenceSystem byName = ProjSpatialReference.createSpatialReference("GEOGCS[\"GCS_China_Geodetic_Coordinate_System_2000\",DATUM[\"D_China_2000\"]]");
        assertEquals(4490, byName.getSrid());
        assertNull(ProjSpatialReference.createSpatialReference(999999), "an SRID that the registry lacks");
    }

    /**
     * Creates each reference from an SRID through the supplied factory, so the same assertions run
     * against either back end.
     */
    private void references(IntFunction<ISpatialReferenceSystem> create) {
        ISpatialReferenceSystem wgs84 = create.apply(4326), cgcs2000 = create.apply(4490), mercator = create.apply(3857);
        assertEquals(4326, wgs84.getSrid());
        assertEquals("WGS 84", wgs84.getName());
        assertEquals(SpatialReferenceSystemType.Geographic, cgcs2000.getType());
        assertEquals("China Geodetic Coordinate System 2000", cgcs2000.getName());
        assertEquals(SpatialReferenceSystemType.Projected, mercator.getType());
        assertTrue(mercator.exportToProj4().contains("+proj=merc"));
        // Two separately created 4326 references must compare equal, and the GDAL-side equals is
        // also applied to the proj4j objects here.
        assertTrue(SpatialReferenceSystemFunc.equals(wgs84, create.apply(4326)));
        assertFalse(SpatialReferenceSystemFunc.equals(wgs84, cgcs2000));
    }

    /**
     * Reprojects a point from lon/lat to Web Mercator, then back through 4490 to 4326, checking
     * the coordinates after each step.
     */
    private void projection(IntFunction<ISpatialReferenceSystem> srs, Function<String, IGeometry> create) {
        IGeometry p = create.apply("POINT (" + LON + " " + LAT + ")");
        // projectToCopy returns a new geometry; the Mercator result must fall within 0.01 of the
        // expected X and Y.
        IGeometry merc = p.projectToCopy(srs.apply(4326), srs.apply(3857));
        assertEquals(X, merc.getCentroid().getX(), 0.01);
        assertEquals(Y, merc.getCentroid().getY(), 0.01);
        assertEquals(LON, p.getCentroid().getX(), 1e-12, "projectToCopy leaves the source unchanged");

        // project changes merc in place and returns true on success, so the next assertions read
        // the same object.
        assertTrue(merc.project(srs.apply(3857), srs.apply(4490)));
        // Going from 3857 to 4490 must give back the original lon/lat within 1e-6, so at this
        // tolerance 4490 and 4326 are treated as interchangeable.
        assertEquals(LON, merc.getCentroid().getX(), 1e-6);
        assertEquals(LAT, merc.getCentroid().getY(), 1e-6);

        assertTrue(merc.project(srs.apply(4490), srs.apply(4326)));
        assertEquals(LON, merc.getCentroid().getX(), 1e-6);
        assertEquals(LAT, merc.getCentroid().getY(), 1e-6);
    }
}
