/*
 * Sends a file for display in the browser. viewFile checks that the path is a regular file and
 * opens it. viewFileStream picks the content type from the name's extension, sets an inline
 * Content-Disposition with DownloadUtil.encode, and copies the stream. IO failures come out as
 * UncheckedIOException.
 */
package com.garralin.adf.dms.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.util.StreamUtils;

/**
 * 在浏览器中直接打开（inline）文件，内容类型按文件扩展名判断
 */
public class FileViewerUtil {

    public static void viewFile(File file, HttpServletRequest request, HttpServletResponse response) {
        if (!file.isFile()) {
            // A missing file gets only a 404 status and no body, not an exception.
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return;
        }
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            viewFileStream(inputStream, file.getName(), file.length(), request, response);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void viewFileStream(InputStream inputStream, String fileName, long length,
                                      HttpServletRequest request, HttpServletResponse response) {
        try {
            // e.g. logo.png gives image/png; an unknown extension falls back to
            // application/octet-stream.
            MediaType mediaType = MediaTypeFactory.getMediaType(fileName).orElse(MediaType.APPLICATION_OCTET_STREAM);
            response.setContentType(mediaType.toString());
            // Only the filename* form is sent, encoded the same way as downloads.
            response.setHeader("Content-Disposition", "inline;filename*=utf-8''" + DownloadUtil.encode(fileName));
            // A negative length leaves Content-Length unset.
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
}
