/*
 * Exercises the geodatabase routes end to end through MockMvc against the geodatabase that
 * GeodbJobSupport registers once and shares across every test here. Most tests make their own
 * objects under names from unique(...), create them through the routes, seed or inspect them with
 * plain SQL through jdbc(), and then compare route answers with what the PostgreSQL catalogs
 * report. ok(...) unwraps the data of a successful answer, while call(...) returns the whole
 * answer map, which the refusal test uses to read messages.
 */
package com.garralin.adf.dms.datasource;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Map;

import com.garralin.adf.dms.common.config.UploadPathConfig;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.gdal.osr.osr;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** The geodatabase routes behind the licence check on a PostGIS geodatabase registered through /datasource/add. */
class GeodbJobsTest extends GeodbJobSupport {

    /**
     * Field definitions shared by the feature class and table tests. The seed rows fill "kind"
     * with single letters and "v" with integers. The numeric fieldType codes are passed through
     * exactly as the routes take them.
     */
    private static final List<Map<String, Object>> FIELDS = List.of(
            Map.of("name", "kind", "fieldType", 10, "length", 20), Map.of("name", "v", "fieldType", 7));

    /** A point feature class made through the route, with three rows (kinds a, a, b). */
    private String pointClass(String name) throws Exception {
        // The route answers the new dataset's id. The insert below relies on the created table
        // being public.<name> with a geometry column named shape.
        String id = (String) ok(json(post("/datasource/geodb/featureclass/create"), Map.of("dsKey", registeredGeodb(),
                "name", name, "featureType", 1, "srid", 4326, "fields", FIELDS)));
        // Rows are written with plain SQL rather than the edit routes, so every test starts from
        // the same data. The EWKT literals carry SRID 4326 to match the class. The seed rows are
        // a/1 at (116 40), a/2 at (116.001 40) and b/3 at (118 42).
        jdbc().execute("insert into public." + name + " (kind, v, shape) values ('a', 1, 'SRID=4326;POINT(116 40)'),"
                + " ('a', 2, 'SRID=4326;POINT(116.001 40)'), ('b', 3, 'SRID=4326;POINT(118 42)')");
        return id;
    }

    @Test
    void d07ExploresConnectionsDatabasesAndSchemas() throws Exception {
        // The listing filtered with types=1 must include the registered key.
        String key = registeredGeodb();
        assertThat((List<?>) ok(get("/datasource/geodb/list").param("types", "1"))).asString().contains(key);
        // listdb connects with fresh connection parameters and must report the database the test
        // itself is connected to.
        String db = jdbc().queryForObject("select current_database()", String.class);
        assertThat((List<?>) ok(json(post("/datasource/geodb/listdb"), geodb("any")))).asString().contains(db);
        // The registered geodatabase must expose the public schema.
        assertThat((List<?>) ok(post("/datasource/geodb/listschema").param("key", key))).asString().contains("public");
    }

    @Test
    void d08RegistersExistingTablesOfTheGeodatabase() throws Exception {
        String key = registeredGeodb();
        String table = unique("gd_sync_");
        // A table made outside the routes is not listed until sync scans the schema. After the
        // scan, listfc finds it as a feature class, since it has a geometry column.
        jdbc().execute("create table " + table + " (gid serial primary key, geom geometry(Point,4326))");
        ok(post("/datasource/geodb/sync").param("key", key).param("schema", "public"));
        assertThat(call(get("/datasource/geodb/dataset/listfc").param("key", key).param("keyword", table)).toString()).contains(table);
        String view = unique("gd_syncv_");
        // A view is registered on its own through syncdataset, which answers with a result naming
        // the view.
        jdbc().execute("create view " + view + " as select gid from " + table);
        assertThat(ok(post("/datasource/geodb/syncdataset").param("key", key).param("name", view))).asString().contains(view);
    }

    @Test
    void d09BrowsesDatasetsFeatureClassesMosaicsAndTables() throws Exception {
        String key = registeredGeodb();
        String name = unique("gd_br_");
        pointClass(name);
        assertThat(call(get("/datasource/geodb/dataset/list").param("key", key).param("keyword", name)).toString()).contains(name);
        assertThat(call(get("/datasource/geodb/dataset/listfc").param("key", key).param("keyword", name)
                .param("featureTypes", "1").param("withDetail", "true")).toString()).contains(name);
        // The point class must not show among plain tables, so listtable keeps classes with
        // geometry out of its answer.
        assertThat(call(get("/datasource/geodb/dataset/listtable").param("key", key).param("keyword", name)).toString())
                .doesNotContain(name);
        // Only the answer code is checked for mosaics, because this test makes none.
        assertThat(call(get("/datasource/geodb/dataset/listmsc").param("key", key)).get("code")).isEqualTo(200);
    }

    @Test
    void d10CreatesFeatureAndGroupDatasets() throws Exception {
        String key = registeredGeodb();
        // the feature dataset takes its feature classes from a template file under the upload folder: a GeoPackage
        String gpkg = unique("tpl_") + ".gpkg";
        // The GeoPackage is written straight into the upload folder with one line layer "roads"
        // carrying a road_name string field. template.delete() releases the GDAL handle, so the
        // file is complete before the route reads it.
        ogr.RegisterAll();
        DataSource template = ogr.GetDriverByName("GPKG").CreateDataSource(UploadPathConfig.getUploadPath().resolve(gpkg).toString());
        Layer roads = template.CreateLayer("roads", new SpatialReference(osr.SRS_WKT_WGS84_LAT_LONG), ogr.wkbLineString);
        roads.CreateField(new FieldDefn("road_name", ogr.OFTString));
        template.delete();
        String sub = unique("gd_sub_");
        // templateFile uses the "../" upload-path form. featureClassNameList maps the template
        // layer "roads" to a new class named sub inside the feature dataset.
        String fd = (String) ok(json(post("/datasource/geodb/featuredataset/create"), Map.of("dsKey", key, "name", unique("gd_fd_"),
                "srid", 4326, "templateFile", "../" + gpkg, "featureClassNameList", List.of(Map.of("srcName", "roads", "targetName", sub)))));
        List<?> subs = (List<?>) ok(get("/datasource/geodb/dataset/listsubfc").param("featureDatasetId", fd));
        assertThat(subs).asString().contains(sub);
        // The first sub class's fields must include road_name, which shows the field layout was
        // copied from the template.
        assertThat((List<?>) ok(get("/datasource/dataset/fields").param("datasetId", (String) ((Map<?, ?>) subs.get(0)).get("id"))))
                .asString().contains("road_name");
        // The template is removed only after the route has read it.
        java.nio.file.Files.delete(UploadPathConfig.getUploadPath().resolve(gpkg));
        ok(json(post("/datasource/geodb/featuredataset/update"), Map.of("id", fd, "aliasName", "要素集")));
        assertThat(((Map<?, ?>) ok(get("/datasource/dataset/" + fd))).get("aliasName")).isEqualTo("要素集");

        // Group datasets take free-text dataPhase and typeDesc values. The read-back checks that
        // the dataPhase text is stored.
        String group = (String) ok(json(post("/datasource/geodb/groupdataset/create"),
                Map.of("dsKey", key, "name", unique("gd_grp_"), "dataPhase", "现状", "typeDesc", "规划")));
        assertThat(((Map<?, ?>) ok(get("/datasource/dataset/" + group))).toString()).contains("现状");
    }

    @Test
    void d11CreatesAndModifiesAFeatureClassAndItsSpatialIndex() throws Exception {
        String name = unique("gd_fc_");
        String id = pointClass(name);
        // Counts GiST indexes on the class's table. Creating the class through the route yields
        // exactly one, and the drop and create routes must move the count 1 → 0 → 1.
        String indexes = "select count(*) from pg_indexes where tablename = ? and indexdef ilike '%gist%'";
        assertThat(jdbc().queryForObject(indexes, Integer.class, name)).isOne();
        ok(post("/datasource/geodb/featureclass/dropspatialindex").param("datasetId", id));
        assertThat(jdbc().queryForObject(indexes, Integer.class, name)).isZero();
        ok(post("/datasource/geodb/featureclass/createspatialindex").param("datasetId", id));
        assertThat(jdbc().queryForObject(indexes, Integer.class, name)).isOne();

        // fields.addFields adds a nullable text column "note" in the same update that sets the
        // alias.
        ok(json(post("/datasource/geodb/featureclass/update"), Map.of("id", id, "aliasName", "点",
                "fields", Map.of("addFields", List.of(Map.of("name", "note", "fieldType", 10, "length", 50, "nullable", true))))));
        assertThat((List<?>) ok(get("/datasource/dataset/fields").param("datasetId", id))).asString().contains("note");
        assertThat(((Map<?, ?>) ok(get("/datasource/dataset/" + id))).get("aliasName")).isEqualTo("点");
    }

    @Test
    void d12CreatesAndModifiesTablesAndViews() throws Exception {
        String key = registeredGeodb();
        String name = unique("gd_tb_");
        // Tables take the same FIELDS as the point class, but with no featureType or srid.
        String id = (String) ok(json(post("/datasource/geodb/table/create"), Map.of("dsKey", key, "name", name, "fields", FIELDS)));
        ok(json(post("/datasource/geodb/table/update"), Map.of("id", id, "aliasName", "表",
                "fields", Map.of("addFields", List.of(Map.of("name", "note", "fieldType", 10, "length", 50, "nullable", true))))));
        assertThat((List<?>) ok(get("/datasource/dataset/fields").param("datasetId", id))).asString().contains("note");

        // The view reads the table by its public-qualified name. updateview then swaps in SQL that
        // also selects note, which works only because the table update above ran first.
        String view = (String) ok(json(post("/datasource/geodb/table/createview"), Map.of("dsKey", key, "name", unique("gd_vw_"),
                "definitionSql", "select kind, v from public." + name)));
        ok(json(post("/datasource/geodb/table/updateview"), Map.of("id", view, "aliasName", "视图",
                "definitionSql", "select kind, v, note from public." + name)));
        // The view id ends in ".<view name>", so the text after the last dot is the name to look
        // up in pg_views. The stored definition must now mention note.
        assertThat(jdbc().queryForObject("select definition from pg_views where viewname = ?", String.class,
                view.substring(view.lastIndexOf('.') + 1))).contains("note");
    }

    @Test
    void d13CreatesModifiesAndComputesStatisticsOfAMosaicDataset() throws Exception {
        String key = registeredGeodb();
        // A one-band mosaic with invalidValue 0. The update changes it to 255 along with the
        // alias.
        String id = (String) ok(json(post("/datasource/geodb/mosaicdataset/create"), Map.of("dsKey", key, "name", unique("gd_msc_"),
                "srid", 4326, "bandCount", 1, "pixelDataType", 1, "invalidValue", 0)));
        ok(json(post("/datasource/geodb/mosaicdataset/update"), Map.of("id", id, "aliasName", "镶嵌", "invalidValue", 255)));
        assertThat(((Map<?, ?>) ok(get("/datasource/dataset/" + id))).get("aliasName")).isEqualTo("镶嵌");
        // The listing by key must now carry this mosaic's id.
        assertThat(call(get("/datasource/geodb/dataset/listmsc").param("key", key)).toString()).contains(id);
        // statsCal only has to succeed; its result is not inspected.
        ok(post("/datasource/geodb/mosaicdataset/statsCal").param("id", id));
    }

    @Test
    void d14RecomputesExtentChangesFieldsAndDeletes() throws Exception {
        String name = unique("gd_mt_");
        String id = pointClass(name);
        // calcextent recomputes bounds from the seed rows. x spans 116 to 118 and y spans 40 to
        // 42, so xmin is 116.0 and ymax is 42.0.
        Map<?, ?> extent = (Map<?, ?>) ok(post("/datasource/geodb/dataset/calcextent/" + id));
        assertThat(((Number) extent.get("xmin")).doubleValue()).isEqualTo(116.0);
        assertThat(((Number) extent.get("ymax")).doubleValue()).isEqualTo(42.0);
        // One updatefields call both drops "v" and adds a nullable "w".
        ok(json(post("/datasource/geodb/dataset/updatefields/" + id), Map.of("deleteFields", List.of("v"),
                "addFields", List.of(Map.of("name", "w", "fieldType", 5, "nullable", true)))));
        // "name=v," matches the text form of a field named exactly v, so longer names that start
        // with v do not trip the check.
        assertThat((List<?>) ok(get("/datasource/dataset/fields").param("datasetId", id))).asString().contains("w").doesNotContain("name=v,");
        // Deleting the dataset must drop its table as well, which pg_tables confirms.
        ok(delete("/datasource/geodb/dataset/" + id));
        assertThat(jdbc().queryForObject("select count(*) from pg_tables where tablename = ?", Integer.class, name)).isZero();
    }

    @Test
    void d15ExportsAFieldTemplateAndReadsItBack() throws Exception {
        String id = pointClass(unique("gd_ft_"));
        // The export answers raw workbook bytes, not a JSON envelope, so mvc is used directly. An
        // .xlsx is a ZIP archive, so its bytes start with "PK".
        byte[] xlsx = mvc.perform(get("/datasource/geodb/field/export").param("datasetId", id)).andReturn().getResponse().getContentAsByteArray();
        assertThat(xlsx).startsWith('P', 'K');
        // Feeding the same bytes back as a template must yield the class's own kind and v fields.
        List<?> fields = (List<?>) ok(multipart("/datasource/geodb/field/template").file(new MockMultipartFile("file", "fields.xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx)));
        assertThat(fields.toString()).contains("kind").contains("v");
    }

    @Test
    void d16EditsRecords() throws Exception {
        String name = unique("gd_ed_");
        String id = pointClass(name);
        // The seed rows hold objectids 1, 2 and 3 (a1, a2, b3). The insert adds c4 and returns its
        // objectid.
        Object oid = ok(json(post("/datasource/geodb/edit/insert"), Map.of("datasetId", id, "wkt", "POINT(120 30)", "data", Map.of("kind", "c", "v", 4))));
        assertThat(oid).isNotNull();
        // batchInsert takes a list of records, each naming its dataset. These two add d5 and d6
        // without geometry.
        ok(json(post("/datasource/geodb/edit/batchInsert"), List.of(Map.of("datasetId", id, "data", Map.of("kind", "d", "v", 5)),
                Map.of("datasetId", id, "data", Map.of("kind", "d", "v", 6)))));
        // Sets c's v to 40 through the objectid the insert returned.
        assertThat(ok(json(post("/datasource/geodb/edit/update"), Map.of("datasetId", id, "objectId", oid, "data", Map.of("v", 40))))).isEqualTo(true);
        // Sets objectid 1 (a1) to v 10.
        ok(json(post("/datasource/geodb/edit/batchUpdate"), List.of(Map.of("datasetId", id, "objectId", 1, "data", Map.of("v", 10)))));
        // The filter kind='d' matches both batch rows, so the answer is 2 and each row gets v 7
        // from the value script.
        assertThat(ok(json(post("/datasource/geodb/edit/batchUpdateByFilter"), Map.of("datasetId", id, "condition", "kind='d'",
                "updateField", "v", "updateValueScript", "7")))).isEqualTo(2);
        // Deletes objectid 2 (a2). deleteByFilter then removes the single b row.
        assertThat(ok(post("/datasource/geodb/edit/delete").param("datasetId", id).param("objectId", "2"))).isEqualTo(true);
        assertThat(ok(json(post("/datasource/geodb/edit/deleteByFilter"), Map.of("datasetId", id, "condition", "kind='b'")))).isEqualTo(1);
        // The rows left, in objectid order, are a10, c40, d7 and d7.
        assertThat(jdbc().queryForList("select kind || v from public." + name + " order by objectid", String.class))
                .containsExactly("a10", "c40", "d7", "d7");
    }

    @Test
    void d17QueriesCountsDistinctsAndStatistics() throws Exception {
        String key = registeredGeodb();
        String name = unique("gd_q_");
        pointClass(name);
        // The query routes take the schema-qualified table name in the path and the geodatabase by
        // dsKey.
        String path = "/datasource/geodb/query/public." + name;
        // kind='a' matches the two a rows, so total is 2.
        Map<?, ?> page = (Map<?, ?>) ok(post(path).param("dsKey", key).param("condition", "kind='a'").param("returnCount", "true"));
        assertThat(page.get("total")).isEqualTo(2);
        // Record 3 is the seed row b.
        assertThat(((Map<?, ?>) ok(get(path + "/3").param("dsKey", key))).toString()).contains("kind=b");
        // v > 1 matches v=2 and v=3.
        assertThat(ok(post(path + "/count").param("dsKey", key).param("condition", "v > 1"))).isEqualTo(2);
        // The distinct kinds are a and b.
        assertThat((List<?>) ok(post(path + "/distinct").param("dsKey", key).param("fields", "kind"))).hasSize(2);
        // v is grouped by kind (a: 1 and 2; b: 3) at two decimals. The check only looks for a "3"
        // in the output.
        assertThat(((List<?>) ok(post(path + "/stats").param("dsKey", key).param("fields", "v").param("statMethod", "1")
                .param("groupBy", "kind").param("precision", "2"))).toString()).contains("3");
    }

    @Test
    void d18BufferAnalysis() throws Exception {
        String key = registeredGeodb();
        String src = unique("gd_bs_");
        String buffer = unique("gd_bb_");
        pointClass(src);
        pointClass(buffer);
        // The buffer class keeps only its b point at (118 42). The test expects only the source
        // row at that same spot to fall within distance 1000.
        jdbc().execute("delete from public." + buffer + " where kind <> 'b'");
        Map<?, ?> result = (Map<?, ?>) ok(post("/datasource/geodb/query/bufferAnalyse").param("dsKey", key)
                .param("srcDatasetName", "public." + src).param("bufferDatasetName", "public." + buffer)
                .param("bufferDistance", "1000").param("returnCount", "true"));
        assertThat(result.get("total")).isEqualTo(1);
        assertThat(result.toString()).contains("kind=b");
    }

    @Test
    void geodbRoutesRefuseBadInput() throws Exception {
        String key = registeredGeodb();
        // Each refusal comes back as an answer whose message is compared verbatim. The first two
        // cover a malformed dataset id and an unknown connection key.
        assertThat(call(delete("/datasource/geodb/dataset/no-id")).get("message")).isEqualTo("数据集标识不正确：no-id");
        assertThat(call(get("/datasource/datasets/" + unique("nokey"))).get("message")).isEqualTo("数据源连接不存在！");
        String name = unique("gd_dup_");
        pointClass(name);
        // Creating a class under a name the seed class already holds is refused, and the message
        // starts with that name.
        assertThat(call(json(post("/datasource/geodb/featureclass/create"), Map.of("dsKey", key, "name", name, "featureType", 1,
                "fields", FIELDS))).get("message")).isEqualTo(name + " 已存在！");
        // stats without statMethod is refused.
        assertThat(call(post("/datasource/geodb/query/public." + name + "/stats").param("dsKey", key).param("fields", "v"))
                .get("message")).isEqualTo("不支持的统计方法");
        // insert without datasetId is refused.
        assertThat(call(json(post("/datasource/geodb/edit/insert"), Map.of("data", Map.of("v", 1)))).get("message"))
                .isEqualTo("数据集id不能为空！");
        // A registration whose url is only spaces is refused, so blank connection parameters count
        // as missing.
        assertThat(call(json(post("/datasource/add"), Map.of("name", unique("blank-"), "dataStoreType", 0, "dataSourceType", 1,
                "url", "  "))).get("message")).isEqualTo("连接参数不能为空！");
    }
}
