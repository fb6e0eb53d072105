/*
 * Builds "mdb" workspaces on Jackcess. openWorkspace wraps the connection string in a
 * JackcessWorkspace and returns it only if its open() succeeds, otherwise null. createWorkspace
 * makes a new database file and hands it straight to a workspace.
 */
package com.garralin.adf.gis.geodb.mdb;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.JackcessWorkspace;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 读取MDB工作空间
 */
public class MDBJackcessWorkspaceFactory implements IWorkspaceFactory {
    @Override
    public String getName() {
        return "mdb";
    }

    @Override
    public IFeatureWorkspace openWorkspace(String connInfo, String userName, String password, Map options) {
        JackcessWorkspace workspace = new JackcessWorkspace(this, connInfo, userName, password, options);
        if (workspace.open()){
            return workspace;
        }
        return null;
    }

    @SneakyThrows
    @Override
    public IFeatureWorkspace createWorkspace(String connInfo, String userName, String password, Map options) {
        File file = new File(connInfo);
        if (file.exists()){
            throw new IOException(connInfo + " 已存在");
        }
        Database db = null;
        // Only a case-insensitive .accdb suffix selects V2010; any other name, such as test.mdb,
        // gets V2003.
        if (file.getName().toLowerCase().endsWith(".accdb")){
            db = DatabaseBuilder.create(Database.FileFormat.V2010, file);
        }
        else {
            db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
        }

        JackcessWorkspace workspace = new JackcessWorkspace(this, connInfo, userName, password, options);
        // The new database is set on the field and open() is never called on this path.
        workspace.database = db;
        return workspace;
    }
}
