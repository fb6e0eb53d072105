/*
 * Drives further configuration routes for drawing schemes, file-structure models, UI schemes, geo
 * templates, materials, metadata, system parameters and the operation log through the inherited
 * mvc. Responses are kept as strings and queried with JsonPath expressions. Names and keys carry
 * the per-instance suffix u. The helpers stack on one another: body performs the request and
 * decodes the response as UTF-8, send adds a JSON body, ok asserts code 200 and returns the whole
 * body, data pulls $.data as a string, and error asserts any other code and returns message. A few
 * tests go past the routes: they use the injected DataSource for direct SQL, temp Excel files the
 * server reads by path, and zip listings of downloads.
 */
package com.garralin.adf.dms.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.garralin.adf.dms.api.JobTestBase;
import com.jayway.jsonpath.JsonPath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Config jobs (drawing schemes, file-structure models, UI schemes, geo data templates, materials,
 * metadata records and templates, system parameters, operation log) through the program's routes;
 * models from a folder are in ConfigFileModelFolderTest.
 */
class ConfigJobsBTest extends JobTestBase {

    /**
     * Used only by the keyword-index test to seed and read tbcm_metakeyword directly.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Eight characters of a random UUID, appended to names, keys and categories so that rows left
     * by other runs do not match this run's filters.
     */
    private final String u = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void f10DrawSchemes() throws Exception {
        // data returns $.data as a string, here the new group id, which the scheme body then
        // references as groupId.
        String group = data(post("/drawScheme/saveGroup"), "{\"name\":\"g" + u + "\"}");
        String scheme = data(post("/drawScheme/saveScheme"), "{\"name\":\"s" + u + "\",\"style\":\"{}\",\"groupId\":\"" + group + "\"}");
        String list = ok(get("/drawScheme/list").param("withDetail", "true"));
        // The filter selects this run's group by id; withDetail=true is what puts each child
        // scheme's style into the list.
        assertThat((List<String>) JsonPath.read(list, "$.data[?(@.id=='" + group + "')].children[0].style")).containsExactly("{}");
        // Saving with an existing id updates that scheme in place.
        data(post("/drawScheme/saveScheme"), "{\"id\":\"" + scheme + "\",\"name\":\"renamed\"}");
        assertThat(JsonPath.<String>read(ok(get("/drawScheme/detail").param("id", scheme)), "$.data.name")).isEqualTo("renamed");
        ok(post("/drawScheme/del").param("id", scheme));
        // The scheme is removed with POST and the group with DELETE on the same path; both verbs
        // are accepted.
        ok(delete("/drawScheme/del").param("id", group));
        assertThat(error(get("/drawScheme/detail").param("id", scheme))).isEqualTo("标绘工程不存在");
    }

    @Test
    void drawSchemesOfOneUserAreNotReadChangedOrDeletedByAnother() throws Exception {
        // No userid header is sent here, and requests without it are the owner in every call of
        // this test that must succeed.
        String scheme = data(post("/drawScheme/saveScheme"), "{\"name\":\"own" + u + "\",\"style\":\"{}\"}");
        // Another user's read gets the same error as a scheme that does not exist.
        assertThat(error(get("/drawScheme/detail").param("id", scheme).header("userid", "other" + u))).isEqualTo("标绘工程不存在");
        error(post("/drawScheme/saveScheme").header("userid", "other" + u), "{\"id\":\"" + scheme + "\",\"name\":\"changed\"}");
        error(post("/drawScheme/del").param("id", scheme).header("userid", "other" + u));
        assertThat(JsonPath.<String>read(ok(get("/drawScheme/detail").param("id", scheme)), "$.data.name")).isEqualTo("own" + u);
        ok(post("/drawScheme/del").param("id", scheme));
    }

    @Test
    void f11FileModelsNodesRuleAndXml() throws Exception {
        // The model id is numeric, so it is read as a Number through send rather than through
        // data, which casts to a string.
        Long model = ((Number) JsonPath.read(send(post("/config/file/model"),
                "{\"name\":\"m" + u + "\",\"category\":\"c" + u + "\",\"modelNameRuler\":0}"), "$.data")).longValue();
        String root = "m" + u;
        // Fields shared by every node body below; modelId ties each node to this model.
        String node = "\"propertyKeys\":[],\"nameRule\":0,\"ruleContentType\":0,\"modelId\":" + model;
        // A folder node returns its path, which is the father path plus "/" plus the node name,
        // for example m1a2b3c4d/data. The model's root path is the model name.
        assertThat(data(post("/config/file/model/node/folder"), "{" + node + ",\"fatherNodePath\":\"" + root
                + "\",\"nodeName\":\"data\",\"canBeEmpty\":false,\"containsSubFoldersAndFiles\":false}")).isEqualTo(root + "/data");
        String file = data(post("/config/file/model/node/file"), "{" + node + ",\"fatherNodePath\":\"" + root
                + "/data\",\"nodeName\":\"main\",\"fileExtension\":\".tif\",\"necessary\":true}");
        data(post("/config/file/model/node/compact"), "{" + node + ",\"fatherNodePath\":\"" + root
                + "\",\"nodeName\":\"pkg\",\"packageType\":\".zip\",\"canBeEmpty\":true}");
        // Marks the file node as the model key; reading the node back gives modelKey true.
        ok(put("/config/file/model/key").param("modelId", model.toString()).param("nodePath", file));
        assertThat(JsonPath.<Boolean>read(ok(get("/config/file/model/node").param("modelId", model.toString()).param("nodePath", file)),
                "$.data.modelKey")).isTrue();
        ok(delete("/config/file/model/node").param("modelId", model.toString()).param("nodePath", root + "/pkg"));
        // Node type 5 has nine rules in the list.
        assertThat((List<?>) JsonPath.read(ok(get("/config/file/model/node/rule").param("nodeTypes", "5")), "$.data")).hasSize(9);
        // The script runs with CurrentFileName and MainDataFileName bound from the request.
        // "a_main.tif".indexOf("main") is 2, which is at least 0, so data is the string "true".
        assertThat(data(post("/config/file/model/check/rule"), "{\"jsContent\":\"return CurrentFileName.indexOf(MainDataFileName) >= 0;\","
                + "\"currentFileName\":\"a_main.tif\",\"mainDataFileName\":\"main\"}")).isEqualTo("true");

        // export the XML and import it as a new model; a copy of the model too
        byte[] xml = mvc.perform(get("/config/file/model/export").param("modelId", model.toString())).andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(xml, StandardCharsets.UTF_8)).contains("<Name>main</Name>").doesNotContain("<Name>pkg</Name>");
        // Importing the exported XML creates a new model named i plus u in the same category.
        ok(multipart("/config/file/model/import").file(new MockMultipartFile("file", "m.xml", "text/xml", xml))
                .param("name", "i" + u).param("category", "c" + u));
        // A copy given only sourceModelId duplicates the whole model, and the list shows it under
        // the source name with a suffix. The new id comes back as a string.
        String copy = data(post("/config/file/model/node/copy"), "{\"sourceModelId\":" + model + "}");
        String list = ok(get("/config/file/model/list").param("category", "c" + u));
        assertThat((List<String>) JsonPath.read(list, "$.data[*].name")).containsExactlyInAnyOrder(root, "i" + u, root + "-副本");
        // JsonPath returns numeric ids as Integer, and the filter picks out the imported model.
        Integer importedId = JsonPath.<List<Integer>>read(list, "$.data[?(@.name=='i" + u + "')].modelId").get(0);
        String imported = ok(get("/config/file/model/detail").param("modelId", importedId.toString()));
        // The imported tree runs root, then data, then main; pkg is absent because it was deleted
        // before the export.
        assertThat((List<String>) JsonPath.read(imported, "$.data.fileModelNode.children[0].children[*].nodeName")).containsExactly("main");

        ok(delete("/config/file/model").param("modelId", copy));
        assertThat(error(get("/config/file/model/detail").param("modelId", copy))).isEqualTo("文件结构模型不存在！");
    }

    @Test
    void aNodeCopiedIntoTheRootOfAnotherModelIsAddedBesideItsNodes() throws Exception {
        String node = "\"propertyKeys\":[],\"nameRule\":0,\"ruleContentType\":0,\"canBeEmpty\":true,\"containsSubFoldersAndFiles\":false";
        Number source = JsonPath.read(send(post("/config/file/model"), "{\"name\":\"cs" + u + "\",\"modelNameRuler\":0}"), "$.data");
        Number target = JsonPath.read(send(post("/config/file/model"), "{\"name\":\"ct" + u + "\",\"modelNameRuler\":0}"), "$.data");
        data(post("/config/file/model/node/folder"), "{" + node + ",\"modelId\":" + source + ",\"fatherNodePath\":\"cs" + u + "\",\"nodeName\":\"a\"}");
        data(post("/config/file/model/node/folder"), "{" + node + ",\"modelId\":" + target + ",\"fatherNodePath\":\"ct" + u + "\",\"nodeName\":\"b\"}");
        // The node a is copied from the source model into the target model's root, named by
        // fatherNodePath.
        ok(post("/config/file/model/node/copy"), "{\"sourceModelId\":" + source + ",\"sourceNodePath\":\"cs" + u + "/a\",\"targetModelId\":" + target
                + ",\"fatherNodePath\":\"ct" + u + "\"}");
        String detail = ok(get("/config/file/model/detail").param("modelId", target.toString()));
        assertThat(JsonPath.<String>read(detail, "$.data.fileModelNode.nodeName")).isEqualTo("ct" + u);
        // The copied node is added after the target's existing node b, not in front of it.
        assertThat((List<String>) JsonPath.read(detail, "$.data.fileModelNode.children[*].nodeName")).containsExactly("b", "a");
        ok(delete("/config/file/model").param("modelId", source.toString()));
        ok(delete("/config/file/model").param("modelId", target.toString()));
    }

    @Test
    void f13FrontSchemes() throws Exception {
        String type = "t" + u;
        // UI schemes return a string key, which the later move, update and delete calls use.
        String a = data(post("/front/scheme"), "{\"type\":\"" + type + "\",\"name\":\"a\",\"content\":\"1\"}");
        String b = data(post("/front/scheme"), "{\"type\":\"" + type + "\",\"name\":\"b\",\"content\":\"2\",\"bindingUser\":true}");
        // Order 0 moves b ahead of a within the type.
        ok(post("/front/scheme/move").param("key", b).param("order", "0"));
        assertThat((List<String>) JsonPath.read(ok(get("/front/scheme/list").param("type", type)), "$.data[*].name")).containsExactly("b", "a");
        // Renaming b to a name already used in the same type is refused.
        assertThat(error(put("/front/scheme"), "{\"key\":\"" + b + "\",\"name\":\"a\"}")).isEqualTo("该名称已被使用！");
        data(put("/front/scheme"), "{\"key\":\"" + b + "\",\"content\":\"3\"}");
        assertThat(JsonPath.<String>read(ok(get("/front/scheme").param("type", type).param("name", "b")), "$.data.content")).isEqualTo("3");
        // Schemes are deleted either by type and name or by key; after both, the detail read by
        // a's key fails.
        ok(delete("/front/scheme").param("type", type).param("name", "a"));
        ok(delete("/front/scheme/key").param("key", b));
        assertThat(error(get("/front/scheme/detail").param("key", a))).isEqualTo("不存在！");
    }

    @Test
    void f14GeoTemplatesAndGdbExport() throws Exception {
        String id = data(post("/config/geotemplate/save"), "{\"code\":\"c" + u + "\",\"name\":\"n" + u + "\",\"datasets\":[{\"name\":\"roads\","
                + "\"aliasName\":\"道路" + u + "\",\"type\":2,\"fields\":[{\"name\":\"rname\",\"fieldType\":10,\"length\":50}]}]}");
        // savedataset adds a second dataset, wells, to the existing template by templateId.
        ok(post("/config/geotemplate/savedataset"), "{\"templateId\":\"" + id + "\",\"name\":\"wells\",\"type\":1,\"fields\":[{\"name\":\"depth\",\"fieldType\":5}]}");
        assertThat((List<String>) JsonPath.read(ok(get("/config/geotemplate/list").param("keyword", "道路" + u)), "$.data[0].datasets[*].name"))
                .containsExactly("roads");
        // Dataset ids are the template code, an underscore and the dataset name, for example
        // c1a2b3c4d_roads.
        assertThat((List<String>) JsonPath.read(ok(get("/config/geotemplate/detail").param("code", "c" + u)), "$.data.datasets[*].id"))
                .containsExactly("c" + u + "_roads", "c" + u + "_wells");

        // The export is a zip, and at least one entry name ends in .gdbtable.
        byte[] zip = mvc.perform(get("/config/geotemplate/export").param("id", id)).andReturn().getResponse().getContentAsByteArray();
        assertThat(zipEntries(zip)).anyMatch(e -> e.endsWith(".gdbtable"));

        // A dataset is removed by template id and dataset name; the detail read by id then lists
        // one dataset.
        ok(post("/config/geotemplate/deldataset").param("templateId", id).param("datasetName", "wells"));
        assertThat((List<?>) JsonPath.read(ok(get("/config/geotemplate/detail").param("id", id)), "$.data.datasets")).hasSize(1);
        ok(post("/config/geotemplate/del").param("id", id));
        assertThat(error(get("/config/geotemplate/detail").param("id", id))).isEqualTo("数据模板不存在");
    }

    @Test
    void f15MaterialsRoundTrip() throws Exception {
        assertThat((List<String>) JsonPath.read(ok(get("/material/types")), "$.data[*].id")).contains("icon", "image", "model");
        // Groups are created under the material type icon, passed as groupId.
        String group = data(post("/material/saveGroup"), "{\"name\":\"g" + u + "\",\"groupId\":\"icon\"}");
        String other = data(post("/material/saveGroup"), "{\"name\":\"o" + u + "\",\"groupId\":\"icon\"}");
        byte[] png = png();
        // A PNG and a text file go up in one request, and data holds their ids in upload order.
        String upload = ok(multipart("/material/upload").file(new MockMultipartFile("files", "red.png", "image/png", png))
                .file(new MockMultipartFile("files", "note.txt", "text/plain", "x".getBytes())).param("groupId", group));
        String red = JsonPath.read(upload, "$.data[0]");
        String note = JsonPath.read(upload, "$.data[1]");
        // The detail url is a route of the same application, and fetching it returns the uploaded
        // bytes unchanged.
        String url = JsonPath.read(ok(get("/material/detail").param("id", red)), "$.data.url");
        assertThat(mvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray()).isEqualTo(png);
        // Renaming keeps the extension, so the download lists renamed.txt.
        ok(post("/material/rename").param("id", note).param("name", "renamed"));
        assertThat(zipEntries(mvc.perform(get("/material/download").param("groupId", group)).andReturn().getResponse().getContentAsByteArray()))
                .containsExactly("red.png", "renamed.txt");

        // the exported group comes back with its thumbnail; Append adds copies under new names
        byte[] gmt = mvc.perform(get("/material/export").param("groupId", group)).andReturn().getResponse().getContentAsByteArray();
        // Import strategy 2 adds the exported materials again into the same group.
        ok(multipart("/material/import").file(new MockMultipartFile("file", "g.gmt", "application/zip", gmt))
                .param("typeId", "icon").param("importStrategy", "2"));
        String list = ok(get("/material/list").param("groupId", group));
        // The originals come first, then the imported copies, named with a _1 suffix.
        assertThat((List<String>) JsonPath.read(list, "$.data[*].name")).containsExactly("red", "renamed", "red_1", "renamed_1");
        assertThat((List<String>) JsonPath.read(list, "$.data[?(@.name=='red_1')].thumbnail")).allMatch(t -> t.startsWith("data:image/png"));

        // Moves the text material to the other group, where the group list with children finds it.
        ok(post("/material/move").param("ids", note).param("newGroupId", other));
        assertThat((List<String>) JsonPath.read(ok(get("/material/groups").param("typeId", "icon").param("withChildren", "true")),
                "$.data[?(@.id=='" + other + "')].materials[*].name")).containsExactly("renamed");
        ok(post("/material/del").param("ids", red));
        ok(post("/material/delGroup").param("id", group));
        ok(post("/material/delGroup").param("id", other));
        assertThat(error(get("/material/detail").param("id", note))).isEqualTo("素材不存在");
    }

    @Test
    void f16MetadataRecordsAndAttachments() throws Exception {
        // Metadata attachments are stored under the same attachment folder, which is created here
        // before uploading.
        Files.createDirectories(Paths.get(context.getEnvironment().getProperty("project.attachment-path")));
        String related = "r" + u;
        // The keywords are separated by a full-width comma, and the detail read returns them as a
        // list of two. The value with id v plus u and type 21 is the field that later holds
        // attachments.
        Number id = JsonPath.read(send(post("/metadata"), "{\"relatedType\":0,\"relatedId\":\"" + related + "\",\"keywords\":\"k1" + u + "，k2" + u
                + "\",\"values\":[{\"fieldName\":\"title\",\"value\":\"地图\"},{\"id\":\"v" + u + "\",\"fieldName\":\"files\",\"type\":21}]}"), "$.data");
        // Records are read by relatedType and relatedId here, and by the record id through mdetail
        // below.
        String detail = ok(get("/metadata/detail").param("relatedType", "0").param("relatedId", related));
        assertThat((List<String>) JsonPath.read(detail, "$.data.keywords")).containsExactly("k1" + u, "k2" + u);
        assertThat((List<String>) JsonPath.read(detail, "$.data.values[?(@.fieldName=='title')].value")).containsExactly("地图");

        // The attachment is tied to the value through metaValueId, and the value's text then holds
        // the attachment id.
        ok(multipart("/metadata/attachment").file(new MockMultipartFile("files", "a.txt", "text/plain", "a".getBytes())).param("metaValueId", "v" + u));
        String attachment = (String) ((List<?>) JsonPath.read(ok(get("/metadata/mdetail").param("metaId", id.toString())),
                "$.data.values[?(@.fieldName=='files')].value")).get(0);
        assertThat(attachment).isNotBlank();
        ok(post("/metadata/attachment/del").param("metaValueId", "v" + u).param("attachmentIds", attachment));
        // Once the attachment is removed, the value is an empty string rather than being dropped.
        assertThat((List<String>) JsonPath.read(ok(get("/metadata/mdetail").param("metaId", id.toString())),
                "$.data.values[?(@.fieldName=='files')].value")).containsExactly("");

        // The update replaces the whole keyword list with the single keyword k2.
        ok(put("/metadata"), "{\"id\":" + id + ",\"keywords\":\"k2" + u + "\"}");
        assertThat((List<String>) JsonPath.read(ok(get("/metadata/mdetail").param("metaId", id.toString())), "$.data.keywords")).containsExactly("k2" + u);
        ok(delete("/metadata").param("id", id.toString()));
        // mdetail still answers with code 200 for a deleted id, but the body has no data key.
        assertThat(ok(get("/metadata/mdetail").param("metaId", id.toString()))).doesNotContain("\"data\"");
    }

    @Test
    void metadataKeywordIndexMatchesWholeIds() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String keyword = "w" + u;
        Number id = JsonPath.read(send(post("/metadata"), "{\"relatedType\":0,\"relatedId\":\"w" + u + "\"}"), "$.data");
        // another record's id ending in this one's ("1" + id) stands first in the keyword's index
        jdbc.update("insert into tbcm_metakeyword (key, metadataids) values (?, ?)", keyword, "1" + id + ",");
        ok(put("/metadata"), "{\"id\":" + id + ",\"keywords\":\"" + keyword + "\"}");
        String sql = "select metadataids from tbcm_metakeyword where key = ?";
        assertThat(jdbc.queryForObject(sql, String.class, keyword)).isEqualTo("1" + id + "," + id + ",");
        // Deleting the record removes only its own entry, which takes "142,42," back to "142,".
        ok(delete("/metadata").param("id", id.toString()));
        assertThat(jdbc.queryForObject(sql, String.class, keyword)).isEqualTo("1" + id + ",");
        // The seeded row was inserted with SQL, so it is removed with SQL as well.
        jdbc.update("delete from tbcm_metakeyword where key = ?", keyword);
    }

    @Test
    void f17MetaTemplatesFieldsAndExcel() throws Exception {
        Number id = JsonPath.read(send(post("/config/meta/template"), "{\"name\":\"t" + u + "\",\"key\":\"k" + u + "\",\"category\":\"c" + u
                + "\",\"fields\":[{\"name\":\"title\"},{\"name\":\"year\",\"fieldType\":7}]}"), "$.data");
        String t = id.toString();
        // A second template with the same key is refused, with a message that names the key.
        assertThat(error(post("/config/meta/template"), "{\"name\":\"x\",\"key\":\"k" + u + "\"}")).isEqualTo("元数据模板k" + u + "已存在！");
        assertThat((List<String>) JsonPath.read(ok(get("/config/meta/template/list").param("category", "c" + u)), "$.data[*].key")).containsExactly("k" + u);
        // Ids are numeric; the author field is placed under group g through pid.
        Number group = JsonPath.read(send(post("/config/meta/template/field/group"), "{\"templateId\":" + t + ",\"name\":\"g\"}"), "$.data");
        Number author = JsonPath.read(send(post("/config/meta/template/field/add"), "{\"templateId\":" + t + ",\"name\":\"author\",\"pid\":" + group + "}"), "$.data");
        ok(post("/config/meta/template/field/batch"), "[{\"templateId\":" + t + ",\"name\":\"b1\"},{\"templateId\":" + t + ",\"name\":\"title\"}]");
        ok(post("/config/meta/template/field/edit"), "{\"id\":" + author + ",\"templateId\":" + t + ",\"name\":\"writer\"}");
        String tree = ok(get("/config/meta/template/field/tree").param("templateId", t));
        // After the edit, group g's only child is named writer.
        assertThat((List<String>) JsonPath.read(tree, "$.data[?(@.name=='g')].children[*].name")).containsExactly("writer");
        assertThat((List<String>) JsonPath.read(tree, "$.data[*].name")).containsExactly("title", "year", "g", "b1");
        // The move takes only an id and lifts writer out of group g, so deleting g next leaves
        // writer in place, listed first.
        ok(post("/config/meta/template/field/move").param("id", author.toString()));
        ok(post("/config/meta/template/field/del").param("id", group.toString()));
        assertThat((List<String>) JsonPath.read(ok(get("/config/meta/template/detail").param("id", t)), "$.data.fields[*].name"))
                .containsExactly("writer", "title", "year", "b1");

        // The same sheet is written once as .xlsx and once as .xls, so the read route is exercised
        // with both formats.
        for (Workbook workbook : new Workbook[]{new XSSFWorkbook(), new HSSFWorkbook()}) {
            Path file = Files.createTempFile("meta", workbook instanceof HSSFWorkbook ? ".xls" : ".xlsx");
            Sheet sheet = workbook.createSheet("meta");
            String[][] rows = {{"1", "标题", "地图"}, {"作者", "张三"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            try (OutputStream out = new FileOutputStream(file.toFile())) {
                workbook.write(out);
            }
            // The read route takes a file path rather than an upload, which is why the workbook is
            // written to a temp file first.
            String read = ok(get("/config/meta/template/read").param("path", file.toString()));
            assertThat((List<String>) JsonPath.read(read, "$.data[*].fieldName")).containsExactly("标题", "作者");
            assertThat((List<String>) JsonPath.read(read, "$.data[*].value")).containsExactly("地图", "张三");
            Files.delete(file);
        }

        ok(delete("/config/meta/template").param("ids", t));
        assertThat(error(get("/config/meta/template/detail").param("id", t))).isEqualTo("元数据模板不存在！");
    }

    @Test
    void f18SystemParametersAndJson() throws Exception {
        String key = "p" + u;
        Number group = JsonPath.read(send(post("/config/sys/param/group"), "{\"key\":\"" + key + "\",\"name\":\"n\"}"), "$.data");
        Number param = JsonPath.read(send(post("/config/sys/param"), "{\"key\":\"a\",\"value\":\"1\",\"groupId\":" + group + "}"), "$.data");
        send(post("/config/sys/param"), "{\"key\":\"b\",\"value\":\"2\",\"groupId\":" + group + "}");
        // Key a already exists in this group, so the second parameter with that key is refused.
        assertThat(error(post("/config/sys/param"), "{\"key\":\"a\",\"groupId\":" + group + "}")).isEqualTo("此组下已存在同标识的系统参数！");
        ok(put("/config/sys/param"), "{\"id\":" + param + ",\"value\":\"9\"}");
        ok(put("/config/sys/param/group"), "{\"id\":" + group + ",\"name\":\"renamed\"}");
        // Parameters are read by group key and parameter key; the value shows the earlier update
        // to 9.
        assertThat(JsonPath.<String>read(ok(get("/config/sys/param/detail").param("groupKey", key).param("key", "a")), "$.data.value")).isEqualTo("9");
        assertThat(JsonPath.<String>read(ok(get("/config/sys/param/list").param("keyword", key)), "$.data[0].name")).isEqualTo("renamed");

        byte[] json = mvc.perform(get("/config/sys/param/group/export").param("groupKey", key)).andReturn().getResponse().getContentAsByteArray();
        // Given the group's id, this delete removes the group, and the group detail read then
        // fails.
        ok(delete("/config/sys/param").param("id", group.toString()));
        assertThat(error(get("/config/sys/param/group/detail").param("groupKey", key))).isEqualTo("系统参数分组[" + key + "]不存在");
        MockMultipartFile file = new MockMultipartFile("file", key + ".json", "application/json", json);
        ok(multipart("/config/sys/param/group/import/json").file(file));
        String imported = ok(get("/config/sys/param/group/detail").param("groupKey", key));
        // The import restores both parameters in their order, with the updated value 9.
        assertThat((List<String>) JsonPath.read(imported, "$.data.params[*].value")).containsExactly("9", "2");
        // Importing the same file while the group exists is refused, with a message that starts
        // with the key.
        assertThat(error(multipart("/config/sys/param/group/import/json").file(file))).isEqualTo(key + "参数分组已存在！");

        // The recreated group has a new id, so it is taken from the imported detail before the
        // batch delete.
        ok(post("/config/sys/param/batch/delete").param("ids", JsonPath.read(imported, "$.data.id").toString()));
        assertThat(error(get("/config/sys/param/group/detail").param("groupKey", key))).isEqualTo("系统参数分组[" + key + "]不存在");
    }

    @Test
    void f19OperationLog() throws Exception {
        // Ten days is refused, so the 3650-day delete on the next line removes only older logs.
        assertThat(error(post("/config/syslog/del").param("beforeDays", "10"))).isEqualTo("不允许删除30天内的日志");
        ok(post("/config/syslog/del").param("beforeDays", "3650"));   // logs the deletion itself
        String today = LocalDate.now().toString();
        // The keyword matches the log line written by that deletion, and rows=5 limits the page;
        // every match has eventId 1.
        String list = ok(get("/config/syslog/list").param("startTime", today).param("endTime", today).param("keyword", "[3650]天前").param("rows", "5"));
        assertThat((List<Integer>) JsonPath.read(list, "$.data[*].eventId")).isNotEmpty().allMatch(e -> e == 1);
        assertThat((List<Integer>) JsonPath.read(ok(get("/config/syslog/listEvents")), "$.data[*].eventId")).contains(1);
        // An unparsable startTime fails parameter binding, and the message names the
        // java.util.Date target type.
        assertThat(error(get("/config/syslog/list").param("startTime", "yesterday"))).contains("java.util.Date");

        MockHttpServletResponse xlsx = mvc.perform(get("/config/syslog/download").param("keyword", "[3650]天前")).andReturn().getResponse();
        // The download is an .xlsx workbook. Column 2 holds the log content, with its header in
        // row 0 and the deletion's entry in row 1.
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.getContentAsByteArray()))) {
            assertThat(workbook.getSheet("操作日志").getRow(0).getCell(2).getStringCellValue()).isEqualTo("日志内容");
            assertThat(workbook.getSheet("操作日志").getRow(1).getCell(2).getStringCellValue()).contains("[3650]天前");
        }
    }

    @Test
    void uploadsOfTheseRoutesPassTheUploadCheck() throws Exception {
        // The executable upload is refused with HTTP status 403 rather than a JSON code. The other
        // uploads below get a JSON error naming the file.
        MockHttpServletResponse exe = mvc.perform(multipart("/material/upload").file(new MockMultipartFile("files", "x.exe", null, "x".getBytes()))
                .param("groupId", "icon")).andReturn().getResponse();
        assertThat(exe.getStatus()).isEqualTo(403);
        assertThat(error(multipart("/config/file/model/import").file(new MockMultipartFile("file", "m.txt", null, "<a/>".getBytes()))
                .param("name", "x" + u))).isEqualTo("[m.txt]不支持的文件格式");
        assertThat(error(multipart("/config/sys/param/group/import/json").file(new MockMultipartFile("file", "p.xml", null, "{}".getBytes()))))
                .isEqualTo("[p.xml]不支持的文件格式");
        // The material import accepted the .gmt file earlier but refuses the same route for a .zip
        // name.
        assertThat(error(multipart("/material/import").file(new MockMultipartFile("file", "g.zip", null, new byte[1])).param("typeId", "icon")))
                .isEqualTo("[g.zip]不支持的文件格式");
    }

    // --- helpers: the program answers {"code":200,"status":"ok","data":...} or {"code":...,"message":...}

    private String send(MockHttpServletRequestBuilder request, String json) throws Exception {
        // Sends a JSON body and returns the raw response text without checking the code.
        return body(request.contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private String body(RequestBuilder request) throws Exception {
        // Decodes the response explicitly as UTF-8, so non-ASCII messages compare correctly.
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Unlike ok in the other test class, this returns the whole body, and callers pull the fields
     * they need with JsonPath.
     */
    private String ok(RequestBuilder request) throws Exception {
        String body = body(request);
        assertThat(JsonPath.<Integer>read(body, "$.code")).as(body).isEqualTo(200);
        return body;
    }

    private String ok(MockHttpServletRequestBuilder request, String json) throws Exception {
        return ok(request.contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private String data(MockHttpServletRequestBuilder request, String json) throws Exception {
        // $.data is cast to a string, so routes whose data is a number are read through send and
        // Number instead.
        return JsonPath.read(ok(request, json), "$.data");
    }

    private String error(RequestBuilder request) throws Exception {
        String body = body(request);
        assertThat(JsonPath.<Integer>read(body, "$.code")).as(body).isNotEqualTo(200);
        // Requires a non-200 code and returns message for the caller to compare.
        return JsonPath.read(body, "$.message");
    }

    private String error(MockHttpServletRequestBuilder request, String json) throws Exception {
        return error(request.contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private static List<String> zipEntries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        // Entry names are decoded as GBK, the charset the non-ASCII names in these zips are read
        // with.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), java.nio.charset.Charset.forName("GBK"))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /** A 100 x 80 PNG: larger than the thumbnail, so the library makes one. */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image written through ImageIO, so the bytes are a valid PNG the server
        // can decode.
        ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
