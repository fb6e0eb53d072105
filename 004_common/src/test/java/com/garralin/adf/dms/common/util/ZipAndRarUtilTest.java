/*
 * Round-trips a tree with Chinese names through toZip and unZipFiles, both keeping the structure
 * and flattened. It then builds a zip by hand whose entry points above the target and checks that
 * unZipFiles refuses it.
 */
package com.garralin.adf.dms.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export packages zipped and uploaded packages unzipped, with Chinese names and entries kept inside the target. */
class ZipAndRarUtilTest {

    @Test
    void zipAndUnzipKeepTheTreeAndNames(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("导出");
        Files.createDirectories(source.resolve("图层"));
        Files.write(source.resolve("图层/道路.shp"), "shp".getBytes(StandardCharsets.UTF_8));
        Files.write(source.resolve("说明.txt"), "txt".getBytes(StandardCharsets.UTF_8));
        // The zip is written inside the source, which checks that toZip leaves it out of its own
        // archive.
        Path zip = source.resolve("导出.zip");

        ZipAndRarUtil.toZip(source.toString(), zip.toString(), true);
        ZipAndRarUtil.unZipFiles(zip.toFile(), dir.resolve("out").toString());

        assertThat(dir.resolve("out/图层/道路.shp")).hasContent("shp");
        assertThat(dir.resolve("out/说明.txt")).hasContent("txt");
        // The archive did not pack itself, so it is absent after unzipping.
        assertThat(dir.resolve("out/导出.zip")).doesNotExist();

        // Flat mode puts the file from 图层 at the archive root.
        ZipAndRarUtil.toZip(source.toString(), dir.resolve("flat.zip").toString(), false);
        ZipAndRarUtil.unZipFiles(dir.resolve("flat.zip").toFile(), dir.resolve("flat").toString());
        assertThat(dir.resolve("flat/道路.shp")).hasContent("shp");
    }

    @Test
    void entriesLeavingTheTargetAreRefused(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("evil.zip");
        try (OutputStream out = Files.newOutputStream(zip);
             ZipOutputStream zipOut = new ZipOutputStream(out, Charset.forName("GBK"))) {
            // "../escaped.txt" normalizes to dir/escaped.txt, a sibling of the target out.
            zipOut.putNextEntry(new ZipEntry("../escaped.txt"));
            zipOut.write(1);
            zipOut.closeEntry();
        }
        assertThatThrownBy(() -> ZipAndRarUtil.unZipFiles(zip.toFile(), dir.resolve("out").toString()))
                .hasMessageContaining("../escaped.txt");
        // The path check runs before writing, so nothing lands outside the target.
        assertThat(dir.resolve("escaped.txt")).doesNotExist();
    }
}
