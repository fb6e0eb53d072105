/*
 * Exercises the file-storage explorer routes through MockMvc over several kinds of storage, with
 * small helpers passing requests to JobRoutes or returning the raw response. Each storage is
 * registered through /datasource/add with a random name and category, and explore then runs the
 * same sequence on it, where each step uses the path that the previous answer returned. Separate
 * tests cover bucket listing, bucket info and presigned URLs on the object-storage types against
 * TestServers' S3 endpoint, and picking GIS files on a local-folder storage and in a UUID-named
 * upload folder. The external servers are expected to be running already; the local folders are
 * created per test.
 */
package com.garralin.adf.dms.datasource;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.api.JobRoutes;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.gis.fs.TestServers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The file-storage explorer over each storage kind: a local folder, the Samba share and FTP
 * (vsftpd on 127.0.0.1:2121; both started by scripts/fs-servers.sh), MinIO, OBS, OSS and S3 on S3Mock;
 * picking GIS files for import and object-storage administration on S3Mock behind the
 * stand-in for the vendors' bucket calls; behind the licence check.
 */
class StorageJobsTest extends UnlicensedJobTestBase {

    /** The bucket the storage jobs share, on S3Mock behind the stand-in (013_fs's test servers). */
    private static final String BUCKET = TestServers.BUCKETS[1];

    /**
     * Returns the whole answer, which callers use to read the message of a refusal.
     */
    private Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.call(mvc, request);
    }

    private Object ok(MockHttpServletRequestBuilder request) throws Exception {
        // The result is used as the answer's data, for example the new key in register.
        return JobRoutes.ok(mvc, request);
    }

    private MockHttpServletResponse raw(MockHttpServletRequestBuilder request) throws Exception {
        // Bypasses the JSON envelope for routes whose answer is a file, a redirect or raw bytes.
        return mvc.perform(request).andReturn().getResponse();
    }

    private String register(int type, String url, String user, String password) throws Exception {
        // A mutable copy, because credentials are added only when present, and Map.of accepts
        // neither later puts nor null values.
        Map<String, Object> ds = new java.util.HashMap<>(Map.of("name", "fs-" + UUID.randomUUID(), "dataStoreType", 2,
                "dataSourceType", type, "url", url, "category", "test-" + UUID.randomUUID()));
        if (user != null) {
            ds.put("userName", user);
            ds.put("password", password);
        }
        return (String) ok(json(post("/datasource/add"), ds));
    }

    /** Make a folder, upload a file into it, list, detail, view, download, delete: on any storage. */
    private void explore(String key, String root) throws Exception {
        // A random eight-character suffix keeps reruns on storages that keep their contents from
        // colliding.
        String dir = "job" + UUID.randomUUID().toString().substring(0, 8);
        // paths as the explorer hands them back (an object storage's folders end in '/')
        String folder = (String) ((Map<String, Object>) ok(post("/datasource/filestorage/createdir").param("key", key).param("path", root)
                .param("dirName", dir))).get("relativePath");
        MockMultipartFile file = new MockMultipartFile("file", "a.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
        // The upload is checked only by HTTP status, since its body is not read.
        assertThat(raw(multipart("/datasource/filestorage/file/upload").file(file).param("dbKey", key)
                .param("tarPath", folder)).getStatus()).isEqualTo(200);
        // The folder holds only the uploaded file, so the first listing entry must be it.
        Map<String, Object> listed = ((List<Map<String, Object>>) ok(get("/datasource/filestorage/file/list").param("key", key)
                .param("path", folder))).get(0);
        assertThat(listed.get("name")).isEqualTo("a.txt");
        String path = (String) listed.get("relativePath");
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/file/detail").param("key", key).param("path", path))))
                .contains("a.txt");
        ok(get("/datasource/filestorage/file/permission").param("key", key).param("path", path));
        // view streams the content itself, so the five bytes of "hello" come back as the body.
        assertThat(raw(get("/datasource/filestorage/view").param("dsKey", key).param("filePath", path))
                .getContentAsString()).isEqualTo("hello");
        // an object storage's file is downloaded through a presigned URL the route redirects to
        MockHttpServletResponse download = raw(get("/datasource/filestorage/download").param("dsKey", key).param("filePath", path));
        // A redirect is followed by opening the URL directly, so both kinds of storage are checked
        // against the same content.
        assertThat(download.getRedirectedUrl() == null ? download.getContentAsString()
                : new String(new java.net.URL(download.getRedirectedUrl()).openStream().readAllBytes())).isEqualTo("hello");
        // The batch download must be a ZIP archive, whose bytes start with PK.
        assertThat(raw(post("/datasource/filestorage/download-batch").param("dsKey", key).param("filePaths", path))
                .getContentAsByteArray()).startsWith('P', 'K');
        // Without project.file-password a batch delete is refused, and a folder that holds files too.
        assertThat((String) call(post("/datasource/filestorage/file/delete-batch").param("key", key).param("paths", path)
                .param("password", "x")).get("message")).contains("删除口令不正确");
        // Run while the file is still inside the folder, and this order matters: after the file
        // delete below, the folder delete has to succeed.
        assertThat((String) call(post("/datasource/filestorage/file/delete").param("key", key).param("path", folder))
                .get("message")).contains("非空文件夹不允许删除");
        ok(post("/datasource/filestorage/file/delete").param("key", key).param("path", path));
        ok(post("/datasource/filestorage/file/delete").param("key", key).param("path", folder));
        // The root listing must no longer mention the folder's unique name.
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/file/list").param("key", key).param("path", root))))
                .doesNotContain(dir);
    }

    @Test
    void explorerWorksOnEachStorageKind() throws Exception {
        String s3 = TestServers.s3();
        // ADF_FS_DIR overrides the directory where the file servers' shares are mounted.
        String fs = System.getenv().getOrDefault("ADF_FS_DIR", "/tmp/adf-fs-servers");
        // Each row holds strings (type, url, user, password) so that local and remote storages fit
        // one table, and the type is parsed at registration.
        String[][] storages = { // type, url, user, password
                {"32", Files.createTempDirectory("explorer").toString(), null, null}, // local folder
                {"32", fs + "/smb/127.0.0.1/data", null, null}, // Samba's share, mounted by scripts/fs-servers.sh
                {"33", "ftp://127.0.0.1:2121/", "ftpuser", "ftppass"},
                {"31", TestServers.hdfs(), "hadoop", null},
                {"34", s3 + "/" + BUCKET, "ak", "sk"}, // MinIO, OBS, OSS and S3
                {"35", s3 + "/" + BUCKET, "ak", "sk"},
                {"36", s3 + "/" + BUCKET, "ak", "sk"},
                {"37", s3 + "/" + BUCKET, "ak", "sk"}};
        for (String[] s : storages) {
            String key = register(Integer.parseInt(s[0]), s[1], s[2], s[3]);
            // The listing filtered by the row's type must contain the new key, and the row's URL
            // labels any failure.
            assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/list").param("types", s[0])))).as(s[1]).contains(key);
            // Every storage is explored from the empty root path.
            explore(key, "");
        }
    }

    @Test
    void objectStorageBucketsInfoAndPresignedUrls() throws Exception {
        String endpoint = TestServers.s3();
        for (int type : new int[]{34, 37}) { // MinIO, S3
            // Buckets are listed from connection details alone, before any registration.
            assertThat(JSON.toJSONString(ok(json(post("/datasource/filestorage/bucket/list"), Map.of("dataSourceType", type, "url", endpoint, "userName", "ak",
                    "password", "sk"))))).contains(BUCKET);
            String key = register(type, endpoint + "/" + BUCKET, "ak", "sk");
            MockMultipartFile file = new MockMultipartFile("file", "o.txt", "text/plain", "obj".getBytes(StandardCharsets.UTF_8));
            // The upload result is not checked, but the bucket size and presigned URLs below rely
            // on this object.
            raw(multipart("/datasource/filestorage/file/upload").file(file).param("dbKey", key).param("tarPath", "p"));
            if (type == 34) { // S3's bucket info has no size (AmazonS3FileStorage looks none up)
                Map<String, Object> info = (Map<String, Object>) ok(get("/datasource/filestorage/bucket/info").param("dsKey", key));
                assertThat(info.get("bucketName")).isEqualTo(BUCKET);
                // The uploaded content "obj" is three bytes, so the size is reported as "3 B".
                assertThat(info.get("storageSize")).isEqualTo("3 B");
            }
            assertThat((String) ok(post("/datasource/filestorage/temporary/getUrl").param("dsKey", key)
                    .param("filePath", "p/o.txt"))).contains("/" + BUCKET + "/p/o.txt");
            // A put URL is issued for a path that does not exist yet, while the get URL below is
            // refused for a missing file.
            assertThat((String) ok(post("/datasource/filestorage/temporary/putUrl").param("dsKey", key)
                    .param("filePath", "p/new.txt"))).contains("/" + BUCKET + "/p/new.txt");
            assertThat((String) call(post("/datasource/filestorage/temporary/getUrl").param("dsKey", key)
                    .param("filePath", "p/none.txt")).get("message")).contains("文件不存在");
        }
    }

    @Test
    void gisFilesArePickedOnAStorageAndFromAnUpload() throws Exception {
        Path root = Files.createTempDirectory("pick");
        // One point feature with a single property, code, which the field listings below must
        // report.
        String geojson = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":"
                + "{\"code\":\"a1\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[116,40]}}]}";
        Files.writeString(root.resolve("roads.geojson"), geojson);
        String key = register(32, root.toString(), null, null);
        String path = root.resolve("roads.geojson").toString();
        // The same filter value is used below when listing the uploaded file.
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/selectfile/list").param("dsKey", key)
                .param("path", root.toString()).param("filterTypes", "10")))).contains("roads.geojson");
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/selectfile/listvectorlayer").param("dsKey", key)
                .param("path", path).param("withFields", "true")))).contains("code");
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/selectfile/vectorlayerinfo").param("dsKey", key)
                .param("path", path)))).contains("roads");
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/selectfile/listfield").param("dsKey", key)
                .param("path", path)))).contains("code");
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/datasets").param("key", key).param("path", root.toString()))))
                .contains("roads");

        String uuid = UUID.randomUUID().toString();
        MockMultipartFile file = new MockMultipartFile("file", "up.geojson", "application/json", geojson.getBytes(StandardCharsets.UTF_8));
        // The upload answers with a path relative to the upload root, formed from the given uuid
        // and the file name.
        assertThat((String) ok(multipart("/datasource/filestorage/selectfile/upload").file(file).param("uuid", uuid)))
                .isEqualTo("../" + uuid + "/up.geojson");
        assertThat(JSON.toJSONString(ok(get("/datasource/filestorage/selectfile/listupload").param("uuid", uuid)
                .param("filterTypes", "10")))).contains("up.geojson");
        // an upload folder outside the upload root is refused
        assertThat((String) call(get("/datasource/filestorage/selectfile/listupload").param("uuid", "../x").param("filterTypes", "0"))
                .get("message")).contains("目录无效");
    }
}
