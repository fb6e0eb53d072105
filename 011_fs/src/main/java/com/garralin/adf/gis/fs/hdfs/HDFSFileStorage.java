/*
 * Holds a path, user name and password from its constructor. Every IFileStorage operation here
 * returns false or null without reading them, so callers get no connection, listing, file or
 * directory from this class.
 */
package com.garralin.adf.gis.fs.hdfs;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.util.List;

public class HDFSFileStorage implements IFileStorage {
    private String path;
    private String userName;
    private String password;

    public HDFSFileStorage(String path, String userName, String password) {
        this.path = path;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public List<IFileset> listFile(String fullPath, boolean recursion) {
        return null;
    }

    @Override
    public IFileset getFile(String fullPath) {
        return null;
    }

    @Override
    public boolean deleteFile(String fullPath) {
        return false;
    }
    @Override
    public IFileset createDirectory(String path, String name) {
        return null;
    }
}
