/*
 * Boots the whole program on a random port against its PostgreSQL database and checks the start
 * from outside. The checks cover the PostGIS extension, the version route, the applied migration
 * scripts, the registered SQL interceptor, a route over migrated tables, and a MyBatis statement
 * behind every method of the parts' DAO mappers. All three tests use the injected REST client,
 * data source and session factory of one Spring context, and none depends on another having run
 * first.
 */
package com.garralin.adf.dms.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import javax.sql.DataSource;

import org.apache.ibatis.session.Configuration;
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
        // postgis_lib_version() exists only where the PostGIS extension is installed, so a plain
        // PostgreSQL database fails here before any route is tried.
        assertThat(new JdbcTemplate(dataSource).queryForObject("select postgis_lib_version()", String.class)).isNotBlank();

        @SuppressWarnings("unchecked")
        Map<String, String> body = rest.getForObject("/adfVersion", Map.class);
        assertThat(body.get("version")).isEqualTo("1.0.0");
        // buildTime must be a four-digit year, then two-digit month and day, one space, and
        // two-digit hour, minute and second; a date alone or a 'T' separator fails the pattern.
        assertThat(body.get("buildTime")).matches(Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertThat(body.get("os")).isNotBlank();
    }

    @Test
    void postConstructWorkIsDoneAtStart() {
        // Flyway: the parts' scripts stand applied in t_adf_history
        List<String> applied = new JdbcTemplate(dataSource).queryForList(
                "select version from t_adf_history where success", String.class);
        // Only rows marked successful count, so a script that was recorded as failed still makes
        // this assertion fail.
        assertThat(applied).contains("20230711.2.1", "20230711.3.1", "20230711.5.1", "20230711.6.1", "20230711.7.1");

        // the SQL interceptor of MybatisInterceptorConfig sits on the MyBatis session factory
        assertThat(sqlSessionFactory.getConfiguration().getInterceptors())
                .anyMatch(i -> i.getClass().getName().endsWith("TenantTableInterceptor"));

        // a route over a table of the migrated schema answers
        Map<?, ?> tree = rest.getForObject("/chart/report/tree", Map.class);
        // The 200 checked here is the code field of the JSON answer, not the HTTP status.
        assertThat(tree.get("code")).isEqualTo(200);
    }

    @Test
    void everyMethodOfABuiltDaoHasAStatement() {
        // the DAO mappers of the parts (MapperScan com.garralin.adf.dms.*.dao) and their mapper XML
        Configuration configuration = sqlSessionFactory.getConfiguration();
        TreeSet<String> missing = new TreeSet<>();
        int daos = 0;
        for (Class<?> dao : configuration.getMapperRegistry().getMappers()) {
            // Only mappers in a package of the form com.garralin.adf.dms.<word>.dao are checked;
            // other mappers in the same registry are skipped.
            if (!dao.getName().matches("com\\.garralin\\.adf\\.dms\\.\\w+\\.dao\\..*")) {
                continue;
            }
            daos++;
            for (Method method : dao.getMethods()) {
                // Default interface methods run Java code and need no statement; statements are
                // looked up by mapper name plus method name, so overloads share one id.
                if (!method.isDefault() && !configuration.hasStatement(dao.getName() + "." + method.getName())) {
                    missing.add(dao.getSimpleName() + "." + method.getName());
                }
            }
        }
        // Requiring more than 55 DAOs guards against a mapper scan that registers none, which
        // would leave missing empty and let the last check pass.
        assertThat(daos).isGreaterThan(55);
        assertThat(missing).as("DAO methods without a mapper statement").isEmpty();
    }
}
