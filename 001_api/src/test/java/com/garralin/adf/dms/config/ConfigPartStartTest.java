/*
 * Boots the whole application on a random port and checks that the common and config parts come
 * up: the cache setup, properties bound from configuration, the MyBatis mappers and type handlers,
 * the HTTP routes, and the upload extension check. All three tests share one Spring context
 * through the autowired fields and do not depend on each other's order. The upload test sends real
 * multipart requests through TestRestTemplate to the running server rather than calling the
 * controller directly.
 */
package com.garralin.adf.dms.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.garralin.adf.dms.api.AdfApplication;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.typehandler.JsonTextToMapTypeHandler;
import com.garralin.adf.dms.common.typehandler.ShortToBooleanTypeHandler;
import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;
import com.garralin.adf.dms.config.dao.CmAttachmentDao;
import com.garralin.adf.dms.config.dao.CmMetaTemplateDao;
import com.garralin.adf.dms.config.dao.DmDictionaryDao;
import com.garralin.adf.dms.config.dao.SysLogDao;
import com.garralin.adf.dms.config.dao.SysParamDao;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.config.properties.FilePathConfig;
import com.garralin.adf.dms.config.properties.MaterialProperties;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.config.service.SysParamsService;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.BeanFactoryCacheOperationSourceAdvisor;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The program starts with the common and config parts, their beans, DAO mappers, routes and upload check. */
@SpringBootTest(classes = AdfApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConfigPartStartTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private SqlSessionFactory sqlSessionFactory;
    /**
     * The qualifier picks the MVC mapping bean by name, so injection does not depend on how many
     * beans of this type the context holds.
     */
    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping handlerMapping;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void configBeansStandAtStart() {
        // caches: a cache manager, the key generator the @Cacheable services name, and the cache advice on them
        assertThat(context.getBeansOfType(CacheManager.class)).isNotEmpty();
        assertThat(context.containsBean("customKeyGenerator")).isTrue();
        for (Object service : new Object[]{context.getBean(DictionaryService.class), context.getBean(SysParamsService.class)}) {
            // The cast to Advised only succeeds when the service is an AOP proxy, so a service
            // without caching advice fails here with a ClassCastException before the advisor check
            // runs.
            assertThat(((Advised) service).getAdvisors()).anyMatch(a -> a instanceof BeanFactoryCacheOperationSourceAdvisor);
        }

        // properties bound from application.yml, and the upload path handed to UploadPathConfig
        assertThat(context.getBean(DefaultCoordSchemeProperties.class).getSrid()).isEqualTo(4490);
        assertThat(context.getBean(UserRightProperties.class).getTenantEnabled()).isFalse();
        assertThat(context.getBean(MaterialProperties.class).getFile_path()).isEqualTo("material");
        assertThat(context.getBean(FilePathConfig.class)).isNotNull();
        // Only the last path segment is compared, so the check holds whatever base directory the
        // upload path is resolved against.
        assertThat(UploadPathConfig.getUploadPath().getFileName().toString()).isEqualTo("upload");

        // MyBatis: the interceptor config, the DAO mappers of the config package and the type handlers
        assertThat(context.getBean(MybatisInterceptorConfig.class)).isNotNull();
        Configuration configuration = sqlSessionFactory.getConfiguration();
        for (Class<?> dao : new Class<?>[]{CmAttachmentDao.class, CmMetaTemplateDao.class, DmDictionaryDao.class, SysLogDao.class, SysParamDao.class}) {
            assertThat(configuration.hasMapper(dao)).as(dao.getSimpleName()).isTrue();
            assertThat(context.getBean(dao)).isNotNull();
        }
        // getMappingTypeHandler looks up the registered handler instance by its class and returns
        // null when none was registered.
        assertThat(configuration.getTypeHandlerRegistry().getMappingTypeHandler(ShortToBooleanTypeHandler.class)).isNotNull();
        assertThat(configuration.getTypeHandlerRegistry().getMappingTypeHandler(JsonTextToMapTypeHandler.class)).isNotNull();
    }

    @Test
    void configRoutesAreMapped() {
        // One RequestMappingInfo can carry several patterns, so they are flattened into one set
        // and each expected path is found whichever handler method declares it.
        Set<String> patterns = handlerMapping.getHandlerMethods().keySet().stream()
                .map(RequestMappingInfo::getPatternValues).flatMap(Set::stream).collect(Collectors.toSet());
        assertThat(patterns).contains(
                "/attachment/upload", "/config/basemap/listScheme", "/config/base/map/list",
                "/config/color/manage/scheme/list", "/config/dictionary/list", "/drawScheme/list",
                "/front/scheme/list", "/config/geotemplate/list", "/material/types", "/metadata/detail",
                "/config/meta/template/list", "/config/sys/param/list", "/config/syslog/list");
    }

    @Test
    void uploadCheckRejectsAForbiddenExtension() {
        // A forbidden extension must be refused both by the HTTP status and by the code in the
        // JSON body, and the message must begin with the file name in brackets.
        ResponseEntity<Map> rejected = upload("tool.exe");
        assertThat(rejected.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(rejected.getBody().get("code")).isEqualTo(403);
        assertThat((String) rejected.getBody().get("message")).startsWith("[tool.exe]");

        // an allowed extension passes the check and reaches the attachment service
        ResponseEntity<Map> passed = upload("report.pdf");
        // Only the absence of 403 is asserted, so this holds whatever the attachment service
        // itself answers for the stored file.
        assertThat(passed.getStatusCode()).isNotEqualTo(HttpStatus.FORBIDDEN);
        assertThat(passed.getBody().get("code")).isNotEqualTo(403);
    }

    private ResponseEntity<Map> upload(String fileName) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("relatedType", "meta");
        body.add("relatedId", "1");
        // The multipart writer takes a part's filename from getFilename, which is null for a plain
        // ByteArrayResource. The override makes the part a named file whose extension the
        // server-side check can read.
        body.add("files", new ByteArrayResource("content".getBytes()) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The relative URL is resolved by TestRestTemplate against the random port, and the body
        // is read as a raw Map so the code and message fields can be checked.
        return rest.postForEntity("/attachment/upload", new HttpEntity<>(body, headers), Map.class);
    }
}
