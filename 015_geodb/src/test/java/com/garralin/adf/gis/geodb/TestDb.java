/*
 * Creates and drops uniquely named PostGIS databases for tests. Each exec opens its own JDBC
 * connection with the fixed superuser credentials, runs one statement and closes the connection.
 * Create and drop connect to the "postgres" database, because the target database either does not
 * exist yet or cannot be dropped while connected to it.
 */
package com.garralin.adf.gis.geodb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Throw-away databases and roles on the PostgreSQL 15 + PostGIS that scripts/services.sh starts
 * (127.0.0.1:5432, superuser adf/adf).
 */
public final class TestDb {
    public static final String HOST = "127.0.0.1:5432";
    public static final String USER = "adf";
    public static final String PASSWORD = "adf";

    private TestDb() {
    }

    /**
     * Creates a database with the postgis extension and returns its name.
     */
    public static String create(String prefix) throws SQLException {
        // Appends the first 8 hex characters of a random UUID with its dashes removed, for example
        // "geodb_pg_" plus 8 characters; the name is double-quoted in the SQL.
        String name = prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        exec("postgres", "CREATE DATABASE \"" + name + "\"");
        exec(name, "CREATE EXTENSION IF NOT EXISTS postgis");
        return name;
    }

    public static void drop(String name) throws SQLException {
        // WITH (FORCE) ends any sessions still open on the database, so the drop is not blocked by
        // a connection a test left behind.
        exec("postgres", "DROP DATABASE IF EXISTS \"" + name + "\" WITH (FORCE)");
    }

    /**
     * Try-with-resources closes the statement and connection after each call, even when execute
     * throws.
     */
    public static void exec(String database, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + "/" + database, USER, PASSWORD);
             Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
