/*
 * Opens "kingbase" workspaces from connection info, with pool settings applied, or from a
 * caller-supplied JDBC Connection, returning null whenever the workspace's open() fails.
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
    public IFeatureWorkspace openWorkspace(String connInfo, String userName, String password, Map options) {
        // Only a null options map receives these defaults; a provided map, even an empty one, is
        // passed through without them.
        if(options == null) {
            options = new HashMap(){{
                put("useUnicode", true);
                put("characterEncoding", "utf8");
                put("connectTimeout", 5);
            }};
        }
        KingbaseWorkspace workspace = new KingbaseWorkspace(this, connInfo, userName, password, options);
        initPoolParams(workspace);
        if (workspace.open()){
            return workspace;
        }
        else {
            return null;
        }
    }

    @Override
    public JdbcWorkspace openWorkspace(Connection connection, String dbName, String schema, Map options) {
        // The supplied Connection path skips initPoolParams, which only the connInfo overload
        // calls.
        KingbaseWorkspace workspace = new KingbaseWorkspace(this, connection, dbName, schema, options);
        if (workspace.open()){
            return workspace;
        }
        else {
            return null;
        }
    }
}
