/*
 * Exposes a local root folder through IFileStorage and returns DirectoryFile objects that carry
 * paths relative to that root. Every path-taking operation first goes through resolveFile, which
 * rejects any path that normalizes to somewhere outside the root. connect only checks that the
 * root exists, and the other methods do not require it to be called first.
 */
package com.garralin.adf.gis.fs.directory;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryFileStorage implements IFileStorage {
    private static final Logger log = LoggerFactory.getLogger(DirectoryFileStorage.class);
    private String path;
    private String userName;
    private String password;

    public DirectoryFileStorage(String path, String userName, String password) {
        this.path = path;
        this.userName = userName;
        this.password = password;
    }

    /**
     * This never returns false: a missing root, or one that is not a directory, raises a
     * RuntimeException.
     */
    @Override
    public boolean connect() {
        File folder = new File(path);
        if(folder.exists() && folder.isDirectory())
            return true;
        else
            throw new RuntimeException("路径不存在：" + path);
    }

    @Override
    public List<IFileset> listFile(String fullPath, boolean recursion) {
        File folder = resolveFile(fullPath);
        if(!folder.exists())
            throw new RuntimeException("路径不存在：" + fullPath);
        // listFiles returns null when the path is not a directory or cannot be read. That case is
        // raised as an error rather than returned as an empty list.
        File[] files = folder.listFiles();
        if(files == null)
            throw new RuntimeException(fullPath + " 文件夹读取失败");
        List<IFileset> filesets = new ArrayList<>();
        for (File file : files) {
            String relativePath = getFileRelativePath(file.getAbsolutePath());
            DirectoryFile fileset = new DirectoryFile(file,relativePath);
            filesets.add(fileset);
            // Child results are appended after their parent, and the whole list is sorted again at
            // the end. With recursion the order is therefore all directories by full path, then
            // all files by full path.
            if(recursion && file.isDirectory()){
                filesets.addAll(listFile(file.getAbsolutePath(), recursion));
            }
        }
        // 排序后返回
        filesets.sort((f1, f2) -> {
            if ((f1.getIsDirectory() && f2.getIsDirectory()) || (!f1.getIsDirectory() && !f2.getIsDirectory())) {
                // 同类型元素按路径升序排列
                return f1.getFullPath().compareTo(f2.getFullPath());
            } else {
                // 不同类型元素，目录在前，文件在后
                return Integer.valueOf(f2.getIsDirectory() ? 1 : 0).compareTo(Integer.valueOf(f1.getIsDirectory() ? 1 : 0));
            }});
        return filesets;
    }

    @Override
    public IFileset getFile(String fullPath) {
        File file = resolveFile(fullPath);
        String relativePath = getFileRelativePath(fullPath);
        return new DirectoryFile(file, relativePath);
    }

    @Override
    public boolean deleteFile(String fullPath) {
        File file = resolveFile(fullPath);
        // This returns false instead of throwing when the file is missing or when a directory
        // still has entries.
        return file.delete();
    }

    @Override
    public IFileset createDirectory(String path, String name) {
        File file = resolveFile(new File(path, name).getPath());
        // mkdirs also returns false when the directory already exists, so an existing folder gives
        // null.
        if(!file.mkdirs())
            return null;
        return getFile(path + "/" + name);
    }


    private File resolveFile(String fullPath){
        Path root = Paths.get(this.path).toAbsolutePath().normalize();
        // The check uses the normalized absolute form, so "root/a/../../x" is rejected. The
        // returned File still uses the caller's original string.
        Path target = Paths.get(fullPath).toAbsolutePath().normalize();
        if(!target.startsWith(root))
            throw new RuntimeException("路径超出存储目录：" + fullPath);
        return new File(fullPath);
    }

    private String getFileRelativePath(String fileFullPath){
        String root = Paths.get(path).toAbsolutePath().normalize().toString();
        String full = Paths.get(fileFullPath).toAbsolutePath().normalize().toString();
        // 根路径本身没有相对路径
        if(full.length() <= root.length()){
            return "";
        }
        // The prefix test ignores case. The slice skips one separator unless the root already ends
        // in one, so root "/data" and "/data/a/b.txt" give "a/b.txt".
        if(full.toLowerCase().startsWith(root.toLowerCase())){
            return full.substring(root.endsWith(File.separator) ? root.length() : root.length() + 1);
        } else {
            return "";
        }
    }
}
