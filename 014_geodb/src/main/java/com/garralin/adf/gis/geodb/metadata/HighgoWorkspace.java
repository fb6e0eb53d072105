/*
 * Adapts the shared aq workspace to the Highgo JDBC driver. It supplies the driver class name and
 * a jdbc:highgo URL with the connect options appended. Bulk inserts go to HighgoInsertCursor,
 * which streams buffered rows through the driver's COPY support, and geometries become the
 * driver's PGobject holding hex EWKB. The constructors only pass through to aq. The insert cursor
 * casts the connection to the Highgo BaseConnection, so a connection given to the second
 * constructor must come from that driver.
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

public class HighgoWorkspace extends aq {

    public HighgoWorkspace(IWorkspaceFactory workspaceFactory, String url, String userName, String password, Map<String, String> options) {
        super(workspaceFactory, url, userName, password, options);
    }

    public HighgoWorkspace(IWorkspaceFactory workspaceFactory, Connection connection, String url, String userName, Map<String, String> options) {
        super(workspaceFactory, connection, url, userName, options);
    }

    @Override
    public String getDriverClassName() {
        return "com.highgo.jdbc.Driver";
    }

    @Override
    public String getJdbcUrl() {
        String producerUrl = "jdbc:highgo://" + this.url;
        // With null or empty options the result is only the prefix plus url, with no separator
        // added.
        if (this.options != null && this.options.size() > 0) {
            if (producerUrl.contains("?")) {
                producerUrl = producerUrl + "&";
            } else {
                producerUrl = producerUrl + "?";
            }

            producerUrl = producerUrl + getConnectOptionsStr();
        }
        return producerUrl;
    }

    /**
     * Opens a new workspace through the factory with the stored password, not the connection this
     * workspace holds.
     */
    @Override
    public IFeatureWorkspace clone() {
        return this.workspaceFactory.openWorkspace(this.url, this.userName, this.password, this.options);
    }

    @Override
    protected ICursor b(ITable table) {
        // Each call gives a new cursor bound to this workspace and table.
        return new HighgoInsertCursor(this, table);
    }

    @Override
    @SneakyThrows
    protected Object a(IGeometry geometry, int srid) {
        // Null or empty geometries map to null instead of an object.
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        PGobject geometryObj = new PGobject();
        geometryObj.setType("geometry");
        // The srid goes into the EWKB bytes, whose hex text becomes the geometry-typed value.
        geometryObj.setValue(HexStrUtil.bytesToHexStr(geometry.toEWkb(srid)));
        return geometryObj;
    }
}
