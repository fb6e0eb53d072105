/*
 * Exercises DownloadUtil and FileViewerUtil against Spring mock request and response objects.
 * Before each test the mock pair is bound to RequestContextHolder, and it is unbound afterwards.
 * downloadToFile and downloadZipFile take no response argument, yet their output is asserted on
 * the bound response. downloadFile and the viewer calls receive the pair directly.
 */
package com.garralin.adf.dms.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Downloads and inline views written to the current response. */
class DownloadUtilTest {

    private MockHttpServletRequest request;
    private MockHttpServletResponse response;

    @BeforeEach
    void bindRequest() {
        request = new MockHttpServletRequest();
        response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
    }

    @AfterEach
    void unbindRequest() {
        // Resetting keeps this thread's binding from reaching later tests.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void textAndFilesDownloadAsAttachmentsNamedInUtf8() throws Exception {
        DownloadUtil.downloadToFile("颜色 方案.json", "[{\"name\":\"红\"}]");
        // The name is percent-encoded as UTF-8, with the space as %20, in both filename and the
        // RFC 5987 filename* parameter.
        assertThat(response.getHeader("Content-Disposition"))
                .isEqualTo("attachment;filename=%E9%A2%9C%E8%89%B2%20%E6%96%B9%E6%A1%88.json;filename*=utf-8''%E9%A2%9C%E8%89%B2%20%E6%96%B9%E6%A1%88.json");
        assertThat(response.getContentAsString(StandardCharsets.UTF_8)).isEqualTo("[{\"name\":\"红\"}]");

        // A fresh response keeps the first download's body out of the byte check below.
        response = new MockHttpServletResponse();
        DownloadUtil.downloadFile(new ByteArrayInputStream(new byte[]{1, 2, 3}), 3, "r.tif", request, response);
        assertThat(response.getContentAsByteArray()).containsExactly(1, 2, 3);
        // The length argument 3 becomes the Content-Length.
        assertThat(response.getContentLengthLong()).isEqualTo(3);
    }

    @Test
    void zipDownloadsHoldPathsBelowTheBaseDirectory(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("result/layer"));
        Files.write(dir.resolve("result/layer/a.shp"), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("result/b.txt"), "b".getBytes(StandardCharsets.UTF_8));
        // listFiles gives the layer directory and b.txt. Passing result as the base directory
        // makes entry names relative to it.
        File[] files = dir.resolve("result").toFile().listFiles();

        DownloadUtil.downloadZipFile(Arrays.asList(files), dir.resolve("result").toString(), "result.zip");

        List<String> names = new ArrayList<>();
        // Entry names are read as GBK, matching the charset ZipAndRarUtil writes with.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()), Charset.forName("GBK"))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // The directory gets its own "layer/" entry and its content is included, while nothing
        // above result appears in any name.
        assertThat(names).containsExactlyInAnyOrder("layer/", "layer/a.shp", "b.txt");
        assertThat(response.getHeader("Content-Disposition")).contains("result.zip");
    }

    @Test
    void viewsAreInlineWithTheTypeOfTheExtension() {
        // The content type comes from the .png extension, and the disposition is inline rather
        // than attachment.
        FileViewerUtil.viewFileStream(new ByteArrayInputStream(new byte[]{9}), "photo.png", 1, request, response);
        assertThat(response.getContentType()).isEqualTo("image/png");
        assertThat(response.getHeader("Content-Disposition")).startsWith("inline");

        MockHttpServletResponse missing = new MockHttpServletResponse();
        // A missing file yields status 404 instead of an exception.
        FileViewerUtil.viewFile(new File("/nonexistent/photo.png"), request, missing);
        assertThat(missing.getStatus()).isEqualTo(404);
    }
}
