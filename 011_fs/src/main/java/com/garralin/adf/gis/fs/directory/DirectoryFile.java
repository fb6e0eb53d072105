/*
 * Wraps a local java.io.File as an IFileset. The constructor records the name, absolute path,
 * directory flag and extension once. Size, modification time, space, owner, permissions and
 * existence are read from the file system on every call, so they can change after construction
 * while the recorded fields do not.
 */
package com.garralin.adf.gis.fs.directory;

import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryFile implements IFileset {
    private static final Logger log = LoggerFactory.getLogger(DirectoryFile.class);

    private String name;
    private String fullPath;
    private String relativePath;
    private Boolean isDirectory;
    private String ext;

    private File oiFile;

    /**
     * The caller supplies the relative path; it is not computed here. The extension keeps its
     * leading dot and covers only the last segment: "map.tar.gz" gives ".gz", "README" gives "",
     * and a directory always gets "".
     */
    public DirectoryFile(File oiFile, String relativePath) {
        this.oiFile = oiFile;
        this.relativePath = relativePath;
        this.name = oiFile.getName();
        this.fullPath = oiFile.getAbsolutePath();
        this.isDirectory = oiFile.isDirectory();
        this.ext = "";
        if(!this.isDirectory){
            int index = name.lastIndexOf(".");
            if(index >= 0)
                this.ext = name.substring(index);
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
        return new Date(oiFile.lastModified());
    }

    @Override
    public long getSize() {
        return oiFile.length();
    }

    @Override
    public long getTotalSpace() {
        return oiFile.getTotalSpace();
    }

    /**
     * Any failure while reading the owner is logged and returned as null instead of being thrown,
     * for example a missing file or a file system that does not support owner attributes.
     */
    @Override
    public String getOwnerName() {
        try {
            return Files.getOwner(oiFile.toPath()).getName();
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            return null;
        }
    }

    @Override
    public boolean canRead() {
        return oiFile.canRead();
    }

    @Override
    public boolean canWrite() {
        return oiFile.canWrite();
    }

    @Override
    public boolean canExecute() {
        return oiFile.canExecute();
    }

    @Override
    public boolean exists() {
        return oiFile.exists();
    }

    @Override
    public boolean delete() {
        return oiFile.delete();
    }
}
