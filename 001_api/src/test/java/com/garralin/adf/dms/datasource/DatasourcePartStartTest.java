/*
 * Starts the whole application on a random port with no licence configured, then checks what the
 * datasource part puts in place at start. It looks up the beans and the registered request
 * patterns, sends one real HTTP call that the licence gate refuses, and sends one to the geometry
 * projection route, which answers with a result.
 */
package com.garralin.adf.dms.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import com.garralin.adf.dms.api.AdfApplication;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The program starts with the datasource part, its routes, its executors and its licence gate. */
@SpringBootTest(classes = AdfApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DatasourcePartStartTest {

    @Autowired
    private ApplicationContext context;
    /**
     * The qualifier picks the MVC handler mapping by bean name, because more than one
     * RequestMappingHandlerMapping bean may exist.
     */
    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping handlerMapping;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void datasourceBeansAndRoutesStandAtStart() {
        assertThat(context.getBean(GeoServerEngineService.class)).isNotNull();
        // Each of the three executor bean names must resolve to a ThreadPoolTaskExecutor.
        for (String name : new String[]{"threadPoolTaskExecutorData", "threadPoolTaskExecutor", "applicationTaskExecutor"}) {
            assertThat(context.getBean(name)).isInstanceOf(ThreadPoolTaskExecutor.class);
        }
        // Every pattern of every handler method is flattened into one set, so contains checks a
        // sample of routes from the datasource, util and config parts at once.
        Set<String> patterns = handlerMapping.getHandlerMethods().keySet().stream()
                .map(RequestMappingInfo::getPatternValues).flatMap(Set::stream).collect(Collectors.toSet());
        assertThat(patterns).contains("/datasource/list", "/datasource/filestorage/file/list",
                "/datasource/geodb/list", "/util/map/number", "/datasource/util/shpgeometry",
                "/config/district/list", "/config/district/hot/list", "/config/file/model/list");
    }

    @Test
    void datasourceManagerAnswersTheLicenceRefusal() {
        // The request goes over real HTTP through TestRestTemplate, so the licence gate runs just
        // as it does for a client, and without a licence it answers a non-200 code with the 64001
        // message.
        Map<?, ?> body = rest.getForObject("/datasource/list", Map.class);
        assertThat(body.get("code")).isNotEqualTo(200);
        assertThat((String) body.get("message")).isEqualTo("License check 64001 failed");
    }

    @Test
    void geometryProjectionAnswersFromTheProgram() {
        // The point is projected from 4326 to 3857: x = 116 × 20037508.34 / 180 ≈ 12913060.93, and
        // y for latitude 40 is about 4865942, which the assertions check by prefix.
        Map<?, ?> body = rest.postForObject("/datasource/util/geometry/project",
                Map.of("wkts", List.of("POINT (116 40)"), "srcSrid", 4326, "targetSrid", 3857), Map.class);
        String wkt = ((List<?>) body.get("data")).get(0).toString();
        assertThat(wkt).startsWith("POINT (12913060.93").contains(" 4865942.");
    }
}
