/*
 * Checks the Jackcess-backed workspace for Access files from two directions. One test writes a
 * plain table through the workspace, closes it and reopens the file, then reads rows by id,
 * updates through a cursor, deletes and pages. The other lays out the system tables and a shape
 * table directly with Jackcess and expects the workspace to recognise them as a point feature
 * class. Each test works in its own temporary directory, and the file is fully written and closed
 * before the workspace under test reads it.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.mdb.MDBJackcessWorkspaceFactory;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Access .mdb files through Jackcess: tables written and read through the workspace, and a
 * personal-geodatabase feature class that the test lays out with Jackcess.
 */
class JackcessWorkspaceTest {
    /**
     * JUnit makes a fresh temporary directory for each test, so the .mdb files never collide.
     */
    @TempDir
    Path dir;

    @Test
    void tableJobs() {
        String path = dir.resolve("parcels.mdb").toString();
        MDBJackcessWorkspaceFactory factory = new MDBJackcessWorkspaceFactory();
        IFeatureWorkspace ws = factory.createWorkspace(path, null, null, null);
        IFields fields = new Fields();
        // The OID field is never set below; the later reads expect the workspace to number the
        // rows 1, 2 and 3 in insertion order.
        fields.addField(new Field("id", "id", FieldType.OID));
        fields.addField(new Field("owner", "owner", FieldType.String, 30));
        fields.addField(new Field("area", "area", FieldType.Double));
        ITable table = ws.createTable("parcels", fields);
        ICursor insert = table.insertRow();
        for (int i = 1; i <= 3; i++) {
            IRow row = table.createRow();
            row.setValue("owner", "o" + i);
            row.setValue("area", i * 10.0);
            assertTrue(insert.insertRow(row));
        }
        insert.release();
        // The writing workspace is closed before reopening, so the second workspace reads what
        // reached the file.
        ws.close();

        IFeatureWorkspace reopened = factory.openWorkspace(path, null, null, null);
        try {
            assertEquals(List.of("parcels"), reopened.getDatasets().stream().map(IGeoDataset::getName).collect(Collectors.toList()));
            table = reopened.openTable("parcels");
            assertEquals("id", table.getOidFieldName());
            assertEquals(3, table.count(null));
            // Row id 2 is the second row inserted, whose owner is o2.
            IRow second = table.getRow(2);
            assertEquals("o2", second.getValue("owner"));

            // A null filter updates over all rows, but only the first row returned is changed, and
            // it is read back by its own object id rather than by a fixed one.
            ICursor update = table.updateRow(null);
            IRow row = update.nextRow();
            row.setValue("owner", "changed");
            assertTrue(update.updateRow(row));
            update.release();
            assertEquals("changed", table.getRow(row.getObjectId()).getValue("owner"));

            // After id 2 is deleted the table holds ids 1 and 3, with areas 10.0 and 30.0.
            assertTrue(table.deleteRow(2));
            assertNull(table.getRow(2));
            // Offset 1 skips the row with area 10.0, so the limit of 5 still yields only the row
            // with area 30.0 and then null.
            QueryFilter page = new QueryFilter();
            page.setOffset(1);
            page.setLimit(5);
            ICursor rows = table.searchRow(page);
            assertEquals(3.0 * 10, rows.nextRow().getValue("area"));
            assertNull(rows.nextRow());
            rows.release();

            QueryFilter where = new QueryFilter();
            where.setWhereClause("area > 10");
            // Only paging is supported above; a where clause on searchRow is expected to throw
            // UnsupportedOperationException.
            assertThrows(UnsupportedOperationException.class, () -> reopened.openTable("parcels").searchRow(where));
        } finally {
            reopened.close();
        }
    }

    @Test
    void personalGeodatabaseFeatureClass() throws Exception {
        File file = dir.resolve("wells.mdb").toFile();
        // Try-with-resources closes the Jackcess database, writing the file, before the workspace
        // opens it.
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file)) {
            // Its single row has SRID 1, the value the geometry-column row below refers to.
            Table refs = new TableBuilder("GDB_SpatialRefs")
                    .addColumn(new ColumnBuilder("SRID", DataType.LONG))
                    .addColumn(new ColumnBuilder("SRTEXT", DataType.MEMO)).toTable(db);
            refs.addRow(1, "{B286C06B-0879-11D2-AACA-00C04FA33C20}");
            Table geom = new TableBuilder("GDB_GeomColumns")
                    .addColumn(new ColumnBuilder("TableName", DataType.TEXT))
                    .addColumn(new ColumnBuilder("FieldName", DataType.TEXT))
                    .addColumn(new ColumnBuilder("ShapeType", DataType.LONG))
                    .addColumn(new ColumnBuilder("ExtentLeft", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("ExtentBottom", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("ExtentRight", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("ExtentTop", DataType.DOUBLE))
                    .addColumn(new ColumnBuilder("SRID", DataType.LONG))
                    .addColumn(new ColumnBuilder("HasZ", DataType.BOOLEAN))
                    .addColumn(new ColumnBuilder("HasM", DataType.BOOLEAN)).toTable(db);
            // One geometry column is described: table wells, field SHAPE, shape type 1, extent
            // left 5, bottom 6, right 7, top 8, SRID 1, with no Z or M. The test then expects a
            // point class whose YMax is 8.
            geom.addRow("wells", "SHAPE", 1, 5.0, 6.0, 7.0, 8.0, 1, false, false);
            Table wells = new TableBuilder("wells")
                    .addColumn(new ColumnBuilder("OBJECTID", DataType.LONG).setAutoNumber(true))
                    .addColumn(new ColumnBuilder("SHAPE", DataType.OLE))
                    .addColumn(new ColumnBuilder("NAME", DataType.TEXT)).toTable(db);
            // OBJECTID is an autonumber, so passing null lets Jackcess assign it. The points (5,
            // 6) and (7, 8) lie on the corners of the stored extent.
            wells.addRow(null, pointShape(5, 6), "w1");
            wells.addRow(null, pointShape(7, 8), "w2");
        }

        IFeatureWorkspace ws = new MDBJackcessWorkspaceFactory().openWorkspace(file.getPath(), null, null, null);
        try {
            assertEquals(List.of("wells"), ws.getDatasets().stream().map(IGeoDataset::getName).collect(Collectors.toList()));
            // assertInstanceOf returns the value already cast, so fc is typed as a feature class.
            IFeatureClass fc = assertInstanceOf(IFeatureClass.class, ws.openGeoDataset("wells"));
            assertEquals(FeatureType.Point, fc.getFeatureType());
            assertEquals(8, fc.getExtent().getYMax(), 1e-9);
            assertEquals(2, fc.featureCount(null));
            IFeatureCursor cursor = fc.searchFeature(null);
            // nextFeature is called twice to reach the second row, which holds (7, 8) and the name
            // w2.
            IFeature second = cursor.nextFeature();
            second = cursor.nextFeature();
            cursor.release();
            assertNotNull(second.getGeometry());
            assertEquals(7, second.getGeometry().getEnvelope().getXMin(), 1e-9);
            assertEquals("w2", second.getValue("NAME"));
        } finally {
            ws.close();
        }
    }

    /**
     * An ESRI shape point: type 1, then x and y, little-endian.
     */
    static byte[] pointShape(double x, double y) {
        // The buffer is exactly 4 + 8 + 8 = 20 bytes, so array() returns the whole record with no
        // spare bytes.
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(x).putDouble(y).array();
    }
}
