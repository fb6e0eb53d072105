/*
 * The string helpers split a path at whichever of / or \ comes last and find the extension at the
 * last dot of the name part. The file helpers wrap java.nio copying, walking and deleting, and
 * turn IOException into UncheckedIOException. getFileName, getFileNameWithoutExtension and
 * getDirectoryName return null for a null path, while getExtension returns an empty string.
 */
package com.garralin.adf.dms.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * 文件路径与文件操作。路径中的 "/" 与 "\" 都作分隔符；扩展名带点（如 ".shp"），没有时为空串。
 */
public class FileUtil {

    /**
     * 路径中的文件名部分
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Math.max picks whichever separator comes last, or -1 when there is none, so substring(0)
        // returns the whole path; e.g. C:\data/a.shp gives a.shp.
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    /**
     * 扩展名（带点），没有扩展名时为空串
     */
    public static String getExtension(String path) {
        String fileName = getFileName(path);
        if (fileName == null) {
            return "";
        }
        // The dot is looked for only in the name, so dir.v1/file has no extension, while a.tar.gz
        // gives .gz.
        int index = fileName.lastIndexOf('.');
        return index < 0 ? "" : fileName.substring(index);
    }

    public static String getFileNameWithoutExtension(String path) {
        String fileName = getFileName(path);
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        // a.tar.gz gives a.tar, and .shp gives an empty string.
        return index < 0 ? fileName : fileName.substring(0, index);
    }

    /**
     * 上级目录路径（不带结尾分隔符），没有上级时为空串
     */
    public static String getDirectoryName(String path) {
        if (path == null) {
            return null;
        }
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // data/x/a.shp gives data/x; /a.shp gives an empty string, like a bare name.
        return index < 0 ? "" : path.substring(0, index);
    }

    /**
     * 替换扩展名，extension 带不带点均可
     */
    public static String changeExtension(String path, String extension) {
        // Cuts the old extension off: data/a.shp with dbf becomes data/a.dbf; an empty extension
        // just removes it; a path without one gets the new one appended.
        String base = path.substring(0, path.length() - getExtension(path).length());
        if (StringUtil.isEmpty(extension)) {
            return base;
        }
        return base + (extension.startsWith(".") ? extension : "." + extension);
    }

    public static boolean isDirExsit(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean isFileExsit(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean mkdirs(String path) {
        File dir = new File(path);
        // Returns true when the directory exists or was created; false when the path is a file or
        // creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 复制文件，目标已存在时覆盖，目标目录不存在时创建
     */
    public static void copyFile(String sourcePath, String targetPath) {
        try {
            Path target = Paths.get(targetPath);
            // A bare file name has no parent, so no directory is created for it.
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(Paths.get(sourcePath), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 复制文件或整个目录（含子目录）到目标路径
     */
    public static void copy(String sourcePath, String targetPath) {
        Path source = Paths.get(sourcePath);
        Path target = Paths.get(targetPath);
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Each walked path keeps its place relative to source, e.g. src/a/b.txt copied to
                // dst becomes dst/a/b.txt; a single-file source relativizes to an empty path, so
                // it is copied to target itself.
                Path dest = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(dest);
                } else {
                    if (dest.getParent() != null) {
                        Files.createDirectories(dest.getParent());
                    }
                    Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 删除目录及其全部内容（也可删除单个文件）；不存在时什么也不做
     */
    public static void deleteDir(String path) {
        Path root = Paths.get(path);
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts every path before its parent, because a parent is a prefix of its
            // children; each directory is therefore already empty when deleted.
            for (Path item : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(item);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 在系统临时目录下创建指定名称的目录
     */
    public static File createTempDir(String name) {
        // An existing directory of that name is returned with its contents kept.
        File dir = new File(System.getProperty("java.io.tmpdir"), name);
        dir.mkdirs();
        return dir;
    }
}
