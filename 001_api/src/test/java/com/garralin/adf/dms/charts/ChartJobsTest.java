/*
 * Drives the chart routes for reports, scenes, scene materials, scene packages, snapshots and
 * templates through the MockMvc instance and Spring context inherited from JobTestBase, and checks
 * the JSON they answer. Each request goes through call, which returns the raw response; body
 * decodes it as text, and read pulls single values or lists out with JsonPath. Scene groups are
 * inserted straight into tbchart_scene, and every other row is made through the routes. Each test
 * builds its own groups from random UUIDs or names passed through unique, so no test relies on
 * rows left by another.
 */
package com.garralin.adf.dms.charts;

import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garralin.adf.dms.api.JobTestBase;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Chart reports, scene authoring, materials, scene packages, snapshots
 * and templates through the program's routes. ChartLicenseChecker counts six months from the
 * build time that BuildApp writes at each build, so a fresh build passes it.
 */
class ChartJobsTest extends JobTestBase {

    /**
     * Upload payload that later assertions compare byte for byte after viewing, exporting and
     * importing; the rejected x.exe upload sends these same bytes, so only its name and missing
     * content type differ from the accepted uploads.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * Returns the response without checking its status, so tests can assert 404s and error bodies
     * themselves.
     */
    private MockHttpServletResponse call(RequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse();
    }

    /**
     * Decodes explicitly as UTF-8 so the non-ASCII messages compared with isEqualTo arrive intact.
     */
    private String body(RequestBuilder request) throws Exception {
        return call(request).getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Serialises the map as the JSON request body; Map.of rejects null values, so optional fields
     * are left out rather than sent as null.
     */
    private String postJson(String url, Object content) throws Exception {
        return body(post(url).contentType(MediaType.APPLICATION_JSON).content(new ObjectMapper().writeValueAsString(content)));
    }

    /**
     * The result type is whatever the caller casts or assigns to; a mismatch fails with
     * ClassCastException at the call site. Filter and wildcard paths yield lists, which the tests
     * compare through toString.
     */
    private static <T> T read(String json, String path) {
        return JsonPath.read(json, path);
    }

    /** A root group of scenes, as the catalog part makes for a catalog (no chart route makes one). */
    private String sceneGroup() {
        // A random UUID with its dashes removed gives a 32-character hex id.
        String id = UUID.randomUUID().toString().replace("-", "");
        // Type 0 marks a group, as with the report groups saved with type 0 below; order is quoted
        // because it is an SQL keyword.
        new JdbcTemplate(context.getBean(javax.sql.DataSource.class)).update(
                "insert into tbchart_scene (id, name, type, \"order\", createtime) values (?, ?, 0, 1, now())", id, unique("group"));
        return id;
    }

    /**
     * Always saves a scene (type 1) under the given group and returns the new id from $.data.
     */
    private String saveScene(String group, String name, String config) throws Exception {
        return read(postJson("/chart/scene/save", Map.of("name", name, "type", 1, "pid", group, "config", config)), "$.data");
    }

    /**
     * With withDataReport set the tree lists leaf reports under their group in save order, and GET
     * /chart/report/{id} answers the bare config rather than a JSON envelope.
     */
    @Test
    void chartReportsTreeListMoveAndDelete() throws Exception {
        String group = read(postJson("/chart/report/save", Map.of("name", unique("reports"), "type", 0)), "$.data");
        String first = read(postJson("/chart/report/save", Map.of("name", "r1", "type", 1, "pid", group, "config", "{\"a\":1}")), "$.data");
        String second = read(postJson("/chart/report/save", Map.of("name", "r2", "type", 1, "pid", group)), "$.data");

        String tree = body(get("/chart/report/tree").param("withDataReport", "true"));
        // The filter yields one children array per matching group; with a single match the list of
        // names prints as ["r1","r2"].
        assertThat(read(tree, "$.data[?(@.id=='" + group + "')].children[*].name").toString()).isEqualTo("[\"r1\",\"r2\"]");
        assertThat(body(get("/chart/report/" + first))).isEqualTo("{\"a\":1}");
        assertThat((String) read(body(get("/chart/report/detail").param("id", second)), "$.data.name")).isEqualTo("r2");

        // Moving second to order 0 inside its own group puts it ahead of first, which was saved
        // earlier.
        body(post("/chart/report/move").param("id", second).param("pid", group).param("order", "0"));
        assertThat(read(body(get("/chart/report/list").param("pid", group)), "$.data[*].id").toString())
                .isEqualTo("[\"" + second + "\",\"" + first + "\"]");

        // Deleting the group also removes its reports: neither the group id nor first appears in
        // the tree afterwards.
        body(post("/chart/report/del").param("id", group));
        assertThat(body(get("/chart/report/tree").param("withDataReport", "true"))).doesNotContain(group, first);
    }

    @Test
    void sceneAuthoringWithVersionsCopiesTemplatesAndMoves() throws Exception {
        String group = sceneGroup();
        String scene = saveScene(group, "s", "{\"v\":1}");
        // Saving with an existing id updates the scene and keeps the old config as a version.
        postJson("/chart/scene/save", Map.of("id", scene, "name", "s", "config", "{\"v\":2}"));

        String tree = body(get("/chart/scene/tree").param("withDataScene", "true"));
        assertThat(read(tree, "$.data[?(@.id=='" + group + "')].children[*].id").toString()).contains(scene);
        assertThat((String) read(body(get("/chart/scene/detail").param("id", scene)), "$.data.config")).isEqualTo("{\"v\":2}");
        String versions = body(get("/chart/scene/versions").param("sceneId", scene));
        // Versions come newest first, so [v2, v1]; index 1 therefore holds the original config.
        assertThat(read(versions, "$.data[*].config").toString()).isEqualTo("[\"{\\\"v\\\":2}\",\"{\\\"v\\\":1}\"]");
        String versionId = read(versions, "$.data[1].id");
        assertThat((String) read(body(get("/chart/scene/version").param("versionId", versionId)), "$.data.config")).isEqualTo("{\"v\":1}");

        // The copy takes the name of its source with a suffix, and the list below shows it as
        // s-(2).
        String copy = read(body(post("/chart/scene/copy").param("id", scene).param("pid", group)), "$.data");
        String template = read(postJson("/chart/scene/template/save", Map.of("name", unique("t"), "type", 1, "config", "{\"t\":1}")), "$.data");
        // The new scene takes the template's config, {"t":1}, instead of an empty one.
        String fromTemplate = read(body(post("/chart/scene/createFromTemplate").param("templateId", template)
                .param("pid", group).param("name", "fromTemplate")), "$.data");
        assertThat((String) read(body(get("/chart/scene/detail").param("id", fromTemplate)), "$.data.config")).isEqualTo("{\"t\":1}");

        body(post("/chart/scene/move").param("id", copy).param("pid", group).param("order", "0"));
        // After the copy moves to order 0 the group lists s-(2), s, fromTemplate, so the other
        // scenes keep their relative order.
        assertThat(read(body(get("/chart/scene/list").param("pid", group)), "$.data[*].name").toString())
                .isEqualTo("[\"s-(2)\",\"s\",\"fromTemplate\"]");
        body(post("/chart/scene/del").param("id", copy));
        assertThat(read(body(get("/chart/scene/list").param("pid", group)), "$.data[*].id").toString()).doesNotContain(copy);
    }

    @Test
    void sceneMaterialsUploadViewAndDelete() throws Exception {
        String scene = saveScene(sceneGroup(), "m", "{}");
        // ownerType 1 ties the material to the scene id given as ownerId; the answer carries a URL
        // that is requested as-is below.
        String uploaded = body(multipart("/chart/scene/material/upload").file(new MockMultipartFile("file", "m.png", "image/png", PNG))
                .param("ownerType", "1").param("ownerId", scene));
        String url = read(uploaded, "$.data.url");
        MockHttpServletResponse view = call(get(url));
        assertThat(view.getContentType()).isEqualTo("image/png");
        assertThat(view.getContentAsByteArray()).isEqualTo(PNG);

        // the viewed material is kept in a cache folder of its scene, which goes with the materials
        Path cache = Paths.get("material", "scene-material", scene);
        assertThat(cache).isDirectory();
        // Deleting by scene id removes every material of that scene: its URL then answers 404 and
        // the cache folder is gone.
        body(post("/chart/scene/material/del/" + scene));
        assertThat(call(get(url)).getStatus()).isEqualTo(404);
        assertThat(cache).doesNotExist();
    }

    @Test
    void scenePackageExportAndImportWithItsMaterials() throws Exception {
        String group = sceneGroup();
        String scene = saveScene(group, "p", "{}");
        String url = read(body(multipart("/chart/scene/material/upload").file(new MockMultipartFile("file", "m.png", "image/png", PNG))
                .param("ownerType", "1").param("ownerId", scene)), "$.data.url");
        // The scene config now refers to the material URL, which the import below is expected to
        // rewrite.
        postJson("/chart/scene/save", Map.of("id", scene, "name", "p", "config", "{\"src\":\"" + url + "\"}"));

        // The package export is a zip, listed entry by entry without reading the content.
        byte[] zip = call(get("/chart/scene/export").param("id", scene).param("exportType", "package")).getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertThat(entries).contains("meta.json").anyMatch(e -> e.startsWith("scene-materials/"));

        // The import answers the new scene's config in $.data; the upload has no content type,
        // only the .gscene name.
        String config = read(body(multipart("/chart/scene/import").file(new MockMultipartFile("file", "p.gscene", null, zip))
                .param("pid", group).param("name", "imported")), "$.data");
        // Extracts the src value; when the pattern does not match, replaceAll returns the whole
        // config, and the startsWith check then fails.
        String newUrl = config.replaceAll(".*\"src\":\"([^\"]+)\".*", "$1");
        // A different URL that still serves the same bytes shows the import made its own copy of
        // the material.
        assertThat(newUrl).startsWith("/chart/scene/material/").isNotEqualTo(url);
        assertThat(call(get(newUrl)).getContentAsByteArray()).isEqualTo(PNG);
        assertThat(read(body(get("/chart/scene/list").param("pid", group)), "$.data[*].name").toString()).contains("imported");
    }

    @Test
    void sceneSnapshotsSaveReadListAndDelete() throws Exception {
        String scene = saveScene(sceneGroup(), "shots", "{}");
        postJson("/chart/scene/snapshot/save", Map.of("sceneId", scene, "snapshotKey", "k", "name", "one", "sceneShot", "data:s", "mapShot", "data:m"));
        // The second snapshot has no snapshotKey and no mapShot.
        postJson("/chart/scene/snapshot/save", Map.of("sceneId", scene, "name", "keyless", "sceneShot", "data:s0"));

        assertThat((String) read(body(get("/chart/scene/snapshot/sceneshot").param("sceneId", scene).param("snapshotKey", "k")), "$.data")).isEqualTo("data:s");
        assertThat((String) read(body(get("/chart/scene/snapshot/mapshot").param("sceneId", scene).param("snapshotKey", "k")), "$.data")).isEqualTo("data:m");
        // Without snapshotKey the sceneshot route answers the keyless snapshot, data:s0, rather
        // than the keyed one.
        assertThat((String) read(body(get("/chart/scene/snapshot/sceneshot").param("sceneId", scene)), "$.data")).isEqualTo("data:s0");
        String list = body(get("/chart/scene/snapshot/list").param("sceneId", scene));
        assertThat((Integer) read(list, "$.total")).isEqualTo(2);

        // The list gives numeric ids; del takes them joined with commas.
        List<Integer> ids = read(list, "$.data[*].id");
        body(post("/chart/scene/snapshot/del").param("ids", ids.get(0) + "," + ids.get(1)));
        assertThat((Integer) read(body(get("/chart/scene/snapshot/list").param("sceneId", scene)), "$.total")).isZero();
    }

    @Test
    void sceneTemplatesCopyCreateFromSceneExportImportAndDelete() throws Exception {
        String name = unique("tpl");
        String template = read(postJson("/chart/scene/template/save", Map.of("name", name, "type", 1, "config", "{\"t\":1}")), "$.data");
        assertThat(body(get("/chart/scene/template/" + template))).isEqualTo("{\"t\":1}");
        assertThat((String) read(body(get("/chart/scene/template/detail").param("id", template)), "$.data.name")).isEqualTo(name);

        // The copy gets the name with -(2) appended, as the list check below shows.
        String copy = read(body(post("/chart/scene/template/copy").param("id", template)), "$.data");
        String scene = saveScene(sceneGroup(), "src", "{}");
        String fromScene = read(body(post("/chart/scene/template/createFromScene").param("sceneId", scene)
                .param("sceneConfig", "{\"s\":1}").param("name", name + "-scene")), "$.data");
        assertThat(body(get("/chart/scene/template/" + fromScene))).isEqualTo("{\"s\":1}");
        assertThat(read(body(get("/chart/scene/template/list").param("keyword", name)), "$.data[*].name").toString())
                .contains(name + "-(2)", name + "-scene");

        byte[] zip = call(get("/chart/scene/template/export").param("id", template)).getContentAsByteArray();
        // Importing the exported zip with the copy's templateId leaves the copy holding the
        // exported config {"t":1}.
        body(multipart("/chart/scene/template/import").file(new MockMultipartFile("file", "t.gscene", null, zip))
                .param("templateId", copy).param("name", name + "-imported"));
        assertThat(body(get("/chart/scene/template/" + copy))).isEqualTo("{\"t\":1}");

        // Both templates are deleted in one call; after that the detail route answers code 500 for
        // the copy.
        body(post("/chart/scene/template/del").param("id", template + "," + copy));
        assertThat((Integer) read(body(get("/chart/scene/template/detail").param("id", copy)), "$.code")).isEqualTo(500);
    }

    @Test
    void sceneFromATemplateImportedFromJson() throws Exception {
        // A fresh id that no template has yet; the JSON import below creates the template under
        // this id.
        String template = UUID.randomUUID().toString().replace("-", "");
        body(multipart("/chart/scene/template/import").file(new MockMultipartFile("file", "t.json", null, "{\"j\":1}".getBytes()))
                .param("templateId", template).param("name", unique("json")));
        // No name is passed, and the scene still takes the config that was imported from JSON.
        String scene = read(body(post("/chart/scene/createFromTemplate").param("templateId", template).param("pid", sceneGroup())), "$.data");
        assertThat((String) read(body(get("/chart/scene/detail").param("id", scene)), "$.data.config")).isEqualTo("{\"j\":1}");
    }

    @Test
    void reportSceneAndSnapshotRules() throws Exception {
        // reports stand in groups, under unique names
        assertThat((String) read(postJson("/chart/report/save", Map.of("name", unique("r"), "type", 1)), "$.message")).isEqualTo("未指定报表分组");
        String reports = read(postJson("/chart/report/save", Map.of("name", unique("reports"), "type", 0)), "$.data");
        postJson("/chart/report/save", Map.of("name", "same", "type", 1, "pid", reports));
        // The second save under the same name in the same group is refused, and the message quotes
        // the name.
        assertThat((String) read(postJson("/chart/report/save", Map.of("name", "same", "type", 1, "pid", reports)), "$.message")).isEqualTo("[same]名称已存在！");

        // scenes stand in groups and belong to their user
        assertThat((String) read(postJson("/chart/scene/save", Map.of("name", "s", "type", 1)), "$.message")).isEqualTo("未指定场景分组");
        String group = sceneGroup();
        String scene = saveScene(group, "s", "{\"components\":[{\"type\":\"bar\"},{\"type\":\"pie\"},{\"type\":\"bar\"}]}");
        // A scene id given as pid is refused, because only groups may hold scenes.
        assertThat((String) read(postJson("/chart/scene/save", Map.of("name", "x", "type", 1, "pid", scene)), "$.message")).isEqualTo("图表场景只能存在分类下！");
        // Only the userid header differs from the other calls, and it alone turns the delete into
        // a refusal.
        assertThat((String) read(body(post("/chart/scene/del").param("id", scene).header("userid", "someone-else")), "$.message")).isEqualTo("场景不属于当前用户！");

        // component types of a scene config, each once; a config without components is an error
        assertThat(read(body(get("/chart/scene/" + scene + "/types")), "$.data").toString()).isEqualTo("[\"bar\",\"pie\"]");
        String bad = saveScene(group, "bad", "{\"x\":1}");
        // This error answers status "error" instead of a code field.
        assertThat((String) read(body(get("/chart/scene/" + bad + "/types")), "$.status")).isEqualTo("error");

        // a snapshot needs its scene; materials take only the listed file types
        assertThat((String) read(postJson("/chart/scene/snapshot/save", Map.of("name", "n")), "$.message")).isEqualTo("场景标识为空");
        // The refusal comes back as code 403 in the body.
        assertThat((Integer) read(body(multipart("/chart/scene/material/upload").file(new MockMultipartFile("file", "x.exe", null, PNG))
                .param("ownerType", "1").param("ownerId", scene)), "$.code")).isEqualTo(403);

        // the program keeps the datasource licence check: SQL indicator data answers its refusal
        assertThat((String) read(body(post("/chart/stat/data/bysql").param("dsKey", "key")
                .param("dataSql", Base64.getEncoder().encodeToString("select 1".getBytes()))), "$.message")).isEqualTo("License check 64001 failed");
    }
}
