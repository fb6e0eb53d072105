package com.garralin.adf.dms.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.regex.Pattern;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** The program starts against its PostgreSQL database and answers its routes. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdfApplicationTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private DataSource dataSource;

    @Test
    void startsOnPostgisAndAnswersVersion() {
        assertThat(new JdbcTemplate(dataSource).queryForObject("select postgis_lib_version()", String.class)).isNotBlank();

        @SuppressWarnings("unchecked")
        Map<String, String> body = rest.getForObject("/adfVersion", Map.class);
        assertThat(body.get("version")).isEqualTo("1.0.0");
        assertThat(body.get("buildTime")).matches(Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertThat(body.get("os")).isNotBlank();
    }
}
