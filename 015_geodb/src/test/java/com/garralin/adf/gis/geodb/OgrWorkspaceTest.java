/*
 * Drives the GDAL/OGR file workspace through a write, close, reopen and read cycle for several
 * formats. A parameterized test runs the same feature-class work on four targets. The other tests
 * cover a CSV table, a DateTime field in a GeoPackage, a deep page offset on a large CSV, and an
 * S-57 cell that the raw GDAL bindings write before the workspace reads it. Every test closes the
 * writing workspace before opening the path again, so the reads see only what reached the file,
 * and each reopened workspace is closed in a finally block.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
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
import com.garralin.adf.gis.geodb.ogr.OgrWorkspaceFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.gdal.gdal.gdal;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OGR file workspaces with the GDAL natives: shapefile, GeoJSON, GeoPackage, file geodatabase
 * (OpenFileGDB), CSV and S-57.
 */
class OgrWorkspaceTest {
    /**
     * JUnit gives each test a fresh temporary directory, so every format writes to an empty
     * location.
     */
    @TempDir
    Path dir;

    /**
     * The four names choose the output by their extension. "shapes" has none, and it is one of the
     * two cases, with .gpkg, where a spatial index is asserted below.
     */
    @ParameterizedTest
    @ValueSource(strings = {"shapes", "sites.geojson", "sites.gpkg", "sites.gdb"})
    void featureClassJobs(String file) {
        String path = dir.resolve(file).toString();
        OgrWorkspaceFactory factory = new OgrWorkspaceFactory();
        IFeatureWorkspace ws = factory.createLocalWorkspace(path);
        IFields fields = new Fields();
        // The fid field is declared as OID, and the loop never sets it.
        fields.addField(new Field("fid", "fid", FieldType.OID));
        fields.addField(new GeometryField("shape", "shape", GeometryType.Point, SpatialReferenceSystemFunc.createSpatialReference(4326)));
        fields.addField(new Field("kind", "kind", FieldType.String, 10));
        fields.addField(new Field("size", "size", FieldType.Int));
        IFeatureClass fc = ws.createFeatureClass("sites", fields, FeatureType.Point, "shape", null);
        IFeatureCursor insert = fc.insertFeature();
        // Four points are written at (i, 10 + i): (1,11), (2,12), (3,13) and (4,14). kind
        // alternates a, b, a, b, and size is i.
        for (int i = 1; i <= 4; i++) {
            IFeature f = fc.createFeature();
            f.setGeometry(GeometryFunc.createGeometry("POINT(" + i + " " + (10 + i) + ")"));
            f.setValue("kind", i % 2 == 0 ? "b" : "a");
            f.setValue("size", i);
            assertTrue(insert.insertFeature(f));
        }
        insert.release();
        ws.close();

        // ws is reused for the reopened workspace; the one from createLocalWorkspace was closed
        // above.
        ws = factory.openLocalFileWorkspace(path);
        assertNotNull(ws, path);
        try {
            assertEquals(List.of("sites"), ws.getDatasets().stream().map(IGeoDataset::getName).collect(Collectors.toList()));
            fc = ws.openFeatureClass("sites");
            assertEquals(FeatureType.Point, fc.getFeatureType());
            assertEquals(4, fc.featureCount(null));

            QueryFilter kindB = new QueryFilter();
            kindB.setWhereClause("kind = 'b'");
            // Even values of i gave kind b, so two of the four features match.
            assertEquals(2, fc.featureCount(kindB));

            QueryFilter size3 = new QueryFilter();
            size3.setWhereClause("size = 3");
            // size = 3 picks one feature, the point (3, 13). Its new kind is then read back
            // through getFeature by object id, which shows the update reached the file.
            IFeatureCursor update = fc.updateFeature(size3);
            IFeature three = update.nextFeature();
            three.setValue("kind", "c");
            assertTrue(update.updateFeature(three));
            update.release();
            assertEquals("c", fc.getFeature(three.getObjectId()).getValue("kind"));

            SpatialQueryFilter box = new SpatialQueryFilter();
            // The box spans x 1.5 to 3.5 and y 11.5 to 13.5. It holds (2,12) and (3,13) but not
            // (1,11) or (4,14), which gives a count of 2.
            box.setGeometry(GeometryFunc.createGeometry("POLYGON((1.5 11.5,3.5 11.5,3.5 13.5,1.5 13.5,1.5 11.5))"));
            IFeatureCursor search = fc.searchFeature(box);
            int found = 0;
            for (IFeature f = search.nextFeature(); f != null; f = search.nextFeature()) {
                assertNotNull(f.getGeometry());
                found++;
            }
            search.release();
            assertEquals(2, found);

            // Deleting the point (3, 13) leaves (1,11), (2,12) and (4,14). The count becomes 3,
            // and the recomputed extent has XMin 1 and YMax 14.
            assertTrue(fc.deleteFeature(three.getObjectId()));
            assertEquals(3, fc.featureCount(null));
            IEnvelope extent = fc.updateExtent();
            assertEquals(1, extent.getXMin(), 1e-9);
            assertEquals(14, extent.getYMax(), 1e-9);
            if (file.equals("shapes") || file.endsWith(".gpkg")) {
                assertTrue(fc.createSpatialIndex());
            }
            // a GeoJSON file is one layer and can't drop it
            if (!file.endsWith(".geojson")) {
                // After the only class is dropped, the workspace is expected to list no datasets.
                assertTrue(fc.delete());
                assertTrue(ws.getDatasets().isEmpty());
            }
        } finally {
            ws.close();
        }
    }

    @Test
    void csvTable() {
        String path = dir.resolve("codes.csv").toString();
        OgrWorkspaceFactory factory = new OgrWorkspaceFactory();
        IFeatureWorkspace ws = factory.createLocalWorkspace(path);
        IFields fields = new Fields();
        fields.addField(new Field("code", "code", FieldType.String, 10));
        fields.addField(new Field("amount", "amount", FieldType.Double));
        // The fields have no geometry, so on reopening the dataset is expected to be of type
        // Table.
        ITable table = ws.createTable("codes", fields);
        ICursor insert = table.insertRow();
        // The rows hold codes c1, c2 and c3 with amounts 1.5, 3.0 and 4.5.
        for (int i = 1; i <= 3; i++) {
            IRow row = table.createRow();
            row.setValue("code", "c" + i);
            row.setValue("amount", i * 1.5);
            assertTrue(insert.insertRow(row));
        }
        insert.release();
        ws.close();

        ws = factory.openLocalFileWorkspace(path);
        try {
            table = ws.openTable("codes");
            assertEquals(GeoDatasetType.Table, table.getType());
            QueryFilter big = new QueryFilter();
            // Excluding c1 leaves two rows, and the first one returned is expected to be c2, so
            // rows come back in the order they were written.
            big.setWhereClause("code <> 'c1'");
            assertEquals(2, table.count(big));
            ICursor rows = table.searchRow(big);
            IRow first = rows.nextRow();
            rows.release();
            assertEquals("c2", first.getValue("code"));
        } finally {
            ws.close();
        }
    }

    @Test
    void dateTimeKeepsTheTime() {
        String path = dir.resolve("visits.gpkg").toString();
        OgrWorkspaceFactory factory = new OgrWorkspaceFactory();
        IFeatureWorkspace ws = factory.createLocalWorkspace(path);
        IFields fields = new Fields();
        fields.addField(new Field("seen", "seen", FieldType.DateTime));
        ITable table = ws.createTable("visits", fields);
        ICursor insert = table.insertRow();
        IRow row = table.createRow();
        // Calendar.getInstance uses the default time zone for both the write and the read, so the
        // hour and minute are compared in one zone.
        Calendar seen = Calendar.getInstance();
        // The assertions check only hour 14 and minute 30 of the value set here, so the time of
        // day has to survive the round trip.
        seen.set(2024, Calendar.MARCH, 5, 14, 30, 15);
        row.setValue("seen", seen.getTime());
        assertTrue(insert.insertRow(row));
        insert.release();
        ws.close();

        ws = factory.openLocalFileWorkspace(path);
        try {
            ICursor rows = ws.openTable("visits").searchRow(null);
            Calendar read = Calendar.getInstance();
            read.setTime((Date) rows.nextRow().getValue("seen"));
            rows.release();
            assertEquals(14, read.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, read.get(Calendar.MINUTE));
        } finally {
            ws.close();
        }
    }

    @Test
    void deepOffsetReturnsThePage() {
        String path = dir.resolve("many.csv").toString();
        OgrWorkspaceFactory factory = new OgrWorkspaceFactory();
        IFeatureWorkspace ws = factory.createLocalWorkspace(path);
        IFields fields = new Fields();
        fields.addField(new Field("code", "code", FieldType.String, 10));
        ITable table = ws.createTable("many", fields);
        ICursor insert = table.insertRow();
        // The loop writes 50000 rows, c0 to c49999, and does not check the result of insertRow.
        for (int i = 0; i < 50000; i++) {
            IRow row = table.createRow();
            row.setValue("code", "c" + i);
            insert.insertRow(row);
        }
        insert.release();
        ws.close();

        ws = factory.openLocalFileWorkspace(path);
        try {
            QueryFilter page = new QueryFilter();
            // Offset 49999 skips all but the last row, so even with a limit of 10 the first row
            // read has to be c49999.
            page.setOffset(49999);
            page.setLimit(10);
            ICursor rows = ws.openTable("many").searchRow(page);
            IRow last = rows.nextRow();
            rows.release();
            assertEquals("c49999", last.getValue("code"));
        } finally {
            ws.close();
        }
    }

    /**
     * The test writes an ENC cell with OGR's S-57 writer (two lateral buoys on isolated nodes)
     * and reads it through the S-57 workspace.
     */
    @Test
    void s57Cell() {
        File cell = dir.resolve("US5TEST.000").toFile();
        new OgrWorkspaceFactory();
        // The options are set before CreateDataSource. The writer then offers the IsolatedNode
        // layer and the linkage fields, such as NAME_RCNM and NAME_RCID, that the loop fills.
        gdal.SetConfigOption("OGR_S57_OPTIONS", "RETURN_PRIMITIVES=ON,RETURN_LINKAGES=ON,LNAM_REFS=ON");
        DataSource ds = ogr.GetDriverByName("S57").CreateDataSource(cell.getPath(), new Vector<>());
        Layer nodes = ds.GetLayerByName("IsolatedNode");
        Layer buoys = ds.GetLayerByName("BOYLAT");
        FeatureDefn buoyDefn = buoys.GetLayerDefn();
        // Buoy k points through NAME_RCID to the isolated node with RCID k, which is placed at
        // (120 + k, 30), so buoy1 lies at x 121.
        for (int k = 1; k <= 2; k++) {
            Feature node = new Feature(nodes.GetLayerDefn());
            node.SetField("RCNM", 110);
            node.SetField("RCID", k);
            node.SetField("RVER", 1);
            node.SetField("RUIN", 1);
            node.SetGeometry(org.gdal.ogr.Geometry.CreateFromWkt("POINT (" + (120 + k) + " 30)"));
            nodes.CreateFeature(node);
            Feature buoy = new Feature(buoyDefn);
            buoy.SetField("RCID", k);
            buoy.SetField("PRIM", 1);
            buoy.SetField("GRUP", 2);
            buoy.SetField("OBJL", 17);
            buoy.SetField("RVER", 1);
            buoy.SetField("AGEN", 550);
            buoy.SetField("FIDN", k);
            buoy.SetField("FIDS", 1);
            // List-valued fields are set with SetFieldIntegerList, using an index looked up from
            // the layer definition rather than a field name.
            buoy.SetFieldIntegerList(buoyDefn.GetFieldIndex("NAME_RCNM"), new int[]{110});
            buoy.SetFieldIntegerList(buoyDefn.GetFieldIndex("NAME_RCID"), new int[]{k});
            buoy.SetFieldIntegerList(buoyDefn.GetFieldIndex("ORNT"), new int[]{255});
            buoy.SetFieldIntegerList(buoyDefn.GetFieldIndex("USAG"), new int[]{255});
            buoy.SetFieldIntegerList(buoyDefn.GetFieldIndex("MASK"), new int[]{255});
            buoy.SetField("OBJNAM", "buoy" + k);
            buoys.CreateFeature(buoy);
        }
        // a buoy without geometry makes the table BOYLAT beside BOYLAT_P
        Feature plain = new Feature(buoyDefn);
        plain.SetField("RCID", 3);
        plain.SetField("PRIM", 255);
        plain.SetField("OBJL", 17);
        buoys.CreateFeature(plain);
        // delete() releases the native data source, which writes out and closes the cell before it
        // is reopened.
        ds.delete();
        // Passing null clears the option, so later opens use the driver defaults.
        gdal.SetConfigOption("OGR_S57_OPTIONS", null);

        IFeatureWorkspace ws = new OgrWorkspaceFactory().openLocalFileWorkspace(cell.getPath());
        assertNotNull(ws);
        try {
            // The first dataset whose name starts with BOYLAT is expected to be the point class
            // that holds the two linked buoys.
            IGeoDataset dataset = ws.getDatasets().stream().filter(d -> d.getName().startsWith("BOYLAT")).findFirst().orElse(null);
            IFeatureClass buoyClass = assertInstanceOf(IFeatureClass.class, dataset);
            assertEquals(FeatureType.Point, buoyClass.getFeatureType());
            assertEquals(2, buoyClass.featureCount(null));
            IFeatureCursor cursor = buoyClass.searchFeature(null);
            IFeature first = cursor.nextFeature();
            cursor.release();
            assertEquals("buoy1", first.getValue("OBJNAM"));
            // BOYSHP, an integer attribute, is not set on the buoys
            assertNull(first.getValue("BOYSHP"));
            assertEquals(121, first.getGeometry().getEnvelope().getXMin(), 1e-9);
            // openTable with the plain name reaches the separate table made by the geometry-less
            // buoy.
            assertNotNull(ws.openTable("BOYLAT"));
        } finally {
            ws.close();
        }
    }
}
