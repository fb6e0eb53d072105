/*
 * Tests FTPFileStorage against a live FTP server. Before each test, a storage rooted at the
 * server's top folder creates a new folder with a UUID name and is then closed. The test then
 * works through a second storage rooted at that folder, which is closed after the test. The tests
 * cover uploads from a stream and from a local path, folder creation, flat and recursive listing,
 * file details, read-back and deletion, non-ASCII names, the overwrite flag, missing paths, bad
 * credentials and URL checks.
 */
package com.garralin.adf.gis.fs.ftp;

import com.garralin.adf.gis.fs.IFileset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static com.garralin.adf.gis.fs.StorageTestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

/** FTP storage against vsftpd on 127.0.0.1:2121 (scripts/fs-servers.sh). */
class FTPFileStorageTest {
    /**
     * Base URL with no trailing slash; open() adds "/" for the top-level storage and "/" + folder
     * + "/" for the per-test storage.
     */
    static final String URL = "ftp://127.0.0.1:2121";

    @TempDir
    Path tmp;
    FTPFileStorage storage;

    @BeforeEach
    void open() {
        // The UUID name keeps each test's files apart from every other test and run on the same
        // server.
        String folder = "t-" + UUID.randomUUID();
        FTPFileStorage root = new FTPFileStorage(URL + "/", "ftpuser", "ftppass");
        assertTrue(root.connect());
        // The empty parent path makes the new folder a child of the storage root.
        assertTrue(root.createDirectory("", folder).getIsDirectory());
        root.close();
        // Every test after this sees only the new folder, so relative paths such as "x.txt" stay
        // inside it.
        storage = new FTPFileStorage(URL + "/" + folder + "/", "ftpuser", "ftppass");
        assertTrue(storage.connect());
    }

    @AfterEach
    void close() {
        storage.close();
    }

    @Test
    void ftpJob() throws Exception {
        IFileset x = storage.upload(text("hello"), "x.txt", true);
        assertEquals("x.txt", x.getRelativePath());
        IFileset dir = storage.createDirectory("", "sub");
        assertTrue(dir.getIsDirectory());
        Path y = Files.writeString(tmp.resolve("y.tif"), "tiff!");
        storage.upload(y.toString(), "sub/y.tif", true);

        // A flat listing gives only the root's direct children; the recursive listing on the next
        // line also reaches "sub/y.tif".
        assertEquals(List.of("sub", "x.txt"), names(storage.listFile("", false)));
        assertEquals(List.of("sub", "sub/y.tif", "x.txt"), names(storage.listFile("", true)));
        // A directory's listFiles gives its children as paths relative to the storage root, not to
        // the directory.
        assertEquals(List.of("sub/y.tif"), names(dir.listFiles()));

        IFileset file = storage.getFile("sub/y.tif");
        assertEquals(5, file.getSize());
        assertEquals(".tif", file.getExt());
        // The full path is the storage URL and the relative path joined by a single "/".
        assertEquals(storage.getStorageUrl() + "/sub/y.tif", file.getFullPath());
        assertNotNull(file.getModifyTime());
        assertEquals("sub", file.getParentFile().getName());
        assertEquals("tiff!", read(storage, "sub/y.tif"));

        assertTrue(storage.fileExist("x.txt"));
        assertTrue(storage.deleteFile("x.txt"));
        assertFalse(storage.fileExist("x.txt"));
        // A missing file gives null from getFile rather than an exception.
        assertNull(storage.getFile("x.txt"));
    }

    @Test
    void chineseNamesRoundTrip() throws Exception {
        storage.createDirectory("", "中文目录");
        storage.upload(text("数据"), "中文目录/图层.txt", true);
        // A flat listing of a subfolder returns paths that include the subfolder's name.
        assertEquals(List.of("中文目录/图层.txt"), names(storage.listFile("中文目录", false)));
        assertEquals("数据", read(storage, "中文目录/图层.txt"));
    }

    @Test
    void uploadWithoutOverwriteKeepsTheStoredFile() throws Exception {
        storage.upload(text("old"), "a.txt", true);
        Path a = Files.writeString(tmp.resolve("a.txt"), "new");
        // With overwrite false, the upload onto an existing file neither throws nor replaces it;
        // the HDFS storage throws in this case.
        storage.upload(a.toString(), "a.txt", false);
        assertEquals("old", read(storage, "a.txt"));
        storage.upload(a.toString(), "a.txt", true);
        assertEquals("new", read(storage, "a.txt"));
    }

    @Test
    void missingPathsListAsEmpty() {
        // A missing folder lists as empty, and a file under it does not exist; neither call
        // throws.
        assertTrue(storage.listFile("none", false).isEmpty());
        assertFalse(storage.fileExist("none/x.txt"));
    }

    @Test
    void aFileListsNoChildren() throws Exception {
        storage.upload(text("hello"), "x.txt", true);
        // Listing a path that names a file gives no entries rather than the file itself.
        assertTrue(storage.listFile("x.txt", false).isEmpty());
    }

    @Test
    void unknownUserDoesNotConnect() {
        FTPFileStorage wrong = new FTPFileStorage(URL + "/", "nobody-" + UUID.randomUUID(), "wrong");
        // A failed login makes connect throw rather than return false.
        assertThrows(Exception.class, wrong::connect);
    }

    @Test
    void urlMustBeAnFtpUrl() {
        // The check happens in the constructor, so a URL without the ftp scheme fails before any
        // connection is tried.
        assertThrows(RuntimeException.class, () -> new FTPFileStorage("127.0.0.1:2121/data", "u", "p"));
    }
}
