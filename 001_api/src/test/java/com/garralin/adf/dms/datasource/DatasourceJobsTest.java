/*
 * Exercises the datasource routes end to end through MockMvc against a PostGIS geodatabase that
 * each test registers, reading answers through the inherited ok and call helpers. Each test
 * creates its own tables through jdbc() with unique names, so tests don't share rows. The backup
 * tests point the program at a pg_dump folder and a backup folder through system properties, which
 * are set before the requests and cleared in finally. Because the backup request returns before
 * pg_dump ends, these tests poll the record route, the dump file and the log folder until the
 * expected state appears.
 */
package com.garralin.adf.dms.datasource;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Datasource connections, datasets and their records, storage statistics and backups behind the
 * licence check, on a geodatabase registered through /datasource/add.
 */
@SuppressWarnings("unchecked")
class DatasourceJobsTest extends GeodbJobSupport {

    @Test
    void d01RegistersTestsUpdatesDefaultsAndDeletesAConnection() throws Exception {
        // A fresh unique name per run keeps the duplicate-name check below from tripping on
        // connections left by earlier runs.
        Map<String, Object> pg = geodb(unique("pg-"));
        ok(json(post("/datasource/test"), pg));
        String key = (String) ok(json(post("/datasource/add"), pg));
        // Posting the same map again is answered with the duplicate-name message instead of data,
        // so call is used here rather than ok.
        assertThat(call(json(post("/datasource/add"), pg)).get("message")).isEqualTo("连接名称已存在！");

        assertThat((List<?>) ok(get("/datasource/list").param("dataStoreTypes", "0"))).asString().contains(key);
        Map<?, ?> detail = (Map<?, ?>) ok(get("/datasource/detail/" + key));
        // The plain detail route leaves the password out, while detail2 returns it, but only when
        // the access-token header is sent; without the header it answers the invalid-token
        // message.
        assertThat(detail.get("password")).isNull();
        assertThat(detail.get("dbName")).isNotNull();
        assertThat(call(get("/datasource/detail2/" + key)).get("message")).isEqualTo("无效的token");
        assertThat(((Map<?, ?>) ok(get("/datasource/detail2/" + key).header("access-token", "<ACCESS_TOKEN>"))).get("password"))
                .isEqualTo(pg.get("password"));

        // The update body must carry the key returned by add; the name is changed so that the
        // detail read below proves the update was stored.
        pg.put("key", key);
        pg.put("name", pg.get("name") + "-renamed");
        ok(json(post("/datasource/update"), pg));
        assertThat(((Map<?, ?>) ok(get("/datasource/detail/" + key))).get("name")).isEqualTo(pg.get("name"));

        ok(post("/datasource/default").param("key", key).param("isDefault", "true"));
        // Looking up the default by dataStoreType 0 must give back the connection just flagged,
        // still without its password.
        Map<?, ?> byDefault = (Map<?, ?>) ok(get("/datasource/default").param("dataStoreType", "0"));
        assertThat(byDefault.get("key")).isEqualTo(key);
        assertThat(byDefault.get("password")).isNull();
        ok(post("/datasource/default").param("key", key).param("isDefault", "false"));

        ok(delete("/datasource/delete/" + key));
        // Once deleted, the key's detail answers the not-found message instead of data.
        assertThat(call(get("/datasource/detail/" + key)).get("message")).isEqualTo("数据源连接不存在！");
    }

    @Test
    void d02d03ListsQueriesAndDeletesADatasetOfTheGeodatabase() throws Exception {
        String key = registeredGeodb();
        String table = unique("ds_pts_");
        // Three points, two of kind 'a' and one of kind 'b', give the counts checked below: 2 for
        // kind='a' and 2 distinct kinds.
        jdbc().execute("create table " + table + " (gid serial primary key, kind varchar(10), geom geometry(Point,4326))");
        jdbc().execute("insert into " + table + " (kind, geom) values ('a', 'SRID=4326;POINT(116 40)'),"
                + " ('a', 'SRID=4326;POINT(117 41)'), ('b', 'SRID=4326;POINT(118 42)')");

        // the geodatabase lists the datasets of its registry: the new table is registered first (the geodatabase sync route)
        ok(post("/datasource/geodb/syncdataset").param("key", key).param("name", table));
        List<?> datasets = (List<?>) ok(get("/datasource/datasets/" + key));
        // The listed name may carry a prefix before the table name, so it is matched with endsWith
        // rather than equals.
        Map<?, ?> listed = (Map<?, ?>) datasets.stream().filter(d -> ((Map<?, ?>) d).get("name").toString().endsWith(table))
                .findFirst().orElseThrow();
        String id = (String) listed.get("id");
        assertThat(((Map<?, ?>) ok(get("/datasource/dataset/" + id))).get("id")).isEqualTo(id);
        // Looking a dataset up by data source key and listed name must resolve to the same id as
        // the lookup by id.
        assertThat(((Map<?, ?>) ok(get("/datasource/dataset/detail").param("dsKey", key).param("name", (String) listed.get("name"))))
                .get("id")).isEqualTo(id);
        assertThat(ok(get("/datasource/dataset/detail2").param("id", id).header("access-token", "<ACCESS_TOKEN>"))).isNotNull();

        // the records of a dataset
        assertThat((List<?>) ok(get("/datasource/dataset/fields").param("datasetId", id))).asString().contains("kind");
        Map<?, ?> page = (Map<?, ?>) ok(post("/datasource/dataset/query").param("id", id).param("condition", "kind='a'")
                .param("returnCount", "true").param("returnGeometry", "true"));
        // returnCount true fills total, and returnGeometry true puts the coordinates into the
        // page, so 116 from POINT(116 40) shows up in its text.
        assertThat(page.get("total")).isEqualTo(2);
        assertThat(page.toString()).contains("116");
        assertThat(ok(post("/datasource/dataset/querycount").param("id", id).param("condition", "kind='a'"))).isEqualTo(2);
        assertThat((List<?>) ok(post("/datasource/dataset/querydistinct").param("datasetId", id).param("fields", "kind")))
                .hasSize(2);

        ok(delete("/datasource/dataset/" + id));
        // Deleting the dataset also drops its table, so pg_tables no longer holds the name.
        assertThat(jdbc().queryForObject("select count(*) from pg_tables where tablename = ?", Integer.class, table)).isZero();
    }

    @Test
    void d05StatisticsOfTheGeodatabaseAndADataset() throws Exception {
        String key = registeredGeodb();
        String table = unique("ds_stat_");
        jdbc().execute("create table " + table + " (gid serial primary key, v int)");
        jdbc().execute("insert into " + table + " (v) select generate_series(1, 50)");
        // The id is put together by hand as key, type number and schema.table joined by colons, so
        // no sync call is needed before the statistics.
        String id = key + ":3:public." + table;

        Map<?, ?> stat = (Map<?, ?>) ok(post("/datasource/stat/dataset/do").param("datasetId", id));
        // generate_series(1, 50) inserted 50 rows, so the dataset statistics must contain 50.
        assertThat(stat.toString()).contains("50");
        assertThat(ok(get("/datasource/stat/statinfo").param("datasetId", id))).isNotNull();
        ok(post("/datasource/stat/do").param("dsKey", key));
        assertThat((List<?>) ok(get("/datasource/stat/list").param("dsKey", key))).isNotEmpty();
        // The assertion expects the statistics run for this key not to be listed as running when
        // the list is read.
        assertThat((List<Object>) ok(get("/datasource/stat/listrunnings"))).doesNotContain(key);
    }

    @Test
    void d06BacksUpTheGeodatabaseWithPgDump(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        String key = registeredGeodb();
        // project.tool-path is a folder holding pgsql/bin/pg_dump: Debian's PostgreSQL client
        Path bin = Files.createDirectories(dir.resolve("tools/pgsql"));
        // The tool folder must hold pgsql/bin, so bin is linked to a fixed PostgreSQL 15 client
        // folder, which must exist on the machine running the test.
        Files.createSymbolicLink(bin.resolve("bin"), Path.of("/usr/lib/postgresql/15/bin"));
        // These properties are cleared in finally, because the refusal test below needs the tool
        // path to be unset.
        System.setProperty("project.tool-path", dir.resolve("tools").toString());
        System.setProperty("project.backup-path", dir.resolve("backup").toString());
        try {
            assertThat((List<?>) ok(get("/datasource/backup/list"))).asString().contains(key);
            assertThat(ok(post("/datasource/backup").param("dsKey", key))).isEqualTo(true);
            List<?> records = List.of();
            // The request has already answered true, and the record appears later: up to 600 polls
            // of 100 ms, about 60 seconds.
            for (int i = 0; i < 600 && records.isEmpty(); i++) {
                Thread.sleep(100);
                records = (List<?>) ok(get("/datasource/backup/record").param("dsKey", key));
            }
            String file = (String) ((Map<?, ?>) records.get(0)).get("backupPath");
            // The file can exist before pg_dump finishes writing, so the loop waits for the
            // closing marker line and not just for the file.
            for (int i = 0; i < 600 && !(Files.exists(Path.of(file)) && Files.readString(Path.of(file)).contains("PostgreSQL database dump complete")); i++) {
                Thread.sleep(100);
            }
            assertThat(Files.readString(Path.of(file))).contains("PostgreSQL database dump complete");
        } finally {
            System.clearProperty("project.tool-path");
            System.clearProperty("project.backup-path");
        }
    }

    @Test
    void d06RefusesABackupWithoutThePgDumpTool() throws Exception {
        // When project.tool-path is not set, the backup is refused with the missing-tool message
        // and no dump is started.
        assertThat(call(post("/datasource/backup").param("dsKey", registeredGeodb())).get("message"))
                .isEqualTo("未配置pgsql备份工具");
    }

    @Test
    void d06AFailedPgDumpIsNotRecorded(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Map<String, Object> pg = geodb(unique("pg-"));
        // The wrong password makes pg_dump fail, yet add still accepts the connection, since
        // nothing here tests it first.
        pg.put("password", "not-the-password");
        String key = (String) ok(json(post("/datasource/add"), pg));
        Path bin = Files.createDirectories(dir.resolve("tools/pgsql"));
        Files.createSymbolicLink(bin.resolve("bin"), Path.of("/usr/lib/postgresql/15/bin"));
        System.setProperty("project.tool-path", dir.resolve("tools").toString());
        System.setProperty("project.backup-path", dir.resolve("backup").toString());
        try {
            assertThat(ok(post("/datasource/backup").param("dsKey", key))).isEqualTo(true);
            // pg_dump's refusal is written to the log when it ends
            for (int i = 0; i < 600 && !Arrays.stream(dir.resolve("backup").toFile().listFiles())
                    .anyMatch(f -> f.getName().endsWith("_log.txt") && f.length() > 0); i++) {
                Thread.sleep(100);
            }
            // The backup list is polled until no entry shows the in-progress status text, so the
            // record check below runs after the job has ended.
            for (int i = 0; i < 600 && ((List<?>) ok(get("/datasource/backup/list"))).toString().contains("备份中"); i++) {
                Thread.sleep(100);
            }
            // A failed dump must leave no backup record for the key.
            assertThat((List<?>) ok(get("/datasource/backup/record").param("dsKey", key))).isEmpty();
        } finally {
            System.clearProperty("project.tool-path");
            System.clearProperty("project.backup-path");
        }
    }
}
