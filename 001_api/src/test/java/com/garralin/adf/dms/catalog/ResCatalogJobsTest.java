/*
 * Exercises resource catalog routes and the application-catalog routes over data nodes, in a
 * context with the licence-check aspect removed. Its tables live in the program's own database and
 * are registered through the data-source routes. dataNode builds a shared fixture once: a point
 * table becomes a dataset, the dataset goes into a resource folder, and an application catalog
 * gets a data node over it. The fixture ids sit in static fields, so every later test reuses them
 * in whatever order they run. Some tests build their own data: a GeoTIFF written with GDAL, a file
 * package registered straight through FileDataService, and district rows inserted by SQL.
 */
package com.garralin.adf.dms.catalog;

import static com.garralin.adf.dms.api.JobRoutes.JSON;
import static com.garralin.adf.dms.api.JobRoutes.json;
import static com.garralin.adf.dms.api.JobRoutes.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.garralin.adf.dms.api.JobRoutes;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.service.impl.AggregationQueryService;
import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.stubs.mapserver.MapServerStub;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Resource catalog jobs and the application-catalog jobs on data nodes,
 * behind the licence check, on a PostGIS table of the program's database registered through the
 * program's own routes.
 */
@SuppressWarnings("unchecked")
class ResCatalogJobsTest extends UnlicensedJobTestBase {

    /** Made once: the registered table's dataset, its resource folder and node, an application data node. */
    static String datasetId;
    static String resFolder;
    static String resNode;
    static String catalog;
    /**
     * appNode is set last in dataNode, so a non-null value means all five fixture fields are
     * filled.
     */
    static String appNode;

    Object ok(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.ok(mvc, request);
    }

    String refused(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.refused(mvc, request);
    }

    /** A new point table (kind, county_code) registered as a dataset of a new geodatabase connection. */
    String pointDataset() throws Exception {
        // The geodb body points at the program's own database, so the new connection sees the
        // table created next.
        String key = (String) ok(json(post("/datasource/add"), geodb(unique("geodb"))));
        String table = unique("cat_pts_");
        jdbc().execute("create table " + table + " (gid serial primary key, kind varchar(10), county_code varchar(12), geom geometry(Point,4326))");
        // Three points, two of kind a and one of kind b, in three county codes; later counts rely
        // on them, e.g. kind='a' keeps 2 rows and grouping by kind gives a and b.
        jdbc().execute("insert into " + table + " (kind, county_code, geom) values ('a', '110101', 'SRID=4326;POINT(116 40)'),"
                + " ('a', '110102', 'SRID=4326;POINT(117 41)'), ('b', '120101', 'SRID=4326;POINT(118 42)')");
        // The table must be synced into the connection before the catalog routes accept a dataset
        // id built from it.
        ok(post("/datasource/geodb/syncdataset").param("key", key).param("name", "public." + table));
        // Dataset ids take the form key:2:schema.table, the same text the statistic tests send as
        // datasetId.
        return key + ":2:public." + table;
    }


    void dataNode() throws Exception {
        // JUnit makes a new instance per test but the static fields persist, so the fixture is
        // built by whichever test calls this first and reused afterwards.
        if (appNode != null) {
            return;
        }
        datasetId = pointDataset();
        resFolder = (String) ok(json(post("/rescatalog/folder"), Map.of("name", unique("res"))));
        // The dataset route answers a list of new node ids, one per dataset; one dataset gives one
        // id.
        resNode = ((List<String>) ok(json(post("/rescatalog/dataset"), Map.of("fatherId", resFolder, "datasetIds", datasetId)))).get(0);
        catalog = (String) ok(json(post("/appcatalog/addorupdate"), Map.of("name", unique("cat"))));
        String folder = (String) ok(post("/appcatalog/folder").param("appCatalogId", catalog).param("fatherId", "-1").param("nodeName", "f"));
        // The data node goes under a folder, not at the root, and refers to the resource node
        // rather than to the dataset.
        appNode = ((List<String>) ok(json(post("/appcatalog/dataset"), Map.of("fatherId", folder,
                "children", List.of(Map.of("resNodeId", resNode, "nodeName", "points")))))).get(0);
    }

    @Test
    void c17BrowsesTheResourceCatalog() throws Exception {
        dataNode();
        Map<String, Object> tree = (Map<String, Object>) ok(get("/rescatalog/tree").param("rootId", resFolder));
        assertThat((List<Object>) tree.get("children")).extracting(n -> (Object) ((Map<String, Object>) n).get("datasetId")).containsExactly((Object) datasetId);
        Map<String, Object> page = (Map<String, Object>) ok(get("/rescatalog/list").param("rootId", resFolder));
        assertThat(page.get("total")).isEqualTo(1);
        Map<String, Object> detail = (Map<String, Object>) ok(get("/rescatalog/node/detail").param("nodeId", resNode));
        assertThat(((Map<String, Object>) detail.get("dataset")).get("id")).isEqualTo(datasetId);
        // details answers a map keyed by node id, one entry for each id in the comma-separated
        // list.
        assertThat((Map<String, Object>) ok(get("/rescatalog/node/details").param("nodeIds", resNode + "," + resFolder))).containsKeys(resNode, resFolder);
    }

    @Test

    void c18BuildsTheResourceCatalog() throws Exception {
        dataNode();
        String root = (String) ok(json(post("/rescatalog/folder"), Map.of("name", unique("res"))));
        String sub = (String) ok(json(post("/rescatalog/folder"), Map.of("fatherId", root, "name", "sub")));
        ok(json(put("/rescatalog/folder"), Map.of("nodeId", sub, "name", "sub2", "describe", "d")));
        String node = ((List<String>) ok(json(post("/rescatalog/dataset"), Map.of("fatherId", root, "datasetIds", datasetId)))).get(0);
        // node starts under root and is moved under sub, so the detail below reports sub as its
        // father.
        ok(json(put("/rescatalog/move/node"), Map.of("nodeId", node, "fatherId", sub, "order", 0)));
        ok(json(put("/rescatalog/dataset/property"), Map.of("nodeId", node, "nodeName", "pts", "canQuery", false, "minLevel", 3)));
        Map<String, Object> detail = (Map<String, Object>) ok(get("/rescatalog/node/detail").param("nodeId", node));
        assertThat(detail).containsEntry("nodeName", "pts").containsEntry("fatherId", sub).containsEntry("canQuery", false);
        // The empty node has a phase but no dataset; it is used below to check that deleting root
        // removed its descendants.
        String empty = (String) ok(json(post("/rescatalog/emptyNode/save"), Map.of("fatherId", root, "nodeName", "later", "dataPhase", "2024")));
        ok(json(post("/rescatalog/dataset/metadata"), Map.of("rootId", root, "keywords", "roads",
                "overwriteValue", false, "overwriteKeywords", true)));
        Map<String, Object> tree = (Map<String, Object>) ok(get("/rescatalog/tree").param("rootId", root));
        assertThat(tree.toString()).contains("sub2", "pts", "later");
        // The dataset counts as used because the fixture's nodes refer to it.
        assertThat(ok(get("/rescatalog/dataset/used/check").param("datasetId", datasetId))).isEqualTo(true);
        // Deleting root takes its whole subtree, so the empty node below it no longer exists.
        ok(delete("/rescatalog/nodes").param("nodeIds", root));
        assertThat(refused(get("/rescatalog/node/detail").param("nodeId", empty))).isEqualTo("资源目录节点不存在！");
    }

    @Test
    void c19c04VectorStylesNeedTheDatasetRenderIndex() throws Exception {
        dataNode();
        // Without a render index for the dataset, reading or setting a style on the resource node
        // is refused.
        assertThat(refused(get("/rescatalog/vector/style").param("nodeId", resNode))).isEqualTo("渲染索引不存在！");
        assertThat(refused(put("/rescatalog/vector/style").param("nodeId", resNode).param("styleId", "s1"))).isEqualTo("渲染索引不存在！");
        // A folder node is refused before any index is looked up.
        assertThat(refused(get("/rescatalog/vector/style").param("nodeId", resFolder))).isEqualTo("当前节点不是数据集节点");
        assertThat(refused(get("/appcatalog/vector/style").param("nodeId", appNode))).isEqualTo("渲染索引不存在！");
        // The application node refuses reading a style but accepts setting one, and the render of
        // the node keeps it.
        ok(put("/appcatalog/vector/style").param("nodeId", appNode).param("styleId", "s2"));
        assertThat((Map<String, Object>) ok(get("/appcatalog/node/render").param("nodeId", appNode))).containsEntry("styleId", "s2");

        // a vector render index on the map-server stand-in, the default vector-tile server: the styles are listed
        MapServerStub server = MapServerStub.start(0);
        // dataStoreType 3 with source type 42 registers a vector-tile server at the stub's URL.
        String vtile = (String) ok(json(post("/datasource/add"), Map.of("name", unique("vt"), "category", unique("cat"),
                "dataStoreType", 3, "dataSourceType", 42, "url", server.getBaseUrl())));
        try {
            // Made default so createvector uses this server without naming it.
            ok(post("/datasource/default").param("key", vtile).param("isDefault", "true"));
            ok(json(post("/datasource/render/createvector"), Map.of("datasetId", datasetId, "serviceName", unique("vt"), "gridId", "1")));
            Map<String, Object> style = (Map<String, Object>) ok(get("/appcatalog/vector/style").param("nodeId", appNode));
            // The node's own style stays s2 while styleIdList now offers the styles the server
            // lists.
            assertThat(style).containsEntry("styleId", "s2");
            String listed = ((List<String>) style.get("styleIdList")).get(0);
            ok(put("/appcatalog/vector/style").param("nodeId", appNode).param("styleId", listed));
            assertThat((Map<String, Object>) ok(get("/appcatalog/vector/style").param("nodeId", appNode))).containsEntry("styleId", listed);
        } finally {
            // The index and the server connection are removed so later tests again find no render
            // index on the shared dataset, which the first checks of this test need.
            ok(post("/datasource/render/delete").param("datasetId", datasetId));
            ok(delete("/datasource/delete/" + vtile));
            server.stop();
        }
    }

    @Test
    void c20KeepsTheFunctionConfigOfANode() throws Exception {
        dataNode();
        ok(post("/rescatalog/node/funcConfig").param("nodeId", resNode).param("funcConfig", "{\"map\":true}"));
        // The funcConfig text is stored and returned as the same string.
        assertThat(ok(get("/rescatalog/node/funcConfig").param("nodeId", resNode))).isEqualTo("{\"map\":true}");
    }

    @Test
    void c21ResourceInventory() throws Exception {
        dataNode();
        ok(json(post("/rescatalog/inventory/config"), Map.of("dataSizeUnit", "GB", "reStatistics", true)));
        // dataSizeUnit is read back from the stored inventory config.
        assertThat((Map<String, Object>) ok(get("/rescatalog/inventory/saveConfig"))).containsEntry("dataSizeUnit", "GB");
        ok(post("/rescatalog/inventory/calculate").param("forceRecalculate", "false"));
        byte[] xlsx = mvc.perform(get("/rescatalog/listExport")).andReturn().getResponse().getContentAsByteArray();
        // The inventory list exports as xlsx, so the same ZIP signature check applies.
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");
    }

    @Test
    void c02c03c05DataNodesOfAnApplicationCatalog() throws Exception {
        dataNode();
        Map<String, Object> detail = (Map<String, Object>) ok(get("/appcatalog/node/detail").param("nodeId", appNode));
        // The node detail reports both the resource node and the dataset behind it.
        assertThat(detail).containsEntry("resNodeId", resNode).containsEntry("datasetId", datasetId);
        // the table has no render index yet: the node answers an empty render
        assertThat((Map<String, Object>) ok(get("/appcatalog/node/render").param("nodeId", appNode))).containsKey("styleId");
        assertThat((List<Object>) ok(get("/appcatalog/layers").param("appCatalogId", catalog))).hasSize(1);
        assertThat(ok(get("/appcatalog/layer/list").param("appCatalogId", catalog)).toString()).contains(appNode);
        ok(put("/appcatalog/dataset").param("nodeId", appNode).param("nodeName", "points2").param("canQuery", "true"));

        // a resource folder copied in with its data nodes, then the catalog copied
        String copied = (String) ok(json(post("/appcatalog/addorupdate"), Map.of("name", unique("cat"))));
        // resNodeIds names a resource folder, which is copied in with its data nodes, so the new
        // tree holds the dataset id.
        ok(json(post("/appcatalog/res/folder"), Map.of("appCatalogId", copied, "fatherId", "-1", "resNodeIds", resFolder)));
        assertThat(ok(get("/appcatalog/tree").param("appCatalogId", copied)).toString()).contains(datasetId);
        ok(post("/appcatalog/copy").param("id", copied));
        // With needResCatalog the all-tree adds a data catalog entry beside the application
        // catalogs, so it must hold that fixed label and the copied catalog's id.
        assertThat(ok(get("/appcatalog/tree/all").param("needResCatalog", "true")).toString()).contains("数据目录", copied);
    }

    @Test
    void c02ListsTheLayersUnderADataCatalogFolder() throws Exception {
        dataNode();
        // appCatalogId -10000 with pNodeId as the resource folder id behind a minus sign lists
        // layers straight from the resource catalog.
        assertThat(ok(get("/appcatalog/layers").param("appCatalogId", "-10000").param("pNodeId", "-" + resFolder)).toString()).contains(datasetId);
    }

    @Test
    void c03ShowsACompositeNodeWhoseServiceIsGone() throws Exception {
        dataNode();
        String comp = (String) ok(post("/appcatalog/composite").param("appCatalogId", catalog).param("fatherId", "-1")
                .param("nodeName", unique("comp")).param("nodeType", "2"));
        // serviceId names a service that does not exist; the detail must still answer and keep
        // minLevel 3 on the render.
        ok(put("/appcatalog/composite").param("nodeId", comp).param("nodeName", "comp").param("serviceId", datasetId + "_gone")
                .param("minLevel", "3"));
        Map<String, Object> detail = (Map<String, Object>) ok(get("/appcatalog/node/detail").param("nodeId", comp));
        assertThat((Map<String, Object>) detail.get("render")).containsEntry("minLevel", 3);
    }

    @Test
    void c03EditsThePhaseOfAnEmptyDataNode() throws Exception {
        // The source is an empty resource node, so the application node starts with no dataset and
        // only its phase is edited.
        String empty = (String) ok(json(post("/rescatalog/emptyNode/save"), Map.of("fatherId",
                ok(json(post("/rescatalog/folder"), Map.of("name", unique("res")))), "nodeName", "later", "dataPhase", "2024")));
        String cat = (String) ok(json(post("/appcatalog/addorupdate"), Map.of("name", unique("cat"))));
        String node = ((List<String>) ok(json(post("/appcatalog/dataset"), Map.of("fatherId",
                ok(post("/appcatalog/folder").param("appCatalogId", cat).param("fatherId", "-1").param("nodeName", "f")),
                "children", List.of(Map.of("resNodeId", empty, "nodeName", "later")))))).get(0);
        ok(post("/appcatalog/emptyNode/save").param("nodeId", node).param("nodeName", "later").param("nodePhase", "2026"));
        assertThat((Map<String, Object>) ok(get("/appcatalog/node/detail").param("nodeId", node))).containsEntry("nodePhase", "2026");
        assertThat(ok(get("/appcatalog/tree").param("appCatalogId", cat)).toString()).contains("nodePhase=2026");
    }

    @Test
    void c11QueriesTheDataBehindALayer(@TempDir Path dir) throws Exception {
        dataNode();
        // defineQueryString kind='a' limits the layer to the two a rows for the routes that apply
        // it.
        ok(put("/appcatalog/vector/dataset").param("nodeId", appNode).param("nodeName", "points").param("defineQueryString", "kind='a'"));
        // The query route applies the condition it is sent, so kind='b' finds the single b row
        // even though the define query is kind='a'.
        Map<String, Object> found = (Map<String, Object>) ok(json(post("/catalog/browse/query"), Map.of("nodeId", appNode, "condition", "kind='b'")));
        assertThat((List<Object>) found.get("data")).hasSize(1);
        // count answers all three rows, so it does not apply the define query.
        assertThat(ok(json(post("/catalog/browse/query/count"), Map.of("nodeId", appNode)))).isEqualTo(3);
        // The attribute total is 2, the a rows of the define query.
        assertThat((Integer) ((Map<String, Object>) ok(get("/catalog/browse/query/attribute").param("nodeId", appNode))).get("total")).isEqualTo(2);
        // The point (116 40) buffered by 0.1 degrees hits only the first row; the second point at
        // (117 41) lies outside.
        List<?> identified = (List<Object>) ok(get("/catalog/browse/query/identify").param("nodeIds", appNode)
                .param("geometry", "POINT(116 40)").param("pointBufferDistance", "0.1"));
        assertThat(identified.toString()).contains("objectId=1").doesNotContain("objectId=2");
        // objectId 2 is the second inserted row, whose county code is 110102.
        assertThat(ok(get("/catalog/browse/query/feature").param("nodeId", appNode).param("objectId", "2")).toString()).contains("110102");
        assertThat((List<Object>) ok(get("/catalog/browse/query/value").param("nodeIds", appNode).param("fieldValue", "b"))).hasSize(1);
        assertThat(ok(get("/catalog/browse/query/fields").param("nodeId", appNode)).toString()).contains("county_code");
        assertThat((List<Object>) ok(get("/catalog/browse/query/fields").param("nodeId", appNode).param("onlyNumber", "true"))).isEmpty();
        // statMethod 1 over gid grouped by kind gives one result for each kind, a and b, at
        // precision 0.
        Map<String, Object> stat = Map.of("nodeId", appNode, "fields", "gid", "groupBy", "kind", "statMethod", 1, "precision", 0);
        assertThat(ok(json(post("/catalog/browse/query/stat"), stat)).toString()).contains("group=a", "group=b");
        assertThat((List<Object>) ok(json(post("/catalog/browse/query/statMulti"), stat))).hasSize(2);
        assertThat((List<Object>) ok(post("/catalog/browse/query/distinct").param("nodeId", appNode).param("fieldName", "kind"))).containsExactlyInAnyOrder((Object) "a", "b");
        // Export answers an id, and the file is then fetched by that id from the download route.
        String exportId = (String) ok(json(post("/catalog/browse/query/export"), Map.of("nodeId", appNode)));
        byte[] xlsx = mvc.perform(get("/catalog/browse/query/download").param("id", exportId)).andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");
        // extended attributes: the node's own dataset related on kind
        ok(json(put("/rescatalog/dataset/property"), Map.of("nodeId", resNode, "nodeName", "pts", "extendConfig",
                Map.of("enable", true, "attributeDatasetId", datasetId, "attributeSrcField", "kind", "attributeTargetField", "kind"))));
        // The dataset is related to itself on kind, so the value a finds its two a rows, fewer
        // than the rowCount of 5.
        Map<String, Object> extended = (Map<String, Object>) ok(get("/catalog/browse/query/extendAtt").param("nodeId", appNode)
                .param("extendConfigId", datasetId).param("fieldValue", "a").param("rowCount", "5"));
        assertThat((List<Object>) extended.get("data")).hasSize(2);

        // pixel values of a GeoTIFF in a shared folder, behind a node of its own
        gdal.AllRegister();
        // A 4 by 4 single-band byte raster with origin (116, 40) and 0.01-degree pixels, y going
        // down, so it covers x 116 to 116.04 and y 39.96 to 40; every pixel is filled with 7.
        Dataset tif = gdal.GetDriverByName("GTiff").Create(dir.resolve("dem.tif").toString(), 4, 4, 1, gdalconstConstants.GDT_Byte);
        tif.SetGeoTransform(new double[]{116, 0.01, 0, 40, 0, -0.01});
        tif.GetRasterBand(1).Fill(7);
        // delete() closes the GDAL dataset, which writes it to the file before the storage folder
        // is listed.
        tif.delete();
        String share = (String) ok(json(post("/datasource/add"), Map.of("name", unique("fs"), "category", unique("cat"),
                "dataStoreType", 2, "dataSourceType", 32, "url", dir.toString())));
        // The GeoTIFF is the only file written into the folder, so the first listed dataset is
        // taken as it.
        List<Map<String, Object>> rasters = (List<Map<String, Object>>) ok(get("/datasource/filestorage/datasets").param("key", share).param("path", dir.toString()));
        String rasterFolder = (String) ok(json(post("/rescatalog/folder"), Map.of("name", unique("res"))));
        String rasterRes = ((List<String>) ok(json(post("/rescatalog/dataset"), Map.of("fatherId", rasterFolder, "datasetIds", rasters.get(0).get("id"))))).get(0);
        String appFolder = (String) ok(post("/appcatalog/folder").param("appCatalogId", catalog).param("fatherId", "-1").param("nodeName", unique("r")));
        String rasterNode = ((List<String>) ok(json(post("/appcatalog/dataset"), Map.of("fatherId", appFolder,
                "children", List.of(Map.of("resNodeId", rasterRes, "nodeName", "dem")))))).get(0);
        // POINT(116.015 39.985) falls in column (116.015-116)/0.01 = 1.5 and row (40-39.985)/0.01
        // = 1.5, pixel (1, 1), so band1 is 7.0; POINT(100 30) lies outside and answers an empty
        // map.
        assertThat((Map<String, Object>) ok(get("/catalog/browse/query/identify/raster").param("nodeId", rasterNode)
                .param("geometry", "POINT(116.015 39.985)"))).containsEntry("band1", 7.0);
        assertThat((Map<String, Object>) ok(get("/catalog/browse/query/identify/raster").param("nodeId", rasterNode)
                .param("geometry", "POINT(100 30)"))).isEmpty();
        // A vector node is refused on the raster route.
        assertThat(refused(get("/catalog/browse/query/identify/raster").param("nodeId", appNode).param("geometry", "POINT(116 40)")))
                .isEqualTo("只支持查询栅格数据集");
    }

    @Test
    void c12CountsRowsPerDistrict() throws Exception {
        dataNode();
        // A district scheme with two level-1 items, each with a code and a center point; the
        // aggregation counts rows per item.
        Long district = jdbc().queryForObject("insert into tbdm_district (name, code) values (?, '1') returning id", Long.class, unique("d"));
        jdbc().update("insert into tbdm_districtitem (districtid, pid, name, code, levelindex, centerx, centery) values"
                + " (?, -1, 'Beijing', '110000', 1, 116.4, 39.9), (?, -1, 'Tianjin', '120000', 1, 117.2, 39.1)", district, district);
        // District level 1 is used for map levels 1 to 5.
        String setting = JSON.writeValueAsString(Map.of("districtId", district,
                "levels", List.of(Map.of("districtIndex", 1, "startLevel", 1, "endLevel", 5))));
        ok(put("/appcatalog/vector/dataset").param("nodeId", appNode).param("nodeName", "points")
                .param("showAggregation", "true").param("aggregationSetting", setting));
        // The aggregation route answers a bare JSON list, not the envelope, so the body is parsed
        // directly; the tile is x 1, y 0 at level 1.
        String body = mvc.perform(get("/catalog/browse/query/aggregation/" + appNode).param("x", "1").param("y", "0").param("l", "1"))
                .andReturn().getResponse().getContentAsString();
        List<?> points = JSON.readValue(body, List.class);
        // The two districts get counts of 2 and 1, in either order.
        assertThat(points).extracting(p -> (Object) ((Map<String, Object>) ((Map<String, Object>) p).get("properties")).get("f_sum")).containsExactlyInAnyOrder((Object) 2, 1);
    }

    @Test
    void c12KeepsTheDistrictsWhileTheyAreCountedAgain() throws Exception {
        // Runs the previous test first so the node has aggregation set and its districts counted
        // once.
        c12CountsRowsPerDistrict();
        // The target behind the Spring proxy is taken so that its private districtService field
        // can be swapped.
        AggregationQueryService service = AopTestUtils.getTargetObject(context.getBean(AggregationQueryService.class));
        DistrictService districts = context.getBean(DistrictService.class);
        CountDownLatch counting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The proxy signals when the recount reaches the district service and then blocks until
        // released, holding the recount in the middle.
        ReflectionTestUtils.setField(service, "districtService", Proxy.newProxyInstance(DistrictService.class.getClassLoader(),
                new Class<?>[]{DistrictService.class}, (proxy, method, args) -> {
                    counting.countDown();
                    release.await();
                    return method.invoke(districts, args);
                }));
        Thread again = new Thread(() -> service.aggregation(context.getBean(AppCatalogNodeDao.class).selectByPrimaryKey(appNode)));
        try {
            again.start();
            // Waits up to 30 seconds for the recount to reach the district service; the tile query
            // below runs while it is held there.
            assertThat(counting.await(30, TimeUnit.SECONDS)).isTrue();
            // a tile asked for while the node is counted again still gets both districts
            assertThat(service.query(appNode, 1, 0, 1)).hasSize(2);
        } finally {
            // Release comes first so the blocked thread can finish, join waits for it, and then
            // the real service is put back for other tests.
            release.countDown();
            again.join();
            ReflectionTestUtils.setField(service, "districtService", districts);
        }
    }

    @Test
    void c13OpensTheFilePackagesBehindANode() throws Exception {
        Path root = Files.createTempDirectory("pkg");
        Files.createDirectories(root.resolve("pkg"));
        Files.writeString(root.resolve("pkg/a.txt"), "hello");
        Files.writeString(root.resolve("pkg/b.txt"), "world");
        String storage = (String) ok(json(post("/datasource/add"), Map.of("name", unique("fs"), "category", unique("c"),
                "dataStoreType", 2, "dataSourceType", 32, "url", root.toString())));
        String datum = (String) ok(json(post("/datasource/datum"), Map.of("name", unique("datum"), "geoDatabaseKey", "key")));
        Object model = ok(json(post("/config/file/model"), Map.of("name", unique("model"), "modelNameRuler", 0)));
        String table = unique("pkg");
        // The dataset is linked to the file model, and the table it creates has the code column
        // plus the f_dataid and f_oid columns used below.
        String dataset = (String) ok(json(post("/datasource/datum/dataset"), Map.of("dsKey", datum, "name", table,
                "datumDatasetType", 0, "fileModelIds", List.of(model), "fields", List.of(
                        Map.of("name", "code", "fieldType", 10, "length", 50, "identify", true, "datumName", true)))));
        // the package as the loader registers it (no route adds one)
        FileDataCreateDTO data = new FileDataCreateDTO();
        data.setDataName("pkg");
        data.setDatumDatasetId(dataset);
        data.setServerId(storage);
        data.setMainPath("/pkg");
        data.setIsOnServer(true);
        List<FileDataUnit> files = new ArrayList<>();
        for (String file : new String[]{"/pkg/a.txt", "/pkg/b.txt"}) {
            FileDataUnit unit = new FileDataUnit();
            unit.setFileLocation(file);
            unit.setFileSourceLocation(root + file);
            // packagePath drops the leading slash, so /pkg/a.txt becomes pkg/a.txt.
            unit.setPackagePath(file.substring(1));
            unit.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
            // 5 is the byte length of both hello and world.
            unit.setDataAmount(5L);
            files.add(unit);
        }
        data.setFiles(files);
        String dataId = context.getBean(FileDataService.class).addFileData(data);
        // The row ties the package to the dataset through f_dataid, and f_oid is read back as the
        // object id the routes take.
        jdbc().update("insert into " + table + " (code, f_dataid) values ('a', ?)", dataId);
        String objectId = String.valueOf(jdbc().queryForObject("select f_oid from " + table, Object.class));
        String res = ((List<String>) ok(json(post("/rescatalog/dataset"), Map.of("fatherId",
                ok(json(post("/rescatalog/folder"), Map.of("name", unique("res")))), "datasetIds", dataset)))).get(0);
        String cat = (String) ok(json(post("/appcatalog/addorupdate"), Map.of("name", unique("cat"))));
        String node = ((List<String>) ok(json(post("/appcatalog/dataset"), Map.of("fatherId",
                ok(post("/appcatalog/folder").param("appCatalogId", cat).param("fatherId", "-1").param("nodeName", "f")),
                "children", List.of(Map.of("resNodeId", res, "nodeName", "packages")))))).get(0);

        // identify/datum answers the package of that object with its file tree.
        Map<String, Object> tree = (Map<String, Object>) ok(get("/catalog/browse/query/identify/datum").param("nodeId", node).param("objectId", objectId));
        assertThat(tree).containsEntry("dataId", dataId);
        assertThat(tree.toString()).contains("a.txt", "b.txt");
        assertThat(ok(get("/catalog/browse/datum/download/check").param("nodeId", node).param("objectId", objectId))).isEqualTo(true);
        byte[] zip = mvc.perform(get("/catalog/browse/datum/download").param("nodeId", node).param("objectId", objectId)
                .header("User-Agent", "test")).andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(zip, 0, 2)).isEqualTo("PK");
        // fileLocation picks one file of the package, whose text comes back as the raw body.
        assertThat(mvc.perform(get("/catalog/browse/datum/data/view").param("nodeId", node).param("objectId", objectId)
                .param("fileLocation", "/pkg/b.txt")).andReturn().getResponse().getContentAsString()).isEqualTo("world");
        // a node over a table that is no file dataset
        dataNode();
        // The point-table node has no file dataset behind it, so the check is refused.
        assertThat(refused(get("/catalog/browse/datum/download/check").param("nodeId", appNode).param("objectId", "1"))).isEqualTo("文件数据集不存在！");
    }

    @Test
    void c16CountStatisticResultsReadTheirDataset() throws Exception {
        dataNode();
        String cls = String.valueOf(ok(json(post("/config/stat/class"), Map.of("name", unique("stat")))));
        // districtCodeField county_code ties rows to district codes, so asking for 110101 matches
        // the one row with that code.
        String indicator = String.valueOf(ok(post("/config/stat/indicator").contentType("application/json").content(
                "{\"fatherId\":" + cls + ",\"name\":\"points\",\"datasetId\":\"" + datasetId + "\",\"districtCodeField\":\"county_code\"}")));
        Map<String, Object> result = (Map<String, Object>) ok(get("/config/stat/data").param("id", indicator).param("districtCode", "110101"));
        assertThat((List<Object>) result.get("data")).hasSize(1);
    }
}
