/*
 * Unpacks a data package archive into a folder named after the archive inside the destination.
 * extract picks a reader by file suffix: zip, rar, tar.gz, tar or gz. Each entry path except the
 * single gz output goes through resolveEntryFile, and an optional space-separated list of
 * extensions limits which files are written. A failed zip read is retried with the
 * commons-compress reader, and failed tar.gz and gz reads are retried as plain tar. Other failures
 * are logged and rethrown as RuntimeException.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.fs.IFileset;
import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepressHelper {
    private static final Logger log = LoggerFactory.getLogger(DepressHelper.class);

    /**
     * 获取压缩包条目在解压目录下的文件，条目路径不得超出解压目录
     *
     * @param destFolderPath 解压至文件夹
     * @param entryName      压缩包条目名称
     * @return
     */
    private static File resolveEntryFile(String destFolderPath, String entryName) throws IOException {
        // Both paths are made absolute and normalized so ".." segments are collapsed before
        // comparing. Example: destination /d and entry ../x give /x, which does not start with /d,
        // so an IOException is thrown. Path.startsWith compares whole name elements, so /dx/y does
        // not count as inside /d.
        Path base = Paths.get(destFolderPath).toAbsolutePath().normalize();
        Path target = Paths.get(destFolderPath, entryName).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException(entryName + " 超出解压目录");
        }
        return target.toFile();
    }

    /**
     * 解压数据包压缩包问题件
     *
     * @param targetFileFullName
     * @param destFolder
     * @param formatOption
     * @return
     */
    public static   boolean extract(IFileset targetFileFullName, IFileset destFolder, String packageType, String formatOption) {
        // The output folder is the destination plus the archive name without its package
        // extension, and it is created before the suffix is checked. An unsupported suffix
        // therefore still leaves an empty folder behind and returns false.
        String destFolderPath = Paths.get(destFolder.getFullPath(), FileHelper.getNameWithoutExt(targetFileFullName, packageType)).toString();
        File destFolderFile = new File(destFolderPath);
        if (!destFolderFile.exists()) {
            destFolderFile.mkdirs();
        }
        // Suffixes are lower-cased with Locale.ROOT so .ZIP matches too. ".tar.gz" is tested
        // before ".gz", otherwise a tar.gz file would be handed to the single-file gzip reader.
        if (targetFileFullName.getFullPath().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return extractZip(targetFileFullName, destFolderPath, formatOption);
        } else if (targetFileFullName.getFullPath().toLowerCase(Locale.ROOT).endsWith(".rar")) {
            return extractRar(targetFileFullName, destFolderPath, formatOption);
        } else if (targetFileFullName.getFullPath().toLowerCase(Locale.ROOT).endsWith(".tar.gz")) {
            return extractTraGz(targetFileFullName, destFolderPath, formatOption);
        } else if (targetFileFullName.getFullPath().toLowerCase(Locale.ROOT).endsWith(".tar")) {
            return extractTra(targetFileFullName, destFolderPath, formatOption);
        } else if (targetFileFullName.getFullPath().toLowerCase(Locale.ROOT).endsWith(".gz")) {
            return extractGz(targetFileFullName, destFolderPath, formatOption);
        } else {
            return false;
        }
    }

    /**
     * 解压Zip文件
     *
     * @param targetFileFullName
     * @param destFolderPath    解压至文件夹
     * @param formatOption      需解压的扩展名，空格分隔，为空则全部解压
     * @return
     */
    private static boolean extractZip(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        ZipInputStream zIn = null;
        OutputStream out = null;
        // Example: formatOption "SHP dbf" gives ["shp", "dbf"]. Null or empty input leaves the
        // list empty, which means every file is written. Each entry's extension is lower-cased
        // before the lookup.
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOption)) {
            String[] formatArray = formatOption.split(" ");
            for (String format : formatArray) {
                formatList.add(format.toLowerCase(Locale.ROOT));
            }
        }
        try {
            // Entry names are decoded as GBK, so archives whose names are not UTF-8 still resolve
            // to readable paths.
            zIn = new ZipInputStream(targetFileFullName.openFileStream(), Charset.forName("GBK"));
            ZipEntry entry;
            while ((entry = zIn.getNextEntry()) != null) {
                //处理文件
                if (!entry.isDirectory()) {
                    String zipEntryName = entry.getName();
                    File file = resolveEntryFile(destFolderPath, zipEntryName);
                    String filePath = file.getPath();
                    if (!file.getParentFile().exists()) {  //判断父亲目录存在，不存在创建
                        file.getParentFile().mkdirs();
                    }
                    if (file.isDirectory()) {   //真实存在
                        file.mkdirs();
                    }
                    // A skipped entry is not read here. The next getNextEntry call moves past its
                    // remaining data.
                    if (formatList.size() == 0 || formatList.contains(FileUtil.getExtension(zipEntryName).toLowerCase(Locale.ROOT))) {
                        out = new FileOutputStream(filePath);

                        byte[] buf1 = new byte[1024];
                        int len;
                        // read returns -1 at the end of the current entry, which ends this copy
                        // loop without touching the next entry.
                        while ((len = zIn.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                        out.close();
                        out = null;
                    }
                }
            }
            // Closing and nulling here leaves nothing for the close calls in catch or finally to
            // do on success.
            zIn.close();
            zIn = null;
            return true;
        } catch (Exception e) {
            ObjectCloseUtil.close(out, zIn);
            try {
                return unZipFilesByZipArchiveInputStream(targetFileFullName, destFolderPath, formatOption);
            } catch (Exception ex) {
                log.error(targetFileFullName.getFullPath() + " 解压数据失败！");
                throw new RuntimeException("解压数据失败！" + e.getMessage(), e);
            }
        }
        finally {

            ObjectCloseUtil.close(out);
        }

    }
    /**
     * 解压Zip文件
     *
     * @param targetFileFullName
     * @param destFolderPath    解压至文件夹
     * @param formatOption      需解压的扩展名，空格分隔，为空则全部解压
     * @return
     */
    private static boolean unZipFilesByZipArchiveInputStream(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        InputStream in = null;
        OutputStream out = null;
        ZipArchiveInputStream zipIn = null;
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOption)) {
            String[] formatArray = formatOption.split(" ");
            for (String format : formatArray) {
                formatList.add(format.toLowerCase(Locale.ROOT));
            }
        }
        try {
            in = targetFileFullName.openFileStream();
            // The true flag makes the reader prefer a Unicode path stored in an entry's extra
            // field over the GBK-decoded name.
            zipIn = new ZipArchiveInputStream(in, "GBK",true);
            ArchiveEntry archiveEntry = zipIn.getNextEntry();
            while (archiveEntry != null) {
                String entryFileName = archiveEntry.getName();
                //判断是否是文件夹 是就跳过
                if (!archiveEntry.isDirectory()) {
                    // The path check throws inside the try, so an entry that leaves the folder
                    // ends in the logged RuntimeException.
                    String entryFilePath = resolveEntryFile(destFolderPath, entryFileName).getPath();
                    File file = new File(entryFilePath);
                    if (!file.getParentFile().exists()) {  //判断父亲目录存在，不存在创建
                        file.getParentFile().mkdirs();
                    }
                    //创建文件目录
                    // 创建的File对象不一定会在文件系统中存在。
                    File entryFile = new File(entryFilePath);
                    if (!entryFile.getParentFile().exists()) {// 判断父目录是否存在。
                        entryFile.getParentFile().mkdirs();
                    }
                    // The filter rule is the same as in extractZip: an empty list writes every
                    // file entry.
                    if (formatList.size() == 0 || formatList.contains(FileUtil.getExtension(entryFileName).toLowerCase(Locale.ROOT))) {
                        out = new FileOutputStream(entryFile);
                        byte[] buf1 = new byte[1024];
                        int len;
                        while ((len = zipIn.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                        out.close();
                        out = null;
                    }
                }
                // The next entry is fetched at the end of the loop, so the first one was read
                // before the loop started.
                archiveEntry = zipIn.getNextEntry();
            }
            zipIn.close();
            zipIn = null;
            in.close();
            in =null;
            return true;
        } catch (Exception e) {

            log.error(targetFileFullName.getFullPath() + " 解压数据失败！");
            throw new RuntimeException("解压数据失败！" + e.getMessage(),e);
        }
        finally{
            // Closes whatever is still open. On success the nulled fields leave only out, which is
            // already closed.
            ObjectCloseUtil.close(zipIn, in, out);
        }
    }
    /**
     * 解压 tra.gz文件
     *
     * @param targetFileFullName       解压文件
     * @param destFolderPath 解压目标位置
     * @param formatOption    需解压的扩展名，空格分隔，为空则全部解压
     */
    private static boolean extractTraGz(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        TarInputStream tarIn = null;
        OutputStream out = null;
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOption)) {
            String[] formatArray = formatOption.split(" ");
            for (String format : formatArray) {
                formatList.add(format.toLowerCase(Locale.ROOT));
            }
        }
        try {
            // Stream chain: a buffer over the file stream, gzip decompression, then tar parsing
            // with a 2048 block size.
            tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(targetFileFullName.openFileStream())), 2048);
            TarEntry entry = null;
            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                String filePath = resolveEntryFile(destFolderPath, entryName).getPath();
                // Directory entries are created outright. File entries are written only when they
                // pass the extension filter.
                if (entry.isDirectory()) {
                    //是文件夹 创建
                    new File(filePath).mkdirs();
                } else {
                    if (formatList.size() == 0 || formatList.contains(FileUtil.getExtension(entryName).toLowerCase(Locale.ROOT))) {
                        out = new FileOutputStream(filePath);
                        int len = 0;
                        byte[] buf1 = new byte[2048];
                        while ((len = tarIn.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                        out.close();
                        out = null;
                    }
                }
            }

            tarIn.close();
            tarIn = null;
            return true;
        } catch (Exception e) {
            log.error(targetFileFullName.getFullPath() + " 解压数据失败！");
            return extractTra(targetFileFullName, destFolderPath, formatOption);
        }
        finally{
            ObjectCloseUtil.close( out,tarIn);
        }
    }

    /**
     * 解压 Tra文件
     *
     * @param targetFileFullName
     * @param destFolderPath
     * @param formatOption
     */
    private static boolean extractTra(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        TarInputStream tarIn = null;
        OutputStream out = null;
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOption)) {
            String[] formatArray = formatOption.split(" ");
            for (String format : formatArray) {
                formatList.add(format.toLowerCase(Locale.ROOT));
            }
        }
        try {
            // Same loop as extractTraGz without the gzip layer, and a failure here is final.
            tarIn = new TarInputStream(new BufferedInputStream(targetFileFullName.openFileStream()), 2048);
            TarEntry entry = null;
            while ((entry = tarIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                String filePath = resolveEntryFile(destFolderPath, entryName).getPath();
                if (entry.isDirectory()) {
                    //是文件夹 创建
                    new File(filePath).mkdirs();
                } else {
                    if (formatList.size() == 0 || formatList.contains(FileUtil.getExtension(entryName).toLowerCase(Locale.ROOT))) {
                        out = new FileOutputStream(filePath);
                        int len = 0;
                        byte[] buf1 = new byte[2048];
                        while ((len = tarIn.read(buf1)) > 0) {
                            out.write(buf1, 0, len);
                        }
                        out.close();
                        out = null;
                    }
                }
            }

            tarIn.close();
            tarIn = null;
            return true;
        } catch (Exception e) {
            log.error(targetFileFullName.getFullPath() + " 解压数据失败！");
            throw new RuntimeException("解压数据失败！" + e.getMessage(), e);
        }
        finally{
            ObjectCloseUtil.close(out,tarIn);
        }
    }

    /**
     * 解压 .gz 文件
     *
     * @param targetFileFullName
     * @param destFolderPath
     * @param formatOption
     */

    private static boolean extractGz(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        GZIPInputStream gzIn = null;
        OutputStream out = null;
        try {
            gzIn = new GZIPInputStream(new BufferedInputStream(targetFileFullName.openFileStream()));
            // A .gz file holds one stream, so the whole output is a single file in the destination
            // folder. It is named by getNameWithoutExt with an empty package type, and
            // formatOption is not used for it.
            String filePath = Paths.get(destFolderPath, FileHelper.getNameWithoutExt(targetFileFullName, "")).toString();
            out = new FileOutputStream(filePath);
            //缓存数组
            byte[] buf1 = new byte[1024];
            int len;
            //读取解压数据并写入目标文件
            while ((len = gzIn.read(buf1)) > 0) {
                out.write(buf1, 0, len);
            }

            out.close();
            out = null;
            gzIn.close();
            gzIn = null;
            return true;
        } catch (Exception e) {
            log.error("解压数据失败！", e);
            return extractTra(targetFileFullName, destFolderPath, formatOption);
        }
        finally{
            ObjectCloseUtil.close(out, gzIn);
        }
    }

    /**
     * 解压Rar
     *
     * @param targetFileFullName
     * @param destFolderPath
     * @param formatOption
     */

    private static boolean extractRar(IFileset targetFileFullName, String destFolderPath, String formatOption) {
        List<String> formatList = new ArrayList<>();
        if (StringUtil.isNotEmpty(formatOption)) {
            String[] formatArray = formatOption.split(" ");
            for (String format : formatArray) {
                formatList.add(format.toLowerCase(Locale.ROOT));
            }
        }

        // try-with-resources closes the RAR Archive, and with it the reading of the input stream,
        // on success and on failure.
        try (Archive archive = new Archive(targetFileFullName.openFileStream())) {
            FileHeader fileHeader = archive.nextFileHeader();
            while (fileHeader != null) {
                String fileName = fileHeader.getFileName();
                File outputFile = resolveEntryFile(destFolderPath, fileName);

                if (fileHeader.isDirectory()) {
                    // 创建文件夹
                    if (!outputFile.exists()) {
                        outputFile.mkdirs();
                    }
                } else {
                    // 创建父文件夹（如果不存在）
                    File parent = outputFile.getParentFile();
                    // getParentFile can be null for a path with no parent, so it is checked before
                    // mkdirs.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    String extension = FileUtil.getExtension(fileName).toLowerCase(Locale.ROOT);
                    // Files outside the extension filter are skipped, but their parent folders
                    // were already created just above.
                    if (formatList.size() == 0 || formatList.contains(extension)) {
                        // 解压文件
                        try (FileOutputStream os = new FileOutputStream(outputFile)) {
                            // junrar decompresses the current header's data straight into the file
                            // stream, which the inner try then closes.
                            archive.extractFile(fileHeader, os);
                        }
                    }
                }
                fileHeader = archive.nextFileHeader();
            }
            return true;
        } catch (Exception e) {
            log.error(targetFileFullName.getFullPath() + " 解压数据失败！");
            throw new RuntimeException("解压数据失败！" + e.getMessage(), e);
        }
    }

    // 使用外部解压工具解压 rar文件
    // destDir 解压目标位置, cmdPath 解压工具的路径
    private static boolean extractByRarTool(File zipFile, String destDir, String cmdPath) {
        // Result stays false for a missing archive, a non-zero exit code or an exception. Only
        // exit code 0 sets it to true.
        boolean bool = false;
        if (!zipFile.exists()) {
            return false;
        }
        // Command layout is tool path, then "X -o+", then archive, then destination, joined by
        // single spaces. exec splits this string on whitespace.
        String cmd = cmdPath + " X -o+ " + zipFile + " " + destDir;

        System.out.println(cmd);
        Process proc;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            // waitFor blocks until the external tool ends and returns its exit code.
            if (proc.waitFor() != 0) {
                if (proc.exitValue() == 0) {
                    bool = false;
                }
            } else {
                bool = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("解压" + ((bool) ? "成功" : "失败"));
        return bool;
    }

}
