/*
 * Drives the application catalog, map view scheme, map scene and count statistic routes through
 * MockMvc in the program's normal context, where the licence check stays active. Small helpers
 * create a catalog, folder or composite node through the routes and return the new id. Each test
 * therefore builds its own objects with unique names and needs no other test to run first. A
 * typical test creates, changes, reads back and then deletes or gets a refusal. The last test
 * checks that the guarded resource catalog routes answer the licence refusal.
 */
package com.garralin.adf.dms.catalog;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.garralin.adf.dms.api.JobRoutes;
import com.garralin.adf.dms.api.JobTestBase;
import com.garralin.adf.dms.config.properties.UserRightProperties;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Application catalog jobs on routes free of the licence check, from the program's
 * context with the check in force; the resource catalog routes answer its refusal.
 */
@SuppressWarnings("unchecked")
class AppCatalogJobsTest extends JobTestBase {

    /**
     * Three bytes are enough because the routes only store the picture and later return it
     * Base64-encoded in a data URL, which is what the tests compare.
     */
    static final MockMultipartFile PICTURE = new MockMultipartFile("picture", "icon.png", "image/png", "PNG".getBytes());

    Object ok(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.ok(mvc, request);
    }

    String refused(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.refused(mvc, request);
    }

    String catalog() throws Exception {
        // With no id in the body the add-or-update route creates a catalog and answers the new id
        // as its data.
        return (String) ok(json(post("/appcatalog/addorupdate"), Map.of("name", unique("cat"))));
    }

    String folder(String catalog, String father, String name) throws Exception {
        // A fatherId of "-1" places the node at the top of the catalog tree, as the tree checks
        // below show.
        return (String) ok(post("/appcatalog/folder").param("appCatalogId", catalog).param("fatherId", father).param("nodeName", name));
    }

    String composite(String catalog, String father, int type) throws Exception {
        // nodeType goes as a number: the tests use 2 for an ordinary composite and 4 for a node
        // that the timing routes accept.
        return (String) ok(post("/appcatalog/composite").param("appCatalogId", catalog).param("fatherId", father)
                .param("nodeName", unique("c")).param("nodeType", String.valueOf(type)));
    }

    Map<String, Object> detail(String catalog) throws Exception {
        return (Map<String, Object>) ok(get("/appcatalog/detail").param("id", catalog));
    }

    @Test
    void c01ManagesApplicationCatalogs() throws Exception {
        String first = catalog();
        String second = catalog();
        String name = unique("renamed");
        ok(json(post("/appcatalog/addorupdate"), Map.of("id", first, "name", name, "des", "d")));
        // Lookup by the new name finds the first id, so the update renamed the existing catalog
        // instead of adding another.
        assertThat((Map<String, Object>) ok(get("/appcatalog/detail").param("name", name))).containsEntry("id", first);
        ok(post("/appcatalog/default").param("id", first).param("isDefault", "true"));
        assertThat(detail(first)).containsEntry("isDefault", true);
        // Making the second catalog default through the browse route clears the flag on the first,
        // so the two routes share one default flag across catalogs.
        ok(put("/catalog/browse/default").param("id", second).param("isDefault", "true"));
        assertThat(detail(first)).containsEntry("isDefault", false);
        ok(json(put("/appcatalog/start/position"), Map.of("id", first, "useStartLocation", true,
                "startCenterX", 116.0, "startCenterY", 40.0, "startScale", 5000)));
        // The scale goes in as the integer 5000 and comes back as 5000.0, so the stored start
        // location is read back as floating-point numbers.
        assertThat(detail(first).get("startLocation")).isEqualTo(Map.of("startCenterX", 116.0, "startCenterY", 40.0, "startScale", 5000.0));
        // Moving to an order equal to the current list size puts the catalog at the end, and order
        // reads back as that same number.
        int last = ((List<Object>) ok(get("/appcatalog/list"))).size();
        ok(json(put("/appcatalog/move/catalog"), Map.of("id", first, "order", last)));
        assertThat(detail(first)).containsEntry("order", last);
        ok(post("/appcatalog/copy").param("id", first));
        // The copy's name is the original name plus a fixed suffix, so a keyword search for the
        // original also finds the copy.
        assertThat(ok(get("/appcatalog/list").param("keyword", name)).toString()).contains(name + "-副本");
        ok(delete("/appcatalog/" + second));
        // The list is compared as text, so the deleted id must not appear anywhere in it.
        assertThat(ok(get("/appcatalog/list")).toString()).doesNotContain(second);
    }

    @Test
    void c02c03BuildsAndBrowsesACatalogTree() throws Exception {
        String catalog = catalog();
        String maps = (String) ok(multipart("/appcatalog/folder").file(PICTURE).param("appCatalogId", catalog)
                .param("fatherId", "-1").param("nodeName", "maps"));
        String inner = folder(catalog, maps, "inner");
        String comp = composite(catalog, maps, 2);
        String timing = composite(catalog, maps, 4);
        // MockMvc multipart requests are POST by default; the post-processor switches the method
        // to PUT so the update route gets a form body that could carry a file.
        ok(multipart("/appcatalog/folder").with(r -> { r.setMethod("PUT"); return r; })
                .param("nodeId", inner).param("nodeName", "inner2").param("extension", "{\"a\":1}"));
        ok(multipart("/appcatalog/composite").with(r -> { r.setMethod("PUT"); return r; })
                .param("nodeId", comp).param("nodeName", "comp2").param("nodePhase", "2024"));
        // The empty-node save renames the composite again and sets its phase, replacing the values
        // of the PUT above; the tree later shows comp3 and 2025.
        ok(post("/appcatalog/emptyNode/save").param("nodeId", comp).param("nodeName", "comp3").param("nodePhase", "2025"));
        // An empty child list is accepted only because the node has type 4; c03NodeRules shows the
        // same call refused on a folder.
        ok(json(post("/appcatalog/timing/saveChildren"), Map.of("appNodeId", timing, "timingNodes", List.of())));
        ok(put("/appcatalog/timing/default").param("nodeId", timing));
        ok(json(put("/appcatalog/node/start/position"), Map.of("id", comp, "useStartLocation", true, "startCenterX", 1, "startCenterY", 2, "startScale", 3)));
        ok(json(put("/appcatalog/move/node"), Map.of("nodeId", comp, "fatherId", inner, "order", 0)));
        // Copying the subtree rooted at inner (now inner2, holding comp) to the root adds a second
        // top-level node, so the tree lists maps and then inner2.
        ok(json(post("/appcatalog/node/copy"), Map.of("appCatalogId", catalog, "fatherId", "-1", "rootId", inner)));

        Map<String, Object> tree = (Map<String, Object>) ok(get("/appcatalog/tree").param("appCatalogId", catalog));
        List<Object> top = (List<Object>) tree.get("children");
        assertThat(top).extracting(n -> (Object) ((Map<String, Object>) n).get("nodeName")).containsExactly("maps", "inner2");
        assertThat(tree.toString()).contains("nodeName=comp3", "nodePhase=2025", "showTimeLine=false");
        // The keyword-filtered first level carries the folder picture of maps as a data URL.
        assertThat(((Map<String, Object>) ok(get("/appcatalog/tree/lv1").param("appCatalogId", catalog).param("keyword", "maps"))).toString())
                .contains("data:image/png;base64,UE5H");
        assertThat(ok(get("/appcatalog/folder/image/" + maps))).isEqualTo("data:image/png;base64,UE5H");
        assertThat((Map<String, Object>) ok(get("/appcatalog/node/detail").param("nodeId", inner))).containsEntry("extension", "{\"a\":1}");
        // A folder has no render, so the route answers code 200 with null data.
        assertThat(ok(get("/appcatalog/node/render").param("nodeId", inner))).isNull();
        // The count follows the composites built above together with what the subtree copy
        // carried, so adding or copying nodes in this test changes it.
        assertThat((List<Object>) ok(get("/appcatalog/layers").param("appCatalogId", catalog))).hasSize(3);

        // Deleting maps removes its whole subtree, leaving only the copied top-level node.
        ok(delete("/appcatalog/nodes").param("nodeIds", maps));
        assertThat((List<Object>) ((Map<String, Object>) ok(get("/appcatalog/tree").param("appCatalogId", catalog))).get("children")).hasSize(1);
    }

    @Test
    void c03NodeRules() throws Exception {
        String catalog = catalog();
        String maps = folder(catalog, "-1", "maps");
        String inner = folder(catalog, maps, "inner");
        // A second folder with the same name under the same parent is refused.
        assertThat(refused(post("/appcatalog/folder").param("appCatalogId", catalog).param("fatherId", "-1").param("nodeName", "maps")))
                .isEqualTo("节点已存在!");
        // Moving a folder under its own child would make a cycle in the tree, so the move is
        // refused.
        assertThat(refused(json(put("/appcatalog/move/node"), Map.of("nodeId", maps, "fatherId", inner, "order", 0))))
                .isEqualTo("该操作将导致目录树异常，禁止移动！");
        // A data node may not be added at the root, and the check fires even with an empty
        // children list.
        assertThat(refused(json(post("/appcatalog/dataset"), Map.of("fatherId", "-1", "children", List.of()))))
                .isEqualTo("数据节点不允许直接添加到根节点！");
        // The timing route checks the node type before it looks at the children.
        assertThat(refused(json(post("/appcatalog/timing/saveChildren"), Map.of("appNodeId", maps, "timingNodes", List.of()))))
                .isEqualTo("当前节点不是时序节点！");
        // detail needs an id or a name; with neither it answers the parameter error.
        assertThat(refused(get("/appcatalog/detail"))).isEqualTo("参数不正确");
        // An upload named .exe with no content type is refused; only a non-empty message is
        // required, so the exact wording may change.
        assertThat(refused(multipart("/appcatalog/folder").file(new MockMultipartFile("picture", "x.exe", null, "MZ".getBytes()))
                .param("appCatalogId", catalog).param("fatherId", "-1").param("nodeName", "bad"))).isNotEmpty();
    }

    @Test
    void c05c06c07LayerOrderExportAndChartConfiguration() throws Exception {
        String catalog = catalog();
        String maps = folder(catalog, "-1", "maps");
        String first = composite(catalog, maps, 2);
        String second = composite(catalog, maps, 2);
        // With updateLayerOrder true the order of layerNodeList becomes the layer order, so second
        // comes before first; autoload is stored per node.
        ok(json(put("/appcatalog/layer/list"), Map.of("updateLayerOrder", true,
                "layerNodeList", List.of(Map.of("nodeId", second, "autoload", true), Map.of("nodeId", first, "autoload", false)))));
        List<Object> layers = (List<Object>) ok(get("/appcatalog/layer/list").param("appCatalogId", catalog));
        assertThat(layers).extracting(n -> (Object) ((Map<String, Object>) n).get("nodeId")).containsExactly(second, first);
        // layerOrder starts at 1, not 0.
        assertThat((Map<String, Object>) layers.get(0)).containsEntry("autoload", true).containsEntry("layerOrder", 1);
        assertThat((List<Object>) ok(post("/appcatalog/layer/list/sort").param("appCatalogId", catalog))).hasSize(2);

        byte[] xlsx = mvc.perform(get("/appcatalog/nodesExport").param("catalogId", catalog)).andReturn().getResponse().getContentAsByteArray();
        // An xlsx file is a ZIP archive whose first two bytes are PK, so this checks the format
        // without parsing the sheet.
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");

        // chartUrl is one comma-separated string and is read back unchanged.
        ok(put("/appcatalog/chart/configuration").param("nodeId", first).param("chartUrl", "/chart/a,/chart/b").param("autoloadChart", "false"));
        assertThat(ok(get("/appcatalog/chart/configuration").param("nodeId", first))).isEqualTo("/chart/a,/chart/b");
    }

    @Test
    void c08AttachesChartScenesToANode() throws Exception {
        String node = composite(catalog(), folder(catalog(), "-1", "maps"), 2);
        // Scene add answers the new scene id, which must then be the node's only scene.
        String scene = (String) ok(json(post("/appcatalog/chart/scene/add"), Map.of("nodeId", node, "name", unique("scene"), "type", 1, "config", "{}")));
        assertThat((List<Object>) ok(get("/appcatalog/chart/scene/list").param("nodeId", node)))
                .extracting(s -> (Object) ((Map<String, Object>) s).get("id")).containsExactly(scene);
        assertThat((List<Object>) ok(get("/appcatalog/chart/indicator/list").param("nodeId", node))).isEmpty();
        // A scene without a type and an indicator without fields are each refused with their own
        // message.
        assertThat(refused(json(post("/appcatalog/chart/scene/add"), Map.of("nodeId", node, "name", "s")))).isEqualTo("未设置场景类型");
        assertThat(refused(json(post("/appcatalog/chart/indicator/add"), Map.of("nodeId", node, "name", "i")))).isEqualTo("请设置指标字段！");
    }

    @Test
    void c09KeepsPersonalFavourites() throws Exception {
        // Favourites are kept per user from the userid header, so a unique user keeps this tree
        // apart from other tests.
        String user = unique("u");
        String catalog = catalog();
        String maps = folder(catalog, "-1", "maps");
        String first = composite(catalog, maps, 2);
        String second = composite(catalog, maps, 2);
        String fav = (String) ok(json(post("/catalog/browse/favorite/folder/add").header("userid", user), Map.of("name", "mine")));
        ok(json(post("/catalog/browse/favorite/folder/edit").header("userid", user), Map.of("nodeId", fav, "name", "mine2")));
        ok(json(post("/catalog/browse/node/favorite").header("userid", user), Map.of("nodeId", first, "pid", fav)));
        ok(json(post("/catalog/browse/node/favorite").header("userid", user), Map.of("nodeId", second, "pid", fav)));
        // Moving second to order 0 in the same folder puts it ahead of first, which the tree shows
        // as second, first.
        ok(post("/catalog/browse/favorite/move").header("userid", user).param("nodeId", second).param("pid", fav).param("order", "0"));
        Map<String, Object> tree = (Map<String, Object>) ok(get("/appcatalog/node/favorite/tree").header("userid", user));
        Map<String, Object> folder = (Map<String, Object>) ((List<Object>) tree.get("children")).get(0);
        assertThat(folder).containsEntry("nodeName", "mine2");
        assertThat((List<Object>) folder.get("children")).extracting(n -> (Object) ((Map<String, Object>) n).get("nodeId")).containsExactly(second, first);
        // Deleting a folder that holds two favourites answers 3.
        assertThat(ok(post("/catalog/browse/favorite/folder/del").header("userid", user).param("nodeId", fav))).isEqualTo(3);
        // Neither the folder nor its entries remain in the user's tree.
        assertThat(ok(get("/appcatalog/node/favorite/tree").header("userid", user)).toString()).doesNotContain("mine2", first);
    }

    @Test
    void c10RoleRightsWithTheRightsSettingOn() throws Exception {
        String catalog = catalog();
        String node = folder(catalog, "-1", "maps");
        String role = unique("role");
        UserRightProperties rights = context.getBean(UserRightProperties.class);
        // With the rights setting off, any role is answered with the single catalog id -1.
        assertThat((Map<String, Object>) ok(get("/appcatalog/right").param("roleId", role))).containsEntry("catalogIds", List.of("-1"));
        // UserRightProperties is one bean of the cached context, so every test sees this change;
        // the finally block puts both values back.
        rights.setCatalogEnable(true);
        rights.setAdminRoleId("admin-" + role);
        try {
            // With rights on, a role id is required.
            assertThat(refused(get("/appcatalog/right"))).isEqualTo("请设置roleId");
            ok(post("/appcatalog/right").param("roleId", role).param("catalogIds", catalog).param("nodeIds", node));
            assertThat((Map<String, Object>) ok(get("/appcatalog/right").param("roleId", role)))
                    .containsEntry("catalogIds", List.of(catalog)).containsEntry("nodeIds", List.of(node));
            // The same id is granted as a node but not as a catalog, so isNode decides which grant
            // list is checked.
            assertThat(ok(get("/appcatalog/right/check").param("roleId", role).param("nodeId", node).param("isNode", "true"))).isEqualTo(true);
            assertThat(ok(get("/appcatalog/right/check").param("roleId", role).param("nodeId", node).param("isNode", "false"))).isEqualTo(false);
            ok(json(post("/appcatalog/right/catalogValid"), List.of(Map.of("roleId", role, "catalogId", catalog, "isNode", false,
                    "validStartTime", "2024-01-01 00:00:00", "validEndTime", "2030-01-01 00:00:00"))));
            assertThat(ok(get("/appcatalog/right/catalogValid").param("roleId", role)).toString()).contains("validEndTime=2030-01-01 00:00:00");
            // The role header filters the list down to the catalogs granted to that role; an
            // unknown role sees none.
            assertThat((List<Object>) ok(get("/appcatalog/list").header("role", role)))
                    .extracting(c -> (Object) ((Map<String, Object>) c).get("id")).containsExactly(catalog);
            assertThat((List<Object>) ok(get("/appcatalog/list").header("role", unique("other")))).isEmpty();
        } finally {
            rights.setCatalogEnable(false);
            rights.setAdminRoleId(null);
        }
    }

    @Test
    void c14ManagesMapViewSchemes() throws Exception {
        String catalog = catalog();
        String group = unique("g");
        // The first scheme is sent as multipart with a picture and layers and the second as a
        // plain form, so both request styles are covered.
        ok(multipart("/catalog/browse/view/schema").file(PICTURE).param("name", unique("first")).param("catalogModel", "1")
                .param("appCatalogId", catalog).param("groupName", group).param("layerInfo", "[]"));
        ok(post("/catalog/browse/view/schema").param("name", unique("second")).param("catalogModel", "1").param("appCatalogId", catalog).param("groupName", group));
        List<Object> schemes = (List<Object>) ok(get("/catalog/browse/view/schemas").param("keyword", "").param("withPicture", "true").param("sortByOrder", "true"));
        // The list holds schemes of other tests too, so the one in this test's unique group is
        // picked; the picture check relies on it being the scheme made with the picture.
        Map<String, Object> first = (Map<String, Object>) schemes.stream().filter(s -> group.equals(((Map<String, Object>) s).get("groupName"))).findFirst().orElseThrow();
        String id = String.valueOf(first.get("schemaId"));
        assertThat(first).containsEntry("pictureBase64", "data:image/png;base64,UE5H");
        assertThat((List<Object>) ok(get("/catalog/browse/view/schema/groups"))).contains(group);
        // The scheme is renamed to the group name plus b, a unique value to read back.
        ok(put("/catalog/browse/view/schema").param("schemaId", id).param("name", group + "b").param("catalogModel", "1").param("appCatalogId", catalog));
        assertThat((Map<String, Object>) ok(get("/catalog/browse/view/schema").param("schemaId", id))).containsEntry("name", group + "b");
        // Operate 1 moves the scheme to the end of the ordered list, as the next check shows; an
        // unknown operation such as 9 is refused.
        ok(post("/catalog/browse/view/schema/sort").param("id", id).param("operate", "1"));
        List<Object> sorted = (List<Object>) ok(get("/catalog/browse/view/schemas").param("sortByOrder", "true"));
        assertThat(String.valueOf(((Map<String, Object>) sorted.get(sorted.size() - 1)).get("schemaId"))).isEqualTo(id);
        assertThat(refused(post("/catalog/browse/view/schema/sort").param("id", id).param("operate", "9"))).isEqualTo("不支持的排序操作");
        ok(delete("/catalog/browse/view/schema/" + id));
        // The trailing comma keeps a longer id that begins with the same digits from matching.
        assertThat(ok(get("/catalog/browse/view/schemas")).toString()).doesNotContain("schemaId=" + id + ",");
    }

    @Test
    void c15ManagesMapScenes() throws Exception {
        // A type 1 scene sent without pid is refused.
        assertThat(refused(post("/config/map/scene/add").param("name", "s").param("type", "1"))).isEqualTo("请先添加分组！");
        // Type 0 makes a group, whose id becomes the pid of the scene below.
        String group = (String) ok(post("/config/map/scene/add").param("name", unique("grp")).param("type", "0"));
        // This picture has no content type, unlike PICTURE, yet it is still returned as a PNG data
        // URL.
        String scene = (String) ok(multipart("/config/map/scene/add").file(new MockMultipartFile("picture", "p.png", null, "PNG".getBytes()))
                .param("name", "scene").param("type", "1").param("pid", group).param("layerInfo", "[1]"));
        ok(post("/config/map/scene/update").param("id", scene).param("name", "scene2").param("layerInfo", "[2]"));
        assertThat((Map<String, Object>) ok(get("/config/map/scene").param("id", scene)))
                .containsEntry("name", "scene2").containsEntry("layerInfo", "[2]").containsEntry("pictureBase64", "data:image/png;base64,UE5H");
        assertThat(ok(get("/config/map/scene/tree").param("keyword", "scene2")).toString()).contains(group, scene);
        // Deleting the group removes its scene too, so the scene lookup is refused afterwards.
        ok(post("/config/map/scene/del").param("id", group));
        assertThat(refused(get("/config/map/scene").param("id", scene))).isEqualTo("场景不存在！");
    }

    @Test
    void c16ConfiguresCountStatistics() throws Exception {
        // fatherId 0 names no existing class, so the add is refused.
        assertThat(refused(json(post("/config/stat/class"), Map.of("name", "x", "fatherId", 0)))).isEqualTo("父分类不存在！");
        String cls = String.valueOf(ok(json(post("/config/stat/class"), Map.of("name", unique("stat")))));
        // The body is built as text so the class id goes in as an unquoted number; %s takes the
        // indicator name.
        String body = "{\"fatherId\":" + cls + ",\"name\":\"%s\",\"datasetId\":\"k:2:public.t\"}";
        // The add answers the new id, which may be a JSON number, so String.valueOf turns it into
        // text for later params.
        String first = String.valueOf(ok(post("/config/stat/indicator").contentType("application/json").content(String.format(body, "one"))));
        String second = String.valueOf(ok(post("/config/stat/indicator").contentType("application/json").content(String.format(body, "two"))));
        ok(put("/config/stat/class").contentType("application/json").content("{\"id\":" + cls + ",\"name\":\"renamed\"}"));
        ok(put("/config/stat/indicator").contentType("application/json").content("{\"id\":" + first + ",\"fatherId\":" + cls
                + ",\"name\":\"one2\",\"datasetId\":\"k:2:public.t\"}"));
        // Moving second to order 0 inside cls puts it before first, giving two, then one2.
        ok(put("/config/stat/order").param("id", second).param("fatherId", cls).param("order", "0"));
        Map<String, Object> listed = (Map<String, Object>) ((List<Object>) ok(get("/config/stat/list").param("keyword", "renamed"))).stream()
                .filter(c -> cls.equals(String.valueOf(((Map<String, Object>) c).get("id")))).findFirst().orElseThrow();
        assertThat((List<Object>) listed.get("indicators")).extracting(i -> (Object) ((Map<String, Object>) i).get("name")).containsExactly("two", "one2");
        assertThat((Map<String, Object>) ok(get("/config/stat/indicator").param("id", first))).containsEntry("name", "one2");
        ok(delete("/config/stat/indicator").param("id", second));
        // The class is deleted after its last indicator, and nothing named renamed remains in the
        // list.
        ok(delete("/config/stat/class").param("id", cls));
        assertThat(ok(get("/config/stat/list")).toString()).doesNotContain("renamed");
    }

    @Test
    void c16OrdersTopLevelClasses() throws Exception {
        String name = unique("top");
        String first = String.valueOf(ok(json(post("/config/stat/class"), Map.of("name", name + "a"))));
        String second = String.valueOf(ok(json(post("/config/stat/class"), Map.of("name", name + "b"))));
        // inner is a child of first, sent with a Long fatherId.
        String inner = String.valueOf(ok(json(post("/config/stat/class"), Map.of("name", name + "c", "fatherId", Long.valueOf(first)))));
        // Both moves to order 0 are sent without fatherId; the expected list is c, b, a, with the
        // class moved last coming first.
        ok(put("/config/stat/order").param("id", second).param("order", "0"));
        ok(put("/config/stat/order").param("id", inner).param("order", "0"));
        assertThat((List<Object>) ok(get("/config/stat/list").param("keyword", name)))
                .extracting(c -> (Object) ((Map<String, Object>) c).get("name")).containsExactly(name + "c", name + "b", name + "a");
    }

    @Test
    void resourceCatalogRoutesAnswerTheLicenceRefusal() throws Exception {
        // Each route stands for one guarded area: tree, function config, folder add, vector style,
        // the all-tree with the resource catalog, and inventory; every one must answer the same
        // fixed refusal message.
        for (MockHttpServletRequestBuilder route : List.of(get("/rescatalog/tree"), get("/rescatalog/node/funcConfig").param("nodeId", "1"),
                json(post("/rescatalog/folder"), Map.of("name", unique("r"))), get("/rescatalog/vector/style").param("nodeId", "1"),
                get("/appcatalog/tree/all").param("needResCatalog", "true"), post("/rescatalog/inventory/calculate"))) {
            assertThat(refused(route)).isEqualTo("License check 64001 failed");
        }
    }
}
