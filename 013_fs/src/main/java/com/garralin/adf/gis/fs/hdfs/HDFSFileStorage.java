/*
 * Stores and reads files on HDFS through a Hadoop FileSystem, with every path kept inside one data
 * folder. The constructor splits its path at the first slash into url and dataFolder. connect
 * borrows a FileSystem from the pool given by HdfsFileSystemPoolFactory and checks that dataFolder
 * exists; close returns it. Each operation maps its path with getHdfsPath and calls the borrowed
 * fileSystem, so connect has to come first. Local uploads go through copyLocal, which checks each
 * target with resolveTarget. Stream uploads write straight to the file.
 */
package com.garralin.adf.gis.fs.hdfs;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathExistsException;
import org.apache.hadoop.fs.PathIsDirectoryException;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSFileStorage implements IFileStorage {

    private final Logger logger = LoggerFactory.getLogger(HDFSFileStorage.class);

    // buffer大小
    private static final int BUFFER_SIZE = 1024 * 1024 * 10;

    private GenericObjectPool<FileSystem> fileSystemPool;

    /**
     * 数据存储地址（不包括目录）
     */
    public final String url;

    /**
     * 账号
     */
    private final String userName;

    /**
     * 密码
     */
    private final String password;

    /**
     * 其他配置项
     */
    private Map options;

    /**
     * 数据文件夹
     */
    public String dataFolder;

    /**
     * This is null before connect and after close.
     */
    protected FileSystem fileSystem;

    public HDFSFileStorage(String path, String userName, String password, Map options) {
        // An empty user name is turned into null before it reaches the pool factory.
        if (userName != null && userName.length() == 0)
            userName = null;
        this.userName = userName;
        this.password = password;
        this.options = options;
        // Only the first slash counts, so "namenode:8020/gis" gives url "namenode:8020" and
        // dataFolder "/gis". A path with no slash becomes the url, with dataFolder "/".
        int idx = path.indexOf("/");
        if (idx < 0) {
            this.url = path;
            this.dataFolder = "/";
        } else {
            this.url = path.substring(0, idx);
            this.dataFolder = path.substring(idx);
        }
    }

    @Override
    public String getStorageUrl() {
        if (StringUtils.isNotEmpty(dataFolder) && !dataFolder.equals("/"))
            return url + dataFolder;
        return url;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getType() {
        return "hdfs";
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    @SneakyThrows
    public boolean connect() {
        try {
            if (fileSystem == null) {
                // The pool is fetched with url, user, password and options. A new FileSystem is
                // borrowed only while none is held.
                fileSystemPool = HdfsFileSystemPoolFactory.getPool(url, userName, password, options);
                fileSystem = fileSystemPool.borrowObject();
            }
            // If dataFolder is missing or the check throws, close returns the FileSystem and
            // clears the field before the error is rethrown, so a failed connect holds nothing.
            // The check runs on every call, even when already connected.
            try {
                Path rootPath = new Path(this.dataFolder);
                if (!this.fileSystem.exists(rootPath)) {
                    throw new RuntimeException("路径不存在：" + rootPath);
                }
                return true;
            } catch (Exception ex) {
                close();
                throw ex;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public void close() {
        try {
            if (fileSystemPool != null)
                fileSystemPool.returnObject(fileSystem);
            fileSystem = null;
        } catch (Exception ex) {
            logger.error(url + "关闭异常", ex);
        }
    }

    @Override
    @SneakyThrows
    public List<IFileset> listFile(String filePath, boolean recursion) {
        try {
            Path destFilePath = getHdfsPath(filePath);
            // A missing folder raises an error rather than giving an empty list.
            if (!fileSystem.exists(destFilePath))
                throw new RuntimeException("路径不存在：" + filePath);
            List<IFileset> ret = new ArrayList<>();
            FileStatus[] files = fileSystem.listStatus(destFilePath);
            for (FileStatus file : files) {
                IFileset fileset = new HdfsFileset(this, file);
                ret.add(fileset);
                if (recursion && file.isDirectory()) {
                    // Only the URI path is passed on, without scheme or authority. It already
                    // starts with dataFolder, so getHdfsPath leaves it as is.
                    ret.addAll(listFile(file.getPath().toUri().getPath(), recursion));
                }
            }
            return ret;
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public boolean fileExist(String filePath) {
        try {
            Path destFilePath = getHdfsPath(filePath);
            return fileSystem.exists(destFilePath);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public IFileset getFile(String filePath) {
        try {
            Path destFilePath = getHdfsPath(filePath);
            // Checking existence first yields null for a missing path instead of a
            // FileNotFoundException from getFileStatus.
            if (!fileSystem.exists(destFilePath))
                return null;
            FileStatus status = fileSystem.getFileStatus(destFilePath);
            return new HdfsFileset(this, status);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public IFileset getParentFile(String filePath) {
        // Under dataFolder "/", the root has no parent and gives null. A parent above dataFolder
        // is mapped back under dataFolder by getHdfsPath.
        Path parent = getHdfsPath(filePath).getParent();
        if (parent == null)
            return null;
        return getFile(parent.toString());
    }

    @Override
    @SneakyThrows
    public boolean deleteFile(String filePath) {
        try {
            Path destFilePath = getHdfsPath(filePath);
            // A missing path counts as deleted. Folders are deleted recursively, with all their
            // contents.
            if (!fileSystem.exists(destFilePath))
                return true;
            FileStatus status = fileSystem.getFileStatus(destFilePath);
            return fileSystem.delete(destFilePath, status.isDirectory());
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public IFileset createDirectory(String path, String name) {
        try {
            Path destFilePath = getHdfsPath(path);
            Path target = new Path(destFilePath, name);
            // mkdirs also creates missing ancestors. A false result gives null.
            if (!fileSystem.mkdirs(target))
                return null;
            FileStatus status = fileSystem.getFileStatus(target);
            return new HdfsFileset(this, status);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public String combinePaths(String firstFilePath, String... moreFilePath) {
        if (moreFilePath == null)
            return firstFilePath;
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.stripEnd(firstFilePath, "/"));
        for (String ss : moreFilePath) {
            sb.append("/");
            sb.append(StringUtils.strip(ss, "/"));
        }
        return sb.toString();
    }

    @Override
    @SneakyThrows
    public IFileset upload(String srcFile, String destFile, boolean overwrite) {
        try {
            Path hdfsDestPath = getHdfsPath(destFile);
            try {
                copyLocal(new File(srcFile), fileSystem, hdfsDestPath, overwrite);
                // The returned status is read from the destination path as given.
                FileStatus status = fileSystem.getFileStatus(hdfsDestPath);
                return new HdfsFileset(this, status);
            } catch (IOException e) {
                logger.error(srcFile + " 文件上传失败，" + e.getMessage(), e);
                throw e;
            }
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public IFileset upload(InputStream srcInputStream, String destFile, boolean overwrite) {
        try {
            Path hdfsDestPath = getHdfsPath(destFile);
            try {
                // Every missing ancestor is created. If that fails, a RuntimeException is raised.
                Path parentFile = hdfsDestPath.getParent();
                if (!fileSystem.exists(parentFile)) {
                    if (!fileSystem.mkdirs(parentFile)) {
                        throw new RuntimeException(parentFile.toString() + " 文件夹创建失败");
                    }
                }
                FSDataOutputStream out = null;
                try {
                    // create replaces an existing file only when overwrite is set. copyBytes with
                    // close set to true closes both streams, including the caller's input. On
                    // failure, only the output is closed here.
                    out = fileSystem.create(hdfsDestPath, overwrite);
                    IOUtils.copyBytes(srcInputStream, out, BUFFER_SIZE, true);
                } catch (IOException e) {
                    IOUtils.closeStream(out);
                    throw e;
                }
                FileStatus status = fileSystem.getFileStatus(hdfsDestPath);
                return new HdfsFileset(this, status);
            } catch (IOException e) {
                logger.error("数据上传失败，" + e.getMessage());
                throw e;
            }
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public InputStream openFileStream(String filePath) {
        try {
            Path path = getHdfsPath(filePath);
            // The open HDFS stream is returned directly, and the caller must close it.
            return fileSystem.open(path);
        } catch (IOException e) {
            throw e;
        }
    }

    private static boolean copyLocal(File srcFile, FileSystem dstFs, Path dstFile, boolean overwrite) throws IOException {
        // 只做目标检查，目标已存在且不覆盖时抛出异常
        resolveTarget(srcFile.getName(), dstFs, dstFile, overwrite);
        // A folder is created if missing, then each child is copied to the destination plus the
        // child's name with the same overwrite flag. Each recursive call runs resolveTarget again,
        // so an existing child file with overwrite off raises PathExistsException.
        if (srcFile.isDirectory()) {
            if (!dstFs.exists(dstFile) && !dstFs.mkdirs(dstFile)) {
                return false;
            }
            File[] contents = FileUtil.listFiles(srcFile);
            for (int i = 0; i < contents.length; i++) {
                copyLocal(contents[i], dstFs, new Path(dstFile, contents[i].getName()), overwrite);
            }
        } else if (srcFile.isFile()) {
            // FileSystem.create(Path) replaces an existing file, so whether overwriting is allowed
            // is decided only by resolveTarget above.
            Path dstparent = dstFile.getParent();
            if (!dstFs.exists(dstparent) && !dstFs.mkdirs(dstparent)) {
                return false;
            }
            InputStream in = null;
            FSDataOutputStream out = null;
            try {
                in = Files.newInputStream(srcFile.toPath());
                out = dstFs.create(dstFile);
                IOUtils.copyBytes(in, out, BUFFER_SIZE, true);
            } catch (IOException e) {
                IOUtils.closeStream(in);
                IOUtils.closeStream(out);
                throw e;
            }
        } else if (!srcFile.canRead()) {
            throw new IOException(srcFile.toString() + ": Permission denied");
        } else {
            throw new IOException(srcFile.toString() + ": No such file or directory");
        }
        return true;
    }

    /**
     * A FileNotFoundException means the target is absent, and then dstPath is returned. For an
     * existing folder, the check moves one level down to folder/srcName with srcName null. There a
     * folder is accepted only with overwrite. If the upload target "/gis/up" is a folder and
     * "/gis/up/a.txt" is a file, copying a.txt with overwrite off throws PathExistsException.
     */
    private static Path resolveTarget(String srcName, FileSystem dstFs, Path dstPath, boolean overwrite)
            throws IOException {
        FileStatus dstStatus;
        try {
            dstStatus = dstFs.getFileStatus(dstPath);
        } catch (FileNotFoundException fnfe) {
            dstStatus = null;
        }
        if (null != dstStatus) {
            if (dstStatus.isDirectory()) {
                if (null == srcName) {
                    if (overwrite)
                        return dstPath;
                    throw new PathIsDirectoryException(dstPath.toString());
                }
                return resolveTarget(null, dstFs, new Path(dstPath, srcName), overwrite);
            }
            // 判断是否是覆盖操作
            if (!overwrite) {
                throw new PathExistsException(dstPath.toString(), "Target " + dstPath + " already exists");
            }
        }
        return dstPath;
    }

    /**
     * With dataFolder "/gis": null gives "/gis", "a/b" gives "/gis/a/b", "namenode:8020/gis/x"
     * gives "/gis/x", and "/gisx" gives "/gis/gisx". Unlike the FTP mapping, trailing slashes are
     * kept.
     */
    public Path getHdfsPath(String filePath) {
        if (filePath == null || filePath.length() == 0)
            filePath = dataFolder;
        String newPath = filePath;
        if (filePath.startsWith(url))
            newPath = filePath.substring(url.length());
        if (!newPath.equals(dataFolder) && !newPath.startsWith(dataFolder.endsWith("/") ? dataFolder : dataFolder + "/")) {
            newPath = (dataFolder.endsWith("/") ? dataFolder.substring(0, dataFolder.length() - 1) : dataFolder) + "/"
                    + (newPath.startsWith("/") ? newPath.substring(1) : newPath);
        }
        if (newPath.length() == 0)
            newPath = "/";
        return new Path(newPath);
    }
}
