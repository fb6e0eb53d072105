/*
 * Opens and creates single-file databases through Jackcess, wrapping each in a JackcessWorkspace
 * that keeps a reference back to this factory. Opening is left to the workspace's own open().
 * Creation builds the file here and hands the resulting Database to a new workspace.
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

public class MDBJackcessWorkspaceFactory implements IWorkspaceFactory {
    @Override
    public String getName() {
        return "mdb";
    }

    @Override
    public IFeatureWorkspace openWorkspace(String url, String userName, String password, Map options) {
        JackcessWorkspace jackcessWorkspace = new JackcessWorkspace(this, url, userName, password, options);
        // When open() reports failure, the workspace is dropped and the caller gets null instead
        // of an exception.
        if (jackcessWorkspace.open()) {
            return jackcessWorkspace;
        }
        return null;
    }

    @SneakyThrows
    @Override
    public IFeatureWorkspace createWorkspace(String url, String userName, String password, Map options) {
        File file = new File(url);
        if (file.exists()) {
            // Existing files are never overwritten. @SneakyThrows lets this checked IOException
            // escape without a throws clause.
            throw new IOException(url + " 已存在");
        }
        Database.FileFormat fileFormat;
        // The suffix test ignores case, so "Parcels.ACCDB" gets V2010, while "x.mdb" or a name
        // with no suffix gets V2003.
        if (file.getName().toLowerCase().endsWith(".accdb")) {
            fileFormat = Database.FileFormat.V2010;
        } else {
            fileFormat = Database.FileFormat.V2003;
        }
        Database database = DatabaseBuilder.create(fileFormat, file);
        JackcessWorkspace jackcessWorkspace = new JackcessWorkspace(this, url, userName, password, options);
        // The handle from DatabaseBuilder.create is set directly, and open() is not called on the
        // new workspace.
        jackcessWorkspace.database = database;
        return jackcessWorkspace;
    }
}
