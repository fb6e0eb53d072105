/*
 * Exercises the tenant interceptor on a real PostgreSQL database, where a probe table exists both
 * in public and in a tenant schema, each with one distinguishing row. Each test builds a fresh
 * MyBatis configuration with two mappers that run identical SQL, registers only ProbeDao's table
 * with the config, and installs the interceptor. With tenancy on, ProbeDao reads the thread user's
 * tenant schema while OtherDao stays on public. An empty tenant key falls back to public, and
 * having no user on the thread ends in a 401. qualifyTables is also called directly to pin down
 * which table references get the schema prefix.
 */
package com.garralin.adf.dms.config.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.mockito.Mockito.mock;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Tenant tables: with tenancy on, the statements of a registered mapper read the tables of the
 * user's tenant schema. Runs against the PostgreSQL database that scripts/services.sh starts.
 */
class MybatisInterceptorConfigTest {

    /**
     * Registered through config.addMapper in setUp, so its table references are rewritten.
     */
    interface ProbeDao {
        @Select("select name from cfgtest_probe")
        List<String> names();
    }

    /**
     * Runs the same SQL as ProbeDao but is never registered, which shows that rewriting is decided
     * per mapper, not per table name.
     */
    interface OtherDao {
        @Select("select name from cfgtest_probe")
        List<String> names();
    }

    private static PGSimpleDataSource dataSource;
    private SqlSessionFactory sqlSessionFactory;
    private UserRightProperties rights;
    private MybatisInterceptorConfig config;

    @BeforeAll
    static void createTables() throws Exception {
        dataSource = new PGSimpleDataSource();
        // The JDBC URL can be overridden through the adf.test.db.url system property.
        dataSource.setUrl(System.getProperty("adf.test.db.url", "jdbc:postgresql://127.0.0.1:5432/adf"));
        dataSource.setUser("adf");
        dataSource.setPassword("adf");
        // Leftovers from an earlier run are dropped before the tables are created, so every run
        // starts with 'public' in the public table and 'tenant' in the tenant table.
        execute("drop schema if exists cfgtest_tenant cascade", "drop table if exists public.cfgtest_probe",
                "create table public.cfgtest_probe(name text)", "insert into public.cfgtest_probe values ('public')",
                "create schema cfgtest_tenant", "create table cfgtest_tenant.cfgtest_probe(name text)",
                "insert into cfgtest_tenant.cfgtest_probe values ('tenant')");
    }

    @AfterAll
    static void dropTables() throws Exception {
        execute("drop schema if exists cfgtest_tenant cascade", "drop table if exists public.cfgtest_probe");
    }

    @BeforeEach
    void setUp() {
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        configuration.addMapper(ProbeDao.class);
        configuration.addMapper(OtherDao.class);
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);

        rights = new UserRightProperties();
        config = new MybatisInterceptorConfig();
        // The factories are handed over as an ObjectProvider taken from a static bean factory that
        // holds only this test's factory.
        ReflectionTestUtils.setField(config, "sqlSessionFactories",
                new StaticListableBeanFactory(Collections.singletonMap("sqlSessionFactory", sqlSessionFactory)).getBeanProvider(SqlSessionFactory.class));
        ReflectionTestUtils.setField(config, "userRightProperties", rights);
        LoginUserHelper loginUserHelper = new LoginUserHelper();
        // The login user service is a mock; the current user is put on the thread through
        // ThreadLocalUtil instead.
        ReflectionTestUtils.setField(loginUserHelper, "loginUserService", mock(LoginUserService.class));
        ReflectionTestUtils.setField(config, "loginUserHelper", loginUserHelper);
        config.addMapper(ProbeDao.class.getName(), "cfgtest_probe");
        // Installing the interceptor twice must still leave a single interceptor in the
        // configuration, as the first test asserts.
        config.addSqlInterceptor();
        config.addSqlInterceptor();
    }

    @AfterEach
    void tearDown() {
        // The user lives in a ThreadLocal and would otherwise carry over into the next test on the
        // same thread.
        ThreadLocalUtil.removeUser();
    }

    @Test
    void registeredMappersReadTheTablesOfTheUsersTenant() {
        // With a new UserRightProperties, tenancy is off here, so the SQL runs unchanged and reads
        // public.
        assertThat(sqlSessionFactory.getConfiguration().getInterceptors()).hasSize(1);
        assertThat(names(ProbeDao.class)).containsExactly("public");

        rights.setTenantEnabled(true);
        ThreadLocalUtil.addCurrentUser(user("cfgtest_tenant"));
        assertThat(names(ProbeDao.class)).containsExactly("tenant");
        assertThat(names(OtherDao.class)).containsExactly("public");

        // An empty tenant key leaves the SQL unqualified, so the public table is read again.
        ThreadLocalUtil.addCurrentUser(user(""));
        assertThat(names(ProbeDao.class)).containsExactly("public");
    }

    @Test
    void tenancyWithoutAUserIsRefused() {
        rights.setTenantEnabled(true);
        Throwable refusal = catchThrowable(() -> names(ProbeDao.class));
        // The refusal arrives wrapped in other exceptions, so the assertions look at the root
        // cause and its 401 status.
        assertThat(refusal).hasRootCauseInstanceOf(HttpClientErrorException.class);
        assertThat(((HttpClientErrorException) NestedExceptionUtils.getRootCause(refusal)).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void onlyBareNamesOfRegisteredTablesAreQualified() {
        // The SQL mixes an alias, an already schema-qualified reference, a quoted name, an
        // upper-case name and a longer name that shares the prefix.
        String sql = "select p.name, public.cfgtest_probe.name from cfgtest_probe p join \"cfgtest_probe\" q on 1=1"
                + " join CFGTEST_PROBE r on 1=1, cfgtest_probe_log l";
        // Only the bare lower-case and upper-case references get the schema, and the upper-case
        // one comes back in lower case. The schema is written as a quoted identifier with its
        // inner quote doubled, so t"1 becomes "t""1". Quoted, qualified and longer names stay as
        // they are.
        assertThat(config.qualifyTables(ProbeDao.class.getName(), sql, "t\"1"))
                .isEqualTo("select p.name, public.cfgtest_probe.name from \"t\"\"1\".cfgtest_probe p join \"cfgtest_probe\" q on 1=1"
                        + " join \"t\"\"1\".cfgtest_probe r on 1=1, cfgtest_probe_log l");
        // OtherDao is not registered, so the same SQL comes back untouched.
        assertThat(config.qualifyTables(OtherDao.class.getName(), sql, "t1")).isEqualTo(sql);
    }

    private List<String> names(Class<?> dao) {
        try (SqlSession session = sqlSessionFactory.openSession()) {
            // Each call opens a new session and closes it through try-with-resources.
            return dao == ProbeDao.class ? session.getMapper(ProbeDao.class).names() : session.getMapper(OtherDao.class).names();
        }
    }

    /**
     * Builds a minimal user whose tenant key selects the schema.
     */
    private static LoginUserInfo user(String tenantKey) {
        LoginUserInfo user = new LoginUserInfo();
        user.setUserId("u1");
        user.setTenantKey(tenantKey);
        return user;
    }

    private static void execute(String... statements) throws Exception {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }
}
