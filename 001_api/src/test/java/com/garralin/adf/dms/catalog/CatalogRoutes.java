package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Calls of the program's routes that answer {"code":..,"message":..,"data":..}. */
final class CatalogRoutes {

    static final ObjectMapper JSON = new ObjectMapper();

    private CatalogRoutes() {
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> call(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.readValue(body, Map.class);
    }

    /** The data of a route that answers code 200. */
    static Object ok(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        Map<String, Object> answer = call(mvc, request);
        assertThat(answer.get("code")).as(String.valueOf(answer.get("message"))).isEqualTo(200);
        return answer.get("data");
    }

    /** The message of a route that refuses. */
    static String refused(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        Map<String, Object> answer = call(mvc, request);
        assertThat(answer.get("code")).isNotEqualTo(200);
        return (String) answer.get("message");
    }
}
