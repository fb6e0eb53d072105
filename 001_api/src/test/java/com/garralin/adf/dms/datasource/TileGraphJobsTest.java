/*
 * Exercises the tile, graph and atlas data source routes through MockMvc, against a Mongo server
 * and a Neo4j server that are started once for the whole class. Each test first registers a data
 * source with addDataSource and then passes the returned key to the later routes. Every answer is
 * a fastjson object with code, data and message fields: ok requires code 200 and returns data, and
 * refusal requires code 500 and returns the message. Because the servers and the program's
 * registry are shared by all tests, names, categories, databases and labels are made unique, so no
 * test sees another test's rows.
 */
package com.garralin.adf.dms.datasource;

import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.stubs.servers.LoopbackServers;
import com.garralin.atlas.gis.toolkit.meta.store.AtlasStore;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.harness.Neo4j;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Tile databases (the MongoDB tile store on mongo-java-server, MBTiles files), exploring a
 * Neo4j graph database (neo4j-harness) and the atlas big-data pool (the atlas toolkit's stand-in),
 * all on loopback. Behind the licence check (DataSourceManager).
 */
class TileGraphJobsTest extends UnlicensedJobTestBase {
    /**
     * Shared by every test in the class: it is opened in startServers and closed in stopServers,
     * so no test may shut it down itself.
     */
    private static MongoServer mongo;
    private static Neo4j neo4j;

    @BeforeAll
    static void startServers() throws Exception {
        // The tests never use a fixed address; they read it back from the running servers through
        // mongoUrl and boltURI.
        mongo = LoopbackServers.startMongo(0);
        neo4j = LoopbackServers.startNeo4j(0);
    }

    @AfterAll
    static void stopServers() {
        // Runs once after all tests, so data written by one test stays visible to the later ones
        // until this point.
        mongo.shutdownNow();
        neo4j.close();
    }

    private ResultActions postJson(String url, Object body) throws Exception {
        // The body is serialised with fastjson, so null values in a JSONObject are left out of the
        // JSON that is sent.
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(JSONObject.toJSONString(body)));
    }

    private static JSONObject answer(ResultActions actions) throws Exception {
        // The body is decoded as UTF-8 on purpose, so that the non-ASCII refusal messages compare
        // equal in the assertEquals checks; a body that is not one JSON object fails here.
        return JSONObject.parseObject(actions.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** The route answered code 200 (else the failure shows its answer); its data. */
    private static Object ok(ResultActions actions) throws Exception {
        JSONObject answer = answer(actions);
        // Passing the whole answer as the assertion message shows the program's message whenever
        // the code is not 200.
        assertEquals(200, answer.getIntValue("code"), answer.toJSONString());
        return answer.get("data");
    }

    private static String refusal(ResultActions actions) throws Exception {
        JSONObject answer = answer(actions);
        // Refusals come back as JSON with code 500 and a message, and that message is returned so
        // the tests can compare it exactly.
        assertEquals(500, answer.getIntValue("code"), answer.toJSONString());
        return answer.getString("message");
    }

    /** Registers a data source through the program's route and gives its key (a new category, so a new key). */
    private String addDataSource(int storeType, int sourceType, String url, String user, String password) throws Exception {
        // The cast needs data to be the key string; any other answer shape throws
        // ClassCastException instead of a plain assertion failure.
        return (String) ok(postJson("/datasource/add", new JSONObject().fluentPut("name", unique("ds"))
                .fluentPut("category", unique("c")).fluentPut("dataStoreType", storeType).fluentPut("dataSourceType", sourceType)
                .fluentPut("url", url).fluentPut("userName", user).fluentPut("password", password)));
    }

    @Test
    void tileDatabases() throws Exception {
        // A fresh database name for every run means this store starts with no tile datasets, which
        // the data[0] and hasSize(0) checks below depend on.
        String url = LoopbackServers.mongoUrl(mongo) + "/" + unique("tiles");
        // Store type 1 with source type 21 and no credentials; the list route below filters by the
        // same source type, 21.
        String key = addDataSource(1, 21, url, null, null);
        mvc.perform(get("/datasource/tiledb/list").param("types", "21")).andExpect(jsonPath("$.data[*].key", hasItem(key)));

        String name = unique("t");
        // Here data is the new dataset's id as a plain string, whereas addFileTile below answers
        // an object that holds the id.
        String id = (String) ok(postJson("/datasource/tiledb/dataset/create", new JSONObject().fluentPut("dsKey", key)
                .fluentPut("name", name).fluentPut("aliasName", "tiles").fluentPut("tileType", 1).fluentPut("srid", 4326)));
        // listdb takes the connection url directly rather than the registered key.
        ok(postJson("/datasource/tiledb/listdb", new JSONObject().fluentPut("dataSourceType", 21).fluentPut("url", url)));
        // Only id and aliasName are sent; the list check that follows shows the alias was changed
        // in place on the same dataset.
        ok(postJson("/datasource/tiledb/dataset/update", new JSONObject().fluentPut("id", id).fluentPut("aliasName", "renamed")));
        mvc.perform(get("/datasource/tiledb/dataset/list").param("key", key))
                .andExpect(jsonPath("$.data[0].id", is(id))).andExpect(jsonPath("$.data[0].aliasName", is("renamed")));
        // After this delete the store holds no datasets again, so the list must be empty.
        ok(mvc.perform(delete("/datasource/tiledb/dataset/" + id)));
        mvc.perform(get("/datasource/tiledb/dataset/list").param("key", key)).andExpect(jsonPath("$.data", hasSize(0)));

        // a file tile dataset: an MBTiles file
        JSONObject file = new JSONObject().fluentPut("name", unique("mb")).fluentPut("sourceFormat", 2)
                .fluentPut("path", TileFiles.mbtiles()).fluentPut("category", unique("c"));
        // testFileTile and addFileTile receive the same body; the first only checks that the file
        // can be read, and the second registers it.
        ok(postJson("/datasource/tiledb/testFileTile", file));
        String fileId = ((JSONObject) ok(postJson("/datasource/tiledb/addFileTile", file))).getString("id");
        // File datasets are listed under the fixed key "tile" and narrowed to the test's own
        // unique category.
        mvc.perform(get("/datasource/tiledb/dataset/list").param("key", "tile").param("category", file.getString("category")))
                .andExpect(jsonPath("$.data[*].id", hasItem(fileId)));
        ok(mvc.perform(delete("/datasource/tiledb/dataset/" + fileId)));
    }

    @Test
    void tileDatabaseRefusals() throws Exception {
        String key = addDataSource(1, 21, LoopbackServers.mongoUrl(mongo) + "/" + unique("tiles"), null, null);
        // There is no aliasName and the srid differs from the other test, because only the name
        // matters for the duplicate check below.
        JSONObject dataset = new JSONObject().fluentPut("dsKey", key).fluentPut("name", unique("t")).fluentPut("tileType", 1).fluentPut("srid", 3857);
        ok(postJson("/datasource/tiledb/dataset/create", dataset));
        // The same body is posted a second time, so the same name under the same dsKey is refused
        // with a fixed message.
        assertEquals("数据集名称已存在！", refusal(postJson("/datasource/tiledb/dataset/create", dataset)));

        JSONObject file = new JSONObject().fluentPut("name", unique("mb")).fluentPut("sourceFormat", 2).fluentPut("path", TileFiles.mbtiles());
        ok(postJson("/datasource/tiledb/addFileTile", file));
        // The second registration of the same file body is refused, and this message embeds the
        // dataset name.
        assertEquals("瓦片数据集名称[" + file.getString("name") + "]已存在", refusal(postJson("/datasource/tiledb/addFileTile", file)));
        // The unique file name under a folder that does not exist guarantees that no such file is
        // there.
        assertEquals("瓦片文件不存在", refusal(postJson("/datasource/tiledb/testFileTile",
                new JSONObject().fluentPut("sourceFormat", 2).fluentPut("path", "/nonexistent/" + unique("t") + ".mbtiles"))));
        // fluentPut changes file in place, so this step must stay last; earlier uses of file still
        // carried the name.
        assertEquals("未设置数据集名称", refusal(postJson("/datasource/tiledb/addFileTile", file.fluentPut("name", null))));
    }

    @Test
    void graphDatabase() throws Exception {
        // A label unique to this run makes the node count below only ever see this test's two
        // nodes.
        String person = unique("Person");
        try (Driver driver = GraphDatabase.driver(neo4j.boltURI(), AuthTokens.none()); Session session = driver.session()) {
            // consume() drains the result, so the write has finished before the session closes and
            // before the routes query the graph.
            session.run("CREATE (:`" + person + "` {name: '张三'})-[:KNOWS]->(:`" + person + "` {name: '李四'})").consume();
        }
        // Store type 6 with source type 61; the user and password are handed to the program, while
        // the driver above connects without authentication.
        String key = addDataSource(6, 61, neo4j.boltURI().toString(), "neo4j", "any");

        mvc.perform(get("/datasource/graph/detail").param("dsKey", key).param("withLabelAliasName", "true"))
                .andExpect(jsonPath("$.data.labelTypes", hasItem(person))).andExpect(jsonPath("$.data.relationTypes", hasItem("KNOWS")));
        mvc.perform(get("/datasource/graph/label").param("dsKey", key).param("type", person))
                .andExpect(jsonPath("$.data.nodes", hasSize(2)));
        // hasSize(1) holds only because this is the one test that creates KNOWS relationships in
        // the shared graph.
        mvc.perform(get("/datasource/graph/relation").param("dsKey", key).param("type", "KNOWS"))
                .andExpect(jsonPath("$.data.edges", hasSize(1)));
        // This searches by a property value through keyword instead of by label type.
        mvc.perform(get("/datasource/graph/label").param("dsKey", key).param("keyword", "张三"))
                .andExpect(jsonPath("$.data.nodes[*].properties.name", hasItem("张三")));
    }

    @Test
    void atlasPool() throws Exception {
        String pool = unique("pool");
        // This gives the local file that AtlasStore associates with this pool address and dataset
        // "ds"; the GeoPackage written there is what the atlas routes list.
        File file = AtlasStore.datasetFile("hbase://127.0.0.1:2181/" + pool, "ds");
        file.getParentFile().mkdirs();
        // Drivers must be registered before GetDriverByName, or the lookup finds no GPKG driver.
        ogr.RegisterAll();
        DataSource gpkg = ogr.GetDriverByName("GPKG").CreateDataSource(file.getPath());
        SpatialReference wgs84 = new SpatialReference();
        wgs84.ImportFromEPSG(4326);
        // One point layer named "roads" in WGS84 with a single string field; its name is what the
        // list route must report.
        Layer layer = gpkg.CreateLayer("roads", wgs84, ogr.wkbPoint);
        layer.CreateField(new FieldDefn("name", ogr.OFTString));
        Feature feature = new Feature(layer.GetLayerDefn());
        feature.SetField("name", "a");
        feature.SetGeometry(Geometry.CreateFromWkt("POINT (116 40)"));
        layer.CreateFeature(feature);
        // delete() releases the native dataset and writes it to disk before the program opens the
        // same file.
        gpkg.delete();
        try {
            String key = addDataSource(7, 22, "127.0.0.1:2181/" + pool + "/ds", null, null);
            mvc.perform(get("/datasource/atlas/list").param("types", "22")).andExpect(jsonPath("$.data[*].key", hasItem(key)));
            mvc.perform(get("/datasource/atlas/dataset/list").param("key", key))
                    .andExpect(jsonPath("$.data[0].name", is("roads"))).andExpect(jsonPath("$.data[0].id", containsString(key)));
            // The dataset id is the key, 2 and the layer name joined by colons, the same form that
            // the containsString(key) check above accepts.
            ok(mvc.perform(post("/datasource/atlas/dataset/del").param("id", key + ":2:roads")));
            mvc.perform(get("/datasource/atlas/dataset/list").param("key", key)).andExpect(jsonPath("$.data", hasSize(0)));
        } finally {
            // This runs even when an assertion fails; the parent folder is removed only if it is
            // empty by then.
            file.delete();
            file.getParentFile().delete();
        }
    }
}
