/*
 * Drives the import and export routes through MockMvc, moving data into and out of a geodatabase
 * registered once per class run. Helpers make the input files on disk (a shapefile and other
 * vector files through OGR, a GeoTIFF through GDAL) and pack folders with zip. The files then go
 * either straight to an import route or first to file storage, whose returned upload path feeds
 * the background task routes. Background work is followed by polling: endedTask polls the task
 * list, and the async import and export tests poll their status routes. Answers are parsed with
 * fastjson whatever their HTTP status, so refusals are checked through their code and message
 * fields.
 */
package com.garralin.adf.dms.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.stubs.mapserver.MapServerStub;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * Import and export jobs behind the licence check, into and out of a PostGIS geodatabase
 * registered through the program's routes (the program's own database, under a category of its
 * own), with input files made here by OGR/GDAL, Jackcess and EasyExcel.
 */
class ImportExportJobsTest extends UnlicensedJobTestBase {

    /**
     * Static because JUnit makes a new instance for each test. The first test to call
     * geoDatabase() registers the geodatabase, and every later test reuses that key.
     */
    private static String dsKey;

    @TempDir
    Path dir;

    /**
     * "ie" plus the first 8 characters of a random UUID, different for each test instance. It
     * names files, layers, datasets and targets, and it is the keyword that task-list queries
     * filter on.
     */
    private final String name = "ie" + UUID.randomUUID().toString().substring(0, 8);

    private JSONObject call(RequestBuilder request) throws Exception {
        // Reads the body as UTF-8 so the non-ASCII messages compare correctly, whatever the
        // response status.
        return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    private JSONObject postJson(String url, JSONObject body) throws Exception {
        return call(post(url).contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
    }

    /** The program's PostGIS database, registered once as a geodatabase. */
    private String geoDatabase() throws Exception {
        if (dsKey == null) {
            // Registration happens under the current instance's name. Any failure stops the test
            // with the full answer as the assertion message.
            JSONObject body = postJson("/datasource/add", new JSONObject(geodb(name)));
            assertThat(body.getInteger("code")).as(body.toJSONString()).isEqualTo(200);
            dsKey = body.getString("data");
        }
        return dsKey;
    }

    /** A point shapefile {@code <name>.shp} of two features in {@code folder}. */
    private void shapefile(Path folder, String layerName) {
        ogr.RegisterAll();
        // The data source is created at <folder>/<layerName>.shp, so the driver writes the .shp
        // and its sidecar files into folder.
        DataSource ds = ogr.GetDriverByName("ESRI Shapefile").CreateDataSource(folder.resolve(layerName + ".shp").toString());
        points(ds, layerName);
    }

    private void points(DataSource ds, String layerName) {
        // Features are in EPSG:4490. They are p0 at (116 40) and p1 at (117 40), with "title" as
        // their only attribute.
        SpatialReference sr = new SpatialReference();
        sr.ImportFromEPSG(4490);
        Layer layer = ds.CreateLayer(layerName, sr, ogr.wkbPoint);
        layer.CreateField(new FieldDefn("title", ogr.OFTString));
        for (int i = 0; i < 2; i++) {
            Feature f = new Feature(layer.GetLayerDefn());
            f.SetField("title", "p" + i);
            f.SetGeometry(Geometry.CreateFromWkt("POINT (" + (116 + i) + " 40)"));
            layer.CreateFeature(f);
        }
        // delete() releases the data source and finishes writing. Without it the files could be
        // incomplete when zip(...) reads them.
        ds.delete();
    }

    private byte[] zip(Path folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Walks the whole tree, so nested folders such as a .gdb directory or sub/ keep their
        // relative paths as entry names. Directories get no entries of their own.
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    private MockMultipartHttpServletRequestBuilder upload(String url, String fileName, byte[] content) {
        return multipart(url).file(new MockMultipartFile("file", fileName, "application/octet-stream", content));
    }

    /**
     * Returns the entry names in archive order, which the containsExactly checks rely on.
     */
    private List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /** Imports a two-point shapefile at once; returns the new feature class's id. */
    private String importedFeatureClass() throws Exception {
        // createDirectories accepts a folder that already exists. The import answer holds one
        // result per imported layer, and the shapefile gives exactly one.
        Path folder = Files.createDirectories(dir.resolve("fc"));
        shapefile(folder, name);
        JSONObject body = call(upload("/datasource/input/uploadinput", name + ".zip", zip(folder)).param("dsKey", geoDatabase()));
        return body.getJSONArray("data").getJSONObject(0).getJSONObject("targetDataset").getString("id");
    }

    /** Uploads a file for later selection (file storage route); returns its upload path "../<uuid>/...". */
    private String uploaded(String fileName, byte[] content) throws Exception {
        // A fresh uuid per upload keeps uploads apart in the upload folder.
        return call(upload("/datasource/filestorage/selectfile/upload", fileName, content).param("uuid", UUID.randomUUID().toString()))
                .getString("data");
    }

    /** The background task of that name, once it has ended. */
    private JSONObject endedTask(String taskName) throws Exception {
        // Polls up to 150 times, 200 ms apart (about 30 s), taking the first task whose name
        // matches. The loop stops once the status is neither NotStarted nor Running. If time runs
        // out, the last polled task is returned, so the caller's status check fails and shows it.
        JSONObject task = null;
        for (int i = 0; i < 150; i++) {
            task = call(get("/datasource/task/list").param("keyword", taskName).param("rows", "100")).getJSONArray("data").getJSONObject(0);
            if (!Arrays.asList("NotStarted", "Running").contains(task.getString("status"))) {
                break;
            }
            Thread.sleep(200);
        }
        return task;
    }

    private byte[] tif(String file, double x) throws Exception {
        gdal.AllRegister();
        Path path = dir.resolve(file);
        // A 4×4, one-band byte raster filled with 7. Pixels are 0.01 wide, so the raster spans x
        // to x + 0.04 and 39.96 to 40. For example, x = 116 gives 116 to 116.04.
        Dataset ds = gdal.GetDriverByName("GTiff").Create(path.toString(), 4, 4, 1, gdalconstConstants.GDT_Byte);
        ds.SetGeoTransform(new double[]{x, 0.01, 0, 40, 0, -0.01});
        SpatialReference sr = new SpatialReference();
        sr.ImportFromEPSG(4490);
        ds.SetProjection(sr.ExportToWkt());
        ds.GetRasterBand(1).Fill(7);
        ds.delete();
        return Files.readAllBytes(path);
    }

    /** A zip of a shapefile, a file geodatabase, an .mdb, an .xls and a .csv at once; a GeoJSON in the background. */
    @Test
    void uploadedVectorFilesImportIntoTheGeodatabase() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("in"));
        shapefile(folder, name + "_shp");
        // The file geodatabase is written with the same points(...) helper through the OpenFileGDB
        // driver, into a .gdb folder inside the zip.
        points(ogr.GetDriverByName("OpenFileGDB").CreateDataSource(folder.resolve(name + ".gdb").toString()), name + "_gdb");
        // Jackcess writes an Access 2000 file holding one table with one row.
        try (Database mdb = DatabaseBuilder.create(Database.FileFormat.V2000, folder.resolve(name + "_mdb.mdb").toFile())) {
            new TableBuilder(name + "_mdb").addColumn(new ColumnBuilder("title", DataType.TEXT)).toTable(mdb).addRow("a");
        }
        // The sheet is named after the layer so the imported table gets a recognisable name; it
        // has a "title" header and one row.
        EasyExcel.write(folder.resolve(name + "_xls.xls").toFile()).excelType(ExcelTypeEnum.XLS)
                .head(Collections.singletonList(Collections.singletonList("title"))).sheet(name + "_xls")
                .doWrite(Collections.singletonList(Collections.singletonList("a")));
        Files.write(folder.resolve(name + "_csv.csv"), "id,title\n1,a\n".getBytes(StandardCharsets.UTF_8));

        JSONArray results = call(upload("/datasource/input/uploadinput", name + ".zip", zip(folder)).param("dsKey", geoDatabase())).getJSONArray("data");
        // One result is expected for each of the five inputs: shapefile, file geodatabase layer,
        // .mdb table, .xls sheet and .csv. Each must succeed fully with at least one row.
        assertThat(results).hasSize(5);
        for (Object result : results) {
            JSONObject r = (JSONObject) result;
            assertThat(r.getString("status")).as(r.toJSONString()).isEqualTo("Successed");
            assertThat(r.getLong("successCount")).isEqualTo(r.getLong("totalCount")).isPositive();
            // dsKey is set by the geoDatabase() call above. Target dataset ids are prefixed with
            // the geodatabase key and a colon.
            assertThat(r.getJSONObject("targetDataset").getString("id")).startsWith(dsKey + ":");
        }

        String geojson = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"n\":\"x\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[116.5,39.9]}}]}";
        String id = call(upload("/datasource/input/uploadinput/async", name + "_json.geojson", geojson.getBytes(StandardCharsets.UTF_8)).param("dsKey", dsKey))
                .getString("data");
        JSONObject status = null;
        // Polls the async import every 100 ms, up to 150 times. The loop ends early only on
        // success, so a failed import keeps polling until the limit.
        for (int i = 0; i < 150 && (status == null || !"Successed".equals(status.getString("status"))); i++) {
            Thread.sleep(100);
            status = call(get("/datasource/input/status").param("id", id)).getJSONObject("data");
        }
        assertThat(status.getString("status")).as(status.toJSONString()).isEqualTo("Successed");
        // The new dataset takes its name from the uploaded file's base name.
        assertThat(status.getJSONArray("dataResult").getJSONObject(0).getJSONObject("targetDataset").getString("name"))
                .isEqualTo(name + "_json");
    }

    /** An S-57 cell made by OGR's S57 driver, imported into the default geodatabase and published on the default vector-tile server (the stand-in). */
    @Test
    void s57ChartUploadImportsAndPublishes() throws Exception {
        ogr.RegisterAll();
        Path cell = dir.resolve(name + ".000");
        // Builds a minimal cell by hand. ConnectedNode 1 is referenced at both ends of Edge 1,
        // which closes a square ring. Both area features point at that edge through
        // NAME_RCNM/NAME_RCID 130/1, which matches the edge's RCNM and RCID.
        DataSource ds = ogr.GetDriverByName("S57").CreateDataSource(cell.toString());
        // one closed edge on one node, the boundary of the system-of-marks area (which gives the DSID its extent) and of a land area
        Feature node = new Feature(ds.GetLayerByName("ConnectedNode").GetLayerDefn());
        node.SetField("RCNM", 120);
        node.SetField("RCID", 1);
        node.SetGeometry(Geometry.CreateFromWkt("POINT (120 30)"));
        ds.GetLayerByName("ConnectedNode").CreateFeature(node);
        Feature edge = new Feature(ds.GetLayerByName("Edge").GetLayerDefn());
        for (String f : new String[]{"RCNM=130", "RCID=1", "NAME_RCNM_0=120", "NAME_RCID_0=1", "TOPI_0=1", "NAME_RCNM_1=120", "NAME_RCID_1=1", "TOPI_1=2"}) {
            // Each "field=value" pair is split and set as an integer.
            edge.SetField(f.split("=")[0], Integer.parseInt(f.split("=")[1]));
        }
        edge.SetGeometry(Geometry.CreateFromWkt("LINESTRING (120 30,121 30,121 31,120 31,120 30)"));
        ds.GetLayerByName("Edge").CreateFeature(edge);
        for (String[] area : new String[][]{{"M_NSYS", "306", "2"}, {"LNDARE", "71", "1"}}) {
            Feature f = new Feature(ds.GetLayerByName(area[0]).GetLayerDefn());
            // Each area uses the same number for RCID and OBJL, and takes GRUP from the third
            // column.
            f.SetField("RCID", Integer.parseInt(area[1]));
            f.SetField("PRIM", 3);
            f.SetField("GRUP", Integer.parseInt(area[2]));
            f.SetField("OBJL", Integer.parseInt(area[1]));
            for (String[] ref : new String[][]{{"NAME_RCNM", "130"}, {"NAME_RCID", "1"}, {"ORNT", "1"}, {"USAG", "1"}, {"MASK", "2"}}) {
                // These reference fields are integer lists in the S57 driver, so each is set as a
                // one-element list.
                f.SetFieldIntegerList(f.GetFieldIndex(ref[0]), new int[]{Integer.parseInt(ref[1])});
            }
            ds.GetLayerByName(area[0]).CreateFeature(f);
        }
        // Writes the cell file before it is read back for upload.
        ds.delete();

        // Starts a MapServerStub and registers it under the test's own category. Its key is needed
        // to make it the default and to delete it afterwards.
        MapServerStub vtile = MapServerStub.start(0);
        String serverKey = postJson("/datasource/add", new JSONObject().fluentPut("name", name + "_vt").fluentPut("category", name)
                .fluentPut("dataStoreType", 3).fluentPut("dataSourceType", 42).fluentPut("url", vtile.getBaseUrl())).getString("data");
        try {
            // uploadS57 takes no target keys, so it uses the default vector-tile server and the
            // default geodatabase set here.
            call(post("/datasource/default").param("key", serverKey).param("isDefault", "true"));
            call(post("/datasource/default").param("key", geoDatabase()).param("isDefault", "true"));
            JSONObject body = call(upload("/datasource/input/uploadS57", name + ".000", Files.readAllBytes(cell)));
            assertThat(body.getInteger("code")).as(body.toJSONString()).isEqualTo(200);
            assertThat(body.getJSONObject("data").getString("name")).isEqualTo(name);
            // The published service is named after the cell. Its style must carry a layer whose
            // data is lndare_a, taken from the LNDARE area.
            JSONObject styles = JSON.parseObject(rest.getForObject(vtile.getBaseUrl() + "/style/list.do?serviceId=" + name, String.class));
            assertThat(styles.getJSONArray("data").getJSONObject(0).getJSONObject("content").getJSONArray("layers").toJSONString())
                    .contains("\"data\":\"lndare_a\"");
        } finally {
            // Clears the defaults and removes the server even when an assertion fails, so later
            // tests do not upload into this state.
            call(post("/datasource/default").param("key", dsKey).param("isDefault", "false"));
            call(delete("/datasource/delete/" + serverKey));
            vtile.stop();
        }
        // A file without the chart extension is refused with a message.
        JSONObject body = call(upload("/datasource/input/uploadS57", name + ".csv", "a\n1\n".getBytes(StandardCharsets.UTF_8)));
        assertThat(body.getString("message")).isEqualTo("请选择海图数据文件");
    }

    /** A shapefile uploaded to the file storage, imported in the background over the feature class's rows. */
    @Test
    void backgroundImportFromTheFileStorage() throws Exception {
        String datasetId = importedFeatureClass();
        Path folder = Files.createDirectories(dir.resolve("again"));
        shapefile(folder, name);
        // The returned upload path is used as a folder holding the zip's entries, so the shapefile
        // is addressed inside it.
        String shp = uploaded(name + ".zip", zip(folder)) + "/" + name + ".shp";
        // The first import already holds 2 rows. The task imports the same 2 features again with
        // overwrite on, so a count of 2 (not 4) shows the rows were replaced rather than appended.
        JSONObject task = endedTask(postJson("/datasource/task/input", new JSONObject().fluentPut("datasetId", datasetId)
                .fluentPut("dataPath", shp).fluentPut("overwrite", true)).getString("data"));
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");
        assertThat(task.getLong("successCount")).isEqualTo(2);
        assertThat(call(post("/datasource/dataset/querycount").param("id", datasetId)).getLong("data")).isEqualTo(2);
    }

    /** A raster uploaded to the file storage, added to a mosaic dataset (made by importing a first raster). */
    @Test
    void backgroundRasterImportIntoAMosaicDataset() throws Exception {
        // Importing a single .tif creates a mosaic dataset, and the first result's target is that
        // mosaic.
        String mosaicId = call(upload("/datasource/input/uploadinput", name + ".tif", tif(name + ".tif", 116)).param("dsKey", geoDatabase()))
                .getJSONArray("data").getJSONObject(0).getJSONObject("targetDataset").getString("id");
        // The second raster starts where the first ends: 116.04 to 116.08. After it is added, the
        // mosaic's xmax must grow to 116.08.
        String tif = uploaded(name + "b.tif", tif(name + "b.tif", 116.04));
        JSONObject task = endedTask(postJson("/datasource/task/input/raster", new JSONObject().fluentPut("datasetId", mosaicId)
                .fluentPut("dataPathArray", new String[]{tif}).fluentPut("overwrite", false)).getString("data"));
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");
        assertThat(task.getLong("successCount")).isEqualTo(1);
        JSONObject extent = call(get("/datasource/dataset/" + mosaicId)).getJSONObject("data").getJSONObject("extent");
        assertThat(extent.getDouble("xmax")).isEqualTo(116.08);
    }

    /** An uploaded zip's folder copied into a target folder. */
    @Test
    void backgroundCopyOfUploadedFilesIntoAFolder() throws Exception {
        // The zip of files/ holds b.txt and sub/a.txt, so the copy task must report 2 files.
        Path folder = Files.createDirectories(dir.resolve("files/sub"));
        Files.write(folder.resolve("a.txt"), new byte[]{1});
        Files.write(folder.getParent().resolve("b.txt"), new byte[]{2});
        String src = uploaded(name + ".zip", zip(folder.getParent()));
        Path target = Files.createDirectories(dir.resolve("target"));
        JSONObject task = endedTask(postJson("/datasource/task/input/file", new JSONObject().fluentPut("key", name)
                .fluentPut("srcPath", src).fluentPut("tarPath", target.toString())).getString("data"));
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");
        assertThat(task.getLong("successCount")).isEqualTo(2);
        // The copy goes into a folder inside tarPath named after the last segment of the source
        // upload path.
        Path copied = target.resolve(Path.of(src).getFileName());
        assertThat(copied.resolve("sub/a.txt")).exists();
        assertThat(copied.resolve("b.txt")).exists();
    }

    /** A target folder given as an upload path ("../<folder>") lies in the upload folder, as the source does. */
    @Test
    void backgroundCopyIntoAnUploadFolder() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("files"));
        Files.write(folder.resolve("a.txt"), new byte[]{1});
        String src = uploaded(name + ".zip", zip(folder));
        JSONObject task = endedTask(postJson("/datasource/task/input/file", new JSONObject().fluentPut("key", name)
                .fluentPut("srcPath", src).fluentPut("tarPath", "../" + name)).getString("data"));
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");
        assertThat(UploadPathConfig.getUploadPath().resolve(name).resolve(Path.of(src).getFileName()).resolve("a.txt")).exists();
    }

    /** A feature class exported in the background to GeoJSON, followed in the task list, downloaded, deleted. */
    @Test
    void backgroundExportIsFollowedDownloadedAndDeleted() throws Exception {
        String datasetId = importedFeatureClass();
        // The task route answers the task's name, which endedTask uses as its keyword. Format 10
        // yields a .geojson file.
        String taskName = postJson("/datasource/task/export", new JSONObject().fluentPut("datasetId", datasetId)
                .fluentPut("format", 10).fluentPut("targetName", name + "_out")).getString("data");
        JSONObject task = endedTask(taskName);
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");
        assertThat(task.getString("taskType")).isEqualTo("导出");
        // Filtering by keyword, task type and a comma-separated status list must leave only this
        // export.
        assertThat(call(get("/datasource/task/list").param("keyword", name).param("taskType", "导出").param("status", "Successed,Failed"))
                .getJSONArray("data")).hasSize(1);
        assertThat(call(get("/datasource/task/running/count")).getInteger("data")).isNotNegative();

        MockHttpServletResponse zip = mvc.perform(get("/datasource/task/download").param("id", task.getString("taskId"))).andReturn().getResponse();
        // The download is a zip named after targetName, holding one file.
        assertThat(zip.getHeader("Content-Disposition")).contains(name + "_out.zip");
        assertThat(zipEntries(zip.getContentAsByteArray())).containsExactly(name + "_out.geojson");

        assertThat(call(delete("/datasource/task").param("id", task.getString("taskId"))).getInteger("code")).isEqualTo(200);
        // After deletion the task no longer lists, and a download of it is refused.
        assertThat(call(get("/datasource/task/list").param("keyword", taskName)).getJSONArray("data")).isEmpty();
        assertThat(call(get("/datasource/task/download").param("id", task.getString("taskId"))).getString("message")).isEqualTo("该任务不存在！");
    }

    /** The task list answers page pageIndex of rows tasks, and its total counts the tasks that pass the filters. */
    @Test
    void taskListPagesTheFilteredTasks() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three input tasks on dataset ids that need not exist. Only their count matters to
            // the page check.
            postJson("/datasource/task/input", new JSONObject().fluentPut("datasetId", geoDatabase() + ":2:" + name + i));
        }
        JSONObject page = call(get("/datasource/task/list").param("dbKey", geoDatabase()).param("keyword", name)
                .param("pageIndex", "1").param("rows", "2"));
        // With 3 matching tasks and 2 rows per page, pageIndex 1 returns the third task alone, so
        // pages count from 0. total still reports all 3 matches.
        assertThat(page.getLong("total")).isEqualTo(3);
        assertThat(page.getJSONArray("data")).hasSize(1);
    }

    /** A feature class and an uploaded shapefile into an atlas pool (the toolkit's stand-in), and back out to a shapefile. */
    @Test
    void atlasPoolExportAndImportTasks() throws Exception {
        // setProperty returns the earlier value, which the finally block restores or clears.
        String store = System.setProperty("atlas.toolkit.store", dir.resolve("atlas").toString());
        try {
            atlasTasks();
        } finally {
            if (store == null) {
                System.clearProperty("atlas.toolkit.store");
            } else {
                System.setProperty("atlas.toolkit.store", store);
            }
        }
    }

    private void atlasTasks() throws Exception {
        String datasetId = importedFeatureClass();
        // The pool is registered under the test's own category, with a url that embeds the test
        // name.
        String atlasKey = postJson("/datasource/add", new JSONObject().fluentPut("name", name + "_pool").fluentPut("category", name)
                .fluentPut("dataStoreType", 7).fluentPut("dataSourceType", 22).fluentPut("url", "127.0.0.1:2181/" + name + "/ds"))
                .getString("data");
        // export2atlas copies the imported feature class into the pool as <name>_g. input2atlas
        // then adds the uploaded shapefile as <name>_f.
        JSONObject task = endedTask(call(post("/datasource/task/export2atlas").param("geoDatasetId", datasetId)
                .param("atlasKey", atlasKey).param("atlasDatasetName", name + "_g")).getString("data"));
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");

        Path folder = Files.createDirectories(dir.resolve("pool"));
        shapefile(folder, name);
        String shp = uploaded(name + ".zip", zip(folder)) + "/" + name + ".shp";
        task = endedTask(call(post("/datasource/task/input2atlas").param("dsKey", atlasKey).param("dataPath", shp)
                .param("datasetName", name + "_f").param("overwrite", "true")).getString("data"));
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");
        // The pool must list exactly the two datasets the tasks made.
        assertThat(call(get("/datasource/datasets/" + atlasKey)).getJSONArray("data").stream()
                .map(d -> ((JSONObject) d).getString("name"))).containsExactlyInAnyOrder(name + "_g", name + "_f");

        // Exports <name>_f with format 5. The downloaded zip holds shapefile parts named after the
        // pool dataset, even though targetName is <name>_o.
        task = endedTask(postJson("/datasource/task/export/atlas", new JSONObject().fluentPut("atlasKey", atlasKey)
                .fluentPut("atlasDatasetName", name + "_f").fluentPut("targetName", name + "_o").fluentPut("format", 5)).getString("data"));
        assertThat(task.getString("status")).as(task.toJSONString()).isEqualTo("Successed");
        byte[] zip = mvc.perform(get("/datasource/task/download").param("id", task.getString("taskId"))).andReturn().getResponse().getContentAsByteArray();
        assertThat(zipEntries(zip)).contains(name + "_f.shp", name + "_f.dbf");
    }

    /** A feature class exported to a download at once and in the background. */
    @Test
    void vectorExportToADownload() throws Exception {
        String datasetId = importedFeatureClass();
        // The direct download answers a zip at once. Without a targetName, the file inside takes
        // the dataset's name.
        MockHttpServletResponse direct = mvc.perform(get("/datasource/output/downloadvector").param("srcDatasetId", datasetId)
                .param("format", "GeoJSON")).andReturn().getResponse();
        assertThat(zipEntries(direct.getContentAsByteArray())).containsExactly(name + ".geojson");

        String id = call(get("/datasource/output/exportvector").param("srcDatasetId", datasetId).param("format", "Csv")
                .param("targetName", name + "_csv")).getString("data");
        JSONObject status = null;
        // Polls the async export every 100 ms, up to 150 times, stopping early only on success.
        for (int i = 0; i < 150 && (status == null || !"Successed".equals(status.getString("status"))); i++) {
            Thread.sleep(100);
            status = call(get("/datasource/output/status").param("id", id)).getJSONObject("data");
        }
        assertThat(status.getString("status")).as(status.toJSONString()).isEqualTo("Successed");
        // Both points of the imported class are exported.
        assertThat(status.getLong("successCount")).isEqualTo(2);
        byte[] zip = mvc.perform(get("/datasource/output/download").param("id", id)).andReturn().getResponse().getContentAsByteArray();
        assertThat(zipEntries(zip)).containsExactly(name + "_csv.csv");
    }

    /** A GeoJSON export in another reference system is written in it, not only named after it. */
    @Test
    void vectorExportToGeoJsonIsProjectedToTheTargetSystem() throws Exception {
        // Asks for the points reprojected to EPSG:3857.
        byte[] zip = mvc.perform(get("/datasource/output/downloadvector").param("srcDatasetId", importedFeatureClass())
                .param("format", "GeoJSON").param("targetSrid", "3857")).andReturn().getResponse().getContentAsByteArray();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            in.getNextEntry();
            JSONObject geojson = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertThat(geojson.getJSONObject("crs").toJSONString()).contains("EPSG::3857");
            // p0's longitude of 116° becomes 6378137 × 116 × π/180 ≈ 12913060.9 in Web Mercator,
            // within 0.1.
            assertThat(geojson.getJSONArray("features").getJSONObject(0).getJSONObject("geometry")
                    .getJSONArray("coordinates").getDoubleValue(0)).isCloseTo(12913060.9, within(0.1));
        }
    }

    /** What the import/export routes refuse: unknown tasks, names outside the output folder, formats and sources they lack. */
    @Test
    void importAndExportRefuseWhatTheyCannotDo() throws Exception {
        String datasetId = importedFeatureClass();
        // Status lookups for ids that name no running task are refused.
        assertThat(call(get("/datasource/input/status").param("id", name)).getString("message")).isEqualTo("不存在正在执行的导入任务");
        assertThat(call(get("/datasource/output/status").param("id", name)).getString("message")).isEqualTo("不存在正在执行的导出任务");
        // A targetName that climbs out of the output folder is refused before any export.
        assertThat(call(get("/datasource/output/downloadvector").param("srcDatasetId", datasetId).param("format", "GeoJSON")
                .param("targetName", "../" + name)).getString("message")).isEqualTo("数据导出异常，非法的目标名称：../" + name);

        // An unsupported format does not fail the request; the background task fails and stores
        // the message. Downloading the failed task answers the same message.
        JSONObject task = endedTask(postJson("/datasource/task/export", new JSONObject().fluentPut("datasetId", datasetId)
                .fluentPut("format", 0).fluentPut("targetName", name + "_u")).getString("data"));
        assertThat(task.getString("status")).isEqualTo("Failed");
        assertThat(task.getString("message")).isEqualTo("不支持的格式：0");
        assertThat(call(get("/datasource/task/download").param("id", task.getString("taskId"))).getString("message")).isEqualTo("不支持的格式：0");
        // A "../" target name also makes the task fail, with a message starting with the fixed
        // prefix.
        task = endedTask(postJson("/datasource/task/export", new JSONObject().fluentPut("datasetId", datasetId)
                .fluentPut("format", 10).fluentPut("targetName", "../" + name)).getString("data"));
        assertThat(task.getString("message")).startsWith("无效的目标名称：");

        // An input task with no dataPath fails. Download is refused for it, since it is not an
        // export.
        task = endedTask(postJson("/datasource/task/input", new JSONObject().fluentPut("datasetId", datasetId)
                .fluentPut("overwrite", false)).getString("data"));
        assertThat(task.getString("status")).isEqualTo("Failed");
        assertThat(task.getString("message")).isEqualTo("未设置待导入源数据");
        assertThat(call(get("/datasource/task/download").param("id", task.getString("taskId"))).getString("message")).isEqualTo("导出任务不支持下载！");
    }
}
