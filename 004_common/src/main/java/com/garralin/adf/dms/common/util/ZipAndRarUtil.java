/*
 * Packs a file or directory tree into a zip and unpacks a zip into a directory, with GBK entry
 * names on both sides so each reads what the other writes. toZip walks the source once and names
 * entries either relative to a base directory or by bare file name; uniqueName renames file names
 * that clash. unZipFiles resolves each entry under the target and rejects any that would land
 * outside it. Every IOException surfaces as UncheckedIOException.
 */
package com.garralin.adf.dms.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip 压缩与解压；条目名按 GBK 编码，与常见中文 Windows 压缩工具一致
 */
public class ZipAndRarUtil {

    private static final Charset ZIP_CHARSET = Charset.forName("GBK");

    /**
     * 压缩文件或目录
     *
     * @param srcPath          源文件或目录
     * @param zipFilePath      生成的 zip 文件（位于源目录内时不打入包中）
     * @param keepDirStructure 是否保留目录结构；否则所有文件放在包的根下
     */
    public static void toZip(String srcPath, String zipFilePath, boolean keepDirStructure) {
        Path source = Paths.get(srcPath).toAbsolutePath().normalize();
        Path zipPath = Paths.get(zipFilePath).toAbsolutePath().normalize();
        // A single file has its parent as base, so its entry is just the file name. A directory is
        // its own base and gets no entry for itself.
        Path base = Files.isDirectory(source) ? source : source.getParent();
        // Resources close in reverse order: the walk stream first, then the zip stream, which
        // finishes the archive, and then the file.
        try (OutputStream outputStream = Files.newOutputStream(zipPath);
             ZipOutputStream zipOut = new ZipOutputStream(outputStream, ZIP_CHARSET);
             Stream<Path> paths = Files.walk(source)) {
            Set<String> entryNames = new HashSet<>();
            // Adapting the stream to an Iterable lets putNextEntry and Files.copy throw
            // IOException here, which a forEach lambda would not allow.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Skipping zipPath keeps the archive out of itself when it is written inside the
                // source directory.
                if (path.equals(zipPath) || path.equals(base)) {
                    continue;
                }
                // Backslashes become '/' so Windows separators turn into zip path separators.
                String entryName = keepDirStructure
                        ? base.relativize(path).toString().replace('\\', '/')
                        : path.getFileName().toString();
                // In flat mode directories produce no entries at all.
                if (Files.isDirectory(path)) {
                    if (keepDirStructure) {
                        zipOut.putNextEntry(new ZipEntry(entryName + "/"));
                        zipOut.closeEntry();
                    }
                } else {
                    // Only file names are registered in entryNames. In flat mode two a.txt files
                    // become a.txt and a(1).txt.
                    zipOut.putNextEntry(new ZipEntry(uniqueName(entryName, entryNames)));
                    Files.copy(path, zipOut);
                    zipOut.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * used.add returns false while a name is taken, so numbers climb from 1: a third a.txt becomes
     * a(2).txt. With dot > 0 a name like ".cfg" is all stem, so its copy is ".cfg(1)".
     */
    private static String uniqueName(String name, Set<String> used) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; !used.add(candidate); i++) {
            candidate = stem + "(" + i + ")" + ext;
        }
        return candidate;
    }

    /**
     * 解压 zip 到目录；条目不得解压到目录之外
     */
    public static void unZipFiles(File zipFile, String descDir) {
        Path target = Paths.get(descDir).toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(zipFile, ZIP_CHARSET)) {
            Files.createDirectories(target);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize collapses "..", so "../escaped.txt" resolves beside the target and
                // fails the startsWith test before anything is written.
                Path entryPath = target.resolve(entry.getName()).normalize();
                if (!entryPath.startsWith(target)) {
                    throw new IOException("压缩包条目路径不合法：" + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // Parents are created here as well, because a file entry may come without a
                    // directory entry before it.
                    Files.createDirectories(entryPath.getParent());
                    try (InputStream inputStream = zip.getInputStream(entry)) {
                        // Files already in the target are overwritten.
                        Files.copy(inputStream, entryPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
