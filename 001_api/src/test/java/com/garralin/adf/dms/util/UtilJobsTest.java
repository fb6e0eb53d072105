/*
 * Calls the util routes through MockMvc and checks what comes back: temporary file upload and
 * preview, map sheet extents, reading geometry from GeoJSON and zipped shapefiles, shapefile
 * export and download, and raster metadata. Wrapped answers go through JobRoutes: ok requires
 * success and returns data, while call returns the whole answer map so that refused cases can test
 * its code. Downloads and previews are not wrapped, so raw returns the bare response for byte or
 * text checks. The export test chains routes: an id from the export is used to download, and the
 * polygon members are re-zipped and read back.
 */
package com.garralin.adf.dms.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.api.JobRoutes;
import com.garralin.adf.dms.api.JobTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The util jobs from the program's routes: temporary files, map sheets, geometry and raster reading,
 * shapefile export (buffer and projection are in DatasourcePartStartTest).
 */
class UtilJobsTest extends JobTestBase {

    /**
     * Two unit squares, from 116 to 117 and from 117 to 118 in x and from 40 to 41 in y, that
     * share the edge at x = 117; read together, they must come back as a single polygon reaching
     * 118 41.
     */
    private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[116,40],[117,40],[117,41],[116,41],[116,40]]]}},"
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[117,40],[118,40],[118,41],[117,41],[117,40]]]}}]}";

    private MockHttpServletResponse raw(MockHttpServletRequestBuilder request) throws Exception {
        // Returns the bare response without any JSON decoding, for downloads and previews whose
        // bodies are not wrapped.
        return mvc.perform(request).andReturn().getResponse();
    }

    private Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
        // Unlike ok, this returns the answer even when it is refused, so the caller can assert on
        // its code.
        return JobRoutes.call(mvc, request);
    }

    private Object ok(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.ok(mvc, request);
    }

    @Test
    void tempFileIsUploadedAndPreviewed() throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "note.txt", "text/plain", "temp".getBytes(StandardCharsets.UTF_8));
        // The upload is four bytes ("temp"), which the route reports as "4 B"; url is a route path
        // that this same mvc serves.
        JSONObject info = new JSONObject((Map<String, Object>) ok(multipart("/datasource/util/temp/fileInfo").file(file)));
        assertThat(info.getString("fileSize")).isEqualTo("4 B");
        assertThat(raw(get(info.getString("url"))).getContentAsString()).isEqualTo("temp");
        // a path that leaves the upload root is refused
        assertThat(raw(get("/datasource/util/temp/view/..%2F..%2F/etc")).getContentAsString()).doesNotContain("root:");
    }

    @Test
    void mapSheetNumbersGiveTheirExtents() throws Exception {
        // The answers come in the order of mapNos: index 0 is J50 and index 1 is J50E001001.
        JSONArray sheets = new JSONArray((List<Object>) ok(get("/util/map/number").param("mapNos", "J50,J50E001001").param("srid", "4326")));
        assertThat(sheets.getJSONObject(0).getDoubleValue("xMin")).isEqualTo(114.0);
        assertThat(sheets.getJSONObject(0).getDoubleValue("yMax")).isEqualTo(40.0);
        assertThat(sheets.getJSONObject(1).getIntValue("scale")).isEqualTo(50000);
        assertThat(sheets.getJSONObject(1).getDoubleValue("xMax")).isEqualTo(114.25);
    }

    @Test
    void geometriesAreExportedToShapefilesThenReadBackMergedFromGeoJsonAndZip() throws Exception {
        // The GeoJSON upload needs srid, and the answer is one WKT polygon merged from both
        // features.
        assertThat((String) ok(multipart("/datasource/util/shpgeometry").file(new MockMultipartFile("file", "two.geojson",
                "application/json", GEOJSON.getBytes(StandardCharsets.UTF_8))).param("srid", "4326")))
                .startsWith("POLYGON ((").contains("118 41").doesNotContain("117 40.5");

        // The answer is the id of a temporary zip holding the exported shapefiles, one set per
        // geometry kind.
        String id = (String) ok(post("/datasource/util/geometry/export").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(Map.of("wkts", List.of("POINT (116 40)", "POLYGON ((116 40,117 40,117 41,116 40))"),
                        "outputName", "g", "srcSrid", 4490, "targetSrid", 4490))));
        // remove=false keeps the temporary file, so the second download of the same id below still
        // finds it.
        byte[] zip = raw(get("/util/temp/download").param("id", id).param("remove", "false")).getContentAsByteArray();
        ByteArrayOutputStream polygons = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
             ZipOutputStream out = new ZipOutputStream(polygons)) {
            // Only the entries whose names start with g_a. are copied into a new zip, so that
            // shpgeometry reads just the polygon shapefile.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().startsWith("g_a.")) {
                    out.putNextEntry(new ZipEntry(e.getName()));
                    // transferTo copies only up to the end of the current entry, because
                    // ZipInputStream reports end of stream at each entry boundary.
                    in.transferTo(out);
                }
            }
        }
        assertThat((String) ok(multipart("/datasource/util/shpgeometry").file(new MockMultipartFile("file", "g_a.zip",
                "application/zip", polygons.toByteArray())))).isEqualTo("POLYGON ((116 40,117 41,117 40,116 40))");
        // This second download route renames the output with outputName and still returns a zip,
        // whose bytes begin with PK.
        assertThat(raw(get("/datasource/util/download").param("id", id).param("outputName", "x")).getContentAsByteArray())
                .startsWith('P', 'K');
        // only .shp, .geojson and .zip are read
        assertThat(call(multipart("/datasource/util/shpgeometry").file(new MockMultipartFile("file", "a.txt",
                "text/plain", new byte[]{1}))).get("code")).isNotEqualTo(200);
    }

    @Test
    void rasterInfoOfAnUploadedImage() throws Exception {
        // Drivers must be registered before GetDriverByName can find GTiff.
        gdal.AllRegister();
        Path tif = Files.createTempDirectory("raster").resolve("r.tif");
        // A 4 by 3 pixel image with 2 bands, whose band count the route must report.
        Dataset d = gdal.GetDriverByName("GTiff").Create(tif.toString(), 4, 3, 2);
        // The origin is 116, 41 and each pixel is 0.25 wide and -0.25 high, so ymin = 41 - 3 ×
        // 0.25 = 40.25.
        d.SetGeoTransform(new double[]{116, 0.25, 0, 41, 0, -0.25});
        // delete() writes the GeoTIFF to disk before its bytes are read for the upload.
        d.delete();
        JSONObject info = new JSONObject((Map<String, Object>) ok(multipart("/datasource/util/temp/rasterInfo")
                .file(new MockMultipartFile("files", "r.tif", "image/tiff", Files.readAllBytes(tif)))));
        assertThat(info.getIntValue("bandCount")).isEqualTo(2);
        assertThat(info.getJSONObject("extent").getDoubleValue("ymin")).isEqualTo(40.25);
        // The preview url must serve exactly the uploaded bytes, so its size equals the file's
        // size on disk.
        assertThat(raw(get(info.getString("url"))).getContentAsByteArray()).hasSize((int) Files.size(tif));
        // A single byte named as a PNG is not a readable raster, so the route must refuse it.
        assertThat(call(multipart("/datasource/util/temp/rasterInfo")
                .file(new MockMultipartFile("files", "a.png", "image/png", new byte[]{1}))).get("code")).isNotEqualTo(200);
    }
}
