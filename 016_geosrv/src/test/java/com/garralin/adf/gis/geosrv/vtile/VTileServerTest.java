/*
 * Drives VTileServer against a MapServerStub that is started before each test and stopped after
 * it. Each publish registers a data service for the table and a map service on top of it; a failed
 * publish must remove the data service it had already created. The tests cover styles, listing and
 * keyword filters, grid checks, cut tasks and cache rebuilding, update tasks, temporary services,
 * and the deletions that take a service's data service and task with it.
 */
package com.garralin.adf.gis.geosrv.vtile;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import com.garralin.adf.stubs.mapserver.MapServerStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Publishing, listing, restyling, re-caching and deleting vector-tile services through
 * VTileServer, against the map-server stand-in started in the test.
 */
class VTileServerTest {

    private MapServerStub stub;
    private VTileServer server;

    @BeforeEach
    void start() throws Exception {
        stub = MapServerStub.start(0);
        // Built with a trailing slash, which getMapServerUrl must not return.
        server = new VTileServer(stub.getBaseUrl() + "/", "user", "pwd");
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    /**
     * Every publish uses the same database and fields; only the service name and table vary.
     */
    private static VTileServicePublishParams params(String name, String table) {
        PublishDataset dataset = new PublishDataset();
        dataset.setDbUrl("127.0.0.1:5432/gis");
        dataset.setDbUser("gis");
        dataset.setDbPassword("gis");
        dataset.setDbType("2");
        dataset.setDatasetName(table);
        VTileServicePublishParams params = new VTileServicePublishParams();
        params.setServiceName(name);
        params.setServiceAliasName(name + " alias");
        params.setPublishDataset(dataset);
        params.setFieldNameList(Arrays.asList("name", "kind"));
        params.setGeometryField("geom");
        params.setFeatureType(1);
        params.setDataGroupName("roads-group");
        return params;
    }

    @Test
    void publishListStyleAndDelete() {
        assertTrue(server.testConnect());
        assertEquals(stub.getBaseUrl(), server.getMapServerUrl());

        VTileService service = (VTileService) server.publishService(params("roads", "public.roads"));
        assertEquals("roads", service.getName());
        assertEquals("roads alias", service.getAliasName());
        assertEquals(ServiceType.VectorTileService, service.getServiceType());
        assertEquals(1, service.getDataServiceIds().size());
        // One data service per publish, and the map URL is base + "/all/<name>/getMap".
        assertEquals(stub.getBaseUrl() + "/all/roads/getMap", service.getServiceUrl());

        // the default line style was imported for the new service
        List<VTileServiceStyle> styles = server.getServiceStyles(service.getId());
        assertEquals(1, styles.size());
        assertEquals("ws", styles.get(0).getStyleId());
        assertEquals("roads", styles.get(0).getBelongService());
        server.setDefaultStyle(service.getId(), "ws");
        // The default style is read back from a fresh lookup; an unknown style id throws.
        assertEquals("ws", ((VTileService) server.getService(ServiceType.VectorTileService, "roads")).getStyleId());
        assertThrows(RuntimeException.class, () -> server.setDefaultStyle(service.getId(), "missing"));

        // a style of the caller's own, with the data placeholder filled in
        JSONObject style = VTileServiceStyle.getRenderStyle("placeholder", VTileServiceStyle.POLYGON);
        // Imports a polygon render style built from a placeholder into "roads", giving it two
        // styles.
        server.importStyle(style.toJSONString(), "roads", "blue", null, null);
        assertEquals(2, server.getServiceStyles("roads").size());

        // the second publish of a table gets its own data service and map service
        server.publishService(params("roads2", "public.roads"));
        // Keyword "roads" matches both roads and roads2, so the total is 2 and a page of size 1
        // holds one item; a raster type filter finds none.
        PageList<IGeoService> page = server.getServices(Collections.singletonList(ServiceType.VectorTileService), "roads", 0, 1);
        assertEquals(2L, page.getTotal());
        assertEquals(1, page.getList().size());
        assertEquals(0, server.getServices(Collections.singletonList(ServiceType.RasterTileService), null, 0, 10).getList().size());
        VTileService listed = (VTileService) server.getServices().get(0);
        // Both services use public.roads, so this holds whichever service is listed first.
        assertEquals(Collections.singletonList("public.roads"), listed.getDataServiceTableNames());

        // a map service name that is taken: the new data service is rolled back
        assertThrows(RuntimeException.class, () -> server.publishService(params("roads", "public.rivers")));
        // The count stays at the two data services from the successful publishes, so the data
        // service for public.rivers was removed after the name clash.
        assertEquals(2, server.getAllDataServiceTableName().size());

        server.deleteService(ServiceType.VectorTileService, "roads");
        assertNull(server.getService(ServiceType.VectorTileService, "roads"));
        // The second delete of "roads" does not throw, and roads2 remains.
        assertEquals(1, server.getAllDataServiceTableName().size(), "its data service went with it");
        server.deleteService(ServiceType.VectorTileService, "roads");
        assertEquals(1, server.getServices().size());
    }

    @Test
    void keywordWithAnAmpersand() {
        VTileServicePublishParams roads = params("roads", "public.roads");
        roads.setServiceAliasName("roads & rivers");
        server.publishService(roads);
        server.publishService(params("lakes", "public.lakes"));
        // The keyword "& rivers" matches only the alias "roads & rivers", not "lakes".
        assertEquals(1L, server.getServices(null, "& rivers", 0, 10).getTotal());
    }

    @Test
    void gridUnitOfTheDefaultGrid() {
        // the server's default grid is geographic (origin -180, 90)
        VTileServicePublishParams projected = params("projected", "public.parcels");
        projected.setGridUnit(0);
        // A grid unit of 0 against the default grid fails with this message and leaves no data
        // service behind.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> server.publishService(projected));
        assertEquals("数据坐标单位与金字塔坐标单位不一致", ex.getMessage());
        assertTrue(server.getAllDataServiceTableName().isEmpty());

        // a grid named by the caller is taken as it is
        projected.setGridId("2");
        // With gridId "2" the same parameters publish; the default grid also works for
        // "geographic", and two grids are then listed.
        assertNotNull(server.publishService(projected));
        VTileServicePublishParams geographic = params("geographic", "public.parcels");
        assertNotNull(server.publishService(geographic));
        assertEquals(2, server.getGrids().size());
    }

    @Test
    void cachesTempServicesAndUpdateTasks() {
        VTileService service = (VTileService) server.publishService(params("roads", "public.roads"));
        // without a cut configuration the image cache is cleared
        server.reCreateCache(service);
        // Cutting a map cache needs a non-null first argument. With "7" it succeeds, and the
        // refreshed service carries a task id and a cut config with levels 4 to 14.
        assertThrows(RuntimeException.class, () -> server.createMapCache(null, Arrays.asList(4, 14), service.getId()));
        assertTrue(server.createMapCache("7", Arrays.asList(4, 14), service.getId()));
        VTileService cut = (VTileService) server.getService(ServiceType.VectorTileService, "roads");
        assertNotNull(cut.getTaskId());
        assertTrue(cut.getCutConfig().contains("\"cutLevel\":[4,14]"));
        server.reCreateCache(cut);

        // An update tile task succeeds for an existing service name and returns false for an
        // unknown one.
        assertTrue(server.createUpdateTileTask("roads", "POLYGON((0 0,1 0,1 1,0 0))", new Date()));
        assertFalse(server.createUpdateTileTask("nothing", "POLYGON((0 0,1 0,1 1,0 0))", new Date()));

        VTileService temp = (VTileService) server.publishTempService(params("temp", "public.roads"));
        // Temporary services get a "temp_" name prefix and a URL of the form base +
        // "/vmap/<id>/getMap" with the default style.
        assertTrue(temp.getName().startsWith("temp_"));
        assertEquals(stub.getBaseUrl() + "/vmap/" + temp.getId() + "/getMap?styleId=_default__", temp.getServiceUrl());
        // the same table again answers with the data service already registered
        assertEquals(temp.getId(), server.publishTempService(params("temp", "public.roads")).getId());

        // the running cut task is stopped before the service goes
        server.deleteService(ServiceType.VectorTileService, "roads");
        // The list is empty although the temporary service was published, so temporary services
        // are not listed by getServices.
        assertTrue(server.getServices().isEmpty());
    }
}
