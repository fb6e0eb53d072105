package com.garralin.adf.dms.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garralin.adf.dms.api.UnlicensedJobTestBase;

import java.sql.Connection;
import java.util.Map;
import java.util.UUID;
import javax.sql.DataSource;

import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Jobs behind the licence check on a PostgreSQL/PostGIS geodatabase registered through the program's own
 * route (/datasource/add): the program's database itself, under a category of its own so its key is new.
 */
abstract class GeodbJobSupport extends UnlicensedJobTestBase {

    static final ObjectMapper JSON = new ObjectMapper();
    /** The key of the registered geodatabase, made once for all job tests. */
    static String dsKey;

    JdbcTemplate jdbc() {
        return new JdbcTemplate(context.getBean(DataSource.class));
    }

    /** The registration body of the program's own PostgreSQL database as a geodatabase (store 0, source 1). */
    Map<String, Object> geodb(String name) throws Exception {
        String url;
        try (Connection c = context.getBean(DataSource.class).getConnection()) {
            url = c.getMetaData().getURL().replaceFirst("^jdbc:postgresql://", "").replaceFirst("\\?.*$", "");
        }
        return new java.util.HashMap<>(Map.of("name", name, "category", "it-" + UUID.randomUUID(),
                "dataStoreType", 0, "dataSourceType", 1, "url", url,
                "userName", context.getEnvironment().getProperty("spring.datasource.username"),
                "password", context.getEnvironment().getProperty("spring.datasource.password")));
    }

    String registeredGeodb() throws Exception {
        if (dsKey == null) {
            dsKey = (String) ok(post("/datasource/add").contentType(MediaType.APPLICATION_JSON)
                    .content(JSON.writeValueAsString(geodb("geodb-" + UUID.randomUUID()))));
        }
        return dsKey;
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
    }

    /** The route's answer {"code":..,"message":..,"data":..}. */
    @SuppressWarnings("unchecked")
    Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
        return JSON.readValue(body, Map.class);
    }

    /** The data of a route that answers code 200. */
    Object ok(MockHttpServletRequestBuilder request) throws Exception {
        Map<String, Object> answer = call(request);
        assertThat(answer.get("code")).as(String.valueOf(answer.get("message"))).isEqualTo(200);
        return answer.get("data");
    }
}
