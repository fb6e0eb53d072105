/*
 * Drives the district configuration routes through the base class's mvc against a real PostGIS
 * database. A one-time setup creates two spatial tables, one of provinces and one of cities with a
 * parent code, and registers the database as a data source. The key and table names are kept in
 * static fields so every later test reuses them. Tests build schemes with two levels, import units
 * from the tables, then check trees, spatial queries, defaults, renames and deletions. The
 * hot-district tests also register a map server stub as the default data source and remove it in
 * finally. The ok and error helpers unwrap the response envelope: a code of 200 means success with
 * the result in data, and any other code puts the text in message.
 */
package com.garralin.adf.dms.config;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.stubs.mapserver.MapServerStub;

import java.util.UUID;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * District jobs behind the licence check: district schemes and levels, units imported from
 * PostGIS tables of a data source registered through the program, unit queries, hot districts.
 */
class DistrictJobsTest extends UnlicensedJobTestBase {

    /**
     * One shared mapper parses every response body; it holds no per-test state.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /** the registered data source and its two tables (provinces; cities with the parent code) */
    private static String dsKey;
    private static String provinces;
    private static String cities;

    @Autowired
    private DataSource dataSource;

    @BeforeEach
    void registerSpatialDataset() throws Exception {
        // JUnit builds a new instance for each test, so the once-only guard must be static. dsKey
        // is set only after the tables are filled and registered, so a failed setup is tried again
        // on the next test.
        if (dsKey != null) {
            return;
        }
        // An eight-character UUID suffix keeps the table names distinct when several runs share
        // one database.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        provinces = "f1_prov_" + suffix;
        cities = "f1_city_" + suffix;
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // SRID 4490 matches the default coordinate scheme that the start test expects to be bound.
        jdbc.execute("create table " + provinces + " (gid serial primary key, name varchar(50), code varchar(12), geom geometry(MultiPolygon, 4490))");
        jdbc.execute("create table " + cities + " (gid serial primary key, name varchar(50), code varchar(12), pcode varchar(12), geom geometry(MultiPolygon, 4490))");
        // Envelopes span y 0..10. Alpha covers x 0..10 and Beta covers x 10..20; the cities split
        // these as A-one 0..5 and A-two 5..10 under code 11, and B-one 10..20 under code 12. The
        // extent and point checks below rely on these numbers.
        jdbc.update("insert into " + provinces + " (name, code, geom) values (?, ?, ST_Multi(ST_MakeEnvelope(?, 0, ?, 10, 4490)))", "Alpha", "11", 0, 10);
        jdbc.update("insert into " + provinces + " (name, code, geom) values (?, ?, ST_Multi(ST_MakeEnvelope(?, 0, ?, 10, 4490)))", "Beta", "12", 10, 20);
        String city = "insert into " + cities + " (name, code, pcode, geom) values (?, ?, ?, ST_Multi(ST_MakeEnvelope(?, 0, ?, 10, 4490)))";
        jdbc.update(city, "A-one", "1101", "11", 0, 5);
        jdbc.update(city, "A-two", "1102", "11", 5, 10);
        jdbc.update(city, "B-one", "1201", "12", 10, 20);

        // The registered key is the prefix of every dataset id built by dataset(); the request
        // body comes from the base class's geodb.
        dsKey = ok(json(post("/datasource/add"), geodb("districts"))).asText();
    }

    @Test
    void f06DistrictSchemesAndLevels() throws Exception {
        // A fresh scheme lists its two levels, province and city, in the level tree before any
        // dataset is bound.
        long id = newScheme();
        JsonNode scheme = find(ok(get("/config/district/dic/level/tree")), id);
        assertThat(scheme.get("levelChildren").findValuesAsText("name")).containsExactly("province", "city");
        assertThat(ok(get("/config/district/level/list").param("districtId", "" + id))).hasSize(2);

        // The code field is sent as CODE, and the assertion below expects it back in lower case as
        // code.
        ok(json(put("/config/district/level"), "{\"districtId\":" + id + ",\"index\":1,\"name\":\"Province\",\"datasetId\":\""
                + dataset(provinces) + "\",\"codeFldName\":\"CODE\",\"nameFldName\":\"name\"}"));
        JsonNode level = ok(get("/config/district/level").param("districtId", "" + id).param("index", "1"));
        assertThat(level.get("name").asText()).isEqualTo("Province");
        assertThat(level.get("codeFldName").asText()).isEqualTo("code");
        assertThat(level.get("dataset").get("name").asText()).endsWith(provinces);

        ok(json(put("/config/district"), "{\"id\":" + id + ",\"name\":\"Renamed\",\"dataPhase\":\"2024\"}"));
        // The default flag is switched on and then off again, and each state is read back from the
        // list.
        ok(put("/config/district/default").param("id", "" + id).param("isDefault", "true"));
        assertThat(find(ok(get("/config/district/list")), id).get("isDefault").asBoolean()).isTrue();
        ok(put("/config/district/default").param("id", "" + id).param("isDefault", "false"));
        JsonNode listed = find(ok(get("/config/district/list")), id);
        assertThat(listed.get("name").asText()).isEqualTo("Renamed");
        assertThat(listed.get("isDefault").asBoolean()).isFalse();

        // Deleting level 2 leaves only level 1, which now has the name set by the update above.
        ok(delete("/config/district/level").param("districtId", "" + id).param("index", "2"));
        assertThat(ok(get("/config/district/level/list").param("districtId", "" + id)).findValuesAsText("name")).containsExactly("Province");
        ok(delete("/config/district/" + id));
        assertThat(ok(get("/config/district/list")).findValuesAsText("id")).doesNotContain("" + id);
    }

    @Test
    void f07ImportDistrictUnitsFromPostgisTables() throws Exception {
        long id = importedScheme();
        JsonNode tree = ok(get("/config/district/tree").param("districtId", "" + id).param("withChildren", "true"));
        // findValuesAsText walks the tree in order, so each province's code appears before the
        // codes of its cities.
        assertThat(tree.findValuesAsText("code")).containsExactly("11", "1101", "1102", "12", "1201");
        JsonNode alpha = tree.get(0);
        assertThat(alpha.get("name").asText()).isEqualTo("Alpha");
        // Alpha's envelope ends at x 10, so its extent's xmax is 10.0.
        assertThat(alpha.get("extent").get("xmax").asDouble()).isEqualTo(10.0);
        // Child index 1 is A-two, and its path joins the ancestor's name and its own with a slash.
        assertThat(alpha.get("children").get(1).get("namePaths").asText()).isEqualTo("Alpha/A-two");
        JsonNode level = ok(get("/config/district/level").param("districtId", "" + id).param("index", "2"));
        // Importing binds the level to the dataset it came from.
        assertThat(level.get("datasetId").asText()).isEqualTo(dataset(cities));
        // the first unit imported becomes the scheme's default unit
        assertThat(ok(get("/config/district/item/default").param("districtId", "" + id)).get("levelIndex").asInt()).isEqualTo(1);
    }

    @Test
    void f08BrowseEditAndQueryDistrictUnits() throws Exception {
        long id = importedScheme();
        String d = "" + id;
        // Without pCode only top-level units are returned; with pCode 11 only Alpha's cities are
        // returned, and the keyword A-t matches only A-two.
        assertThat(ok(get("/config/district/tree").param("districtId", d)).findValuesAsText("code")).containsExactly("11", "12");
        assertThat(ok(get("/config/district/tree").param("districtId", d).param("pCode", "11")).findValuesAsText("code"))
                .containsExactly("1101", "1102");
        assertThat(ok(get("/config/district/tree").param("districtId", d).param("keyword", "A-t")).findValuesAsText("code"))
                .containsExactly("1102");
        // The group keys A and B hold the top-level units whose names begin with those letters,
        // Alpha and Beta.
        JsonNode groups = ok(get("/config/district/tree/group").param("districtId", d));
        assertThat(groups.get("A").findValuesAsText("code")).containsExactly("11");
        assertThat(groups.get("B").findValuesAsText("code")).containsExactly("12");

        JsonNode twoByCode = ok(get("/config/district/itemByCode").param("districtId", d).param("code", "1102"));
        String two = twoByCode.get("id").asText();
        JsonNode twoById = ok(get("/config/district/item").param("id", two));
        assertThat(twoById.get("namePaths").asText()).isEqualTo("Alpha/A-two");
        assertThat(twoById.get("parent").findValuesAsText("code")).containsExactly("11");
        // Posting a unit with only an id and a name renames it; the read-back confirms the change.
        ok(json(post("/config/district/item"), "{\"id\":" + two + ",\"name\":\"A-second\"}"));
        assertThat(ok(get("/config/district/item").param("id", two)).get("name").asText()).isEqualTo("A-second");

        // The region comes back as WKT, and A-two's envelope starts at x 5, so a corner 5 0
        // appears in it.
        assertThat(ok(get("/config/district/item/region").param("id", two)).asText()).startsWith("MULTIPOLYGON").contains("5 0");
        // POINT(7 5) lies in A-two (x 5..10) and not in A-one (x 0..5), so the level-2 query
        // returns only 1102.
        assertThat(ok(get("/config/district/item/query").param("districtId", d).param("level", "2").param("geometry", "POINT(7 5)"))
                .findValuesAsText("code")).containsExactly("1102");

        ok(put("/config/district/item/default").param("districtId", d).param("id", two));
        assertThat(ok(get("/config/district/item/default").param("districtId", d)).get("code").asText()).isEqualTo("1102");

        String alpha = ok(get("/config/district/itemByCode").param("districtId", d).param("code", "11")).get("id").asText();
        // Deleting Alpha also removes its cities, leaving only Beta and B-one in the full tree.
        ok(delete("/config/district/item").param("districtId", d).param("id", alpha));
        assertThat(ok(get("/config/district/tree").param("districtId", d).param("withChildren", "true")).findValuesAsText("code"))
                .containsExactly("12", "1201");
    }

    @Test
    void f09HotDistrictsAddListRegionUpdateDelete() throws Exception {
        // Port 0 lets the stub take any free port; its base URL is what gets registered as the
        // data source.
        MapServerStub vtileServer = MapServerStub.start(0);
        String serverKey = ok(json(post("/datasource/add"), "{\"name\":\"vtile-" + UUID.randomUUID()
                + "\",\"dataStoreType\":3,\"dataSourceType\":42,\"url\":\"" + vtileServer.getBaseUrl() + "\"}")).asText();
        try {
            // The stub is made the default data source before the hot district is added; the
            // dataset route below is expected to report its name field as f_name.
            ok(post("/datasource/default").param("key", serverKey).param("isDefault", "true"));
            String name = "hot-" + UUID.randomUUID();
            // The values are sent with surrounding spaces and a full-width comma; the listed value
            // 1101,1102 shows that the route trims them and normalises the separator.
            int id = ok(json(post("/config/district/hot"), "{\"name\":\"" + name + "\",\"datasetId\":\"" + dataset(cities)
                    + "\",\"districtFieldName\":\"code\",\"districtValues\":\" 1101，1102 \"}")).asInt();
            JsonNode listed = ok(get("/config/district/hot/list").param("keyword", name));
            assertThat(listed.findValuesAsText("districtValues")).containsExactly("1101,1102");
            JsonNode extent = ok(get("/config/district/hot/region").param("id", "" + id));
            // The extent of A-one and A-two together runs from x 0 to x 10.
            assertThat(extent.get("xmin").asDouble()).isEqualTo(0.0);
            assertThat(extent.get("xmax").asDouble()).isEqualTo(10.0);

            ok(json(put("/config/district/hot"), "{\"id\":" + id + ",\"name\":\"" + name + "\",\"districtValues\":\"1201\"}"));
            // After the update to 1201, the extent moves to B-one's envelope, which starts at x
            // 10.
            assertThat(ok(get("/config/district/hot/region").param("id", "" + id)).get("xmin").asDouble()).isEqualTo(10.0);
            assertThat(ok(get("/config/district/hot/dataset")).get("nameField").asText()).isEqualTo("f_name");

            ok(delete("/config/district/hot").param("id", "" + id));
            assertThat(ok(get("/config/district/hot/list").param("keyword", name))).isEmpty();
        } finally {
            // The cleanup in finally runs even when an assertion fails, so the stub data source
            // does not remain the default for other tests.
            ok(delete("/datasource/delete/" + serverKey));
            vtileServer.stop();
        }
    }

    @Test
    void f09HotDistrictKeepsItsNameWhenAnUpdateOmitsIt() throws Exception {
        MapServerStub vtileServer = MapServerStub.start(0);
        String serverKey = ok(json(post("/datasource/add"), "{\"name\":\"vtile-" + UUID.randomUUID()
                + "\",\"dataStoreType\":3,\"dataSourceType\":42,\"url\":\"" + vtileServer.getBaseUrl() + "\"}")).asText();
        try {
            ok(post("/datasource/default").param("key", serverKey).param("isDefault", "true"));
            String name = "hot-" + UUID.randomUUID();
            int id = ok(json(post("/config/district/hot"), "{\"name\":\"" + name + "\",\"datasetId\":\"" + dataset(cities)
                    + "\",\"districtFieldName\":\"code\",\"districtValues\":\"1101\"}")).asInt();
            // The update leaves out the name, and the listing below must still find the hot
            // district under its original name.
            ok(json(put("/config/district/hot"), "{\"id\":" + id + ",\"districtValues\":\"1201\"}"));
            assertThat(ok(get("/config/district/hot/list").param("keyword", name)).findValuesAsText("name")).containsExactly(name);
            ok(delete("/config/district/hot").param("id", "" + id));
        } finally {
            ok(delete("/datasource/delete/" + serverKey));
            vtileServer.stop();
        }
    }

    @Test
    void rulesOfSchemesLevelsAndImports() throws Exception {
        String code = "adm-" + UUID.randomUUID();
        // A random code keeps this scheme apart from the others, because a duplicate code is
        // rejected, as the next line checks.
        long id = ok(json(post("/config/district"), "{\"name\":\"s\",\"code\":\"" + code + "\"}")).asLong();
        assertThat(error(json(post("/config/district"), "{\"name\":\"s\",\"code\":\"" + code + "\"}"))).isEqualTo("方案已存在!");
        // The scheme has no levels yet, so an import has no level to fill and is refused.
        assertThat(error(importLevel(id, 1, provinces, null))).isEqualTo("无可导入级别！");

        ok(json(post("/config/district/level"), "{\"districtId\":" + id + ",\"name\":\"province\"}"));
        ok(json(post("/config/district/level"), "{\"districtId\":" + id + ",\"name\":\"city\"}"));
        // cities come after their provinces
        assertThat(error(importLevel(id, 2, cities, "pcode"))).isEqualTo("未检索到存在的父级别单元！");
        ok(importLevel(id, 1, provinces, null));
        // A level that already holds units cannot be deleted.
        assertThat(error(delete("/config/district/level").param("districtId", "" + id).param("index", "1")))
                .isEqualTo("已存在区域单元，不允许删除！");
        // a unit only from a level bound to a dataset; a hot district needs a feature class
        assertThat(error(get("/config/district/item/query").param("districtId", "" + id).param("level", "2").param("geometry", "POINT(1 1)")))
                .isEqualTo("数据集标识为空");
        // The dataset id uses type 1 instead of the feature-class type 2, so the hot district's
        // region import is refused.
        assertThat(error(json(post("/config/district/hot"), "{\"name\":\"h-" + UUID.randomUUID() + "\",\"datasetId\":\""
                + dsKey + ":1:" + provinces + "\",\"districtValues\":\"11\"}"))).isEqualTo("导入范围失败-请选择合适的数据类型！");
        ok(delete("/config/district/" + id));
    }

    /** a new scheme with the levels province and city */
    private long newScheme() throws Exception {
        // Each scheme gets a random code so the duplicate-code rule never trips across tests.
        long id = ok(json(post("/config/district"), "{\"name\":\"Admin\",\"code\":\"adm-" + UUID.randomUUID() + "\",\"type\":\"t\"}")).asLong();
        ok(json(post("/config/district/level"), "{\"districtId\":" + id + ",\"name\":\"province\"}"));
        ok(json(post("/config/district/level"), "{\"districtId\":" + id + ",\"name\":\"city\"}"));
        return id;
    }

    /** a new scheme with provinces and cities imported through the route */
    private long importedScheme() throws Exception {
        long id = newScheme();
        // Provinces must be imported first, because the city import looks up parent units by
        // pcode.
        ok(importLevel(id, 1, provinces, null));
        ok(importLevel(id, 2, cities, "pcode"));
        return id;
    }

    /** the parent code field binds as "pcodeField" (the JSON name of Lombok's getPCodeField) */
    private MockHttpServletRequestBuilder importLevel(long districtId, int level, String table, String pCodeField) {
        // A null pCodeField is written as a JSON null for the top level.
        return json(post("/config/district/item/import"), "{\"districtId\":" + districtId + ",\"levelIndex\":" + level
                + ",\"codeField\":\"code\",\"nameField\":\"name\",\"pcodeField\":" + (pCodeField == null ? "null" : "\"" + pCodeField + "\"")
                + ",\"datasetId\":\"" + dataset(table) + "\"}");
    }

    /** the id of a feature class (type 2) of the registered data source */
    private static String dataset(String table) {
        // The id has the form key:type:schema.table, for example
        // <dsKey>:2:public.f1_prov_ab12cd34.
        return dsKey + ":2:public." + table;
    }

    private static JsonNode find(JsonNode list, long id) {
        for (JsonNode node : list) {
            if (node.get("id").asLong() == id) {
                return node;
            }
        }
        // An AssertionError fails the test and shows the whole list that was searched.
        throw new AssertionError(id + " not in " + list);
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        // The body is decoded as UTF-8 explicitly, so the non-ASCII messages compared in the rule
        // test read correctly even when the response names no charset.
        return JSON.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8));
    }

    private JsonNode ok(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode body = call(request);
        // path returns a missing node rather than null, so a body without code reads as 0 and
        // fails with the whole body as its description.
        assertThat(body.path("code").asInt()).as(body.toString()).isEqualTo(200);
        return body.path("data");
    }

    private String error(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode body = call(request);
        assertThat(body.path("code").asInt()).as(body.toString()).isNotEqualTo(200);
        // Only the message is returned; the assertion above has already made sure the call failed.
        return body.path("message").asText();
    }
}
