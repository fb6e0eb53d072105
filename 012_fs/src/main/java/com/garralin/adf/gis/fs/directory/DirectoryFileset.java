/*
 * Wraps a java.io.File from the local directory storage as an IFileset. Name and absolute path are
 * fixed at construction, the directory flag and the extension are computed once and then cached,
 * and size, time, permissions and owner are read from disk on every call. Parent lookup, child
 * listing and stream opening go through the owning DirectoryFileStorage, while delete acts on the
 * File directly.
 */
package com.garralin.adf.gis.fs.directory;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryFileset implements IFileset {
    private static final Logger logger = LoggerFactory.getLogger(DirectoryFileset.class);
    private String name; //文件的名称。不应该包含任何的路径分隔符
    private String fullPath;//文件完整的路径
    private String relativePath;//相对存储根目录的相对路径
    private Boolean isDirectory;//是否是目录
    private String ext;
    private File file;//文件

    private DirectoryFileStorage storage;

    /**
     * 建立文件的对象属性
     *
     * @param fileStorage  文件存储的根目录
     * @param ioFile       文件对象
     * @param relativePath 相对存储根目录的相对路径
     */
    public DirectoryFileset(DirectoryFileStorage fileStorage, File ioFile, String relativePath) {
        storage = fileStorage;
        file = ioFile;
        this.relativePath = relativePath;
        name = ioFile.getName();
        fullPath = ioFile.getAbsolutePath();
    }

    /**
     * 文件的名称。不应该包含任何的路径分隔符
     */
    public String getName() {
        return name;
    }

    /**
     * 文件完整的路径。
     */
    public String getFullPath() {
        return fullPath;
    }

    /**
     * 相对存储根目录的相对路径。
     */
    public String getRelativePath() {
        return relativePath;
    }

    /**
     * 是否是目录
     */
    public boolean getIsDirectory() {
        // Checked on the first call only and then cached, so a later change on disk from file to
        // directory, or back, is not seen by this object.
        if (isDirectory == null) {
            isDirectory = file.isDirectory();
        }
        return isDirectory;
    }

    /**
     * 文件类型,如果文件有后缀名,那么返回文件的后缀名,否则返回空字符串.
     */
    public String getExt() {
        // Cached after the first call. The extension keeps its dot and uses only the last one:
        // "a.tar.gz" gives ".gz", ".profile" gives ".profile", and "README" or any directory gives
        // "".
        if (ext == null) {
            ext = "";
            if (!getIsDirectory()) {
                int index = name.lastIndexOf(".");
                if (index >= 0) {
                    ext = name.substring(index);
                }
            }
        }
        return ext;
    }

    /**
     * 获取文件的最后修改时间
     */
    public Date getModifyTime() {
        // File.lastModified returns 0 for a missing file, which gives the epoch date.
        return new Date(file.lastModified());
    }

    /**
     * 获取文件大小
     */
    public long getSize() {
        return file.length();
    }

    /**
     * 获取文件所有者名称，获取失败时返回null
     */
    public String getOwnerName() {
        try {
            // Any failure, such as a missing file or a file system without owner support, is
            // logged and mapped to null.
            return Files.getOwner(file.toPath()).getName();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 判定是否可读
     */
    public boolean canRead() {
        return file.canRead();
    }

    /**
     * 判定是否可以写
     */
    public boolean canWrite() {
        return file.canWrite();
    }

    /**
     * 判定是否可以执行
     */
    public boolean canExecute() {
        return file.canExecute();
    }

    /**
     * 删除当前的文件或者目录.
     */
    public boolean delete() {
        // Calls File.delete directly rather than going through the storage, so a directory is
        // removed only when it is empty; otherwise the result is false.
        return file.delete();
    }

    /**
     * 返回父目录,如果父目录不存在,那么返回null
     */
    public IFileset getParentFile() {
        // The storage is given the absolute path here, whereas listFiles passes the relative path.
        return storage.getParentFile(this.fullPath);
    }

    /**
     * 如果当前对象是个目录, 那么返回其下的所有的文件（和其对象），如果不是一个目录，那么返回空列表
     */
    public List<IFileset> listFiles() {
        if (getIsDirectory()) {
            return storage.listFile(this.relativePath, false);
        }
        return new ArrayList<IFileset>();
    }

    /**
     * 文件对应的存储
     */
    public IFileStorage getFileStorage() {
        return storage;
    }

    /**
     * 建立到文件的流对象,结束后,需要自行关闭该流对象.
     */
    public InputStream openFileStream() {
        return storage.openFileStream(this.fullPath);
    }

}
