/*
 * JDBC workspace factory registered as "kingbase". It builds a KingbaseWorkspace from either a URL
 * with credentials or an already open Connection. Either path yields the workspace when its open()
 * succeeds, and null on failure.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.KingbaseWorkspace;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class KingbaseWorkspaceFactory extends JdbcWorkspaceFactory {
    @Override
    public String getName() {
        return "kingbase";
    }

    @Override
    public IFeatureWorkspace openWorkspace(String url, String userName, String password, Map options) {
        // When options is null, defaults for unicode, utf8 encoding and a connect timeout of 5 are
        // substituted. Any map the caller passes is used unchanged.
        if (options == null) {
            options = new HashMap() {{
                put("useUnicode", true);
                put("characterEncoding", "utf8");
                put("connectTimeout", 5);
            }};
        }

        KingbaseWorkspace kingbaseWorkspace = new KingbaseWorkspace(this, url, userName, password, options);
        // Pool settings are applied only here. The overload taking a Connection never calls
        // initPoolParams.
        initPoolParams(kingbaseWorkspace);
        if (kingbaseWorkspace.open()) {
            return kingbaseWorkspace;
        }

        return null;
    }

    @Override
    public JdbcWorkspace openWorkspace(Connection connection, String url, String userName, Map options) {
        KingbaseWorkspace kingbaseWorkspace = new KingbaseWorkspace(this, connection, url, userName, options);
        if (kingbaseWorkspace.open()) {
            return kingbaseWorkspace;
        }
        return null;
    }

}
