/*
 * Serves files from one root directory, which is either a local path or, on Windows, a UNC share
 * that can be logged into with the stored credentials. The constructor normalizes the root.
 * connect then confirms the root exists as a directory, running the SMB check and "net use" login
 * first when credentials are set. Every public method that takes a path passes it through
 * resolvePath, which anchors it under the root and rejects anything outside. Entries are returned
 * as DirectoryFileset objects that carry a path relative to the root, built by toRelativePath.
 */
package com.garralin.adf.gis.fs.directory;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryFileStorage implements IFileStorage {

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryFileStorage.class);
    //根目录
    private String rootPath;

    /**
     * Only connect uses these credentials, to log into a UNC share; otherwise they are just
     * returned by the getters.
     */
    private String userName;
    private String password;
    /**
     * Decided once from os.name, and it gates both the share login and the trailing-backslash
     * handling for bare drive letters.
     */
    private boolean isWindows;

    public DirectoryFileStorage(String path, String userName, String pwd) {
        this.userName = userName;
        this.password = pwd;
        this.isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
        this.rootPath=Paths.get(path).normalize().toString();
        // At this point rootPath is already set, so resolving it against itself keeps it as the
        // root; a bare drive letter such as "D:" gets a backslash appended first.
        this.rootPath=resolvePath(rootPath);
    }


    @Override
    public String getStorageUrl() {
        return this.rootPath;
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
        return "standard";
    }
    @Override
    public String getSeparator() {
        return File.separator;
    }

    @SneakyThrows
    @Override
    public boolean connect() {
        //尝试装载共享路径
        try{
            File f = new File(rootPath);
            // The share login is attempted only when both credentials are non-empty, the OS is
            // Windows and the root starts with a double backslash.
            if(userName!= null && userName.length()>0 && password!=null && password.length()>0 && isWindows && rootPath.startsWith("\\\\")){
                String smbPath = "smb:"+rootPath.replace("\\","/");
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, userName, password);
                    SmbFile smb = new SmbFile(smbPath, auth);
                    if(!smb.exists()){
                        throw new RuntimeException("路径不存在："+rootPath);
                    }
                // "net use" runs only when the share is not already visible as a directory through
                // the normal file API.
                if(!(f.exists() && f.isDirectory())) {
                    try {
                        // Any existing mapping for this path is removed first so the login below
                        // uses the current credentials; the result of the removal is not checked.
                        String cmd = "net use " + rootPath + " /del";
                        Process process = Runtime.getRuntime().exec(cmd);
                        process.waitFor();

                        cmd = "net use " + rootPath;
                        if (userName != null && userName.length() > 0) {
                            //加上用户密码
                            cmd += " \"" + password + "\" ";
                            cmd += " /user:\"" + userName;
                        }

                        // The password is masked before the command is logged.
                        LOG.debug("执行共享目录连接命令：" + cmd.replace(password, "******"));

                        process = Runtime.getRuntime().exec(cmd);
                        try {
                            InputStream ins = process.getInputStream();
                            // The command's output is decoded as GBK.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "GBK"));
                            String line, result = null;
                            StringBuilder mark = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                mark.append(line).append("\n");
                            }
                            ins.close();
                            result = mark.toString();
                            // Standard error is read only when standard output is empty, and it is
                            // logged as an error only if it has content.
                            if (result.length() == 0) {
                                ins = process.getErrorStream();
                                reader = new BufferedReader(new InputStreamReader(ins, "GBK"));
                                mark = new StringBuilder();
                                String msg;
                                while ((msg = reader.readLine()) != null) {
                                    mark.append(msg).append("\n");
                                }
                                msg = mark.toString();
                                if (msg.length() > 0) {
                                    LOG.error(msg);
                                }
                            } else {
                                LOG.debug(result);
                            }

                            process.waitFor();
                        } finally {
                            process.getInputStream().close();
                            process.getErrorStream().close();
                        }

                    } catch (Exception e) {
                        // A failed login is logged rather than rethrown, so the existence check
                        // below decides whether connect succeeds.
                        LOG.error("连接异常",e);
                    }
                }
            }
            // This check applies to every root, local or share, and turns a missing root into a
            // RuntimeException.
            if (f.exists() && f.isDirectory()) {
                return true;
            }
            else{
                throw new RuntimeException("路径不存在："+rootPath);
            }
        } catch (IOException ioe) {
            throw ioe;
        }
    }
    @Override
    public void close() {
        //不需要处理
    }

    @Override
    public List<IFileset> listFile(String filePath, boolean isTraverse) {
        // Walks depth-first, adding each directory before its own children; a missing path or a
        // non-directory makes listFiles return null, which gives an empty list.
        String path=resolvePath(filePath);
        List<IFileset> list = new ArrayList<>();
        File[]files=new File(path).listFiles();
        if(files==null){
            return list;
        }
        for (File f : files) {
            String relativePath = toRelativePath(f.getAbsolutePath());
            DirectoryFileset fileset = new DirectoryFileset(this, f, relativePath);
            list.add(fileset);
            if(isTraverse && fileset.getIsDirectory()){
                //遍历子项目
                List<IFileset> child= listFile(f.getAbsolutePath(),isTraverse);
                list.addAll(child);
            }
        }
        return list;
    }

    @Override
    public boolean fileExist(String filePath) {
        String path=resolvePath(filePath);
        return new File(path).exists();
    }


    @Override
    public IFileset getFile(String filePath) {
        String path=resolvePath(filePath);
        File file = new File(path);
        if (file.exists()) {
            String relativePath = toRelativePath(path);
            return new DirectoryFileset(this, file, relativePath);
        }
        return null;
    }

    @Override
    public IFileset getParentFile(String filePath) {
        // Returns null when the input has no parent part or resolves to the root itself. For
        // example, "a/b.txt" has parent "a", which is looked up with getFile.
        String parentPath = new File(filePath).getParent();
        if (parentPath != null && !parentPath.isEmpty()
                && !Paths.get(resolvePath(filePath)).equals(Paths.get(rootPath)))
            return getFile(parentPath);
        return null;
    }

    @Override
    public boolean deleteFile(String filePath) {
        String path=resolvePath(filePath);
        // File.delete returns false for a missing file or a non-empty directory.
        return new File(path).delete();
    }

    @Override
    public IFileset createDirectory(String filePath, String dirName) {
        String path=resolvePath(filePath);
        // mkdirs also creates missing intermediate directories, but it returns false when the
        // directory already exists, which makes this method return null.
        File file=new File(path,dirName);
        if(file.mkdirs())
            return getFile(filePath + "/" + dirName);
        return null;
    }

    @Override
    public String combinePaths(String firstFilePath, String... moreFilePath) {
        // Only joins and normalizes the parts without anchoring them to the root, so ("a", "..",
        // "b") gives "b".
        return Paths.get(firstFilePath,moreFilePath).normalize().toString();
    }


    @Override
    public IFileset upload(String localSrcFile, String dstFile, boolean cover) {
        // The source is a local path used as given, not resolved against the root; a directory
        // source is copied as a whole tree.
        File dstFileInfo=new File(resolvePath(dstFile));
        copyRecursively(new File(localSrcFile),dstFileInfo,cover);
        return getFile(dstFile);
    }

    @SneakyThrows
    @Override
    public IFileset upload(InputStream input, String dstFile, boolean cover) {
        File dstFileInfo=new File(resolvePath(dstFile));
        File parentFile=dstFileInfo.getParentFile();
        // Missing parent directories are created. The input stream is read to its end but not
        // closed here, so the caller still owns it.
        if(!parentFile.exists()){
            parentFile.mkdirs();
        }
        try(FileOutputStream out = new FileOutputStream(dstFileInfo)){
            byte[] buff = new byte[2048];
            int read;
            while ((read = input.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
        }
        catch (IOException e) {
            throw e;
        }
        return getFile(dstFile);
    }

    @SneakyThrows
    @Override
    public InputStream openFileStream(String filePath) {
        File path=new File(resolvePath(filePath));
        // Only an existing regular file can be opened, and the caller must close the returned
        // stream.
        if (!path.isFile() || !path.exists()) {
            throw new RuntimeException(filePath + "文件不存在");
        }
        try {
            return Files.newInputStream(path.toPath());
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Files are copied only when cover is true or the target is missing. Directories are merged
     * into the target, with existing extra files left in place.
     */
    private static void copyRecursively(File src, File dst, boolean cover){
        if (!src.exists()) {
            throw new RuntimeException(src.getAbsolutePath() + "不存在");
        }
        if (src.isFile()) {
            if(cover || !dst.exists()) {
                File dstParentFile = dst.getParentFile();
                if (!dstParentFile.exists()) {
                    dstParentFile.mkdirs();
                }
                copyFile(src, dst);
            }
        } else {
            //目标目录不存在则创建
            if(!dst.exists() && !dst.isFile()){
                if(!dst.mkdirs()){
                    throw new RuntimeException(dst.getAbsolutePath() + " 文件夹创建失败");
                }
            }
            File[] fs = src.listFiles();
            // listFiles returns null when the directory cannot be read, in which case there is
            // nothing to copy.
            if (fs == null){
                return;
            }
            for (File f : fs) {
                copyRecursively(f, new File(dst, f.getName()),cover);
            }
        }
    }

    /**
     * Silently skips a missing source. Copies in 2 KB chunks, and on any failure logs both paths
     * and rethrows the error wrapped in a RuntimeException.
     */
    private static void copyFile(File srcFile, File targetPath) {
        if (srcFile.exists()) {
            try (FileInputStream in = new FileInputStream(srcFile);
                 FileOutputStream out = new FileOutputStream(targetPath)) {
                byte[] buff = new byte[2048];
                int read;
                while ((read = in.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                LOG.error("源文件：" + srcFile.getAbsolutePath());
                LOG.error("目标文件：" + targetPath.getAbsolutePath());
                throw new RuntimeException("复制文件异常:"+e.getMessage(), e);
            }
        }
    }

    /**
     * An empty or null path means the root. A path already under the root is kept; any other path
     * is joined onto the root. For example, with root D:\gis, "a\..\..\x" normalizes to "..\x",
     * joins to D:\x and is rejected for leaving the root.
     */
    private String resolvePath(String filePath){
        if(filePath==null || filePath.isEmpty()){
            return this.rootPath;
        }
        // Turns "C:" into "C:\" so it means the drive root rather than the current directory on
        // that drive.
        if(isWindows && filePath.endsWith(":")){
            filePath+="\\";
        }
        filePath=Paths.get(filePath).normalize().toString();
        String fullPath;
        if(isUnderRoot(filePath)){
            fullPath=filePath;
        }
        else{
            fullPath=Paths.get(rootPath,filePath).normalize().toString();
        }
        if(!isUnderRoot(fullPath)){
            throw new IllegalArgumentException("路径超出根目录：" + filePath);
        }
        return fullPath;
    }

    private boolean isUnderRoot(String path){
        // With an empty root, every path is accepted.
        if(rootPath==null || rootPath.isEmpty()){
            return true;
        }
        // Path.startsWith compares whole name elements, so root D:\gis matches D:\gis\a but not
        // D:\gisdata.
        return Paths.get(path).normalize().startsWith(Paths.get(rootPath));
    }

    /**
     * Strips the root prefix, compared without regard to case, plus the separator that follows it.
     * With root D:\gis, D:\gis\a\b.txt becomes a\b.txt, while the root itself or a path outside it
     * gives "".
     */
    private String toRelativePath(String fileFullPath){
        if(fileFullPath.toLowerCase().startsWith(rootPath.toLowerCase())){
            if(fileFullPath.length()==rootPath.length()){
                return "";
            }
            String sub= fileFullPath.substring(rootPath.length());
            if(sub.startsWith(getSeparator())){
                return sub.substring(1);
            }
            return sub;
        }
        else{
            return "";
        }
    }
}
