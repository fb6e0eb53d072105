/*
 * Represents one object in OSSFileStorage as an IFileset. The constructor computes the name, the
 * full path and the extension once, and size and modify time stay unset until their setters are
 * called. Deleting, listing and opening a stream delegate to the storage with the relative path,
 * while the parent lookup passes the full path. There is no way to change the read and write
 * flags, so both always report true, the owner is always null, and execute is always false.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OSSFileset implements IFileset {
    private String name;
    private String fullPath;
    private String relativePath;
    /**
     * Set from a primitive in the constructor, so it is never null when getIsDirectory unboxes it.
     */
    private Boolean isDirectory;
    private String ext;
    private Date modifyTime;
    private long size;
    private String owner = null;
    private boolean canRead = true;
    private boolean canWrite = true;
    private OSSFileStorage fileStorage;

    public OSSFileset(OSSFileStorage fileStorage, String objectName, boolean isDirectory) {
        this.fileStorage = fileStorage;
        // Prefix and object name are joined with "/"; for example, prefix "root" and "img/t.png"
        // give "root/img/t.png".
        this.fullPath = fileStorage.pathPrefix + "/" + objectName;
        this.relativePath = objectName;
        this.isDirectory = isDirectory;
        // getName keeps only the last segment: "img/t.png" gives "t.png".
        File file=new File(objectName);
        this.name = file.getName();

        ext = "";
        if (!isDirectory) {
            // The dot is kept, and only the text from the last dot onward is used. "Makefile"
            // gives "", and ".cfg" gives ".cfg".
            int index = this.name.lastIndexOf(".");
            if (index >= 0) {
                this.ext = this.name.substring(index);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullPath() {
        return fullPath;
    }

    @Override
    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public boolean getIsDirectory() {
        return isDirectory;
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Date getModifyTime() {
        return modifyTime;
    }

    /**
     * getModifyTime returns null until this is called.
     */
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * getSize returns 0 until this is called.
     */
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getOwnerName() {
        return null;
    }

    /**
     * With no setter for readable, this always returns true.
     */
    @Override
    public boolean canRead() {
        return canRead;
    }

    @Override
    public boolean canWrite() {
        return canWrite;
    }

    @Override
    public boolean canExecute() {
        return false;
    }

    @Override
    public boolean delete() {
        // Passes on the storage's result, and this object's fields stay as they were.
        return fileStorage.deleteFile(relativePath);
    }

    @Override
    public IFileset getParentFile() {
        // The storage receives the prefixed full path, not relativePath.
        return fileStorage.getParentFile(fullPath);
    }

    @Override
    public List<IFileset> listFiles() {
        // Only a directory calls the storage, passing its relative path and false. A file gets a
        // new empty list.
        if (isDirectory) {
            return fileStorage.listFile(relativePath,false);
        } else {
            return new ArrayList<IFileset>();
        }
    }

    @Override
    public IFileStorage getFileStorage() {
        return fileStorage;
    }

    @Override
    public InputStream openFileStream() {
        // The stream is owned by the caller, who closes it.
        return fileStorage.openFileStream(relativePath);
    }
}
