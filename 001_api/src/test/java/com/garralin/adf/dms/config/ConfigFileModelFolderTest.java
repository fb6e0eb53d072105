/*
 * Runs the file-model routes against temporary folders through MockMvc. One test derives a model
 * from a package folder, saves it and reads it back, then builds a model by hand and scans two
 * packages. The other test scans a package whose key file lies outside the model's folder. A model
 * is built in order: post the model, then its folder node, then its file node, then mark that file
 * node as key. Each node names its parent by a slash path that starts with the model name, and ok
 * asserts that every step answers code 200.
 */
package com.garralin.adf.dms.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * A file model derived from a real folder, saved, and a folder scanned against a model. The routes open
 * the folder's file storage through DataSourceManager (licence check), so this runs behind the check.
 */
class ConfigFileModelFolderTest extends UnlicensedJobTestBase {

    @Test
    void f12ModelFromFolderSavedAndFolderScanned() throws Exception {
        // Eight random UUID characters keep the model names of separate runs apart, so the keyword
        // search finds only this run's model.
        String u = UUID.randomUUID().toString().substring(0, 8);
        Path dir = Files.createTempDirectory("model-folder");
        // Builds packages P1 and P2, each holding data/<name>.tif with a single character of
        // content, under one temporary parent folder.
        for (String name : new String[]{"P1", "P2"}) {
            Files.createDirectories(dir.resolve(name + "/data"));
            Files.writeString(dir.resolve(name + "/data/" + name + ".tif"), "x");
        }

        // derive a model from one package folder and save it under a new name, its root as the data key
        String built = ok(get("/config/file/model/build").param("modelId", "-1").param("dirPath", dir.resolve("P1").toString()));
        assertThat((List<String>) JsonPath.read(built, "$.data.children[*].nodeName")).containsExactly("data");
        // The inner parse renames the built root and sets modelKey true, then reads out only the
        // data object; the outer parse turns that object back into the JSON body.
        ok(post("/config/file/model/build/save").contentType(MediaType.APPLICATION_JSON)
                .content(JsonPath.parse(JsonPath.parse(built).set("$.data.nodeName", "b" + u).set("$.data.modelKey", true).read("$.data", Object.class)).jsonString()));
        // The saved model is found by its unique name, and the first id in the list is taken.
        Integer saved = JsonPath.<List<Integer>>read(ok(get("/config/file/model/list").param("keyword", "b" + u)), "$.data[*].modelId").get(0);
        assertThat((List<String>) JsonPath.read(ok(get("/config/file/model/detail").param("modelId", saved.toString())),
                "$.data.fileModelNode.children[*].nodeName")).containsExactly("data");

        // a model of folder "data" (fixed name) holding the data key file (.tif): both package folders pass the scan
        Number model = JsonPath.read(body(post("/config/file/model").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"s" + u + "\",\"modelNameRuler\":1}")), "$.data");
        // Fields shared by both node requests, ending with the new model's id.
        String node = "\"propertyKeys\":[],\"nameRule\":0,\"ruleContentType\":0,\"modelId\":" + model;
        // The folder node's parent path is just the model name, so the data folder sits at the
        // model's root; canBeEmpty false makes it required.
        ok(post("/config/file/model/node/folder").contentType(MediaType.APPLICATION_JSON).content("{" + node
                + ",\"fatherNodePath\":\"s" + u + "\",\"nodeName\":\"data\",\"ruleContent\":\"data\",\"canBeEmpty\":false,\"containsSubFoldersAndFiles\":false}"));
        // The parent path s<u>/data puts the file node inside the folder node. The route answers
        // with the node's path, which the key route takes next.
        String file = JsonPath.read(ok(post("/config/file/model/node/file").contentType(MediaType.APPLICATION_JSON).content("{" + node
                + ",\"fatherNodePath\":\"s" + u + "/data\",\"nodeName\":\"main\",\"fileExtension\":\".tif\",\"necessary\":true}")), "$.data");
        ok(put("/config/file/model/key").param("modelId", model.toString()).param("nodePath", file));
        // Scanning the parent folder reports P1 and P2 as two data items, each named after its
        // package folder.
        String scan = ok(get("/config/file/model/scan").param("modelId", model.toString()).param("dirPath", dir.toString()));
        assertThat(JsonPath.<Integer>read(scan, "$.data.dataCount")).isEqualTo(2);
        assertThat((List<String>) JsonPath.read(scan, "$.data.scanResultItems[*].dataName")).containsExactlyInAnyOrder("P1", "P2");
        assertThat((List<String>) JsonPath.read(scan, "$.data.scanResultItems[*].checkStatus")).containsOnly("完整");
    }

    @Test
    void aKeyFileOutsideTheModelsFolderIsScannedAsIncomplete() throws Exception {
        String u = UUID.randomUUID().toString().substring(0, 8);
        Path dir = Files.createTempDirectory("model-folder");
        // The only file is Q/other/Q.tif, so the .tif key file lies outside a folder named data.
        Files.createDirectories(dir.resolve("Q/other"));
        Files.writeString(dir.resolve("Q/other/Q.tif"), "x");

        // the data key file (.tif) belongs in folder "data" (fixed name); neither is required
        Number model = JsonPath.read(body(post("/config/file/model").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"o" + u + "\",\"modelNameRuler\":1}")), "$.data");
        String node = "\"propertyKeys\":[],\"nameRule\":0,\"ruleContentType\":0,\"modelId\":" + model;
        ok(post("/config/file/model/node/folder").contentType(MediaType.APPLICATION_JSON).content("{" + node
                + ",\"fatherNodePath\":\"o" + u + "\",\"nodeName\":\"data\",\"ruleContent\":\"data\",\"canBeEmpty\":true,\"containsSubFoldersAndFiles\":false}"));
        String file = JsonPath.read(ok(post("/config/file/model/node/file").contentType(MediaType.APPLICATION_JSON).content("{" + node
                + ",\"fatherNodePath\":\"o" + u + "/data\",\"nodeName\":\"main\",\"fileExtension\":\".tif\",\"necessary\":false}")), "$.data");
        ok(put("/config/file/model/key").param("modelId", model.toString()).param("nodePath", file));
        String scan = ok(get("/config/file/model/scan").param("modelId", model.toString()).param("dirPath", dir.toString()));
        // Even though neither node is required, the misplaced key file gives a single result
        // marked incomplete.
        assertThat((List<String>) JsonPath.read(scan, "$.data.scanResultItems[*].checkStatus")).containsExactly("不完整");
    }

    private String body(RequestBuilder request) throws Exception {
        // Decodes with UTF-8 when the response declares no encoding, so the non-ASCII status texts
        // compare correctly.
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    private String ok(RequestBuilder request) throws Exception {
        String body = body(request);
        // as(body) puts the whole response into the failure message, so a failing step shows what
        // the route answered.
        assertThat(JsonPath.<Integer>read(body, "$.code")).as(body).isEqualTo(200);
        return body;
    }
}
