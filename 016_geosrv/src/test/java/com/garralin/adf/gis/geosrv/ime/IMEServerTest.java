/*
 * Drives IMEServer against a MapServerStub that is started before each test and stopped after it.
 * It checks how raster-tile, dynamic-tile, terrain and annotation services are published, how
 * their URLs and capability maps are built from the client's base URL, how a taken name or an
 * unsupported type is refused, and how listing, filtering and paging behave. It also covers data
 * source registration reuse, temporary services and delete behaviour.
 */
package com.garralin.adf.gis.geosrv.ime;

import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import com.garralin.adf.stubs.mapserver.MapServerStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Publishing, listing and deleting tile, terrain and dynamic-tile services through IMEServer,
 * against the map-server stand-in started in the test.
 */
class IMEServerTest {

    private MapServerStub stub;
    private IMEServer server;

    @BeforeEach
    void start() throws Exception {
        stub = MapServerStub.start(0);
        // The fourth constructor argument is an empty map; the three-argument constructor is used
        // further down.
        server = new IMEServer(stub.getBaseUrl() + "/", "user", "pwd", Collections.emptyMap());
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    /**
     * Builds publish parameters in which the type, name, database URL, data source type code and
     * dataset vary, while the credentials are fixed.
     */
    private static IMEServicePublishParams params(ServiceType type, String name, String dbUrl, String dbType, String dataset) {
        PublishDataset publishDataset = new PublishDataset();
        publishDataset.setDbUrl(dbUrl);
        publishDataset.setDbType(dbType);
        publishDataset.setDbUser("gis");
        publishDataset.setDbPassword("gis");
        publishDataset.setDatasetName(dataset);
        IMEServicePublishParams params = new IMEServicePublishParams();
        params.setServiceType(type);
        params.setServiceName(name);
        params.setServiceAliasName(name + "-alias");
        params.setPublishDataset(publishDataset);
        return params;
    }

    @Test
    void publishListAndDelete() {
        assertTrue(server.testConnect());
        // The data source type is passed as the decimal text of the arcgisTiles code.
        String tiles = String.valueOf(IMEDatasourceType.arcgisTiles.value);
        IGeoService tile = server.publishService(params(ServiceType.RasterTileService, "image", "/data/caches", tiles, "Layers"));
        assertEquals(ServiceType.RasterTileService, tile.getServiceType());
        assertEquals("image-alias", tile.getAliasName());
        // Raster tile services get base + "/rest/<name>/wmts", and the same URL is stored under
        // the "wmts" capability key.
        assertEquals(stub.getBaseUrl() + "/rest/image/wmts", tile.getServiceUrl());
        assertEquals(tile.getServiceUrl(), tile.getServiceCapabilities().get("wmts"));
        assertSame(server, tile.getServer());

        IGeoService dtile = server.publishService(params(ServiceType.DTileService, "dem", "127.0.0.1:5432/gis", "2", "public.dem"));
        // Dynamic tile services get base + "/rest/<name>/dtile" instead.
        assertEquals(stub.getBaseUrl() + "/rest/dem/dtile", dtile.getServiceUrl());
        server.publishService(params(ServiceType.TerrainService, "terrain", "/data/caches", tiles, "Terrain"));
        assertThrows(RuntimeException.class, () -> server.publishService(params(ServiceType.RasterTileService, "image", "/data/caches", tiles, "Layers")), "the name is taken");
        // VectorTileService is refused by this server.
        assertThrows(RuntimeException.class, () -> server.publishService(params(ServiceType.VectorTileService, "v", "/data", tiles, "x")));

        // listed by type, ordered by type, filtered by name and paged here
        assertEquals(Arrays.asList(ServiceType.RasterTileService, ServiceType.DTileService, ServiceType.TerrainService),
                server.getServices().stream().map(IGeoService::getServiceType).toList());
        assertEquals(1, server.getServices(Collections.singletonList(ServiceType.DTileService), null, 0, 10).getList().size());
        // The keyword "m" matches "image" and "dem" but not "terrain", so the total is 2 while a
        // page of size 1 returns one item.
        assertEquals(2L, server.getServices(null, "m", 0, 1).getTotal());
        assertEquals(1, server.getServices(null, "m", 0, 1).getList().size());

        // Cache rebuilding is supported here and must not throw for a dynamic tile service.
        server.reCreateCache(dtile);
        server.deleteService(ServiceType.DTileService, "dem");
        assertNull(server.getService(ServiceType.DTileService, "dem"));
        // Unlike AnalyseServer, deleting a service that is gone throws; image and terrain remain.
        assertThrows(RuntimeException.class, () -> server.deleteService(ServiceType.DTileService, "dem"));
        assertEquals(2, server.getServices().size());
    }

    @Test
    void annotationServiceKeepsItsType() {
        // An Annotation3dService publish must come back with the same type.
        IGeoService annotation = server.publishService(params(ServiceType.Annotation3dService, "labels", "/data/caches", "5", "Labels"));
        assertEquals(ServiceType.Annotation3dService, annotation.getServiceType());
    }

    @Test
    void datasourcesOnceAndUrlsOnTheClientsBase() {
        // a data source is registered once per url and type; a second type under the same name
        // gets a time stamp
        IMEServicePublishParams pg = params(ServiceType.DTileService, "a", "127.0.0.1:5432/gis", "2", "t");
        // Registration returns an id. Registering the same parameters again returns that id, while
        // a different data source type on the same URL gets a new one.
        String id = server.registerDatasource(pg, "5");
        assertEquals(id, server.registerDatasource(pg, "5"));
        IMEServicePublishParams kingbase = params(ServiceType.DTileService, "b", "127.0.0.1:5432/gis", "21", "t");
        assertNotEquals(id, server.registerDatasource(kingbase, "5"));

        // the service urls follow the base the client was given
        IMEServer byName = new IMEServer("http://localhost:" + stub.getPort(), "user", "pwd");
        IGeoService tile = byName.publishService(params(ServiceType.RasterTileService, "image", "/data/caches", "5", "Layers"));
        assertEquals("http://localhost:" + stub.getPort() + "/rest/image/wmts", tile.getServiceUrl());
    }

    @Test
    void temporaryServices() {
        IGeoService wmts = server.publishTempService(params(ServiceType.RasterTileService, "tmp", "/data/caches", "5", "Layers"));
        // Temporary WMTS URLs take the database URL and dataset joined by "/" and URL-encoded into
        // connParam: "/data/caches/Layers" becomes "%2Fdata%2Fcaches%2FLayers".
        assertEquals(stub.getBaseUrl() + "/rest/wmts?connParam=%2Fdata%2Fcaches%2FLayers", wmts.getServiceUrl());
        Map<String, String> capabilities = wmts.getServiceCapabilities();
        assertEquals(wmts.getServiceUrl(), capabilities.get("wmts"));
        // An mbtiles dataset of another data source type is refused, and a DTileService is refused
        // by publishTempService.
        assertThrows(RuntimeException.class, () -> server.publishTempService(params(ServiceType.RasterTileService, "tmp", "/data", "6", "a.mbtiles")));
        assertThrows(RuntimeException.class, () -> server.publishTempService(params(ServiceType.DTileService, "tmp", "/data", "5", "x")));

        // Dynamic tile services from a raster file go through their own method with an SRID. The
        // generated name can then be found through getService.
        IGeoService dtile = server.publishTempDTileService("/data/dem.tif", 4490);
        assertEquals(ServiceType.DTileService, dtile.getServiceType());
        assertNotNull(server.getService(ServiceType.DTileService, dtile.getName()));
    }
}
