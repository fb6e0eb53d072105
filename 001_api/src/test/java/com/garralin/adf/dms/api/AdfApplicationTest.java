package com.garralin.adf.dms.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** The program starts against its PostgreSQL database with every part and answers its routes. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdfApplicationTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Test
    void startsOnPostgisAndAnswersVersion() {
        assertThat(new JdbcTemplate(dataSource).queryForObject("select postgis_lib_version()", String.class)).isNotBlank();

        @SuppressWarnings("unchecked")
        Map<String, String> body = rest.getForObject("/adfVersion", Map.class);
        assertThat(body.get("version")).isEqualTo("1.0.0");
        assertThat(body.get("buildTime")).matches(Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertThat(body.get("os")).isNotBlank();
    }

    @Test
    void postConstructWorkIsDoneAtStart() {
        // Flyway: the parts' scripts stand applied in t_adf_history
        List<String> applied = new JdbcTemplate(dataSource).queryForList(
                "select version from t_adf_history where success", String.class);
        assertThat(applied).contains("20230711.2.1", "20230711.3.1", "20230711.7.1");

        // the SQL interceptor of MybatisInterceptorConfig sits on the MyBatis session factory
        assertThat(sqlSessionFactory.getConfiguration().getInterceptors())
                .anyMatch(i -> i.getClass().getName().endsWith("TenantTableInterceptor"));

        // a route over a table of the migrated schema answers
        Map<?, ?> tree = rest.getForObject("/chart/report/tree", Map.class);
        assertThat(tree.get("code")).isEqualTo(200);
    }
}
