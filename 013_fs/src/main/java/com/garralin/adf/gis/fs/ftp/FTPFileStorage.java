package com.garralin.adf.gis.fs.ftp;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPFileStorage implements IFileStorage {

    private static final Logger logger = LoggerFactory.getLogger(FTPFileStorage.class);

    /**
     * FTP地址（不带路径）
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
     * 数据文件夹
     */
    public String dataFolder;

    /**
     * Starts as GBK and is changed to UTF-8 in connect when the server accepts OPTS UTF8 ON.
     */
    private String encoding = "GBK";

    private GenericObjectPool<FTPClient> clientPool;

    /**
     * This is null before connect and after close, and file operations call it without a null
     * check.
     */
    private FTPClient client;

    public FTPFileStorage(String url, String userName, String password) {
        this.userName = userName;
        this.password = password;
        String trimmed = url;
        while (trimmed.endsWith("/"))
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        String prefix = "ftp://";
        if (trimmed.startsWith(prefix) && !trimmed.equals(prefix)) {
            int idx = trimmed.indexOf("/", prefix.length());
            if (idx < 0) {
                this.url = trimmed;
                this.dataFolder = "/";
            } else {
                this.url = trimmed.substring(0, idx);
                this.dataFolder = trimmed.substring(idx);
            }
        } else {
            throw new RuntimeException(url + " 地址格式不正确");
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
        return "ftp";
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    @SneakyThrows
    public boolean connect() {
        try {
            // Only the first call borrows and sets the encoding. A later call while connected just
            // returns true.
            if (client == null) {
                clientPool = FtpClientPoolFactory.getPool(url, userName, password);
                client = clientPool.borrowObject();
                // A positive reply to OPTS UTF8 ON switches to UTF-8. The encoding is then set on
                // the control connection, so path names in commands are sent in it.
                if (FTPReply.isPositiveCompletion(client.sendCommand("OPTS UTF8", "ON"))) {
                    encoding = "UTF-8";
                }
                client.setControlEncoding(encoding);
            }
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public void close() {
        try {
            // The client is cleared even when no pool exists, so the next connect borrows a fresh
            // one.
            if (clientPool != null)
                clientPool.returnObject(client);
            client = null;
        } catch (Exception ex) {
        	logger.error(url + "关闭失败", ex);
        }
    }

    @Override
    @SneakyThrows
    public List<IFileset> listFile(String filePath, boolean recursion) {
        filePath = normalizePath(filePath);
        List<IFileset> ret = new ArrayList<>();
        try {
            FTPFile[] files = client.listFiles(filePath);
            if (files == null || files.length == 0) {
                return ret;
            }
            // Many servers answer a listing of a file path with one entry for the file itself. If
            // getFile confirms the path is a file whose full path is url plus the path, the result
            // is an empty list. A null or an exception from that check is ignored, and the entry
            // is listed normally.
            if (files.length == 1 && files[0].isFile()) {
                //过滤真实文件的情况
                try {
                    IFileset fileset = getFile(filePath);
                    if (!fileset.getIsDirectory() && fileset.getFullPath().equals(url + filePath)) {
                        return ret;
                    }
                } catch (Exception ex) {
                }
            }
            for (FTPFile ftpFile : files) {
                // The child path is built from the normalized parent. With recursion, a folder's
                // contents follow right after its own entry, depth-first.
                FtpFileset fileset = new FtpFileset(this, ftpFile, combinePath(filePath, ftpFile.getName()));
                ret.add(fileset);
                if (recursion) {
                    if (ftpFile.isDirectory()) {
                        ret.addAll(listFile(combinePath(filePath, ftpFile.getName()), recursion));
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        }
        return ret;
    }

    @Override
    public boolean fileExist(String filePath) {
        // This relies on getFile returning null for a missing path, which also logs an error for
        // each miss.
        return getFile(filePath) != null;
    }

    @Override
    @SneakyThrows
    public IFileset getFile(String filePath) {
        filePath = normalizePath(filePath);
        String name = new File(filePath).getName();
        try {
            FTPFile ftpFile = null;
            // The root cannot be found by listing a parent, so an empty FTPFile is built for it.
            if (filePath.equals("/")) {
                ftpFile = new FTPFile();
                ftpFile.setRawListing("");
            } else {
                String parent = getParentPath(filePath);
                // For "/data/a/b.txt", this lists "/data/a" and takes the first entry named
                // exactly "b.txt".
                FTPFile[] files = client.listFiles(parent);
                if (files != null) {
                    for (FTPFile ff : files) {
                        if (ff.getName().equals(name)) {
                            ftpFile = ff;
                            break;
                        }
                    }
                }
            }
            if (ftpFile == null) {
                logger.error("File " + filePath + " does not exist.");
                return null;
            }
            return new FtpFileset(this, ftpFile, filePath);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public IFileset getParentFile(String filePath) {
        String parentPath = getParentPath(url + normalizePath(filePath));
        if (parentPath != null && !parentPath.isEmpty())
            return getFile(parentPath);
        return null;
    }

    @Override
    @SneakyThrows
    public boolean deleteFile(String filePath) {
        filePath = normalizePath(filePath);
        try {
            // DELE removes files only; an (empty) folder is removed with RMD, as the other storages do.
            return client.deleteFile(filePath) || client.removeDirectory(filePath);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public IFileset createDirectory(String path, String name) {
        path = normalizePath(path);
        // The reply to mkd is not used. The result comes from getFile and is null if the folder
        // cannot be found afterwards.
        String newPath = path + "/" + name;
        try {
            client.mkd(newPath);
            return getFile(newPath);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public String combinePaths(String firstFilePath, String... moreFilePath) {
        // Trailing slashes are stripped from the first part and both ends of each later part, then
        // the parts are joined by single slashes: "a/", "/b/" gives "a/b". A null array returns
        // the first part unchanged.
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
            destFile = normalizePath(destFile);
            this.storeLocal(new File(srcFile), destFile, overwrite);
            return this.getFile(destFile);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public IFileset upload(InputStream srcInputStream, String destFile, boolean overwrite) {
        destFile = normalizePath(destFile);
        try {
            // With overwrite off and the target present, this returns null without reading the
            // stream. The stream is left open by this method. Only the direct parent is created,
            // with a single mkd.
            if (!overwrite && ftpPathExists(destFile))
                return null;
            String parent = getParentPath(destFile);
            if (parent != null && !ftpPathExists(parent))
                client.mkd(parent);
            if (!client.storeFile(destFile, srcInputStream)) {
                throw new RuntimeException("数据上传失败");
            }
            return this.getFile(destFile);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public InputStream openFileStream(String filePath) {
        filePath = normalizePath(filePath);
        // The whole file is buffered in memory, so the returned stream does not depend on the
        // client. A false reply from retrieveFile raises a RuntimeException.
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            if (!client.retrieveFile(filePath, bo)) {
                throw new RuntimeException(filePath + " 读取失败");
            }
            return new ByteArrayInputStream(bo.toByteArray());
        } catch (IOException e) {
            throw e;
        }
    }

    private void storeLocal(File local, String destFile, boolean overwrite) throws IOException {
        if (!local.exists()) {
            throw new RuntimeException(local.getAbsolutePath() + "不存在");
        }
        if (local.isFile()) {
            // An existing file with overwrite off is skipped without error.
            if (overwrite || !ftpPathExists(destFile)) {
                String parent = getParentPath(destFile);
                if (parent != null && !ftpPathExists(parent))
                    client.mkd(parent);
                try (InputStream is = Files.newInputStream(local.toPath())) {
                    if (!client.storeFile(destFile, is)) {
                        throw new RuntimeException("数据上传失败");
                    }
                }
            }
        } else {
            if (!ftpPathExists(destFile)) {
                // A false reply from makeDirectory is accepted if getFile then finds the folder.
                if (!client.makeDirectory(destFile) && getFile(destFile) == null) {
                    throw new RuntimeException(destFile + " 文件夹创建失败");
                }
            }
            File[] childs = local.listFiles();
            // listFiles gives null on an I/O error, and then the folder's contents are skipped.
            if (childs == null) {
                return;
            }
            for (File child : childs) {
                storeLocal(child, destFile + "/" + child.getName(), overwrite);
            }
        }
    }

    private boolean ftpPathExists(String filePath) {
        try {
            // An empty folder lists no entries, so it is reported as absent. Any exception also
            // yields false after printing.
            FTPFile[] files = client.listFiles(filePath);
            return files.length > 0;
        } catch (Exception ex) {
            System.out.println(filePath);
            System.out.println(ex);
        }
        return false;
    }

    private String normalizePath(String filePath) {
        if (filePath == null || filePath.length() == 0)
            filePath = dataFolder;
        String newPath = filePath;
        if (filePath.startsWith(url))
            newPath = filePath.substring(url.length());
        if (!(newPath.equals(dataFolder) || newPath.startsWith(dataFolder.endsWith("/") ? dataFolder : dataFolder + "/"))) {
            newPath = (dataFolder.endsWith("/") ? dataFolder.substring(0, dataFolder.length() - 1) : dataFolder) + "/"
                    + (newPath.startsWith("/") ? newPath.substring(1) : newPath);
        }
        while (newPath.endsWith("/"))
            newPath = newPath.substring(0, newPath.length() - 1);
        if (newPath.length() == 0)
            newPath = "/";
        return newPath;
    }

    protected String getParentPath(String path){
        String rtn = null;
        // "" and "/" have no parent and give null, as does a path with no slash. "/a" gives "".
        if(!path.equals("") && !path.equals("/")){
            int idx = path.lastIndexOf("/");
            if(idx >= 0){
                rtn = path.substring(0, idx);
            }
        }
        return rtn;
    }

    protected String combinePath(String path, String name){
        // This avoids a double slash when the parent is the root "/".
        return path.endsWith("/") ? path + name : path + "/" + name;
    }
}
