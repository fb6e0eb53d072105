/*
 * Configures the PostgreSQL workspace for GaussDB: it names the GaussDB JDBC driver, builds
 * jdbc:gaussdb URLs, adds GaussDB's own system schemas and hands bulk inserts to
 * GaussDBInsertCursorBatch. Geometry values are sent as the GaussDB driver's PGobject so that
 * driver can bind them.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.util.HexStrUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.postgresql.GaussDBInsertCursorBatch;
import com.huawei.gaussdb.jdbc.util.PGobject;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.util.Map;

public class GaussDbWorkspace extends PgWorkspace {
    public GaussDbWorkspace(IWorkspaceFactory workspaceFactory, String url, String userName, String password, Map options) {
        super(workspaceFactory, url, userName, password, options);
        addReservedSchemas();
    }

    public GaussDbWorkspace(IWorkspaceFactory workspaceFactory, Connection connection, String url, String userName, Map options) {
        super(workspaceFactory, connection, url, userName, options);
        addReservedSchemas();
    }

    /**
     * Called from both constructors after super(...) has run, so the inherited systemSchemas
     * collection already exists and gains these GaussDB schema names whichever way the workspace
     * is built.
     */
    private void addReservedSchemas() {
        systemSchemas.add("dbe_perf");
        systemSchemas.add("dbe_pldebugger");
        systemSchemas.add("dbe_pldeveloper");
        systemSchemas.add("dbe_sql_util");
    }

    @Override
    public String getDriverClassName() {
        return "com.huawei.gaussdb.jdbc.Driver";
    }

    @Override
    public String getJdbcUrl() {
        String jdbcUrl = "jdbc:gaussdb://" + url;
        if (options != null && options.size() > 0) {
            String temp;
            if (jdbcUrl.contains("?")) temp = jdbcUrl + "&";
            else temp = jdbcUrl + "?";
            jdbcUrl = temp + getConnectOptionsStr();
        }
        return jdbcUrl;
    }

    @Override
    public IFeatureWorkspace clone() {
        // Builds a new workspace through the same factory from the stored url, user, password and
        // options instead of copying this object's fields.
        return workspaceFactory.openWorkspace(url, userName, password, options);
    }

    @Override
    protected ICursor createInsertCursor(ITable table) {
        return new GaussDBInsertCursorBatch(this, table);
    }

    @SneakyThrows
    @Override
    protected Object toPgGeometry(IGeometry g, int srid) {
        // A null or empty geometry becomes SQL NULL. Any other geometry is encoded as EWKB with
        // the given SRID, hex-encoded and wrapped as a "geometry"-typed PGobject so the server
        // parses it as a geometry value.
        if (g == null || g.isEmpty()) return null;

        PGobject pgObject = new PGobject();
        pgObject.setType("geometry");
        pgObject.setValue(HexStrUtil.bytesToHexStr(g.toEWkb(srid)));
        return pgObject;
    }
}
