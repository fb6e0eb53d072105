/*
 * Pins down FileUtil's path-string helpers, which treat both '/' and '\' as separators. It also
 * covers the file-system helpers for recursive copy, single-file copy into missing directories,
 * existence checks, repeatable delete and temporary directories.
 */
package com.garralin.adf.dms.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Path names as the upload checks, imports and exports read them, and the directory copies and deletes. */
class FileUtilTest {

    @Test
    void namesSplitAtEitherSeparatorAndExtensionsKeepTheDot() {
        assertThat(FileUtil.getExtension("/data/in/roads.SHP")).isEqualTo(".SHP");
        // Only the last extension counts, and the dot is kept.
        assertThat(FileUtil.getExtension("D:\\data\\a.tar.gz")).isEqualTo(".gz");
        // A dot in a directory name is not an extension.
        assertThat(FileUtil.getExtension("/data/v1.2/readme")).isEmpty();
        // Null gives an empty string rather than null.
        assertThat(FileUtil.getExtension(null)).isEmpty();
        assertThat(FileUtil.getFileName("D:\\data/sub\\roads.shp")).isEqualTo("roads.shp");
        assertThat(FileUtil.getFileNameWithoutExtension("/data/v1.2/roads.shp")).isEqualTo("roads");
        assertThat(FileUtil.getFileNameWithoutExtension("/data/v1.2/readme")).isEqualTo("readme");
        assertThat(FileUtil.getDirectoryName("/data/sub/roads.shp")).isEqualTo("/data/sub");
        // A bare name has no directory and gives an empty string.
        assertThat(FileUtil.getDirectoryName("roads.shp")).isEmpty();
        assertThat(FileUtil.changeExtension("/data/v1.2/roads.dbf", "shp")).isEqualTo("/data/v1.2/roads.shp");
        // The new extension may come with or without its dot, and it is appended when the path has
        // none.
        assertThat(FileUtil.changeExtension("/data/roads", ".shp")).isEqualTo("/data/roads.shp");
    }

    @Test
    void directoriesAreCopiedAndDeletedWithTheirContent(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("src");
        Files.createDirectories(source.resolve("a/b"));
        Files.write(source.resolve("a/b/c.txt"), "c".getBytes(StandardCharsets.UTF_8));
        Files.write(source.resolve("top.txt"), "t".getBytes(StandardCharsets.UTF_8));

        // The whole tree under src is recreated under a dest that did not exist.
        FileUtil.copy(source.toString(), dir.resolve("dest").toString());
        assertThat(dir.resolve("dest/a/b/c.txt")).hasContent("c");
        assertThat(dir.resolve("dest/top.txt")).hasContent("t");

        // The missing parents x/y are created for the copy.
        FileUtil.copyFile(source.resolve("top.txt").toString(), dir.resolve("x/y/top2.txt").toString());
        assertThat(FileUtil.isFileExsit(dir.resolve("x/y/top2.txt").toString())).isTrue();
        // isDirExsit is false for a regular file.
        assertThat(FileUtil.isDirExsit(dir.resolve("x/y/top2.txt").toString())).isFalse();

        FileUtil.deleteDir(source.toString());
        assertThat(source).doesNotExist();
        // Deleting a directory that is already gone must not throw.
        FileUtil.deleteDir(source.toString());

        // The nanoTime suffix keeps the name unique across runs. The directory is removed again at
        // the end.
        File temp = FileUtil.createTempDir("adf-common-test-" + System.nanoTime());
        assertThat(temp).isDirectory();
        FileUtil.deleteDir(temp.getPath());
    }
}
