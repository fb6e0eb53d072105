/*
 * Opens "postgresql" workspaces from connection info, with pool settings applied, or from an
 * existing JDBC Connection; either way null is returned when the workspace's open() fails.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.PgWorkspace;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * postgresql
 */
public class PgWorkspaceFactory extends JdbcWorkspaceFactory {
    @Override
    public String getName() {
        return "postgresql";
    }

    @Override
    public IFeatureWorkspace openWorkspace(String connInfo, String userName, String password, Map options) {
        // The defaults are filled in only when options is null; a caller's map, even an empty one,
        // goes through unchanged and lacks these three entries.
        if(options == null) {
            options = new HashMap(){
                {
                    put("useUnicode", true);
                    put("characterEncoding", "utf8");
                    put("connectTimeout", 5);
                }
            };
        }

        PgWorkspace workspace = new PgWorkspace(this, connInfo, userName, password, options);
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
        // No initPoolParams call here; only the connInfo overload applies pool settings.
        PgWorkspace workspace = new PgWorkspace(this, connection, dbName, schema, options);
        if (workspace.open()){
            return workspace;
        }
        else {
            return null;
        }
    }
}
