/*
 * Runs one ordered walk through a PostGIS feature workspace. The BeforeAll method creates a
 * uniquely named database through TestDb, and the AfterAll method drops it. The single test opens
 * a workspace through PgWorkspaceFactory, then creates, edits, queries and finally deletes
 * datasets in it. Each step depends on the ones before it: the counts, sums and extents below are
 * worked out from the five points inserted first and the one deletion that follows. The workspace
 * is closed in a finally block, so it is released even when an assertion fails.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.geodb.postgresql.PgWorkspaceFactory;
import com.garralin.adf.gis.raster.info.PixelDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The geodatabase jobs on PostGIS through the workspace that PgWorkspaceFactory opens.
 */
class PgWorkspaceTest {
    /**
     * Generated database name shared by the static lifecycle methods and the test; it is set once
     * for the whole class, so the test's datasets all live in one database.
     */
    static String db;

    @BeforeAll
    static void createDb() throws Exception {
        db = TestDb.create("geodb_pg");
    }

    @AfterAll
    static void dropDb() throws Exception {
        TestDb.drop(db);
    }

    /**
     * Builds the connection target as host plus "/" plus database name and passes the fixed TestDb
     * credentials; the fourth argument is passed as null.
     */
    static IFeatureWorkspace open(String database) {
        return new PgWorkspaceFactory().openWorkspace(TestDb.HOST + "/" + database, TestDb.USER, TestDb.PASSWORD, null);
    }

    /**
     * Shared schema for both feature classes: an OID key, a point geometry field called "shape" in
     * the given SRS, a length-50 string whose alias differs from its name, and an int. The name
     * "shape" must match the geometry field name passed to createFeatureClass.
     */
    static IFields roadFields(ISpatialReferenceSystem srs) {
        IFields fields = new Fields();
        fields.addField(new Field("objectid", "objectid", FieldType.OID));
        fields.addField(new GeometryField("shape", "shape", GeometryType.Point, srs));
        fields.addField(new Field("name", "名称", FieldType.String, 50));
        fields.addField(new Field("lanes", "lanes", FieldType.Int));
        return fields;
    }

    @Test
    void workspaceJobs() {
        IFeatureWorkspace ws = open(db);
        assertNotNull(ws);
        try {
            // SRID 4326 (WGS 84), used for the dataset, both feature classes and the mosaic.
            ISpatialReferenceSystem srs = SpatialReferenceSystemFunc.createSpatialReference(4326);

            // feature dataset with a feature class inside it
            IFeatureDataset fds = ws.createFeatureDataset("transport", srs);
            // A class created through the dataset, not the workspace, must report the dataset as
            // its parent.
            IFeatureClass inDataset = fds.createFeatureClass("stations", roadFields(srs), FeatureType.Point, "shape", null);
            assertEquals("transport", inDataset.getParentDatasetName());

            // feature class, rows in, update, delete
            IFeatureClass fc = ws.createFeatureClass("poi", roadFields(srs), FeatureType.Point, "shape", null);
            IFeatureCursor insert = fc.insertFeature();
            // Inserts POINT(i i) for i = 0..4 with lanes = i; names alternate, so i = 0, 2, 4 are
            // "even" and 1, 3 are "odd". Every later expected number comes from this set.
            for (int i = 0; i < 5; i++) {
                IFeature f = fc.createFeature();
                f.setGeometry(GeometryFunc.createGeometry(String.format("POINT(%d %d)", i, i)));
                f.setValue("name", i % 2 == 0 ? "even" : "odd");
                f.setValue("lanes", i);
                assertTrue(insert.insertFeature(f));
            }
            // The insert cursor is released before the count so that the count sees the inserted
            // rows.
            insert.release();
            assertEquals(5, fc.featureCount(null));

            QueryFilter lanes3 = new QueryFilter();
            lanes3.setWhereClause("lanes = 3");
            // The filter lanes = 3 matches only POINT(3 3); it is renamed and written back through
            // the update cursor, then read again by its OID to confirm that the change was stored.
            IFeatureCursor update = fc.updateFeature(lanes3);
            IFeature three = update.nextFeature();
            three.setValue("name", "three");
            assertTrue(update.updateFeature(three));
            update.release();
            Object oid3 = three.getObjectId();
            assertEquals("three", fc.getFeature(oid3).getValue("name"));

            QueryFilter lanes0 = new QueryFilter();
            lanes0.setWhereClause("lanes = 0");
            // Removes the lanes = 0 row. Four remain: lanes 1 "odd", 2 "even", 3 "three" and 4
            // "even".
            assertEquals(1, fc.deleteFeature(lanes0));
            assertEquals(4, fc.featureCount(null));

            // attribute and spatial queries
            QueryFilter even = new QueryFilter();
            // Matches lanes 2 and 4, giving 2.
            even.setWhereClause("name = 'even'");
            assertEquals(2, fc.featureCount(even));
            SpatialQueryFilter box = new SpatialQueryFilter();
            // The square from 1.5 to 4.5 holds (2 2), (3 3) and (4 4) but not (1 1). The values
            // are sorted before comparing because the cursor order is not fixed.
            box.setGeometry(GeometryFunc.createGeometry("POLYGON((1.5 1.5,4.5 1.5,4.5 4.5,1.5 4.5,1.5 1.5))"));
            box.setSpatialRel(SpatialRelationType.Intersects);
            List<Object> found = new ArrayList<>();
            IFeatureCursor search = fc.searchFeature(box);
            for (IFeature f = search.nextFeature(); f != null; f = search.nextFeature()) {
                assertNotNull(f.getGeometry());
                found.add(f.getValue("lanes"));
            }
            search.release();
            // Values go through Number because the Java type the driver returns for an int column
            // is not pinned down here.
            assertEquals(List.of(2, 3, 4), found.stream().map(v -> ((Number) v).intValue()).sorted().collect(Collectors.toList()));

            // distinct values and statistics, as the query services ask for them
            QueryFilter distinct = new QueryFilter();
            // Sub-fields are passed as raw select text; the distinct names left are "even", "odd"
            // and "three", giving 3 rows.
            distinct.setSubFields("distinct name");
            List<Object> names = new ArrayList<>();
            ICursor rows = fc.searchRow(distinct);
            for (IRow r = rows.nextRow(); r != null; r = rows.nextRow()) {
                names.add(r.getValue(0));
            }
            rows.release();
            assertEquals(3, names.size());
            QueryFilter stat = new QueryFilter();
            // Groups are ordered by name, so "even" comes first; its sum is 2 + 4 = 6.
            stat.setSubFields("name,sum(lanes) as total");
            stat.setPostfixClause(" group by name order by name");
            rows = fc.searchRow(stat);
            IRow first = rows.nextRow();
            rows.release();
            assertEquals("even", first.getValue("name"));
            assertEquals(6, ((Number) first.getValue("total")).intValue());

            // spatial index and extent
            assertTrue(fc.createSpatialIndex());
            // The remaining points span (1 1) to (4 4), so xmin is 1 and ymax is 4.
            IEnvelope extent = fc.updateExtent();
            assertEquals(1, extent.getXMin(), 1e-9);
            assertEquals(4, extent.getYMax(), 1e-9);
            assertTrue(fc.deleteSpatialIndex());

            // table and view
            IFields tableFields = new Fields();
            tableFields.addField(new Field("id", "id", FieldType.OID));
            tableFields.addField(new Field("code", "code", FieldType.String, 20));
            ITable table = ws.createTable("codes", tableFields);
            // Only "code" is set; the OID column "id" is left for the insert to fill.
            ICursor tableInsert = table.insertRow();
            IRow row = table.createRow();
            row.setValue("code", "A1");
            tableInsert.insertRow(row);
            tableInsert.release();
            assertEquals(1, table.count(null));
            // Only the lanes 1 row is still "odd", because lanes 3 was renamed, so the view counts
            // 1. It is counted through the ITable cast.
            ITableView view = ws.createTableView("odd_poi", "select * from poi where name = 'odd'");
            assertEquals(1, ((ITable) view).count(null));

            // mosaic dataset
            IMosaicDataset mosaic = ws.createMosaicDataset("imagery", null, srs, 3, PixelDataType.Byte);
            assertNotNull(mosaic.getCatalog());

            // listing, reopening and deleting
            List<String> names2 = ws.getDatasets().stream().map(IGeoDataset::getName).collect(Collectors.toList());
            assertTrue(names2.containsAll(List.of("transport", "poi", "codes", "odd_poi", "imagery")), names2.toString());
            assertEquals(FeatureType.Point, ws.openFeatureClass("poi").getFeatureType());
            // The view is dropped before poi, the table it selects from, and the dataset is
            // dropped last.
            assertTrue(view.delete());
            assertTrue(table.delete());
            assertTrue(mosaic.delete());
            assertTrue(ws.openFeatureClass("poi").delete());
            assertTrue(fds.delete());
            // After deletion, opening poi by name gives null instead of throwing.
            assertNull(ws.openFeatureClass("poi"));
        } finally {
            ws.close();
        }
    }
}
