/*
 * Snapshot of one HDFS FileStatus as an IFileset. Paths, name, directory flag, extension, size and
 * modification time are all fixed in the constructor, and only the owner is read later from the
 * kept status. Permissions are constants rather than values read from HDFS. Listing, deletion and
 * streams go through the owning HDFSFileStorage, and the parent is looked up again by relative
 * path.
 */
package com.garralin.adf.gis.fs.hdfs;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;

public class HdfsFileset implements IFileset {
    private String name;//文件的名称。不应该包含任何的路径分隔符
    private String fullPath;//文件完整的路径
    private String relativePath;//文件相对存储路径
    private Boolean isDirectory;//是否是目录
    private String ext;
    private long size;
    private Date modifyTime;

    private HDFSFileStorage storage;
    private FileStatus status;

    /**
     * 建立文件的对象属性
     *
     * @param fileStorage    文件存储的根目录
     * @param hdfsFileStatus hdfs提供的文件状态对象
     */
    public HdfsFileset(HDFSFileStorage fileStorage, FileStatus hdfsFileStatus) {
        storage = fileStorage;
        status = hdfsFileStatus;
        fullPath = fileStorage.url + hdfsFileStatus.getPath().toUri().getPath();
        relativePath = toRelativePath(fullPath);
        name = hdfsFileStatus.getPath().getName();
        isDirectory = hdfsFileStatus.isDirectory();
        ext = "";
        // The extension keeps its dot and uses the last one; directories and names without a dot
        // get "".
        if (!isDirectory) {
            int separator = name.lastIndexOf(".");
            if (separator >= 0) {
                ext = name.substring(separator);
            }
        }
        // Size and time are copied now, so later changes in HDFS are not seen; getModificationTime
        // is in milliseconds since the epoch.
        size = hdfsFileStatus.getLen();

        Long time = hdfsFileStatus.getModificationTime();
        modifyTime = new Date(time);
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

    /**
     * 获取文件大小
     */
    public long getSize() {
        return size;
    }

    /**
     * 获取文件所有者名称
     */
    public String getOwnerName() {
        return status.getOwner();
    }

    /**
     * 判定是否可读
     */
    public boolean canRead() {
        // These are fixed answers: always readable, never writable or executable, whatever the
        // HDFS permissions are.
        return true;
    }

    /**
     * 判定是否可以写
     */
    public boolean canWrite() {
        return false;
    }

    /**
     * 判定是否可以执行
     */
    public boolean canExecute() {
        return false;
    }

    /**
     * 返回父目录,如果父目录不存在,那么返回null
     */
    public IFileset getParentFile() {
        // The parent comes from java.io.File applied to the relative path. "a/b.txt" gives "a",
        // which is fetched through storage.getFile, while a top-level "b.txt" has no parent and
        // yields null.
        File file = new File(relativePath);
        String parentPath = file.getParent();
        if (parentPath != null && !parentPath.isEmpty()) {
            return storage.getFile(parentPath);
        }
        return null;
    }

    /**
     * 如果当前对象是个目录, 那么返回其下的所有的文件（和其对象），如果不是一个目录，那么返回空列表
     */
    public List<IFileset> listFiles() {
        if (isDirectory) {
            return storage.listFile(this.relativePath, false);
        }
        return new ArrayList<IFileset>();
    }

    /**
     * 删除当前的文件或者目录.
     */
    public boolean delete() {
        // delete passes the full path to the storage, while listFiles passes the relative path.
        return storage.deleteFile(this.fullPath);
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

    /**
     * 计算文件路径对应的相对路径
     *
     * @param fileFullPath 待计算的文件完整路径
     * @return 结果类似：“root/a.txt”, 如果fileFullPath正好和存储的根路径相同，那么返回"", 不在根路径下时返回"/"
     */
    private String toRelativePath(String fileFullPath) {
        String path = "";
        String rootDir = storage.url + storage.dataFolder;
        if (rootDir.endsWith("/"))
            rootDir = rootDir.substring(0, rootDir.length() - 1);
        if (fileFullPath.endsWith("/"))
            fileFullPath = fileFullPath.substring(0, fileFullPath.length() - 1);
        if (fileFullPath.startsWith(rootDir)) {
            if (fileFullPath.length() == rootDir.length()) {
                return "";
            } else if (fileFullPath.charAt(rootDir.length()) == '/') {
                path = fileFullPath.substring(rootDir.length() + 1);
            }
        }
        if (path.length() == 0) {
            path = "/";
        }
        return path;
    }
}
