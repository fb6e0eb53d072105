/*
 * Opens "highgo" workspaces either from connection info, with pool settings applied, or from an
 * existing JDBC Connection; each path returns null if the workspace's open() fails.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.HighgoWorkspace;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * 瀚高
 */
public class HighgoWorkspaceFactory extends JdbcWorkspaceFactory {
    @Override
    public String getName() {
        return "highgo";
    }

    @Override
    public IFeatureWorkspace openWorkspace(String connInfo, String userName, String password, Map options) {
        // These three defaults are used only for a null options map; any map the caller passes,
        // even empty, is kept as is without them.
        if(options == null) {
            options = new HashMap(){
                {
                    put("useUnicode", true);
                    put("characterEncoding", "utf8");
                    put("connectTimeout", 5);
                }
            };
        }

        HighgoWorkspace workspace = new HighgoWorkspace(this, connInfo, userName, password, options);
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
        // Unlike the connInfo overload, no initPoolParams call is made for a supplied Connection.
        HighgoWorkspace workspace = new HighgoWorkspace(this, connection, dbName, schema, options);
        if (workspace.open()){
            return workspace;
        }
        else {
            return null;
        }
    }
}
