/*
 * Tests the Excel workspace factory against .xlsx, .xls and .csv files in a temporary directory.
 * Each test writes through one workspace, opens the file again through a new workspace, and checks
 * sheet names, field order, row counts and values. Other tests check that a new sheet leaves
 * existing sheets in place, including when the workbook is reached through a directory file
 * storage. They also check that CSV rows are appended after existing ones and that inserts report
 * failure once the workbook file has been deleted.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.excel.ExcelWorkspaceFactory;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Excel workbooks (.xls, .xlsx) and csv files as workspaces: sheets as tables.
 */
class ExcelWorkspaceTest {
    /**
     * JUnit supplies a fresh empty directory for each test, so tests can reuse file names.
     */
    @TempDir
    Path dir;

    /**
     * The same steps run once for the newer and once for the older workbook format.
     */
    @ParameterizedTest
    @ValueSource(strings = {"people.xlsx", "people.xls"})
    void workbookTable(String file) {
        String path = dir.resolve(file).toString();
        ExcelWorkspaceFactory factory = new ExcelWorkspaceFactory();
        IFeatureWorkspace ws = factory.createWorkspace(path, null, null, null);
        IFields fields = new Fields();
        fields.addField(new Field("name", "name", FieldType.String, 20));
        fields.addField(new Field("city", "city", FieldType.String, 20));
        ITable table = ws.createTable("people", fields);
        ICursor insert = table.insertRow();
        for (int i = 1; i <= 3; i++) {
            IRow row = table.createRow();
            row.setValue("name", "n" + i);
            row.setValue("city", "c" + i);
            assertTrue(insert.insertRow(row));
        }
        // The cursor is released and the workspace closed before the file is opened again.
        insert.release();
        ws.close();

        ws = factory.openWorkspace(path, null, null, null);
        assertNotNull(ws);
        assertEquals(List.of("people"), ws.getDatasets().stream().map(IGeoDataset::getName).collect(Collectors.toList()));
        table = ws.openTable("people");
        // Only name and city were defined, yet the reopened table has an FID column first.
        assertEquals(List.of("FID", "name", "city"), fieldNames(table));
        assertEquals(3, table.count(null));
        List<String> rows = new ArrayList<>();
        ICursor search = table.searchRow(null);
        for (IRow row = search.nextRow(); row != null; row = search.nextRow()) {
            rows.add(row.getObjectId() + ":" + row.getValue("name") + "/" + row.getValue("city"));
        }
        search.release();
        // Object ids start at 0 and follow insertion order.
        assertEquals(List.of("0:n1/c1", "1:n2/c2", "2:n3/c3"), rows);
    }

    @Test
    void newSheetKeepsTheOtherSheets() {
        String path = dir.resolve("places.xlsx").toString();
        ExcelWorkspaceFactory factory = new ExcelWorkspaceFactory();
        IFeatureWorkspace ws = factory.createWorkspace(path, null, null, null);
        IFields fields = new Fields();
        fields.addField(new Field("name", "name", FieldType.String, 20));
        ITable people = ws.createTable("people", fields);
        ICursor insert = people.insertRow();
        IRow row = people.createRow();
        row.setValue("name", "n1");
        assertTrue(insert.insertRow(row));
        insert.release();
        // The second sheet is created after rows were written to the first; the reopen below
        // checks that the first sheet still has its row.
        ws.createTable("towns", fields);
        ws.close();

        ws = factory.openWorkspace(path, null, null, null);
        // Sheets are listed in the order they were created.
        assertEquals(List.of("people", "towns"), ws.getDatasetNames(GeoDatasetType.Table));
        assertEquals(1, ws.openTable("people").count(null));
        assertEquals(0, ws.openTable("towns").count(null));
    }

    @Test
    void insertStopsWhenTheWriterFails() throws Exception {
        Path path = dir.resolve("gone.xlsx");
        IFeatureWorkspace ws = new ExcelWorkspaceFactory().createWorkspace(path.toString(), null, null, null);
        IFields fields = new Fields();
        fields.addField(new Field("name", "name", FieldType.String, 20));
        ITable table = ws.createTable("gone", fields);
        // The workbook file is removed after the table exists, so later writes have no file to go
        // to.
        Files.delete(path);
        ICursor insert = table.insertRow();
        // The preemptive timeout fails the test if an insert hangs. At most 200 inserts are tried,
        // the loop stops at the first one that returns false, and the test passes only if one of
        // them did.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            boolean inserted = true;
            for (int i = 0; i < 200 && inserted; i++) {
                IRow row = table.createRow();
                row.setValue("name", "n" + i);
                inserted = insert.insertRow(row);
            }
            assertFalse(inserted);
        });
    }

    @Test
    void csvFile() throws Exception {
        Path csv = dir.resolve("stations.csv");
        // The header row gives field names, including non-ASCII names written as UTF-8, and the
        // file ends with a newline.
        Files.write(csv, "FID,名称,高程\n7,北站,12.5\n9,南站,3\n".getBytes(StandardCharsets.UTF_8));
        IFeatureWorkspace ws = new ExcelWorkspaceFactory().openWorkspace(csv.toString(), null, null, null);
        assertEquals(List.of("stations"), ws.getDatasets().stream().map(IGeoDataset::getName).collect(Collectors.toList()));
        ITable table = ws.openTable("stations");
        // A column named FID is typed as the OID field.
        assertEquals(FieldType.OID, table.getFields().findField("FID").getFieldType());
        assertEquals(2, table.count(null));
        ICursor search = table.searchRow(null);
        search.nextRow();
        IRow second = search.nextRow();
        search.release();
        assertEquals("南站", second.getValue("名称"));
        // The FID value is read back as the string "9", not as a number.
        assertEquals("9", second.getValue("FID"));
    }

    @Test
    void csvInsertKeepsTheExistingRows() throws Exception {
        Path csv = dir.resolve("stations.csv");
        // This file has no trailing newline, so the appended row must still start on a new line
        // for three rows to be read back.
        Files.write(csv, "FID,名称,高程\n7,北站,12.5\n9,南站,3".getBytes(StandardCharsets.UTF_8));
        ExcelWorkspaceFactory factory = new ExcelWorkspaceFactory();
        ITable table = factory.openWorkspace(csv.toString(), null, null, null).openTable("stations");
        ICursor insert = table.insertRow();
        IRow row = table.createRow();
        // The object id set here is written into the FID column as 11.
        row.setObjectId(11);
        row.setValue("名称", "东站");
        row.setValue("高程", "8");
        assertTrue(insert.insertRow(row));
        insert.release();

        table = factory.openWorkspace(csv.toString(), null, null, null).openTable("stations");
        assertEquals(List.of("FID", "名称", "高程"), fieldNames(table));
        assertEquals(3, table.count(null));
        List<String> rows = new ArrayList<>();
        ICursor search = table.searchRow(null);
        for (IRow r = search.nextRow(); r != null; r = search.nextRow()) {
            rows.add(r.getValue("FID") + ":" + r.getValue("名称") + "/" + r.getValue("高程"));
        }
        search.release();
        // The new row comes after the two existing rows, and the header is unchanged.
        assertEquals(List.of("7:北站/12.5", "9:南站/3", "11:东站/8"), rows);
    }

    @Test
    void newSheetGoesToTheStorage() throws Exception {
        Path store = Files.createDirectories(dir.resolve("store"));
        IFields fields = new Fields();
        fields.addField(new Field("name", "name", FieldType.String, 20));
        ExcelWorkspaceFactory factory = new ExcelWorkspaceFactory();
        // A workbook with a towns sheet is created directly on disk before it is opened through
        // the storage.
        factory.createWorkspace(store.resolve("places.xlsx").toString(), null, null, null).createTable("towns", fields);

        // The workbook is named relative to a DirectoryFileStorage rooted at the store directory.
        IFeatureWorkspace ws = factory.openWorkspace("places.xlsx", new DirectoryFileStorage(store.toString(), null, null), null);
        ITable people = ws.createTable("people", fields);
        ICursor insert = people.insertRow();
        IRow row = people.createRow();
        row.setValue("name", "n1");
        assertTrue(insert.insertRow(row));
        insert.release();

        ws = factory.openWorkspace("places.xlsx", new DirectoryFileStorage(store.toString(), null, null), null);
        // The existing towns sheet survives, and the new people sheet is listed after it.
        assertEquals(List.of("towns", "people"), ws.getDatasetNames(GeoDatasetType.Table));
        assertEquals(1, ws.openTable("people").count(null));
    }

    /**
     * Collects field names in the table's field order.
     */
    static List<String> fieldNames(ITable table) {
        List<String> names = new ArrayList<>();
        table.getFields().forEach(f -> names.add(f.getName()));
        return names;
    }
}
