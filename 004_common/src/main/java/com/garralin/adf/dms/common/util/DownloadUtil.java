/*
 * Writes downloads to an HTTP response. Each writer sets a Content-Disposition attachment header
 * through setDownloadFileName, whose name encode URL-encodes, and then streams bytes, text or a
 * zip of directory trees. The overloads without a request and response take them from Spring's
 * request holder, which must hold servlet attributes with a response, or currentResponse throws.
 * Each writer resets the response first and wraps IO failures in UncheckedIOException.
 */
package com.garralin.adf.dms.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 以附件形式把文件或内容写入 HTTP 响应；未给出请求与响应时取当前请求的。
 */
public class DownloadUtil {

    /**
     * 设置下载文件名（Content-Disposition，UTF-8 编码）
     */
    public static void setDownloadFileName(String fileName, HttpServletRequest request, HttpServletResponse response) {
        // The same encoded name fills both filename and filename*; e.g. a b.txt becomes a%20b.txt
        // in each.
        String encodedName = encode(fileName);
        response.setHeader("Content-Disposition", "attachment;filename=" + encodedName + ";filename*=utf-8''" + encodedName);
    }

    /**
     * 下载本地文件
     */
    public static void downloadFile(String filePath) {
        File file = new File(filePath);
        // A missing path or a directory is refused before any header is written.
        if (!file.isFile()) {
            throw new RuntimeException(file.getName() + "文件不存在");
        }
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            downloadFile(inputStream, file.length(), file.getName(), currentRequest(), currentResponse());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void downloadFile(InputStream inputStream, long length, String fileName,
                                    HttpServletRequest request, HttpServletResponse response) {
        try {
            // reset drops headers and buffered body set earlier; the servlet API throws
            // IllegalStateException when the response is already committed.
            response.reset();
            setDownloadFileName(fileName, request, response);
            response.setContentType("application/octet-stream");
            // A negative length leaves Content-Length unset, for streams whose size is not known.
            if (length >= 0) {
                response.setContentLengthLong(length);
            }
            OutputStream outputStream = response.getOutputStream();
            StreamUtils.copy(inputStream, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把文本内容（UTF-8）作为文件下载
     */
    public static void downloadToFile(String fileName, String content) {
        HttpServletResponse response = currentResponse();
        // null content downloads as an empty file with length 0.
        byte[] bytes = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
        try {
            response.reset();
            setDownloadFileName(fileName, currentRequest(), response);
            response.setContentType("application/octet-stream");
            response.setCharacterEncoding("UTF-8");
            // The length counts UTF-8 bytes, not characters: two Chinese characters are 6 bytes.
            response.setContentLength(bytes.length);
            OutputStream outputStream = response.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把文件与目录（含子目录）打成 zip 下载，包内路径相对于 baseDir
     */
    public static void downloadZipFile(List<File> files, String baseDir, String zipFileName) {
        HttpServletResponse response = currentResponse();
        // Both baseDir and each walked path are made absolute and normalized, so entry names come
        // out relative, e.g. base /data and file /data/out/x.shp give out/x.shp.
        Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
        try {
            response.reset();
            setDownloadFileName(zipFileName, currentRequest(), response);
            response.setContentType("application/x-download");
            // Entry names are written in GBK rather than the UTF-8 default.
            try (ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream(), Charset.forName("GBK"))) {
                for (File file : files) {
                    // Files.walk yields the start path first and then its contents, so a
                    // directory's entry comes before those of its files; a plain file yields only
                    // itself.
                    try (Stream<Path> paths = Files.walk(file.toPath())) {
                        for (Path path : (Iterable<Path>) paths::iterator) {
                            // Backslashes become slashes, so names use the zip separator when
                            // paths come from Windows.
                            String entryName = basePath.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/');
                            if (Files.isDirectory(path)) {
                                // A trailing slash marks the entry as a directory.
                                zipOut.putNextEntry(new ZipEntry(entryName + "/"));
                            } else {
                                zipOut.putNextEntry(new ZipEntry(entryName));
                                Files.copy(path, zipOut);
                            }
                            zipOut.closeEntry();
                        }
                    }
                }
                // finish writes the zip's central directory, without which readers cannot list the
                // entries.
                zipOut.finish();
                zipOut.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String encode(String fileName) {
        try {
            // URLEncoder encodes a space as +, which is turned into %20 so the header decodes back
            // to a space.
            return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ServletRequestAttributes currentAttributes() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread; the cast needs servlet-based attributes.
        return (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    }

    private static HttpServletRequest currentRequest() {
        return currentAttributes().getRequest();
    }

    private static HttpServletResponse currentResponse() {
        HttpServletResponse response = currentAttributes().getResponse();
        // ServletRequestAttributes built from a request alone, as ChartsTestBase.login does, has
        // no response, and ends here.
        if (response == null) {
            throw new IllegalStateException("当前请求没有可写的响应");
        }
        return response;
    }
}
