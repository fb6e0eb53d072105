/*
 * Drives the chart and statistic-indicator HTTP routes through MockMvc against a fresh source
 * table for each test, and checks the JSON bodies with JsonPath reads. Each test first gets its
 * own table from sourceTable. It then builds classes and indicators with addClass, indicator and
 * addIndicator, which post JSON through send and body. statRows counts the stat_ table that a
 * scheduled indicator fills. The schedule tests switch the service's dataIndicatorScheduleEnabled
 * flag on only around initSchedules, then poll, because the scheduled task fills the table on its
 * own thread.
 */
package com.garralin.adf.dms.charts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.dms.charts.component.StatIndicatorScheduleTask;
import com.garralin.adf.dms.charts.service.StatIndicatorService;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Chart data, districts for charts, indicators, indicator data, running a
 * statistic now and the indicator schedules started at start, behind the datasource licence
 * check. Indicators read the application database as the geodatabase "key", from tables made here.
 */
class IndicatorJobsTest extends UnlicensedJobTestBase {

    /**
     * Built in each test from the context's DataSource, so the setup and the checks use the same
     * database as the application context.
     */
    private JdbcTemplate jdbc;
    private String table;

    @BeforeEach
    void sourceTable() {
        jdbc = new JdbcTemplate(context.getBean(javax.sql.DataSource.class));
        // The first eight hex characters of a random UUID give each test its own table, e.g.
        // charts_src_1a2b3c4d, so tests do not see each other's rows; nothing here drops the
        // table.
        table = "charts_src_" + UUID.randomUUID().toString().substring(0, 8);
        jdbc.execute("create table " + table + " (code varchar(12), name varchar(50), yr integer, pop integer)");
        // Three rows: Beijing in 2021 (2189) and 2022 (2184), and Shanghai in 2022 (2475). The pop
        // assertions below are traced from these values.
        jdbc.update("insert into " + table + " values ('110000', 'Beijing', 2021, 2189), ('110000', 'Beijing', 2022, 2184), ('310000', 'Shanghai', 2022, 2475)");
    }

    private String body(RequestBuilder request) throws Exception {
        // Decodes with UTF-8 when the response declares no encoding, so the non-ASCII message
        // texts compare correctly.
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    private String send(String method, String url, Object content) throws Exception {
        String json = new ObjectMapper().writeValueAsString(content);
        // Any method other than "put" goes out as POST; a fresh Jackson ObjectMapper serializes
        // the content.
        return body(("put".equals(method) ? put(url) : post(url)).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private static <T> T read(String json, String path) {
        return JsonPath.read(json, path);
    }

    /**
     * The routes take SQL Base64-encoded, both as dataSql in the indicator DTO and as a request
     * parameter of the data routes.
     */
    private static String base64(String sql) {
        return Base64.getEncoder().encodeToString(sql.getBytes(StandardCharsets.UTF_8));
    }

    private String addClass(String name, String fatherId) throws Exception {
        // A HashMap wraps the immutable Map.of so fatherId can be added for a child class only;
        // the route answers with the new class id in data.
        Map<String, Object> dto = new HashMap<>(Map.of("name", name));
        if (fatherId != null) {
            dto.put("fatherId", fatherId);
        }
        return read(send("post", "/chart/stat/class/add", dto), "$.data");
    }

    /** An indicator of the SQL type (1) on the application database, or of the table type (0) when sql is null. */
    private Map<String, Object> indicator(String pid, String name, String sql) {
        // Every indicator measures pop, takes its time from yr and its district from code. The
        // HashMap lets callers put or remove keys afterwards, such as statSchedule, timeField or
        // indicatorFields.
        Map<String, Object> dto = new HashMap<>(Map.of("pid", pid, "name", name, "indicatorFields", List.of(Map.of("name", "pop")),
                "timeField", "yr", "districtField", "code"));
        if (sql == null) {
            dto.put("dataType", 0);
            dto.put("datasetId", "key:3:" + table);
        } else {
            dto.put("dataType", 1);
            dto.put("dsKey", "key");
            dto.put("dataSql", base64(sql));
        }
        return dto;
    }

    private String addIndicator(Map<String, Object> dto) throws Exception {
        return read(send("post", "/chart/stat/indicator/add", dto), "$.data");
    }

    /**
     * Queries the table named stat_ plus the indicator id. The query throws if that table does not
     * exist, which is why the remake test checks to_regclass before calling this.
     */
    private int statRows(String indicatorId) {
        return jdbc.queryForObject("select count(*) from stat_" + indicatorId, Integer.class);
    }

    @Test
    void indicatorsClassesOrderEnableAndDelete() throws Exception {
        String root = addClass("c-" + UUID.randomUUID(), null);
        String sub = addClass("sub", root);
        // first is an SQL indicator and second a table indicator, both under the subclass, so the
        // tree shows them two levels below root.
        String first = addIndicator(indicator(sub, "i1", "select code, name, yr, pop from " + table));
        String second = addIndicator(indicator(sub, "i2", null));

        String tree = body(get("/chart/stat/tree").param("withIndicator", "true"));
        // The filter picks root by id, then its first child class, then the names of that class's
        // indicators in their order.
        assertThat(read(tree, "$.data[?(@.id=='" + root + "')].children[0].children[*].name").toString()).isEqualTo("[\"i1\",\"i2\"]");
        // Listing under root with keyword i2 still finds second, which sits in the subclass, so
        // the list reaches indicators below child classes.
        assertThat(read(body(get("/chart/stat/indicator/list").param("pid", root).param("keyword", "i2")), "$.data[*].id").toString()).contains(second).doesNotContain(first);
        // the detail completes the indicator fields from the columns of its SQL
        assertThat((Object) read(body(get("/chart/stat/indicator").param("id", first)), "$.data.indicatorFields[0].fieldType")).isNotNull();

        // Renames the class, then gives first a new name and SQL, moves second to order 0 under
        // the same parent and disables first. The list afterwards puts second ahead of the renamed
        // i1b.
        send("post", "/chart/stat/class/save", Map.of("id", sub, "name", "sub2", "des", "d"));
        send("post", "/chart/stat/indicator/save", Map.of("id", first, "name", "i1b", "dataType", 1, "dsKey", "key", "dataSql", base64("select * from " + table)));
        body(post("/chart/stat/order").param("id", second).param("pid", sub).param("order", "0"));
        body(post("/chart/stat/indicator/enable").param("id", first).param("enable", "false"));
        String list = body(get("/chart/stat/indicator/list").param("pid", root));
        assertThat(read(list, "$.data[*].name").toString()).isEqualTo("[\"i2\",\"i1b\"]");
        assertThat(read(list, "$.data[*].enable").toString()).isEqualTo("[true,false]");

        // Deleting root also removes the indicators in its subclass, so the detail of second now
        // answers with a message instead of data.
        body(post("/chart/stat/class/del").param("id", root));
        assertThat((String) read(body(get("/chart/stat/indicator").param("id", second)), "$.message")).isEqualTo("统计指标不存在！");
    }

    @Test
    void chartSceneConfigAndIndicatorData() throws Exception {
        String group = UUID.randomUUID().toString().replace("-", "");
        // The group row goes straight into tbchart_scene with type 0; the scene saved next with
        // type 1 names it as pid, and its config string comes back exactly as stored.
        jdbc.update("insert into tbchart_scene (id, name, type, \"order\", createtime) values (?, ?, 0, 1, now())", group, "g-" + group);
        String scene = read(send("post", "/chart/scene/save", Map.of("name", "s", "type", 1, "pid", group, "config", "{\"c\":1}")), "$.data");
        assertThat(body(get("/chart/scene/" + scene))).isEqualTo("{\"c\":1}");

        String indicator = addIndicator(indicator(addClass("c-" + UUID.randomUUID(), null), "pop", null));
        // yearfilter keeps the 2022 rows and xzqhfilter lists the district codes. The result is
        // Beijing 2184 and Shanghai 2475, and Beijing's 2021 row (2189) is left out.
        String rows = body(get("/chart/scene/data").param("indicator", indicator).param("yearfilter", "2022,").param("xzqhfilter", "110000,310000"));
        assertThat(read(rows, "$[*].pop").toString()).isEqualTo("[2184,2475]");
        // The field filter compares pop with GT=2400; only Shanghai's 2475 passes.
        assertThat(read(body(get("/chart/scene/data").param("indicator", indicator).param("fieldfilter", "Q!pop!N!GT=2400")), "$[*].name").toString())
                .isEqualTo("[\"Shanghai\"]");
        // With onlyfields the route returns the source table's column names in table order instead
        // of rows.
        assertThat(read(body(get("/chart/scene/data").param("indicator", indicator).param("onlyfields", "true")), "$").toString())
                .isEqualTo("[\"code\",\"name\",\"yr\",\"pop\"]");
    }

    @Test
    void chartDataTakesOtherParametersAsFieldValueFilters() throws Exception {
        String indicator = addIndicator(indicator(addClass("c-" + UUID.randomUUID(), null), "pop", null));
        // name is not one of the route's own parameters, so it filters the name column by value,
        // leaving Shanghai's single row.
        assertThat(read(body(get("/chart/scene/data").param("indicator", indicator).param("name", "Shanghai")), "$[*].pop").toString())
                .isEqualTo("[2475]");
    }

    @Test
    void chartDataFiltersADateTimeFieldByAFullDate() throws Exception {
        jdbc.execute("alter table " + table + " add dt timestamp");
        // Each row's dt becomes 6 May of its yr at midnight, e.g. 2022-05-06 00:00 for the two
        // 2022 rows.
        jdbc.update("update " + table + " set dt = make_timestamp(yr, 5, 6, 0, 0, 0)");
        Map<String, Object> dto = indicator(addClass("c-" + UUID.randomUUID(), null), "pop", null);
        dto.put("timeField", "dt");
        String indicator = addIndicator(dto);
        // Both the dashed and the compact full date match the timestamp column: 2022-05-06 gives
        // both 2022 rows, and 20210506 gives only Beijing's 2021 row.
        assertThat(read(body(get("/chart/scene/data").param("indicator", indicator).param("yearfilter", "2022-05-06")), "$[*].pop").toString())
                .isEqualTo("[2184,2475]");
        assertThat(read(body(get("/chart/scene/data").param("indicator", indicator).param("yearfilter", "20210506")), "$[*].pop").toString())
                .isEqualTo("[2189]");
    }

    @Test
    void chartDataOfAGeometryTableTakesTheSpatialFilter() throws Exception {
        jdbc.execute("alter table " + table + " add geom geometry(Polygon, 4326)");
        // Beijing gets the box x 116–117, y 39–40, and Shanghai x 121–122, y 31–32. The filter
        // polygon spans x 120–121.5, y 30–31.5, so it overlaps only Shanghai's box.
        jdbc.update("update " + table + " set geom = case code when '110000' then ST_MakeEnvelope(116, 39, 117, 40, 4326) else ST_MakeEnvelope(121, 31, 122, 32, 4326) end");
        String indicator = addIndicator(indicator(addClass("c-" + UUID.randomUUID(), null), "pop", null));
        assertThat(read(body(get("/chart/scene/data").param("indicator", indicator)
                .param("geometryfilter", "POLYGON((120 30,121.5 30,121.5 31.5,120 31.5,120 30))")), "$[*].name").toString()).isEqualTo("[\"Shanghai\"]");
    }

    @Test
    void districtTreeLevelsAndChildGeometriesForCharts() throws Exception {
        String polygons = table + "_geom";
        jdbc.execute("create table " + polygons + " (gid serial primary key, code varchar(12), geom geometry(Polygon, 4326))");
        // The polygon table holds one county geometry under code 110101, the same code as the
        // child item inserted below.
        jdbc.update("insert into " + polygons + " (code, geom) values ('110101', ST_GeomFromText('POLYGON((116.38 39.85,116.45 39.85,116.45 39.97,116.38 39.97,116.38 39.85))', 4326))");
        // The table name serves as the district code, which keeps it distinct between runs.
        // Marking the district default is what lets the chart routes below find it.
        Integer district = read(send("post", "/config/district", Map.of("name", "d-" + table, "code", table, "dataPhase", "2023")), "$.data");
        body(put("/config/district/default").param("id", district.toString()).param("isDefault", "true"));
        send("post", "/config/district/level", Map.of("districtId", district, "name", "province"));
        send("post", "/config/district/level", Map.of("districtId", district, "name", "county"));
        // Level 2 is linked to the polygon table and its code column, so the child geometries are
        // read from there.
        send("put", "/config/district/level", Map.of("districtId", district, "index", 2, "name", "county",
                "datasetId", "key:2:" + polygons, "codeFldName", "code"));
        // Items are inserted directly. returning id hands back the root's id so the county row can
        // name it as pid; the root itself has pid -1.
        Long rootItem = jdbc.queryForObject("insert into tbdm_districtitem (districtid, pid, name, code, levelindex, centerx, centery, item_xmin, item_ymin, item_xmax, item_ymax)"
                + " values (?, -1, 'Beijing', '110000', 1, 116.4, 39.9, 115.4, 39.4, 117.5, 41.1) returning id", Long.class, district);
        jdbc.update("insert into tbdm_districtitem (districtid, pid, name, code, levelindex, centerx, centery, item_xmin, item_ymin, item_xmax, item_ymax)"
                + " values (?, ?, 'Dongcheng', '110101', 2, 116.41, 39.92, 116.38, 39.85, 116.45, 39.97)", district, rootItem);

        assertThat(body(get("/chart/scene/xzqhLevels.json"))).isEqualTo("[{\"level\":1,\"name\":\"province\"},{\"level\":2,\"name\":\"county\"}]");
        String tree = body(get("/chart/scene/xzqh.json"));
        // The tree is keyed by district code, with children nested under their parent's code, and
        // each item carries the name of its level.
        assertThat((String) read(tree, "$.110000.children.110101.levelName")).isEqualTo("county");
        // box lists xmin, ymin, xmax and ymax from the item's bounding columns.
        assertThat(read(tree, "$.110000.box").toString()).isEqualTo("[115.4,39.4,117.5,41.1]");
        // Asking for code 110000 returns the geometries of its children: here the single Dongcheng
        // polygon, whose code appears as adcode.
        String geojson = body(get("/chart/scene/xzqhGeomtry.json").param("code", "110000"));
        assertThat((String) read(geojson, "$.features[0].properties.adcode")).isEqualTo("110101");
        assertThat((String) read(geojson, "$.features[0].geometry.type")).isEqualTo("Polygon");
    }

    @Test
    void districtGeometriesOfAnotherYear() throws Exception {
        String polygons = table + "_geom";
        jdbc.execute("create table " + polygons + " (gid serial primary key, code varchar(12), geom geometry(Polygon, 4326))");
        jdbc.update("insert into " + polygons + " (code, geom) values ('110000', ST_MakeEnvelope(116, 39, 117, 40, 4326)), ('120000', ST_MakeEnvelope(117, 38, 118, 39, 4326))");
        // Two districts share the polygon table, one per data phase. The 2019 top item has code
        // 120000 and the 2022 one has 110000, so each phase points to a different polygon.
        for (String year : List.of("2019", "2022")) {
            Integer district = read(send("post", "/config/district", Map.of("name", "d-" + table, "code", table + year, "dataPhase", year)), "$.data");
            send("post", "/config/district/level", Map.of("districtId", district, "name", "province"));
            send("put", "/config/district/level", Map.of("districtId", district, "index", 1, "datasetId", "key:2:" + polygons, "codeFldName", "code"));
            jdbc.update("insert into tbdm_districtitem (districtid, pid, name, code, levelindex, centerx, centery, item_xmin, item_ymin, item_xmax, item_ymax)"
                    + " values (?, -1, ?, ?, 1, 117, 39, 116, 38, 118, 40)", district, year, "2019".equals(year) ? "120000" : "110000");
            // The 2022 district is marked default last, and the request without yearfilter answers
            // with 110000, its item.
            body(put("/config/district/default").param("id", district.toString()).param("isDefault", "true"));
        }
        assertThat((String) read(body(get("/chart/scene/xzqhGeomtry.json")), "$.features[0].properties.adcode")).isEqualTo("110000");
        // yearfilter 2019 selects the district of that data phase instead of the default one.
        assertThat((String) read(body(get("/chart/scene/xzqhGeomtry.json").param("yearfilter", "2019")), "$.features[0].properties.adcode")).isEqualTo("120000");
    }

    @Test
    void indicatorDataByIndicatorDatasetAndSql() throws Exception {
        // The SQL keeps yr = 2022, leaving two rows with pop 2184 and 2475.
        String sql = "select code, pop from " + table + " where yr = 2022";
        String indicator = addIndicator(indicator(addClass("c-" + UUID.randomUUID(), null), "bySql", sql));
        assertThat(read(body(get("/chart/stat/data").param("id", indicator)), "$.data.data[*].pop").toString()).isEqualTo("[2184,2475]");
        // The filter text is applied as a condition on the dataset's table, so yr = 2021 leaves
        // only 2189.
        String byDataset = body(post("/chart/stat/data/bydataset").param("datasetId", "key:3:" + table).param("filter", "yr = 2021"));
        assertThat(read(byDataset, "$.data.data[*].pop").toString()).isEqualTo("[2189]");
        // Running SQL directly takes the data source from dsKey; the returned fields follow the
        // select list.
        String bySql = body(post("/chart/stat/data/bysql").param("dsKey", "key").param("dataSql", base64(sql)));
        assertThat(read(bySql, "$.data.fields[*].name").toString()).isEqualTo("[\"code\",\"pop\"]");
        assertThat(read(bySql, "$.data.data[*].code").toString()).isEqualTo("[\"110000\",\"310000\"]");
        // This route returns only the column descriptions of the SQL, not its rows.
        String fields = body(post("/chart/stat/fieldsbysql").param("dsKey", "key").param("dataSql", base64(sql)));
        assertThat(read(fields, "$.data[*].name").toString()).isEqualTo("[\"code\",\"pop\"]");
    }

    @Test
    void statisticRunsNowAndOnTheSchedulesStartedAtStart() throws Exception {
        Map<String, Object> dto = indicator(addClass("c-" + UUID.randomUUID(), null), "scheduled", "select code, yr, pop from " + table);
        // statTimeUnit 1 gives the indicator a schedule. As the next assertion shows, adding such
        // an indicator also creates and fills its stat table.
        dto.put("statSchedule", Map.of("statTimeUnit", 1));
        String indicator = addIndicator(dto);
        // the stat table is made and filled when the indicator is added
        assertThat(statRows(indicator)).isEqualTo(3);

        jdbc.update("insert into " + table + " values ('120000', 'Tianjin', 2022, 1363)");
        // The new Tianjin row reaches the stat table only through execute, bringing the count from
        // 3 to 4.
        body(post("/chart/stat/execute").param("id", indicator));
        assertThat(statRows(indicator)).isEqualTo(4);
        assertThat(read(body(get("/chart/stat/data").param("id", indicator)), "$.data.data[*].code").toString()).contains("120000");

        // at start, with project.dataIndicatorScheduleEnabled, every scheduled indicator gets its task:
        // one each minute from a start 58 s ago runs in about 2 s
        jdbc.update("update tbchart_indicator set stattimeunit = 5, statinterval = 1, statstarttime = ? where id = ?",
                new Timestamp(System.currentTimeMillis() - 58_000), indicator);
        // Chongqing is a fifth source row that only the scheduled run copies, so reaching a count
        // of 5 proves that the task ran.
        jdbc.update("insert into " + table + " values ('500000', 'Chongqing', 2022, 3213)");
        // getTargetObject unwraps the Spring proxy, so the private flag is set on the service
        // object itself.
        Object service = AopTestUtils.getTargetObject(context.getBean(StatIndicatorService.class));
        ReflectionTestUtils.setField(service, "dataIndicatorScheduleEnabled", true);
        try {
            ((StatIndicatorService) service).initSchedules();
        } finally {
            // Resetting the flag in finally keeps it off for other tests that share the context,
            // even if initSchedules throws.
            ReflectionTestUtils.setField(service, "dataIndicatorScheduleEnabled", false);
        }
        // Polls up to 100 times with 100 ms pauses, about 10 s in all, and stops early once the
        // count reaches 5.
        for (int i = 0; i < 100 && statRows(indicator) != 5; i++) {
            Thread.sleep(100);
        }
        assertThat(statRows(indicator)).isEqualTo(5);

        // deleting the indicator stops its task and drops its stat table
        body(post("/chart/stat/indicator/del").param("id", indicator));
        // PostgreSQL's to_regclass yields null for a relation that does not exist, so true means
        // the stat table was dropped.
        assertThat(jdbc.queryForObject("select to_regclass(?) is null", Boolean.class, "stat_" + indicator)).isTrue();
    }

    @Test
    void aScheduledRunRemakesAMissingStatTableAndFillsIt() throws Exception {
        Map<String, Object> dto = indicator(addClass("c-" + UUID.randomUUID(), null), "remade", "select code, yr, pop from " + table);
        dto.put("statSchedule", Map.of("statTimeUnit", 1));
        String indicator = addIndicator(dto);
        // Drops the stat table through the task bean, so the scheduled run has to create it again
        // before filling it.
        context.getBean(StatIndicatorScheduleTask.class).deleteStatTable("stat_" + indicator);

        jdbc.update("update tbchart_indicator set stattimeunit = 5, statinterval = 1, statstarttime = ? where id = ?",
                new Timestamp(System.currentTimeMillis() - 58_000), indicator);
        Object service = AopTestUtils.getTargetObject(context.getBean(StatIndicatorService.class));
        ReflectionTestUtils.setField(service, "dataIndicatorScheduleEnabled", true);
        try {
            ((StatIndicatorService) service).initSchedules();
        } finally {
            ReflectionTestUtils.setField(service, "dataIndicatorScheduleEnabled", false);
        }
        String statTable = "stat_" + indicator;
        // The to_regclass test comes first and || short-circuits, so statRows runs only once the
        // table exists; the loop then waits until the three source rows are in it.
        for (int i = 0; i < 100 && (jdbc.queryForObject("select to_regclass(?) is null", Boolean.class, statTable) || statRows(indicator) != 3); i++) {
            Thread.sleep(100);
        }
        assertThat(statRows(indicator)).isEqualTo(3);
        body(post("/chart/stat/indicator/del").param("id", indicator));
    }

    @Test
    void indicatorAndDataRules() throws Exception {
        String root = addClass("c-" + UUID.randomUUID(), null);
        String sub = addClass("sub", root);
        String indicator = addIndicator(indicator(root, "i", null));

        Map<String, Object> noFields = indicator(root, "n", null);
        noFields.remove("indicatorFields");
        assertThat((String) read(send("post", "/chart/stat/indicator/add", noFields), "$.message")).isEqualTo("请设置指标字段！");
        // The pid here is an indicator id rather than a class id, so the add is refused.
        assertThat((String) read(send("post", "/chart/stat/indicator/add", indicator(indicator, "x", null)), "$.message")).isEqualTo("只能在分类下添加指标！");
        // A second indicator named i under the same root clashes by name with the first one.
        assertThat((String) read(send("post", "/chart/stat/indicator/add", indicator(root, "i", null)), "$.message")).isEqualTo("[i]名称已存在！");
        // Moving root under its own subclass is refused.
        assertThat((String) read(body(post("/chart/stat/order").param("id", root).param("pid", sub).param("order", "0")), "$.message")).isEqualTo("不允许移动到子节点下");

        // only SQL indicators are run on a schedule
        Map<String, Object> scheduledTable = indicator(root, "t", null);
        // A table indicator with a schedule is refused, whereas the SQL indicators in the schedule
        // tests are accepted.
        scheduledTable.put("statSchedule", Map.of("statTimeUnit", 2));
        assertThat((String) read(send("post", "/chart/stat/indicator/add", scheduledTable), "$.message")).isEqualTo("只支持SQL统计");

        // a disabled indicator gives no chart data; SQL data needs its source
        body(post("/chart/stat/indicator/enable").param("id", indicator).param("enable", "false"));
        assertThat((String) read(body(get("/chart/scene/data").param("indicator", indicator)), "$.message")).isEqualTo("统计指标已停用！");
        // bysql without dsKey answers with a message instead of data.
        assertThat((String) read(body(post("/chart/stat/data/bysql").param("dataSql", base64("select 1"))), "$.message")).isEqualTo("数据源标识为空！");
    }
}
