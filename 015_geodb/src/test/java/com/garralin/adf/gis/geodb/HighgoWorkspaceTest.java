/*
 * Runs one end-to-end check of the Highgo workspace factory against a throwaway database. It
 * creates a point feature class and streams three features through a batch-insert cursor, then
 * counts, filters, reopens the class by name and drops it. The database is created once before the
 * test and dropped after it, and the finally block closes the workspace even when an assertion
 * fails.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.postgresql.HighgoWorkspaceFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Highgo workspace with the Highgo driver against PostgreSQL: batch insert through Highgo's
 * COPY, queries and delete.
 */
class HighgoWorkspaceTest {
    static String db;

    @BeforeAll
    static void createDb() throws Exception {
        db = TestDb.create("geodb_hg");
    }

    @AfterAll
    static void dropDb() throws Exception {
        TestDb.drop(db);
    }

    @Test
    void batchInsertAndQuery() {
        IFeatureWorkspace ws = new HighgoWorkspaceFactory().openWorkspace(TestDb.HOST + "/" + db, TestDb.USER, TestDb.PASSWORD, null);
        assertNotNull(ws);
        try {
            IFeatureClass fc = ws.createFeatureClass("wells", PgWorkspaceTest.roadFields(SpatialReferenceSystemFunc.createSpatialReference(4326)),
                    FeatureType.Point, "shape", null);
            IFeatureCursor cursor = fc.batchInsertFeature();
            for (int i = 1; i <= 3; i++) {
                IFeature f = fc.createFeature();
                f.setGeometry(GeometryFunc.createGeometry("POINT(" + i + " " + i + ")"));
                // Each name holds a tab, which is the column separator of PostgreSQL's COPY text
                // format, so the round trip shows that the batch path escapes it.
                f.setValue("name", "w\t" + i);
                f.setValue("lanes", i);
                assertTrue(cursor.insertFeature(f));
            }
            // The cursor is released before the count, so the batch is finished when featureCount
            // runs.
            cursor.release();
            assertEquals(3, fc.featureCount(null));
            QueryFilter filter = new QueryFilter();
            // lanes holds 1, 2 and 3, so the filter keeps the features from i = 2 and i = 3, and
            // both names begin with w followed by a tab.
            filter.setWhereClause("lanes > 1");
            IFeatureCursor search = fc.searchFeature(filter);
            IFeature first = search.nextFeature();
            search.release();
            assertTrue(first.getValue("name").toString().startsWith("w\t"));
            assertInstanceOf(IFeatureClass.class, ws.openGeoDataset("wells"));
            assertTrue(fc.delete());
        } finally {
            ws.close();
        }
    }
}
