/*
 * Runs a GaussDB workspace against PostgreSQL, using a role and database created for this class
 * and removed afterwards. The setup creates an md5-password login role with a random suffix, an
 * upper-case database it owns, and the PostGIS extension. The test creates a point feature class,
 * batch-inserts four features, counts them with and without a spatial filter, and deletes the
 * class.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.postgresql.GaussDBWorkspaceFactory;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GaussDB workspace with the GaussDB driver against PostgreSQL: protocol version 1, an md5
 * login (member of geodb_md5, see scripts/pg-md5-logins.sh) and an upper-case database name.
 */
class GaussDbWorkspaceTest {
    static String user;
    static String db;

    @BeforeAll
    static void createDb() throws Exception {
        // Eight hex characters from a random UUID keep role and database names from clashing
        // between runs.
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        user = "geodb_gauss_" + suffix;
        db = "GEODB_GS_" + suffix.toUpperCase();
        // The md5 setting and the role creation run in the same call, so the password is stored as
        // md5.
        TestDb.exec("postgres", "SET password_encryption = 'md5'; CREATE ROLE " + user
                + " LOGIN PASSWORD 'gauss' IN ROLE geodb_md5");
        // The quotes keep the upper-case database name as written.
        TestDb.exec("postgres", "CREATE DATABASE \"" + db + "\" OWNER " + user);
        TestDb.exec(db, "CREATE EXTENSION postgis");
    }

    @AfterAll
    static void dropDb() throws Exception {
        // The database is dropped before its owning role, because a role cannot be dropped while
        // it still owns a database.
        TestDb.drop(db);
        TestDb.exec("postgres", "DROP ROLE IF EXISTS " + user);
    }

    @Test
    void batchInsertAndSpatialQuery() {
        // setUseMetaTable returns the base factory type, so the result is cast back before
        // openWorkspace is called. Protocol version 1 is passed as a connection option.
        IFeatureWorkspace ws = ((GaussDBWorkspaceFactory) new GaussDBWorkspaceFactory().setUseMetaTable(false)).openWorkspace(TestDb.HOST + "/" + db, user, "gauss",
                Map.of("protocolVersion", "1"));
        assertNotNull(ws);
        try {
            IFeatureClass fc = ws.createFeatureClass("pipes", PgWorkspaceTest.roadFields(SpatialReferenceSystemFunc.createSpatialReference(4326)),
                    FeatureType.Point, "shape", null);
            IFeatureCursor cursor = fc.batchInsertFeature();
            for (int i = 1; i <= 4; i++) {
                IFeature f = fc.createFeature();
                // Points lie on the x axis at x = 1, 2, 3 and 4.
                f.setGeometry(GeometryFunc.createGeometry("POINT(" + i + " 0)"));
                f.setValue("name", "p" + i);
                f.setValue("lanes", i);
                assertTrue(cursor.insertFeature(f));
            }
            cursor.release();
            assertEquals(4, fc.featureCount(null));
            SpatialQueryFilter near = new SpatialQueryFilter();
            near.setGeometry(GeometryFunc.createGeometry("POLYGON((0 -1,2.5 -1,2.5 1,0 1,0 -1))"));
            // The polygon spans x from 0 to 2.5 and y from -1 to 1, so only the points at x = 1
            // and x = 2 fall inside it.
            assertEquals(2, fc.featureCount(near));
            // The feature class is removed inside the try, and the workspace is closed in finally
            // even when an assertion fails.
            assertTrue(fc.delete());
        } finally {
            ws.close();
        }
    }
}
