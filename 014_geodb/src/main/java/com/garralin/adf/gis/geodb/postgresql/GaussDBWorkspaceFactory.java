/*
 * Opens "gaussdb" workspaces either from connection info, with pool settings applied, or from a
 * caller's JDBC Connection; both paths return null when the workspace's open() fails.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.GaussDbWorkspace;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class GaussDBWorkspaceFactory extends JdbcWorkspaceFactory {
    @Override
    public String getName() {
        return "gaussdb";
    }

    @Override
    public IFeatureWorkspace openWorkspace(String connInfo, String userName, String password, Map options) {
        // Defaults apply only when options is null; a caller's map, even an empty one, is passed
        // on unchanged and gets none of these three entries.
        if(options == null) {
            options = new HashMap(){
                {
                    put("useUnicode", true);
                    put("characterEncoding", "utf8");
                    put("connectTimeout", 5);
                }
            };
        }

        GaussDbWorkspace workspace = new GaussDbWorkspace(this, connInfo, userName, password, options);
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
        // initPoolParams is not called on this path, only on the connInfo one.
        GaussDbWorkspace workspace = new GaussDbWorkspace(this, connection, dbName, schema, options);
        if (workspace.open()){
            return workspace;
        }
        else {
            return null;
        }
    }
}
