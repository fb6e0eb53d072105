/*
 * Drives AnalyseServer against a MapServerStub that is started before each test and stopped after
 * it. The main test publishes a query service and an overlay-analysis service on the same
 * database. It then checks that a taken name is refused, that the database is registered once, the
 * type and keyword filters, lookup by type and name, and a repeated delete. The second test checks
 * calls that fall outside what this server accepts.
 */
package com.garralin.adf.gis.geosrv.analyse;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.ime.IMEServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;
import com.garralin.adf.stubs.mapserver.MapServerStub;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Publishing, finding and deleting query and overlay-analysis services through AnalyseServer,
 * against the map-server stand-in started in the test.
 */
class AnalyseServerTest {

    private MapServerStub stub;
    private AnalyseServer server;

    @BeforeEach
    void start() throws Exception {
        stub = MapServerStub.start(0);
        // The base URL is given a trailing slash, yet the service URL expected below has single
        // slashes, so the server must join the parts without doubling the slash.
        server = new AnalyseServer(stub.getBaseUrl() + "/", "user", "pwd");
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    /**
     * Builds publish parameters for the table public.parcels with its geometry, OID and one
     * aliased field; only the type, name and database URL vary.
     */
    private static AnalyseServicePublishParams params(ServiceType type, String name, String dbUrl) {
        PublishDataset dataset = new PublishDataset();
        dataset.setDbUrl(dbUrl);
        dataset.setDbType("2");
        dataset.setDbUser("gis");
        dataset.setDbPassword("gis");
        dataset.setDatasetName("public.parcels");
        AnalyseServicePublishField field = new AnalyseServicePublishField();
        field.setName("code");
        field.setAlias("编码");
        AnalyseServicePublishParams params = new AnalyseServicePublishParams();
        params.setServiceType(type);
        params.setServiceName(name);
        params.setServiceAliasName(name + "-alias");
        params.setPublishDataset(dataset);
        params.setGeometryField("geom");
        params.setOidField("gid");
        params.setFieldList(Collections.singletonList(field));
        return params;
    }

    @Test
    void publishFindAndDelete() {
        assertTrue(server.testConnect());
        IGeoService query = server.publishService(params(ServiceType.AnalyseQuery, "parcels", "127.0.0.1:5432/gis"));
        assertEquals(ServiceType.AnalyseQuery, query.getServiceType());
        assertEquals("parcels-alias", query.getAliasName());
        assertNotNull(query.getId());
        assertEquals(stub.getBaseUrl() + "/rest/analyse/query/parcels", query.getServiceUrl());
        // a longer name that contains the first, of the other type, on the same database
        server.publishService(params(ServiceType.AnalyseYZFX, "parcels2", "127.0.0.1:5432/gis"));
        // Publishing the same type and name again throws, while the differently named service of
        // the other type before it was accepted.
        assertThrows(RuntimeException.class, () -> server.publishService(params(ServiceType.AnalyseQuery, "parcels", "127.0.0.1:5432/gis")));

        // Both publishes used the same database URL, so listDatabase shows one entry, whose ip is
        // the host part of that URL.
        JSONObject databases = JSONObject.parseObject(HttpClientUtil.doGet(stub.getBaseUrl() + "/rest/manage/dbManager/listDatabase?dbtype=0"));
        assertEquals(1, databases.getJSONArray("Results").size(), "the database is registered once");
        assertEquals("127.0.0.1", databases.getJSONArray("Results").getJSONObject(0).getJSONObject("connectInfo").getString("ip"));

        assertEquals(2, server.getServices().size());
        // The type filter keeps only parcels2, while keyword "parcels" matches both names; the
        // total is 2 even though the page holds one row.
        assertEquals(1, server.getServices(Collections.singletonList(ServiceType.AnalyseYZFX), null, 0, 10).getList().size());
        assertEquals(2L, server.getServices(null, "parcels", 0, 1).getTotal());
        assertEquals("parcels", server.getService(ServiceType.AnalyseQuery, "parcels").getName());
        // The lookup matches the type as well as the name.
        assertNull(server.getService(ServiceType.AnalyseYZFX, "parcels"));

        server.deleteService(ServiceType.AnalyseQuery, "parcels");
        assertNull(server.getService(ServiceType.AnalyseQuery, "parcels"));
        // Deleting the already removed service does not throw here, and one service remains.
        server.deleteService(ServiceType.AnalyseQuery, "parcels");
        assertEquals(1, server.getServices().size());
    }

    @Test
    void otherParametersAndCalls() {
        // Parameters of another server type fail with a ClassCastException, so publishService
        // casts to AnalyseServicePublishParams.
        assertThrows(ClassCastException.class, () -> server.publishService(new IMEServicePublishParams()));
        IGeoService any = new AnalyseService();
        assertThrows(UnsupportedOperationException.class, () -> server.reCreateCache(any));
        // An unreachable port with null credentials makes testConnect return false instead of
        // throwing.
        assertFalse(new AnalyseServer("http://127.0.0.1:1", null, null).testConnect());
    }
}
