/*
 * Holds one FTP listing entry as an IFileset. All metadata comes from the FTPFile and the
 * constructor's path: the full path is the storage URL plus the server path, and the relative path
 * is worked out against the storage URL plus its data folder. Deletion, parent lookup, listing and
 * streams are delegated to the owning FTPFileStorage.
 */
package com.garralin.adf.gis.fs.ftp;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP文件对象
 */
public class FtpFileset implements IFileset {
    private static final Logger logger = LoggerFactory.getLogger(FtpFileset.class);

    private String name; //文件的名称。不应该包含任何的路径分隔符
    private String fullPath;//文件完整的路径
    private String relativePath;//相对存储根目录的相对路径
    private Boolean isDirectory;//是否是目录
    private String ext;

    private FTPFileStorage storage;

    private FTPFile ftpFile;//文件

    /**
     * 建立文件的对象属性
     *
     * @param fileStorage 文件存储的根目录
     * @param oiFile      文件对象
     * @param ftpPathFull FTP上的文件路径
     */
    public FtpFileset(FTPFileStorage fileStorage, FTPFile oiFile, String ftpPathFull) {
        this.storage = fileStorage;
        this.ftpFile = oiFile;
        fullPath = fileStorage.url + ftpPathFull;
        relativePath = toRelativePath(fullPath);
        name = oiFile.getName();
        isDirectory = oiFile.isDirectory();
        ext = "";

        // The server root "/" is always marked as a directory, whatever the FTPFile reports.
        if (ftpPathFull.equals("/")) {
            isDirectory = true;
        }

        // The extension keeps its dot and uses the last one, so "x.tar.gz" gives ".gz";
        // directories keep "".
        if (!isDirectory) {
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
        // Read from the listing entry, so it reflects the time the server reported when this
        // object was built.
        return ftpFile.getTimestamp().getTime();
    }

    /**
     * 获取文件大小
     */
    public long getSize() {
        return ftpFile.getSize();
    }

    /**
     * 获取文件所有者名称，FTP文件不提供，返回null
     */
    public String getOwnerName() {
        return null;
    }

    /**
     * 判定是否可读
     */
    public boolean canRead() {
        // Permission checks use only the owner bits parsed from the listing line.
        return ftpFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
    }

    /**
     * 判定是否可以写
     */
    public boolean canWrite() {
        return ftpFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
    }

    /**
     * 判定是否可以执行
     */
    public boolean canExecute() {
        return ftpFile.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION);
    }

    /**
     * 删除当前的文件或者目录.
     */
    public boolean delete() {
        // delete and getParentFile pass the full URL-prefixed path to the storage, while listFiles
        // passes the relative path.
        return storage.deleteFile(fullPath);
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
