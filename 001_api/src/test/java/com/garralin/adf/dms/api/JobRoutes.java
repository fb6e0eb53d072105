/*
 * Sends MockMvc requests to the program's routes and unpacks the JSON envelope of code, message
 * and data into maps. The json helpers attach a body, and call performs the request and parses the
 * answer. ok and refused build on call to assert success or refusal. One shared ObjectMapper both
 * writes request bodies and reads answers.
 */
package com.garralin.adf.dms.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Calls of the program's routes that answer {"code":..,"message":..,"data":..}, shared by the job tests. */
public final class JobRoutes {

    public static final ObjectMapper JSON = new ObjectMapper();

    private JobRoutes() {
    }

    /**
     * Appends the first ten hex characters of a dash-free random UUID, e.g. unique("cat") gives
     * "cat" plus ten characters, so names stay distinct on a database shared by all tests.
     */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    public static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
    }

    /** A body that is JSON text already. */
    public static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> call(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        // The body is read as UTF-8 because refusal messages may hold non-ASCII text; Jackson then
        // maps JSON numbers to Integer, Long or Double, which is why tests compare with 200, 3 or
        // 7.0.
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.readValue(body, Map.class);
    }

    /** The data of a route that answers code 200. */
    public static Object ok(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        Map<String, Object> answer = call(mvc, request);
        // The route's message becomes the assertion description, so a failed ok shows the server's
        // reason.
        assertThat(answer.get("code")).as(String.valueOf(answer.get("message"))).isEqualTo(200);
        return answer.get("data");
    }

    /** The message of a route that refuses. */
    public static String refused(MockMvc mvc, MockHttpServletRequestBuilder request) throws Exception {
        Map<String, Object> answer = call(mvc, request);
        // Only a code other than 200 is required; callers compare the returned message themselves.
        assertThat(answer.get("code")).isNotEqualTo(200);
        return (String) answer.get("message");
    }
}
