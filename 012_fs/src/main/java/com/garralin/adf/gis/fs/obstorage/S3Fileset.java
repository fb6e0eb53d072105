/*
 * Represents one S3 object or prefix as an IFileset. The constructor derives the name, the
 * extension and both paths from the object key. Size and modification time stay unset (0 and null)
 * until their setters are called, and readability and writability default to true. Deletion,
 * listing and streams use the key on the owning AmazonS3FileStorage, while parent lookup passes
 * the prefixed full path.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.obstorage.AmazonS3FileStorage;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Desc: 亚马逊S3文件管理文件集对象
 */
public class S3Fileset implements IFileset {

    private String name;    //文件的名称。不应该包含任何的路径分隔符
    private String fullPath;  //文件完整的路径

    private String relativePath;  //每个文件相对存储的完整路径
    private Boolean isDirectory;
    private String ext;
    private Date modifyTime;
    private long size;
    private String ownerName = null;
    private boolean readable = true;
    private boolean writable = true;
    private AmazonS3FileStorage storage;

    /**
     * 建立文件的对象属性
     *
     * @param fileStorage 文件存储的根目录
     * @param objectName  文件完整路径名
     * @param isDir       是否是目录
     */
    public S3Fileset(AmazonS3FileStorage fileStorage, String objectName, boolean isDir) {
        storage = fileStorage;
        fullPath = fileStorage.pathPrefix + "/" + objectName;
        relativePath = objectName;
        isDirectory = isDir;

        //获取最后一个路径 即对象的名称
        File name1 = new File(objectName);
        name = name1.getName();

        ext = "";
        // Only non-directory keys get an extension, taken from the last dot with the dot kept,
        // such as ".tif".
        if (!isDir) {
            int separator = name.lastIndexOf(".");
            if (separator >= 0) {
                ext = name.substring(separator);
            }
        }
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
        return isDirectory;
    }

    /**
     * 文件类型,如果文件有后缀名,那么返回文件的后缀名,否则返回空字符串.
     */
    public String getExt() {
        return ext;
    }

    /**
     * 获取文件的最后修改时间
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * 获取文件大小
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * 获取文件所有者名称，S3对象不提供，返回null
     */
    public String getOwnerName() {
        return null;
    }

    /**
     * 判定是否可读
     */
    public boolean canRead() {
        return readable;
    }

    /**
     * Package-private, so only code in this package can change the permission flags.
     */
    void setCanRead(boolean canRead) {
        this.readable = canRead;
    }

    /**
     * 判定是否可以写
     */
    public boolean canWrite() {
        return writable;
    }

    void setCanWrite(boolean canWrite) {
        this.writable = canWrite;
    }

    /**
     * 判定是否可以执行
     */
    public boolean canExecute() {
        // Objects are never reported as executable.
        return false;
    }

    /**
     * 删除当前的文件或者目录.
     */
    public boolean delete() {
        // Uses the key rather than fullPath, as openFileStream does; getParentFile is the one call
        // here that passes fullPath.
        return storage.deleteFile(relativePath);
    }

    /**
     * 返回父目录,如果父目录不存在,那么返回null
     */
    public IFileset getParentFile() {
        return storage.getParentFile(fullPath);
    }

    /**
     * 如果当前对象是个目录, 那么返回其下的所有的文件（和其对象），如果不是一个目录，那么返回空列表
     */
    public List<IFileset> listFiles() {
        if (isDirectory) {
            return storage.listFile(relativePath, false);
        }
        return new ArrayList<>();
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
        return storage.openFileStream(relativePath);
    }

}
