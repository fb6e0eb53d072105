/*
 * Configures the PostgreSQL workspace for Highgo servers: it names the Highgo driver, builds
 * jdbc:highgo URLs, creates HighgoInsertCursorBatch for bulk loading and binds geometries as
 * Highgo's own PGobject. getJdbcUrl always adds the POSTGIS_DATATYPES mapping ahead of any user
 * options, so geometry, geography, box2d and box3d columns are read through the same PGobject
 * class that toPgGeometry writes.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.util.HexStrUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.highgo.jdbc.util.PGobject;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.util.Map;

public class HighgoWorkspace extends PgWorkspace {
    public HighgoWorkspace(IWorkspaceFactory workspaceFactory, String url, String userName, String password, Map options) {
        super(workspaceFactory, url, userName, password, options);
    }

    public HighgoWorkspace(IWorkspaceFactory workspaceFactory, Connection connection, String url, String userName, Map options) {
        super(workspaceFactory, connection, url, userName, options);
    }

    @Override
    public String getDriverClassName() {
        return "com.highgo.jdbc.Driver";
    }

    /**
     * The Highgo driver also reads org/postgresql/driverconfig.properties, which the PostGIS jar
     * ships for the PostgreSQL driver; its datatype classes extend the PostgreSQL driver's PGobject
     * and would fail Highgo connections, so Highgo's own PGobject takes these types.
     */
    private static final String POSTGIS_DATATYPES = "datatype.geometry=com.highgo.jdbc.util.PGobject"
            + "&datatype.geography=com.highgo.jdbc.util.PGobject&datatype.box3d=com.highgo.jdbc.util.PGobject"
            + "&datatype.box2d=com.highgo.jdbc.util.PGobject";

    @Override
    public String getJdbcUrl() {
        String jdbcUrl = "jdbc:highgo://" + url + (url.contains("?") ? "&" : "?") + POSTGIS_DATATYPES;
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
        // Builds a new workspace through the stored factory from url, user, password and options
        // instead of copying this object's fields.
        return workspaceFactory.openWorkspace(url, userName, password, options);
    }

    @Override
    protected ICursor createInsertCursor(ITable table) {
        // Bulk inserts go through HighgoInsertCursorBatch, whose flush loads rows with COPY.
        return new HighgoInsertCursorBatch(this, table);
    }

    @SneakyThrows
    @Override
    protected Object toPgGeometry(IGeometry g, int srid) {
        // A null or empty geometry becomes SQL NULL. Any other geometry is sent as hex-encoded
        // EWKB carrying the SRID, in a "geometry"-typed Highgo PGobject.
        if (g == null || g.isEmpty()) return null;

        PGobject pgObject = new PGobject();
        pgObject.setType("geometry");
        pgObject.setValue(HexStrUtil.bytesToHexStr(g.toEWkb(srid)));
        return pgObject;
    }
}
