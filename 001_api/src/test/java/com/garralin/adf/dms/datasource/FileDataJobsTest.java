/*
 * Covers dataset relations and the datum and model databases with their datasets, records and file
 * packages. The program's own PostGIS database serves as geodatabase under the system key "key",
 * reached through UnlicensedJobTestBase. Databases and datasets are made through the routes, but
 * file packages are registered by calling FileDataService.addFileData directly, since no route
 * adds one, on a local-folder storage registered through /datasource/add. Records are written with
 * JdbcTemplate into the table that bears the dataset's name, so route results can be checked
 * against SQL.
 */
package com.garralin.adf.dms.datasource;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.api.JobRoutes;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.service.FileDataService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Dataset relations, file-data databases, datasets, packages and records and
 * 3D-model databases, datasets and packages, on the program's own PostGIS database as
 * geodatabase (system data source key "key"); behind the licence check.
 */
class FileDataJobsTest extends UnlicensedJobTestBase {

    /**
     * Returns the whole answer body, for the cases where the code or message of a refusal is
     * checked.
     */
    private Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.call(mvc, request);
    }

    /**
     * Returns only the data of an answer, for the steps that are expected to succeed.
     */
    private Object ok(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.ok(mvc, request);
    }

    /**
     * Two text fields (fieldType 10): code is the identify field and title the name field; the
     * record tests insert into these two columns.
     */
    private static List<Map<String, Object>> datumFields() {
        return List.of(Map.of("name", "code", "fieldType", 10, "length", 50, "identify", true, "datumName", false),
                Map.of("name", "title", "fieldType", 10, "length", 100, "identify", false, "datumName", true));
    }

    /** A local-folder storage holding pkg/a.txt and pkg/sub/b.txt, registered through the program; its key and folder. */
    private String[] localStorage() throws Exception {
        Path root = Files.createTempDirectory("pkg");
        Files.createDirectories(root.resolve("pkg/sub"));
        Files.writeString(root.resolve("pkg/a.txt"), "hello");
        Files.writeString(root.resolve("pkg/sub/b.txt"), "world");
        // The storage's url is the temporary root folder, so package locations such as /pkg/a.txt
        // are resolved under it.
        String key = (String) ok(json(post("/datasource/add"), Map.of("name", unique("fs"), "category", unique("c"),
                "dataStoreType", 2, "dataSourceType", 32, "url", root.toString())));
        // The key comes first and the folder second; the package helpers read them back in that
        // order.
        return new String[]{key, root.toString()};
    }

    private static FileDataUnit unit(String root, String location, CatalogFileTypeEnum type, long size) {
        FileDataUnit unit = new FileDataUnit();
        unit.setFileLocation(location);
        unit.setFileSourceLocation(root + location);
        unit.setCatalogFileType(type);
        unit.setDataAmount(size);
        // The package path is the location without its leading slash: /pkg/sub/b.txt gives
        // pkg/sub/b.txt.
        unit.setPackagePath(location.substring(1));
        return unit;
    }

    /** The package /pkg of a dataset, on a storage, as the loader registers it (no route adds one); its data id. */
    private String filePackage(String datasetId, String[] storage) {
        return filePackage(datasetId, storage, true);
    }

    /** The same package, on the storage's server or, with onServer false, at its source path. */
    private String filePackage(String datasetId, String[] storage, boolean onServer) {
        String storageKey = storage[0], root = storage[1];
        FileDataCreateDTO data = new FileDataCreateDTO();
        data.setDataName("pkg");
        data.setDatumDatasetId(datasetId);
        data.setServerId(storageKey);
        data.setMainPath("/pkg");
        data.setIsOnServer(onServer);
        // A source main path is set only for a package off the server: root + "/pkg"; on the
        // server it stays null.
        data.setSrcMainPath(onServer ? null : root + "/pkg");
        // The sizes match the files written by localStorage: "hello" and "world" are 5 bytes each,
        // and the folder counts 0.
        data.setFiles(List.of(unit(root, "/pkg/a.txt", CatalogFileTypeEnum.SingleFile, 5),
                unit(root, "/pkg/sub", CatalogFileTypeEnum.SingleFolder, 0), unit(root, "/pkg/sub/b.txt", CatalogFileTypeEnum.SingleFile, 5)));
        // The returned data id is what records store in f_dataid and what the catalog, view and
        // download routes take.
        return context.getBean(FileDataService.class).addFileData(data);
    }

    private MockHttpServletResponse raw(MockHttpServletRequestBuilder request) throws Exception {
        // A User-Agent header is added to every raw download; the last test checks the case
        // without it.
        return mvc.perform(request.header("User-Agent", "test")).andReturn().getResponse();
    }

    private Long fileModel() throws Exception {
        // The id may come back as any Number, so it is widened to Long for fileModelIds.
        return ((Number) ok(json(post("/config/file/model"), Map.of("name", unique("model"), "modelNameRuler", 0)))).longValue();
    }

    @Test
    void datasetRelationsAreAddedListedWithDetailAndDeleted() throws Exception {
        String source = unique("src"), target = unique("tgt");
        // The relations form a chain: source refs target, and target uses another dataset.
        assertThat(ok(json(post("/datasource/relation/add"),
                Map.of("sourceId", source, "targetId", target, "relation", "ref")))).isEqualTo(true);
        assertThat(ok(json(post("/datasource/relation/batchadd"),
                List.of(Map.of("sourceId", target, "targetId", unique("o"), "relation", "use"))))).isEqualTo(true);
        // Listing target returns both relations it takes part in, the ref from source and its own
        // use.
        assertThat(JSON.toJSONString(ok(get("/datasource/relation/datasetrel").param("datasetId", target))))
                .contains(source).contains("\"use\"");
        assertThat((List<?>) ok(get("/datasource/relation/datasetrel").param("datasetId", target)
                .param("relation", "ref"))).hasSize(1);
        // The detail for source groups its relations by name, so "ref" appears as a key.
        assertThat((Map<String, Object>) ok(get("/datasource/relation/datasetrel/detail").param("datasetId", source)))
                .containsKey("ref");
        // After the relations of source are deleted, listing source yields an empty list.
        assertThat(ok(post("/datasource/relation/datasetdel").param("datasetId", source))).isEqualTo(true);
        assertThat((List<?>) ok(get("/datasource/relation/datasetrel").param("datasetId", source))).isEmpty();
    }

    @Test
    void datumDatabaseIsCreatedEditedAndDeleted() throws Exception {
        String key = (String) ok(json(post("/datasource/datum"), Map.of("name", unique("datum"), "geoDatabaseKey", "key")));
        ok(json(put("/datasource/datum"), Map.of("key", key, "name", "renamed-" + key)));
        Map<String, Object> detail = (Map<String, Object>) ok(get("/datasource/datum/detail").param("key", key));
        assertThat(detail.get("name")).isEqualTo("renamed-" + key);
        ok(delete("/datasource/datum").param("key", key));
        // Reading the deleted database's detail answers a non-200 code.
        assertThat(call(get("/datasource/datum/detail").param("key", key)).get("code")).isNotEqualTo(200);
    }

    @Test
    void datumDatasetIsCreatedListedEditedAndDeleted() throws Exception {
        String dsKey = (String) ok(json(post("/datasource/datum"), Map.of("name", unique("datum"), "geoDatabaseKey", "key")));
        String dataset = unique("dd");
        // A dataset needs at least one file model id here, so fileModel() creates one on each
        // call.
        String id = (String) ok(json(post("/datasource/datum/dataset"), Map.of("dsKey", dsKey, "name", dataset,
                "aliasName", "a", "datumDatasetType", 0, "fileModelIds", List.of(fileModel()), "fields", datumFields())));
        assertThat(JSON.toJSONString(call(get("/datasource/datum/dataset/list").param("dsKey", dsKey)).get("data"))).contains(id);
        ok(json(put("/datasource/datum/dataset"), Map.of("id", id, "aliasName", "b")));
        // updatefields adds the note column, and the detail read afterwards must show it next to
        // the renamed alias.
        ok(json(post("/datasource/datum/dataset/updatefields/" + id),
                Map.of("addFields", List.of(Map.of("name", "note", "fieldType", 10, "length", 20, "identify", false, "datumName", false)))));
        Map<String, Object> detail = (Map<String, Object>) ok(get("/datasource/datum/dataset/detail").param("key", id));
        assertThat(detail.get("aliasName")).isEqualTo("b");
        assertThat(JSON.toJSONString(detail)).contains("note");
        ok(delete("/datasource/datum/dataset").param("id", id));
        assertThat((List<?>) call(get("/datasource/datum/dataset/list").param("dsKey", dsKey)).get("data")).isEmpty();
    }

    @Test
    void datumDatasetWithoutFileModelsKeepsEveryIdentifyField() throws Exception {
        String dsKey = (String) ok(json(post("/datasource/datum"), Map.of("name", unique("datum"), "geoDatabaseKey", "key")));
        List<Map<String, Object>> fields = List.of(Map.of("name", "sheet", "fieldType", 10, "length", 20, "identify", true, "datumName", false),
                datumFields().get(0), datumFields().get(1));
        String id = (String) ok(json(post("/datasource/datum/dataset"), Map.of("dsKey", dsKey, "name", unique("dd"),
                "datumDatasetType", 0, "fileModelIds", List.of(), "fields", fields)));
        Map<String, Object> detail = (Map<String, Object>) ok(get("/datasource/datum/dataset/detail").param("key", id));
        // With no file models, every field flagged identify is kept, so sheet and code are listed
        // and title is not.
        assertThat((List<Object>) detail.get("identifyFields")).containsExactlyInAnyOrder("sheet", "code");
    }

    @Test
    void modelDatabaseAndDatasetAreCreatedListedEditedAndDeleted() throws Exception {
        String key = (String) ok(json(post("/datasource/model"), Map.of("name", unique("models"), "geoDatabaseKey", "key")));
        assertThat(JSON.toJSONString(ok(get("/datasource/model/list")))).contains(key);
        ok(json(put("/datasource/model"), Map.of("key", key, "name", "renamed-" + key)));
        assertThat(((Map<String, Object>) ok(get("/datasource/model/detail").param("key", key))).get("name"))
                .isEqualTo("renamed-" + key);
        String id = (String) ok(json(post("/datasource/model/dataset"), Map.of("dsKey", key, "name", unique("md"),
                "modelDatasetType", 0, "fileModelIds", List.of(fileModel()), "fields", datumFields())));
        assertThat(JSON.toJSONString(call(get("/datasource/model/dataset/list").param("dsKey", key)).get("data")))
                .contains(id);
        ok(json(put("/datasource/model/dataset"), Map.of("id", id, "aliasName", "m")));
        assertThat(((Map<String, Object>) ok(get("/datasource/model/dataset/detail").param("key", id))).get("aliasName"))
                .isEqualTo("m");
        // a database that still holds a dataset is not deleted
        assertThat(call(delete("/datasource/model").param("key", key)).get("code")).isNotEqualTo(200);
        ok(delete("/datasource/model/dataset").param("id", id));
        ok(delete("/datasource/model").param("key", key));
    }

    @Test
    void datumRecordsAreUpdatedAndDeleted() throws Exception {
        String dsKey = (String) ok(json(post("/datasource/datum"), Map.of("name", unique("datum"), "geoDatabaseKey", "key")));
        String table = unique("rec");
        String id = (String) ok(json(post("/datasource/datum/dataset"), Map.of("dsKey", dsKey, "name", table,
                "datumDatasetType", 0, "fileModelIds", List.of(fileModel()), "fields", datumFields())));
        // The dataset's table is named after the dataset, so plain SQL can fill it with rows a, b
        // and c.
        org.springframework.jdbc.core.JdbcTemplate jdbc = context.getBean(org.springframework.jdbc.core.JdbcTemplate.class);
        for (String code : new String[]{"a", "b", "c"}) {
            jdbc.update("insert into " + table + " (code, title) values (?, ?)", code, "t-" + code);
        }
        // The f_oid of row a is the objectId that the update and delete routes take.
        Object first = jdbc.queryForObject("select f_oid from " + table + " where code = 'a'", Object.class);
        assertThat(ok(json(post("/datasource/datum/dataset/data/update"),
                Map.of("datasetId", id, "objectId", first, "data", Map.of("title", "new"))))).isEqualTo(true);
        // updateValueScript is an SQL expression, so the literal text needs its own quotes; code =
        // 'b' matches one row, so the count is 1.
        assertThat(((Number) ok(json(post("/datasource/datum/data/batchUpdateByFilter"), Map.of("datasetId", id,
                "condition", "code = 'b'", "updateField", "title", "updateValueScript", "'upd'")))).longValue()).isEqualTo(1);
        // Ordered by code, row a was changed by objectId, row b by the filter, and row c was left
        // as inserted.
        assertThat(jdbc.queryForList("select title from " + table + " order by code", String.class))
                .containsExactly("new", "upd", "t-c");
        assertThat(ok(post("/datasource/datum/data/delete").param("datasetId", id).param("objectId", first.toString())))
                .isEqualTo(true);
        assertThat(((Number) ok(json(post("/datasource/datum/data/deleteByFilter"), Map.of("datasetId", id,
                "condition", "code = 'c'")))).longValue()).isEqualTo(1);
        // Row a was removed by objectId and row c by the filter, so only b remains.
        assertThat(jdbc.queryForList("select code from " + table, String.class)).containsExactly("b");
    }

    @Test
    void datumPackagesAreBrowsedCheckedDownloadedViewedAndRepaired() throws Exception {
        String[] storage = localStorage();
        String dsKey = (String) ok(json(post("/datasource/datum"), Map.of("name", unique("datum"), "geoDatabaseKey", "key")));
        String table = unique("pkg");
        String id = (String) ok(json(post("/datasource/datum/dataset"), Map.of("dsKey", dsKey, "name", table,
                "datumDatasetType", 0, "fileModelIds", List.of(fileModel()), "fields", datumFields())));
        String dataId = filePackage(id, storage);
        org.springframework.jdbc.core.JdbcTemplate jdbc = context.getBean(org.springframework.jdbc.core.JdbcTemplate.class);
        // f_dataid ties the record to the registered package, which is how catalogByOID finds it
        // from the record's f_oid.
        jdbc.update("insert into " + table + " (code, title, f_dataid) values ('a', 'pkg', ?)", dataId);
        Object oid = jdbc.queryForObject("select f_oid from " + table, Object.class);

        Map<String, Object> tree = (Map<String, Object>) ok(get("/datasource/datum/file/data/catalogByOID").param("datasetId", id)
                .param("objectId", oid.toString()));
        assertThat(JSON.toJSONString(tree)).contains("a.txt", "b.txt");
        // The catalog by data id must be equal to the tree reached through the record.
        assertThat(ok(get("/datasource/datum/file/data/catalog").param("dataId", dataId))).isEqualTo(tree);
        assertThat(ok(get("/datasource/datum/file/data/download/check").param("dataId", dataId))).isEqualTo(true);
        // The whole package downloads as a ZIP archive, checked by its leading bytes P and K.
        assertThat(raw(get("/datasource/datum/file/data/download").param("dataId", dataId)).getContentAsByteArray())
                .startsWith('P', 'K');
        // Viewing by file location returns the raw content of that one file.
        assertThat(raw(get("/datasource/datum/file/data/view").param("dataId", dataId).param("fileLocation", "/pkg/sub/b.txt"))
                .getContentAsString()).isEqualTo("world");
        List<?> paths = (List<?>) ok(get("/datasource/datum/dataset/file/path/list").param("datasetId", id));
        assertThat(JSON.toJSONString(paths)).contains(storage[0], "/pkg");

        // the package moved to /moved on the same storage
        Files.move(Path.of(storage[1], "pkg"), Path.of(storage[1], "moved"));
        assertThat(call(get("/datasource/datum/file/data/download/check").param("dataId", dataId)).get("message"))
                .isEqualTo("数据包路径不存在，请检查数据包的源路径！");
        // The repair maps location /pkg on the storage to the folder root/moved, and the test then
        // expects the file to be found at /moved/a.txt.
        ok(json(post("/datasource/datum/dataset/file/path/repair"), List.of(Map.of("datasetId", id,
                "srcPath", Map.of("fileStorageKey", storage[0], "location", "/pkg"),
                "newPath", Map.of("fileStorageKey", storage[0], "path", storage[1] + "/moved")))));
        assertThat(raw(get("/datasource/datum/file/data/view").param("dataId", dataId).param("fileLocation", "/moved/a.txt"))
                .getContentAsString()).isEqualTo("hello");
    }

    @Test
    void modelPackagesAreBrowsedAndDownloaded() throws Exception {
        String[] storage = localStorage();
        String key = (String) ok(json(post("/datasource/model"), Map.of("name", unique("models"), "geoDatabaseKey", "key")));
        String id = (String) ok(json(post("/datasource/model/dataset"), Map.of("dsKey", key, "name", unique("md"),
                "modelDatasetType", 0, "fileModelIds", List.of(fileModel()), "fields", datumFields())));
        String dataId = filePackage(id, storage);
        // The model catalog lists the subfolder and the file inside it.
        assertThat(JSON.toJSONString(ok(get("/datasource/model/file/data/catalog").param("dataId", dataId)))).contains("sub", "b.txt");
        // With a fileLocation the download returns that one file's content; without one, as on the
        // next request, the whole package comes back as a ZIP.
        assertThat(raw(get("/datasource/model/file/data/download").param("dataId", dataId).param("fileLocation", "/pkg/a.txt"))
                .getContentAsString()).isEqualTo("hello");
        assertThat(raw(get("/datasource/model/file/data/download").param("dataId", dataId)).getContentAsByteArray())
                .startsWith('P', 'K');
    }

    @Test
    void aPackageOffTheServerIsDownloadedWhole() throws Exception {
        String[] storage = localStorage();
        String key = (String) ok(json(post("/datasource/model"), Map.of("name", unique("models"), "geoDatabaseKey", "key")));
        String id = (String) ok(json(post("/datasource/model/dataset"), Map.of("dsKey", key, "name", unique("md"),
                "modelDatasetType", 0, "fileModelIds", List.of(fileModel()), "fields", datumFields())));
        // The package is registered off the server with a source main path, and the test expects
        // it to still download whole as a ZIP.
        String dataId = filePackage(id, storage, false);
        assertThat(raw(get("/datasource/model/file/data/download").param("dataId", dataId)).getContentAsByteArray())
                .startsWith('P', 'K');
    }

    @Test
    void aPackageIsDownloadedByAClientWithoutUserAgent() throws Exception {
        String[] storage = localStorage();
        String key = (String) ok(json(post("/datasource/model"), Map.of("name", unique("models"), "geoDatabaseKey", "key")));
        String id = (String) ok(json(post("/datasource/model/dataset"), Map.of("dsKey", key, "name", unique("md"),
                "modelDatasetType", 0, "fileModelIds", List.of(fileModel()), "fields", datumFields())));
        String dataId = filePackage(id, storage);
        // The request is sent without the raw helper, so it carries no User-Agent header, and the
        // download must still be a ZIP.
        assertThat(mvc.perform(get("/datasource/model/file/data/download").param("dataId", dataId)).andReturn()
                .getResponse().getContentAsByteArray()).startsWith('P', 'K');
    }
}
