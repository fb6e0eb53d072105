/*
 * Drives the configuration routes for attachments, base maps, colour schemes, dictionaries and
 * districts through the inherited mvc and context. Each test builds its own records under names,
 * codes or ids made unique with a random UUID. It then checks them through list, detail, export
 * and import routes and deletes them, so no test relies on another's data. Every response is a
 * JSON envelope holding code, message and data. The private helpers stack on each other: raw
 * performs the request, call parses the body, ok requires code 200 and returns data, and error
 * requires any other code and returns message.
 */
package com.garralin.adf.dms.config;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garralin.adf.dms.api.JobTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Config jobs (attachments, base maps, colour schemes, dictionaries) through the program's routes. */
class ConfigJobsATest extends JobTestBase {

    /**
     * One shared mapper; it is only used to turn response bodies into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Walks one attachment relation through upload, the three read routes, single delete and batch
     * delete.
     */
    @Test
    void f01AttachmentsUploadListViewDownloadDelete() throws Exception {
        // Creates the folder named by project.attachment-path, the same root whose draw/relatedId
        // subfolder must be gone at the end of the test.
        Files.createDirectories(Paths.get(context.getEnvironment().getProperty("project.attachment-path")));
        // A fresh relatedId scopes every list call below to the files this test uploads.
        String relatedId = UUID.randomUUID().toString();
        // Both parts share the name "files", so one request uploads two attachments and data is an
        // array of two records in upload order.
        JsonNode uploaded = ok(multipart("/attachment/upload")
                .file(new MockMultipartFile("files", "note.txt", "text/plain", "hello".getBytes()))
                .file(new MockMultipartFile("files", "other.pdf", "application/pdf", "pdf".getBytes()))
                .param("relatedType", "draw").param("relatedId", relatedId));
        assertThat(uploaded).hasSize(2);
        String id = uploaded.get(0).get("id").asText();
        assertThat(uploaded.get(0).get("url").asText()).isEqualTo("/attachment/view/draw/" + relatedId + "/note.txt");

        assertThat(ok(get("/attachment/list").param("relatedType", "draw").param("relatedId", relatedId))).hasSize(2);
        // list/ids looks records up by attachment id rather than by relation, and gets the first
        // upload's name back.
        assertThat(ok(get("/attachment/list/ids").param("ids", id)).get(0).get("fileName").asText()).isEqualTo("note.txt");
        assertThat(raw(get("/attachment/view/draw/" + relatedId + "/note.txt")).getContentAsString()).isEqualTo("hello");
        // Download by id and view by path both return the stored bytes "hello".
        assertThat(raw(get("/attachment/download").param("id", id)).getContentAsString()).isEqualTo("hello");

        // Deleting one record by id drops the relation's list from two to one.
        ok(post("/attachment/del").param("id", id));
        assertThat(ok(get("/attachment/list").param("relatedType", "draw").param("relatedId", relatedId))).hasSize(1);
        ok(post("/attachment/batchDel").param("relatedType", "draw").param("relatedId", relatedId));
        assertThat(ok(get("/attachment/list").param("relatedType", "draw").param("relatedId", relatedId))).isEmpty();
        assertThat(Paths.get(context.getEnvironment().getProperty("project.attachment-path"), "draw", relatedId)).doesNotExist();
    }

    @Test
    void f02BaseMapSchemesSaveDetailDefaultOrderExtentDelete() throws Exception {
        // The code doubles as the scheme name and is later the key the extent read uses.
        String code = "code-" + UUID.randomUUID();
        // Each save returns the new id as text in data, and that id is put into the next body as
        // its parent: scheme, then map, then group, then services.
        String schemeId = ok(json(post("/config/basemap/save/scheme"), "{\"name\":\"" + code + "\",\"code\":\"" + code + "\"}")).asText();
        String mapId = ok(json(post("/config/basemap/save/map"), "{\"name\":\"vector\",\"type\":11,\"enable\":true,\"schemeId\":\"" + schemeId + "\"}")).asText();
        String groupId = ok(json(post("/config/basemap/save/group"), "{\"name\":\"g\",\"baseMapId\":\"" + mapId + "\"}")).asText();
        String first = ok(json(post("/config/basemap/save/service"), "{\"name\":\"s1\",\"type\":101,\"enable\":true,\"groupId\":\"" + groupId + "\"}")).asText();
        String second = ok(json(post("/config/basemap/save/service"), "{\"name\":\"s2\",\"type\":103,\"enable\":true,\"groupId\":\"" + groupId + "\"}")).asText();
        assertThat(ok(get("/config/basemap/listScheme")).findValuesAsText("code")).contains(code);

        ok(post("/config/basemap/default").param("id", mapId).param("isDefault", "true"));
        // order names the sibling the moved service goes after: s1 after s2
        ok(post("/config/basemap/order").param("id", first).param("pid", groupId).param("order", "2"));
        JsonNode map = ok(get("/config/basemap/detail").param("id", mapId));
        assertThat(map.get("isDefault").asBoolean()).isTrue();
        // Before the order call the services were s1, s2; afterwards the group's services read
        // second, first.
        assertThat(map.get("groups").get(0).get("services").findValuesAsText("id")).containsExactly(second, first);

        // The extent is written by schemeId and read back by schemeCode; the JSON text is stored
        // and returned unchanged as a string.
        ok(post("/config/basemap/extent").param("schemeId", schemeId).param("extentJson", "{\"xmin\":1}"));
        assertThat(ok(get("/config/basemap/extent").param("schemeCode", code)).asText()).isEqualTo("{\"xmin\":1}");

        // The delete is given a service id, and the scheme detail then lists s2 but not s1.
        ok(post("/config/basemap/del").param("id", first));
        JsonNode scheme = ok(get("/config/basemap/detail/scheme").param("schemeId", schemeId));
        assertThat(scheme.findValuesAsText("name")).contains("s2").doesNotContain("s1");
    }

    @Test
    void f03BaseMapGroupsServicesDefaultOrderPictureExtent() throws Exception {
        String name = "group-" + UUID.randomUUID();
        // Type 11 is accepted for a group on this route; the rules test shows a service type such
        // as 101 is refused.
        String groupId = ok(json(post("/config/base/map/group"), "{\"name\":\"" + name + "\",\"type\":11}")).asText();
        ok(json(put("/config/base/map/group"), "{\"id\":\"" + groupId + "\",\"name\":\"" + name + "-2\"}"));
        String first = ok(json(post("/config/base/map/service"), "{\"name\":\"s1\",\"type\":101,\"groupId\":\"" + groupId + "\"}")).asText();
        String second = ok(json(post("/config/base/map/service"), "{\"name\":\"s2\",\"type\":103,\"groupId\":\"" + groupId + "\"}")).asText();
        // A partial update that carries only maxLevel; the detail route answers for service ids as
        // well as group ids.
        ok(json(put("/config/base/map/service"), "{\"id\":\"" + first + "\",\"maxLevel\":18}"));
        assertThat(ok(get("/config/base/map/detail").param("id", first)).get("maxLevel").asInt()).isEqualTo(18);

        // default on, then off again: off clears the flag of that group
        ok(put("/config/base/map/group/default").param("id", groupId).param("isDefault", "true"));
        assertThat(ok(get("/config/base/map/detail").param("id", groupId)).get("isDefault").asBoolean()).isTrue();
        ok(put("/config/base/map/group/default").param("id", groupId).param("isDefault", "false"));
        assertThat(ok(get("/config/base/map/detail").param("id", groupId)).get("isDefault").asBoolean()).isFalse();

        // Order 0 moves s2 to the front, so the group's services read second, first.
        ok(put("/config/base/map/order").param("id", second).param("order", "0"));
        JsonNode group = null;
        // The list returns every group of the given comma-separated types, so the loop picks out
        // this run's group by its id.
        for (JsonNode g : ok(get("/config/base/map/list").param("types", "11,101,103"))) {
            if (g.get("id").asText().equals(groupId)) {
                group = g;
            }
        }
        assertThat(group.get("name").asText()).isEqualTo(name + "-2");
        assertThat(group.get("services").findValuesAsText("id")).containsExactly(second, first);

        // The picture goes up as the multipart part "picture". The detail read returns it as a
        // data URL, where the three bytes "png" encode in Base64 as cG5n.
        ok(multipart("/config/base/map/group/picture").file(new MockMultipartFile("picture", "p.png", "image/png", "png".getBytes()))
                .param("id", groupId));
        assertThat(ok(get("/config/base/map/detail").param("id", groupId)).get("pictureBase64").asText()).isEqualTo("data:image/png;base64,cG5n");

        // No scheme parameter is sent, so this reads and writes a single extent for the route; the
        // value {"ymax":2} comes back as text.
        ok(post("/config/base/map/extent").param("extentJson", "{\"ymax\":2}"));
        assertThat(ok(get("/config/base/map/extent")).asText()).isEqualTo("{\"ymax\":2}");
        ok(delete("/config/base/map").param("id", second));
        // call is used instead of ok because a deleted id answers with a non-200 code; only the
        // message is compared.
        assertThat(call(get("/config/base/map/detail").param("id", second)).get("message").asText()).isEqualTo("底图配置不存在！");
    }

    @Test
    void f04ColourSchemesItemsExportImportDelete() throws Exception {
        String name = "palette-" + UUID.randomUUID();
        // Colour schemes take their name as a form parameter and return the new id in data.
        String schemeId = ok(post("/config/color/manage/scheme").param("name", name)).asText();
        // Items point at their scheme through colorId.
        ok(post("/config/color/manage/item").param("colorId", schemeId).param("name", "red").param("code", "R").param("color", "#ff0000"));
        ok(post("/config/color/manage/item").param("colorId", schemeId).param("name", "blue").param("code", "B").param("color", "#0000ff"));
        assertThat(ok(get("/config/color/manage/scheme/list")).findValuesAsText("name")).contains(name);
        // The list is narrowed by scheme name and keyword. The keyword "re" matches red but not
        // blue, so exactly one item is returned.
        assertThat(ok(get("/config/color/manage/item/list").param("schemeName", name).param("keyword", "re")).findValuesAsText("name"))
                .containsExactly("red");

        // The exported bytes contain both colours and are reused unchanged as the import file for
        // a second, empty scheme.
        byte[] exported = raw(get("/config/color/manage/scheme/export").param("schemeId", schemeId)).getContentAsByteArray();
        assertThat(new String(exported, StandardCharsets.UTF_8)).contains("#ff0000", "#0000ff");
        String copyId = ok(post("/config/color/manage/scheme").param("name", name + "-copy")).asText();
        ok(multipart("/config/color/manage/scheme/import/json")
                .file(new MockMultipartFile("file", "colors.json", "application/json", exported)).param("schemeId", copyId));
        JsonNode copied = ok(get("/config/color/manage/item/list").param("schemeId", copyId));
        assertThat(copied.findValuesAsText("color")).containsExactlyInAnyOrder("#ff0000", "#0000ff");

        // Deletes one copied item by its id, which leaves one item in the copy.
        ok(post("/config/color/manage/item/delete").param("ids", copied.get(0).get("id").asText()));
        assertThat(ok(get("/config/color/manage/item/list").param("schemeId", copyId))).hasSize(1);
        ok(post("/config/color/manage/scheme/delete").param("id", schemeId));
        assertThat(ok(get("/config/color/manage/scheme/list")).findValuesAsText("id")).doesNotContain(schemeId);
        assertThat(ok(get("/config/color/manage/item/list").param("schemeId", schemeId))).isEmpty();
    }

    @Test
    void f05DictionariesValuesSortXmlExportImport() throws Exception {
        // The key is dic_ followed by the first eight characters of a UUID, for example
        // dic_1a2b3c4d.
        String key = "dic_" + UUID.randomUUID().toString().substring(0, 8);
        // Dictionary and value ids are numbers, read with asLong, unlike the string ids of base
        // maps.
        long dicId = ok(json(post("/config/dictionary/dic"), "{\"dictionaryKey\":\"" + key + "\",\"dictionaryName\":\"Land use\"}")).asLong();
        long farm = ok(json(post("/config/dictionary/dic/value"), "{\"dictionaryId\":" + dicId + ",\"code\":\"01\",\"name\":\"farm\"}")).asLong();
        // fatherId nests paddy under farm; the other values have no father and sit at the top
        // level.
        ok(json(post("/config/dictionary/dic/value"), "{\"dictionaryId\":" + dicId + ",\"fatherId\":" + farm + ",\"code\":\"0101\",\"name\":\"paddy\"}"));
        long forest = ok(json(post("/config/dictionary/dic/value"), "{\"dictionaryId\":" + dicId + ",\"code\":\"02\",\"name\":\"forest\"}")).asLong();
        ok(json(put("/config/dictionary/dic/value"), "{\"id\":" + forest + ",\"code\":\"02\",\"name\":\"woods\"}"));
        ok(json(post("/config/dictionary/dic/value/sort"), "{\"id\":" + forest + ",\"operate\":0}"));
        // The dictionary update is keyed by dictionaryKey, not by id.
        ok(json(put("/config/dictionary/dic"), "{\"dictionaryKey\":\"" + key + "\",\"dictionaryName\":\"Land use 2\"}"));
        assertThat(ok(get("/config/dictionary/list").param("keyword", key)).findValuesAsText("dictionaryName")).containsExactly("Land use 2");

        JsonNode tree = ok(get("/config/dictionary/dics").param("keys", key)).get(0);
        // findValuesAsText collects names in document order including nested children, so paddy
        // follows its parent farm.
        assertThat(tree.get("children").findValuesAsText("name")).containsExactly("woods", "farm", "paddy");

        // The XML is exported by numeric id and imported into a new dictionary under copyKey.
        byte[] xml = raw(get("/config/dictionary/exportXml").param("dictionaryId", String.valueOf(dicId))).getContentAsByteArray();
        String copyKey = key + "_c";
        long copyId = ok(json(post("/config/dictionary/dic"), "{\"dictionaryKey\":\"" + copyKey + "\",\"dictionaryName\":\"copy\"}")).asLong();
        ok(multipart("/config/dictionary/importXml").file(new MockMultipartFile("file", "dict.xml", "text/xml", xml))
                .param("dictionaryId", String.valueOf(copyId)));
        JsonNode copy = ok(get("/config/dictionary/dic").param("key", copyKey));
        // The copy keeps the source's order and nesting: 02, 01, then the child 0101.
        assertThat(copy.get("children").findValuesAsText("code")).containsExactly("02", "01", "0101");

        // Deleting woods by id leaves farm and its child paddy.
        ok(delete("/config/dictionary/dic/value").param("ids", String.valueOf(forest)));
        assertThat(ok(get("/config/dictionary/dic").param("key", key)).get("children").findValuesAsText("name")).containsExactly("farm", "paddy");
        // Dictionaries are deleted by key; a later read by that key fails with a message that
        // contains the key.
        ok(delete("/config/dictionary/dic").param("key", key));
        assertThat(call(get("/config/dictionary/dic").param("key", key)).get("message").asText()).contains(key);
    }

    @Test
    void rulesOfBaseMapsDictionariesAndUploads() throws Exception {
        // base-map groups take group types only and unique names per type
        String name = "rule-" + UUID.randomUUID();
        assertThat(error(json(post("/config/base/map/group"), "{\"name\":\"" + name + "\",\"type\":101}"))).isEqualTo("分组类型有误！");
        ok(json(post("/config/base/map/group"), "{\"name\":\"" + name + "\",\"type\":12}"));
        // The same name with the same type is refused the second time.
        assertThat(error(json(post("/config/base/map/group"), "{\"name\":\"" + name + "\",\"type\":12}"))).isEqualTo("分组已存在！");
        // A service given the group type 11 is refused, so the two routes check opposite type
        // sets.
        assertThat(error(json(post("/config/base/map/service"), "{\"name\":\"s\",\"type\":11}"))).isEqualTo("底图服务类型有误！");

        // dictionary keys are unique; a value cannot move past the ends
        String key = "rule_" + UUID.randomUUID().toString().substring(0, 8);
        long dicId = ok(json(post("/config/dictionary/dic"), "{\"dictionaryKey\":\"" + key + "\",\"dictionaryName\":\"r\"}")).asLong();
        // Creating a second dictionary with the same key is refused; only a non-blank message is
        // required.
        assertThat(error(json(post("/config/dictionary/dic"), "{\"dictionaryKey\":\"" + key + "\",\"dictionaryName\":\"r\"}"))).isNotBlank();
        long only = ok(json(post("/config/dictionary/dic/value"), "{\"dictionaryId\":" + dicId + ",\"code\":\"1\",\"name\":\"one\"}")).asLong();
        // With a single value, operate 2 is refused; an unknown operate of 9 is refused with a
        // different message.
        assertThat(error(json(post("/config/dictionary/dic/value/sort"), "{\"id\":" + only + ",\"operate\":2}"))).isEqualTo("已在最前");
        assertThat(error(json(post("/config/dictionary/dic/value/sort"), "{\"id\":" + only + ",\"operate\":9}"))).isEqualTo("参数有误");

        // an attachment name may not leave its folder; the colour import takes .json only
        Files.createDirectories(Paths.get(context.getEnvironment().getProperty("project.attachment-path")));
        // A file name containing ../../ is refused before anything is stored.
        assertThat(error(multipart("/attachment/upload").file(new MockMultipartFile("files", "../../escape.pdf", "application/pdf", "x".getBytes()))
                .param("relatedType", "draw").param("relatedId", "r"))).isEqualTo("附件路径超出存储目录");
        // A .txt file is refused by the colour import; the message starts with the file name in
        // brackets.
        assertThat(error(multipart("/config/color/manage/scheme/import/json")
                .file(new MockMultipartFile("file", "colors.txt", "text/plain", "[]".getBytes())))).startsWith("[colors.txt]");
        // Listing items with neither schemeId nor schemeName is refused.
        assertThat(error(get("/config/color/manage/item/list"))).isNotBlank();
    }

    @Test
    void districtImportAnswersTheLicenceRefusalFromTheProgram() throws Exception {
        // The test creates a district with one level so that the import has a level at index 1 to
        // target.
        long districtId = ok(json(post("/config/district"), "{\"name\":\"Refused\",\"code\":\"ref-" + UUID.randomUUID() + "\",\"type\":\"t\"}")).asLong();
        ok(json(post("/config/district/level"), "{\"districtId\":" + districtId + ",\"name\":\"province\"}"));
        // The error text the import produces for this dataset is expected verbatim as the response
        // message.
        assertThat(error(json(post("/config/district/item/import"),
                "{\"districtId\":" + districtId + ",\"levelIndex\":1,\"codeField\":\"code\",\"nameField\":\"name\",\"datasetId\":\"k:2:t\"}")))
                .isEqualTo("License check 64001 failed");
    }

    /**
     * Setting UTF-8 after the request has run changes how getContentAsString decodes the captured
     * bytes, so non-ASCII messages compare correctly.
     */
    private MockHttpServletResponse raw(MockHttpServletRequestBuilder request) throws Exception {
        MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
        response.setCharacterEncoding("UTF-8");
        return response;
    }

    /**
     * Parses the body whatever its code, for callers that check the message of an error
     * themselves.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.readTree(raw(request).getContentAsString());
    }

    /**
     * path() yields a missing node instead of null, so an absent code reads as 0 and fails.
     * as(body) puts the whole response into the failure text, and for saves data is the new id.
     */
    private JsonNode ok(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode body = call(request);
        assertThat(body.path("code").asInt()).as(body.toString()).isEqualTo(200);
        return body.path("data");
    }

    /**
     * Counterpart of ok: requires a non-200 code and returns message, or an empty string when
     * there is none.
     */
    private String error(MockHttpServletRequestBuilder request) throws Exception {
        JsonNode body = call(request);
        assertThat(body.path("code").asInt()).as(body.toString()).isNotEqualTo(200);
        return body.path("message").asText();
    }
}
