/*
 * Exercises the data-source routes for map servers through MockMvc, against a MapServerStub and
 * against PostGIS point tables created in the application's own database. Each test registers its
 * own servers and datasets through the /datasource/add route with unique names, so no test relies
 * on rows another test made. Every answer is a JSON envelope: ok asserts its code is 200, and
 * refusal asserts 500 and returns the message, both showing the whole body on failure. The shared
 * stub is started before the first test and stopped after the last, while the paging test runs a
 * private stub so that its service count is exact.
 */
package com.garralin.adf.dms.datasource;

import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.stubs.mapserver.MapServerStub;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Map-server services, vector-tile server settings, analysis services and render indexes,
 * against the map-server stand-in (registered by its URL) and a PostGIS table of the program's own
 * database registered as a geodatabase. Behind the licence check (DataSourceManager).
 */
class MapServerJobsTest extends UnlicensedJobTestBase {
    private static MapServerStub mapServer;

    @BeforeAll
    static void startMapServer() throws Exception {
        // Port 0 is passed in, so tests never hard-code an address and always read it back through
        // getBaseUrl.
        mapServer = MapServerStub.start(0);
    }

    @AfterAll
    static void stopMapServer() {
        mapServer.stop();
    }

    private ResultActions postJson(String url, Object body) throws Exception {
        // fastjson serialises whatever body is given, so the batch routes get a JSON array from a
        // List and the other routes get a JSON object.
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(body)));
    }

    /** The route answered code 200; else the failure shows its answer. */
    private static ResultActions ok(ResultActions actions) throws Exception {
        String body = body(actions);
        // The envelope's code is checked, not the HTTP status, so an error reported inside a 200
        // response still fails, and the body becomes the assertion message.
        assertEquals(200, JSONObject.parseObject(body).getIntValue("code"), body);
        return actions;
    }

    private static String refusal(ResultActions actions) throws Exception {
        JSONObject answer = JSONObject.parseObject(body(actions));
        // The body is parsed once so the failure text and the returned message come from the same
        // answer.
        assertEquals(500, answer.getIntValue("code"), answer.toJSONString());
        return answer.getString("message");
    }

    private static String body(ResultActions actions) throws Exception {
        // Decoding as UTF-8 keeps the non-ASCII refusal messages exact for the equality checks
        // below.
        return actions.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** Registers a data source through the program's route and gives its key (a new category, so a new key). */
    private String addDataSource(int storeType, int sourceType, String url, String user, String password) throws Exception {
        JSONObject ds = new JSONObject().fluentPut("name", unique("ds")).fluentPut("category", unique("c")).fluentPut("dataStoreType", storeType)
                .fluentPut("dataSourceType", sourceType).fluentPut("url", url)
                .fluentPut("userName", user).fluentPut("password", password);
        JSONObject res = JSONObject.parseObject(body(postJson("/datasource/add", ds)));
        // The answer's code is not checked here, so a refused registration gives a null key that
        // only fails at the caller's next step.
        return res.getString("data");
    }

    private String addServer(int sourceType) throws Exception {
        // Every server points at the same stub URL and credentials, and only the source type
        // differs, so one stub answers whichever kind of server each test registers.
        return addDataSource(3, sourceType, mapServer.getBaseUrl(), "admin", "admin");
    }

    /** A point table in the program's database, registered as a PostgreSQL geodatabase: the feature class id. */
    private String addFeatureClass() throws Exception {
        String table = unique("ms_pt_");
        JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
        // Raw SQL through the application's JdbcTemplate, with a unique table name so tests and
        // reruns never collide; the table gets one row at POINT(116 40) in SRID 4326.
        jdbc.execute("create table " + table + " (gid serial primary key, name varchar(20), geom geometry(Point,4326))");
        jdbc.update("insert into " + table + " (name, geom) values (?, ST_GeomFromText(?, 4326))", "a", "POINT(116 40)");
        String url = context.getEnvironment().getProperty("spring.datasource.url").replace("jdbc:postgresql://", "");
        String key = addDataSource(0, 1, url, context.getEnvironment().getProperty("spring.datasource.username"),
                context.getEnvironment().getProperty("spring.datasource.password"));
        // The dataset id joins the data-source key, a fixed middle field and the table name with
        // colons, and renderIndexes splits on ':' to get the key back for its upload.
        return key + ":2:" + table;
    }

    @Test
    void mapServerServices() throws Exception {
        String ime = addServer(41);
        // The newly registered server must appear in the list filtered by its own source type.
        ok(mvc.perform(get("/datasource/geosrv/list").param("types", "41"))).andExpect(jsonPath("$.data[*].key", hasItem(ime)));
        ok(mvc.perform(get("/datasource/geosrv/service/list").param("key", ime)));

        String category = unique("c");
        // A fresh category makes the per-category count start at zero, so the checks of exactly 1
        // and then 0 depend only on this service.
        String id = JSONObject.parseObject(body(ok(postJson("/datasource/geosrv/external/add", new JSONObject()
                .fluentPut("name", unique("ext")).fluentPut("serviceType", 2).fluentPut("category", category)
                .fluentPut("url", mapServer.getBaseUrl() + "/wmts"))))).getString("data");
        // Not wrapped in ok, so only the data value is asserted here.
        mvc.perform(get("/datasource/geosrv/external/count").param("category", category)).andExpect(jsonPath("$.data", is(1)));
        // The alias change is confirmed through the category listing, where this service is the
        // only entry and therefore sits at index 0.
        ok(postJson("/datasource/geosrv/service/update", new JSONObject().fluentPut("id", id).fluentPut("aliasName", "renamed")));
        mvc.perform(get("/datasource/geosrv/service/list").param("category", category))
                .andExpect(jsonPath("$.data[0].aliasName", is("renamed")));
        ok(mvc.perform(delete("/datasource/geosrv/service/del/" + id)));
        mvc.perform(get("/datasource/geosrv/external/count").param("category", category)).andExpect(jsonPath("$.data", is(0)));
    }

    @Test
    void vectorTileServerPropertiesAndStyles() throws Exception {
        String vtile = addServer(42);
        // The stub's vector-tile properties must list two grids, and the services below pick
        // gridId "1".
        ok(mvc.perform(get("/datasource/geosrv/vtile/prop").param("key", vtile))).andExpect(jsonPath("$.data.grids", hasSize(2)));

        String service = unique("vt");
        ok(postJson("/datasource/render/createvector", new JSONObject().fluentPut("datasetId", addFeatureClass())
                .fluentPut("serverKey", vtile).fluentPut("serviceName", service).fluentPut("gridId", "1")));
        String styles = body(ok(mvc.perform(get("/datasource/geosrv/vtile/styles").param("serverKey", vtile).param("serviceName", service))));
        // Takes the first style of the service just created, which fails with an index error if
        // the service reports no styles.
        String styleId = JSONObject.parseObject(styles).getJSONArray("data").getJSONObject(0).getString("styleId");
        ok(postJson("/datasource/geosrv/vtile/style/default", new JSONObject().fluentPut("serverKey", vtile)
                .fluentPut("serviceName", service).fluentPut("styleId", styleId)));
    }

    @Test
    void analysisService() throws Exception {
        String analyse = addServer(44);
        // The created service's URL must begin with the stub's base URL, which ties the address to
        // the registered server.
        ok(postJson("/datasource/analysesrv/create", new JSONObject().fluentPut("datasetId", addFeatureClass())
                .fluentPut("serverKey", analyse).fluentPut("serviceName", unique("an")).fluentPut("serviceType", 9)))
                .andExpect(jsonPath("$.data.url", startsWith(mapServer.getBaseUrl())));
    }

    @Test
    void renderIndexes(@TempDir Path dir) throws Exception {
        String vtile = addServer(42);
        String datasetId = addFeatureClass();
        String service = unique("vt");
        // The batch route takes a list and answers each entry with its own success flag.
        ok(postJson("/datasource/render/batchcreatevector", Collections.singletonList(new JSONObject()
                .fluentPut("datasetId", datasetId).fluentPut("serverKey", vtile).fluentPut("serviceName", service)
                .fluentPut("gridId", "1"))))
                .andExpect(jsonPath("$.data[0].success", is(true)));
        // a service chosen (not created) as the index: deleting the index leaves it on the server
        String otherDataset = addFeatureClass();
        // Selecting the existing service for a second dataset, then deleting that dataset's index,
        // must leave the service on the server, as checked in the next listing.
        ok(postJson("/datasource/render/saveselect", Collections.singletonList(new JSONObject()
                .fluentPut("datasetId", otherDataset).fluentPut("serverKey", vtile).fluentPut("serviceName", service))))
                .andExpect(jsonPath("$.data[0].success", is(true)));
        ok(mvc.perform(post("/datasource/render/delete").param("datasetId", otherDataset)));
        ok(mvc.perform(get("/datasource/geosrv/service/list").param("key", vtile))).andExpect(jsonPath("$.data[*].name", hasItem(service)));
        // an external service chosen as the index is stored as the dataset's render, as a server's service is
        String url = mapServer.getBaseUrl() + "/wmts";
        // No category is given here, unlike the external service in mapServerServices.
        String external = JSONObject.parseObject(body(ok(postJson("/datasource/geosrv/external/add", new JSONObject()
                .fluentPut("name", unique("ext")).fluentPut("serviceType", 2).fluentPut("url", url))))).getString("data");
        // The selection names a serviceId instead of a serverKey and serviceName, and the stored
        // render must carry that id and the external URL.
        ok(postJson("/datasource/render/saveselect", Collections.singletonList(new JSONObject()
                .fluentPut("datasetId", otherDataset).fluentPut("serviceId", external))))
                .andExpect(jsonPath("$.data[0].success", is(true)))
                .andExpect(jsonPath("$.data[0].render.serviceId", is(external))).andExpect(jsonPath("$.data[0].render.url", is(url)));
        // The first dataset created the service, so deleting its index removes the service from
        // the server listing.
        ok(mvc.perform(post("/datasource/render/delete").param("datasetId", datasetId)));
        ok(mvc.perform(get("/datasource/geosrv/service/list").param("key", vtile))).andExpect(jsonPath("$.data[*].name", not(hasItem(service))));
        // a temporary index goes to the default vector-tile server
        ok(mvc.perform(post("/datasource/default").param("key", vtile).param("isDefault", "true")));
        ok(mvc.perform(post("/datasource/render/temp").param("datasetId", datasetId)));

        // a tile dataset (an MBTiles file) published as a raster tile service on the IME server
        String ime = addServer(41);
        // The tiles dataset's id is read from data.id, while the external add above returns its id
        // as a plain string.
        String tileId = JSONObject.parseObject(body(ok(postJson("/datasource/tiledb/addFileTile", new JSONObject()
                .fluentPut("name", unique("mb")).fluentPut("sourceFormat", 2).fluentPut("path", TileFiles.mbtiles()))))).getJSONObject("data").getString("id");
        ok(postJson("/datasource/render/createtile", new JSONObject().fluentPut("datasetId", tileId)
                .fluentPut("serverKey", ime).fluentPut("serviceName", unique("rt"))))
                .andExpect(jsonPath("$.data.serviceType", is(2)));

        // a mosaic dataset (a GeoTIFF imported into the geodatabase) published as a dynamic tile service
        String tif = dir.resolve(unique("ms_r") + ".tif").toString();
        // GDAL drivers must be registered before GetDriverByName can find the GTiff driver.
        gdal.AllRegister();
        // Writes a 4 by 4, single-band, byte raster.
        Dataset raster = gdal.GetDriverByName("GTiff").Create(tif, 4, 4, 1, gdalconstConstants.GDT_Byte);
        // The origin is at 116 east, 40 north, with 0.01-degree pixels and a negative y step, so
        // the raster covers 116 to 116.04 east and 39.96 to 40 north, around the point table's
        // feature.
        raster.SetGeoTransform(new double[]{116, 0.01, 0, 40, 0, -0.01});
        raster.GetRasterBand(1).Fill(7);
        // Closing the dataset flushes it to disk before its bytes are read for the upload.
        raster.delete();
        // The upload goes to the geodatabase whose key is the first field of datasetId, and the
        // mosaic id is that of the first imported entry's target dataset.
        String mosaicId = JSONObject.parseObject(body(ok(mvc.perform(multipart("/datasource/input/uploadinput")
                .file(new MockMultipartFile("file", Paths.get(tif).getFileName().toString(), null, Files.readAllBytes(Paths.get(tif))))
                .param("dsKey", datasetId.split(":")[0]))))).getJSONArray("data").getJSONObject(0).getJSONObject("targetDataset").getString("id");
        ok(postJson("/datasource/render/createraster", new JSONObject().fluentPut("datasetId", mosaicId)
                .fluentPut("serverKey", ime).fluentPut("serviceName", unique("rs"))))
                .andExpect(jsonPath("$.data.serviceType", is(3)));
        // The same dataset is published again through the batch route under a new service name,
        // and that entry must succeed.
        ok(postJson("/datasource/render/batchcreateraster", Collections.singletonList(new JSONObject().fluentPut("datasetId", mosaicId)
                .fluentPut("serverKey", ime).fluentPut("serviceName", unique("rs")))))
                .andExpect(jsonPath("$.data[0].success", is(true)));
    }

    /** Deleting a dataset deletes the render service this system created for it from its server. */
    @Test
    void deletingDatasetDeletesItsRenderService() throws Exception {
        String vtile = addServer(42);
        String datasetId = addFeatureClass();
        String service = unique("vt");
        ok(postJson("/datasource/render/createvector", new JSONObject().fluentPut("datasetId", datasetId)
                .fluentPut("serverKey", vtile).fluentPut("serviceName", service).fluentPut("gridId", "1")));
        // The dataset is deleted through the geodatabase route, not the render route, and its
        // created service must still disappear from the server.
        ok(mvc.perform(delete("/datasource/geodb/dataset/" + datasetId)));
        ok(mvc.perform(get("/datasource/geosrv/service/list").param("key", vtile))).andExpect(jsonPath("$.data[*].name", not(hasItem(service))));
    }

    /** A combined server pages its services as one list, its vector tiles first, then its IME services. */
    @Test
    void atlasServerPagesVectorTilesThenImeServices() throws Exception {
        // A private stub holds only the seven services made below, so the exact counts are not
        // disturbed by services that other tests register.
        MapServerStub atlas = MapServerStub.start(0);
        try {
            for (int i = 0; i < 3; i++) {
                // The data records and vector services are registered directly on the stub through
                // rest, not through the application.
                String dataId = JSONObject.parseObject(rest.postForObject(atlas.getBaseUrl() + "/service/data/compactRegister.do",
                        new JSONObject().fluentPut("dataName", "d" + i), String.class)).getJSONObject("data").getString("id");
                rest.postForObject(atlas.getBaseUrl() + "/service/vector/registerByDataIds.do?serviceName=v" + i + "&dataIds=" + dataId, null, String.class);
            }
            for (int i = 0; i < 4; i++) {
                // Four temporary tile services on top of the three vector services give seven
                // services in all.
                rest.postForObject(atlas.getBaseUrl() + "/rest/admin/dtile/temp?path=t" + i, null, String.class);
            }
            String key = addDataSource(3, 43, atlas.getBaseUrl(), "admin", "admin");
            List<String> names = new ArrayList<>();
            // Four pages of two rows give eight slots for seven services, and one page has to hold
            // the last vector service together with the first of the others, which is the boundary
            // where an entry could be repeated or dropped.
            for (int page = 0; page < 4; page++) {
                names.addAll(JsonPath.read(body(ok(mvc.perform(get("/datasource/geosrv/service/list").param("key", key)
                        .param("pageIndex", String.valueOf(page)).param("rows", "2")))), "$.data[*].name"));
            }
            // The distinct count catches repeated entries, and the list size in the next line
            // catches extra ones.
            assertEquals(7, new HashSet<>(names).size(), names.toString());
            assertEquals(7, names.size(), names.toString());
        } finally {
            // In finally, so the private stub stops even when an assertion fails.
            atlas.stop();
        }
    }

    @Test
    void mapServerRefusals() throws Exception {
        JSONObject external = new JSONObject().fluentPut("name", unique("ext")).fluentPut("serviceType", 2)
                .fluentPut("url", mapServer.getBaseUrl() + "/wmts");
        ok(postJson("/datasource/geosrv/external/add", external));
        // Posting the same body a second time must be refused, and the expected message is built
        // from the service's name.
        assertEquals(external.getString("name") + " 服务已存在", refusal(postJson("/datasource/geosrv/external/add", external)));
        // fluentPut changes the same object, so this request carries the duplicate name and a null
        // url.
        assertEquals("服务地址不能为空", refusal(postJson("/datasource/geosrv/external/add", external.fluentPut("url", null))));
        assertEquals("服务不存在", refusal(postJson("/datasource/geosrv/service/update", new JSONObject().fluentPut("id", unique("none")))));

        String ime = addServer(41);
        // Asking a server of the type registered as ime for vector-tile properties is refused, and
        // only the start of the message is compared.
        assertTrue(refusal(mvc.perform(get("/datasource/geosrv/vtile/prop").param("key", ime))).startsWith("不是矢量瓦片服务器"));
        // a batch answers each entry: the one whose service the server lacks fails alone
        String missing = unique("none");
        // The batch as a whole answers 200 while its single entry fails; the dataset id x:2:y
        // names no real table, and the expected message concerns only the missing service.
        ok(postJson("/datasource/render/saveselect", Collections.singletonList(new JSONObject()
                .fluentPut("datasetId", "x:2:y").fluentPut("serverKey", ime).fluentPut("serviceName", missing))))
                .andExpect(jsonPath("$.data[0].success", is(false)))
                .andExpect(jsonPath("$.data[0].message", is(missing + "服务不存在！")));
    }
}
