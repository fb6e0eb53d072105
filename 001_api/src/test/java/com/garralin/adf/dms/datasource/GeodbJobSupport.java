package com.garralin.adf.dms.datasource;

import static com.garralin.adf.dms.api.JobRoutes.json;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.garralin.adf.dms.api.JobRoutes;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;

import java.util.Map;
import java.util.UUID;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Jobs behind the licence check on a PostgreSQL/PostGIS geodatabase registered through the program's own
 * route (/datasource/add): the program's database itself, under a category of its own so its key is new.
 */
abstract class GeodbJobSupport extends UnlicensedJobTestBase {

    /** The key of the registered geodatabase, made once for all job tests. */
    static String dsKey;

    String registeredGeodb() throws Exception {
        if (dsKey == null) {
            dsKey = (String) ok(json(post("/datasource/add"), geodb("geodb-" + UUID.randomUUID())));
        }
        return dsKey;
    }

    Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.call(mvc, request);
    }

    Object ok(MockHttpServletRequestBuilder request) throws Exception {
        return JobRoutes.ok(mvc, request);
    }
}
