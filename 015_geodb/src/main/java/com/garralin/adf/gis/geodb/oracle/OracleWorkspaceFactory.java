/*
 * Creates Oracle Spatial workspaces either from connection details or from an existing JDBC
 * connection. Both methods construct an OracleWorkspace and return it only if open() succeeds, and
 * null otherwise.
 */
package com.garralin.adf.gis.geodb.oracle;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.OracleWorkspace;

import java.sql.Connection;
import java.util.Map;

/**
 * Oracle Spatial 工作空间工厂
 */
public class OracleWorkspaceFactory extends JdbcWorkspaceFactory {
    @Override
    public String getName() {
        // The key this factory is registered and looked up under.
        return "oracle";
    }

    /**
     * @param url 主机:端口:SID 或 主机:端口/服务名
     */
    @Override
    public IFeatureWorkspace openWorkspace(String url, String userName, String password, Map options) {
        OracleWorkspace workspace = new OracleWorkspace(this, url, userName, password, options);
        // Pool settings are applied only on this path; the connection-based overload uses the
        // connection it is given.
        initPoolParams(workspace);
        // When opening fails, null is returned instead of an exception being thrown.
        if (workspace.open()) {
            return workspace;
        }
        return null;
    }

    @Override
    public JdbcWorkspace openWorkspace(Connection connection, String url, String userName, Map options) {
        OracleWorkspace workspace = new OracleWorkspace(this, connection, url, userName, options);
        if (workspace.open()) {
            return workspace;
        }
        return null;
    }
}
