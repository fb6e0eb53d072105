/*
 * Base class of the catalog tests: it makes sure the test database exists and puts a user in place
 * for each test. The static block runs once, when the class is loaded, before any test of a
 * subclass starts. login binds a mock request carrying the user headers to the current thread, and
 * logout clears it after every test. unique gives names that differ between runs, which matters
 * because the database and its rows are kept between runs.
 */
package com.garralin.adf.dms.catalog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Runs on the database adf_catalog_test of the PostgreSQL that scripts/services.sh starts; the
 * tables come from the part's Flyway scripts. Each test works as a user given by request headers.
 */
@SpringBootTest(classes = CatalogTestApplication.class)
public abstract class CatalogTestBase {

    static {
        // Connects to the server's adf database, because the test database may not exist yet.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/adf", "adf", "adf");
             ResultSet exists = connection.createStatement().executeQuery("select 1 from pg_database where datname = 'adf_catalog_test'")) {
            // The database is created only when absent, so later runs reuse it together with the
            // rows earlier runs left.
            if (!exists.next()) {
                connection.createStatement().execute("create database adf_catalog_test");
            }
        } catch (Exception e) {
            // Any failure stops the test class with a message saying the database server must be
            // running.
            throw new IllegalStateException("PostgreSQL on 127.0.0.1:5432 (scripts/services.sh) is needed", e);
        }
    }

    /**
     * userid and username both take the given id, so login("u1") makes both headers u1.
     */
    protected void login(String userId, String... role) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("userid", userId);
        request.addHeader("username", userId);
        if (role.length > 0) {
            // Several roles are joined into one header, for example "r1,r2". With none, no role
            // header is sent.
            request.addHeader("role", String.join(",", role));
        }
        // Services that read the current request on this thread now see this user.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    protected String unique(String name) {
        // Appends the current nanosecond counter, for example "catalog-123456789", so names left
        // in the kept database do not clash.
        return name + "-" + System.nanoTime();
    }

    @AfterEach
    void logout() {
        RequestContextHolder.resetRequestAttributes();
    }
}
