/*
 * Checks rules of the PostgreSQL workspace that broader workspace tests rely on: how a JDBC
 * DataSource is mapped to a workspace type, what createFeatureClass rejects, how transactions nest
 * and roll back, that a failed query does not spoil the connection, and how batch inserts escape
 * text. All tests share one database, created before the class and dropped after it. Each test
 * therefore uses its own table or schema names (roads, s1, aliased, tx, lakes, notes), so their
 * order does not matter.
 */
package com.garralin.adf.gis.geodb;

import com.alibaba.druid.pool.DruidDataSource;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.metadata.PgWorkspace;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules the PostGIS jobs rest on: which workspace a data source's URL gives, names and fields a
 * feature class needs, transactions, and the COPY text of batch inserts.
 */
class PgWorkspaceRulesTest {
    /**
     * The shared database name is set once in createDb and used by every test.
     */
    static String db;

    @BeforeAll
    static void createDb() throws Exception {
        db = TestDb.create("geodb_rules");
    }

    @AfterAll
    static void dropDb() throws Exception {
        TestDb.drop(db);
    }

    @Test
    void dataSourceUrlChoosesTheWorkspace() throws Exception {
        try (DruidDataSource ds = new DruidDataSource()) {
            ds.setUrl("jdbc:postgresql://" + TestDb.HOST + "/" + db);
            ds.setUsername(TestDb.USER);
            ds.setPassword(TestDb.PASSWORD);
            JdbcWorkspace ws = JdbcWorkspaceFactory.openWorkspace(ds);
            assertInstanceOf(PgWorkspace.class, ws);
            assertEquals(TestDb.HOST + "/" + db, ws.getUrl());
            ws.close();
        }

        // The second case needs no server: it builds a DataSource from proxies whose connection
        // reports a MySQL URL.
        AtomicBoolean closed = new AtomicBoolean();
        // Every metadata call other than getURL returns the string gis.
        DatabaseMetaData meta = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DatabaseMetaData.class},
                (p, m, a) -> m.getName().equals("getURL") ? "jdbc:mysql://127.0.0.1:3306/gis" : "gis");
        // The connection answers getMetaData with the proxy above, records close, and returns null
        // for every other call.
        Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
            if (m.getName().equals("close")) {
                closed.set(true);
            }
            return m.getName().equals("getMetaData") ? meta : null;
        });
        // Every DataSource method, getConnection included, returns that same connection.
        DataSource mysql = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DataSource.class}, (p, m, a) -> conn);
        // An unsupported URL is expected to fail with a message naming mysql. The connection
        // opened to inspect the URL is expected to be closed as well.
        RuntimeException e = assertThrows(RuntimeException.class, () -> JdbcWorkspaceFactory.openWorkspace(mysql));
        assertTrue(e.getMessage().contains("mysql"));
        assertTrue(closed.get());
    }

    @Test
    void featureClassNeedsValidNameOidAndShape() {
        IFeatureWorkspace ws = PgWorkspaceTest.open(db);
        try {
            IFields fields = PgWorkspaceTest.roadFields(SpatialReferenceSystemFunc.createSpatialReference(4326));
            // A name that starts with a digit is rejected as an argument error.
            assertThrows(IllegalArgumentException.class, () -> ws.createFeatureClass("1roads", fields, FeatureType.Point, "shape", null));
            ws.createFeatureClass("roads", fields, FeatureType.Point, "shape", null);
            // Creating roads a second time fails because the class already exists.
            assertThrows(RuntimeException.class, () -> ws.createFeatureClass("roads", fields, FeatureType.Point, "shape", null));
            IFields noOid = new Fields();
            // Every field except the OID one is copied, so roads2 is requested without an object
            // id column.
            fields.forEach(f -> {
                if (f.getFieldType() != FieldType.OID) {
                    noOid.addField(f);
                }
            });
            assertThrows(RuntimeException.class, () -> ws.createFeatureClass("roads2", noOid, FeatureType.Point, "shape", null));
            // The same fields fail when geom is named as the shape field instead of shape.
            assertThrows(RuntimeException.class, () -> ws.createFeatureClass("roads3", fields, FeatureType.Point, "geom", null));
            // Neither failed call leaves a table behind.
            assertFalse(ws.datasetExist("roads2"));
            assertFalse(ws.datasetExist("roads3"));
        } finally {
            ws.close();
        }
    }

    @Test
    void schemaQualifiedNamesAndAliasChanges() {
        IFeatureWorkspace ws = PgWorkspaceTest.open(db);
        try {
            ws.excuteSql("create schema s1");
            ws.excuteSql("create table s1.t1(v int)");
            // A schema-qualified name finds a table that raw SQL made outside the workspace.
            assertTrue(ws.datasetExist("s1.t1"));
            IFields fields = new Fields();
            fields.addField(new Field("id", "id", FieldType.OID));
            fields.addField(new Field("code", "code", FieldType.String, 20));
            ITable table = ws.createTable("aliased", fields);
            // Only the alias changes, to a non-ASCII one; the name, type and length stay as
            // created.
            assertTrue(table.alterField("code", new Field("code", "代码", FieldType.String, 20)));
        } finally {
            ws.close();
        }
    }

    @Test
    void transactionsDoNotNestAndRollBack() {
        IFeatureWorkspace ws = PgWorkspaceTest.open(db);
        try {
            ws.excuteSql("create table tx(v int)");
            // Rolling back when no transaction is open throws.
            assertThrows(RuntimeException.class, ws::rollbackTransaction);
            ws.beginTransaction();
            assertTrue(ws.getInTransaction());
            assertThrows(RuntimeException.class, ws::beginTransaction);
            ws.excuteSql("insert into tx values (?)", 1);
            ws.rollbackTransaction();
            assertFalse(ws.getInTransaction());
            // The rolled-back insert leaves tx empty, so count(*) gives 0.
            assertEquals(0L, ((Number) ws.queryScalar("select count(*) from tx")).longValue());
            ws.beginTransaction();
            ws.excuteSql("insert into tx values (?)", 2);
            ws.commitTransaction();
            // Only the committed 2 is in tx, so the single row read gives 2. A lookup for 3
            // matches no row, which queryOne reports as null.
            assertEquals(2, ((Number) ws.queryScalar("select v from tx")).intValue());
            assertNull(ws.queryOne("select v from tx where v = ?", 3));
        } finally {
            ws.close();
        }
    }

    @Test
    void failedSearchLeavesTheWorkspaceUsable() {
        IFeatureWorkspace ws = PgWorkspaceTest.open(db);
        try {
            IFeatureClass fc = ws.createFeatureClass("lakes", PgWorkspaceTest.roadFields(SpatialReferenceSystemFunc.createSpatialReference(4326)),
                    FeatureType.Point, "shape", null);
            QueryFilter filter = new QueryFilter();
            filter.setWhereClause("lanes = 'two'");
            // The where clause is expected to fail on the server. PostgreSQL refuses further
            // statements in an aborted transaction, so the count that follows succeeds only if the
            // workspace recovered.
            assertThrows(Exception.class, () -> fc.searchRow(filter));
            assertEquals(0L, ((Number) ws.queryScalar("select count(*) from lakes")).longValue());
        } finally {
            ws.close();
        }
    }

    @Test
    void batchInsertEscapesCopyText() {
        IFeatureWorkspace ws = PgWorkspaceTest.open(db);
        try {
            IFeatureClass fc = ws.createFeatureClass("notes", PgWorkspaceTest.roadFields(SpatialReferenceSystemFunc.createSpatialReference(4326)),
                    FeatureType.Point, "shape", null);
            // The text holds a tab, a newline, a backslash and a carriage return, which are the
            // characters that COPY's text format treats as special.
            String text = "a\tb\nc\\d\re";
            IFeatureCursor cursor = fc.batchInsertFeature();
            IFeature f = fc.createFeature();
            f.setGeometry(GeometryFunc.createGeometry("POINT(1 2)"));
            f.setValue("name", text);
            f.setValue("lanes", 1);
            cursor.insertFeature(f);
            // A feature with neither geometry nor name is expected back with both values null, not
            // empty.
            IFeature empty = fc.createFeature();
            empty.setValue("lanes", 2);
            cursor.insertFeature(empty);
            cursor.release();

            QueryFilter filter = new QueryFilter();
            // Ordering by lanes puts the feature with lanes 1 first and the empty feature second.
            filter.setPostfixClause(" order by lanes");
            ICursor rows = fc.searchRow(filter);
            IRow first = rows.nextRow();
            IRow second = rows.nextRow();
            rows.release();
            assertEquals(text, first.getValue("name"));
            assertNull(second.getValue("name"));
            assertNull(second.getValue("shape"));
        } finally {
            ws.close();
        }
    }
}
