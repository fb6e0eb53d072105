/*
 * Tests HDFSFileStorage against the HDFS cluster whose URL comes from TestServers.hdfs(). Before
 * each test, a storage at the cluster root, connected as "hadoop", creates a new UUID-named
 * folder. The test then works through a storage rooted at that folder. The tests record where HDFS
 * behaves differently from the other storages. An upload without overwrite throws. Listing a
 * missing folder throws. Connecting to a missing root fails. A recursive listing puts each folder
 * before its contents. getHdfsPath turns both relative paths and full URLs into absolute paths
 * under the folder.
 */
package com.garralin.adf.gis.fs.hdfs;

import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.TestServers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.garralin.adf.gis.fs.StorageTestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

/** HDFS storage against a MiniDFSCluster on loopback. */
class HDFSFileStorageTest {
    @TempDir
    Path tmp;
    HDFSFileStorage storage;
    /**
     * The folder name is kept so tests can build the expected absolute paths and a root URL that
     * does not exist.
     */
    String folder;

    @BeforeEach
    void open() throws Exception {
        folder = "t-" + UUID.randomUUID();
        HDFSFileStorage root = new HDFSFileStorage(TestServers.hdfs(), "hadoop", null, null);
        assertTrue(root.connect());
        // "/" is given as the parent here, while the per-test storage below uses "" for its own
        // root.
        assertNotNull(root.createDirectory("/", folder));
        root.close();
        storage = new HDFSFileStorage(TestServers.hdfs() + "/" + folder, "hadoop", "", null);
        assertTrue(storage.connect());
    }

    @Test
    void hdfsJob() throws Exception {
        IFileset dir = storage.createDirectory("", "sub");
        // The relative path of a new directory has no trailing slash, unlike object storage keys.
        assertEquals("sub", dir.getRelativePath());
        IFileset x = storage.upload(text("hello"), "x.txt", true);
        assertEquals(5, x.getSize());
        Path y = Files.writeString(tmp.resolve("y.tif"), "tiff!");
        storage.upload(y.toString(), "sub/y.tif", true);

        assertEquals(List.of("sub", "x.txt"), names(storage.listFile("", false)));
        assertEquals(List.of("sub/y.tif"), names(dir.listFiles()));

        IFileset file = storage.getFile("sub/y.tif");
        assertEquals(".tif", file.getExt());
        assertEquals(storage.getStorageUrl() + "/sub/y.tif", file.getFullPath());
        // The owner is the user name given to the constructor, "hadoop".
        assertEquals("hadoop", file.getOwnerName());
        assertEquals("sub", file.getParentFile().getName());
        assertEquals("tiff!", read(storage, "sub/y.tif"));

        assertTrue(storage.fileExist("x.txt"));
        assertTrue(storage.deleteFile("x.txt"));
        assertFalse(storage.fileExist("x.txt"));
        assertNull(storage.getFile("x.txt"));
        // "sub" still holds y.tif at this point, so deleteFile also removes a folder that has
        // contents, which leaves the root empty.
        assertTrue(storage.deleteFile("sub"));
        assertTrue(storage.listFile("", false).isEmpty());
    }

    @Test
    void recursiveListingReachesNestedFolders() throws Exception {
        storage.upload(text("c"), "a/b/c.txt", true);
        storage.upload(text("d"), "a/d.txt", true);
        List<IFileset> all = storage.listFile("", true);
        List<String> paths = all.stream().map(IFileset::getRelativePath).collect(Collectors.toList());
        // The listing order is not fixed, so the paths are sorted before comparing. All four paths
        // come back, including the intermediate folders "a" and "a/b" that were only created by
        // uploading.
        assertEquals(List.of("a", "a/b", "a/b/c.txt", "a/d.txt"), paths.stream().sorted().collect(Collectors.toList()));
        // The sort hides the original order, so this checks separately that a folder comes before
        // the file inside it.
        assertTrue(paths.indexOf("a/b") < paths.indexOf("a/b/c.txt"));
    }

    @Test
    void uploadWithoutOverwriteRefusesAnExistingFile() throws Exception {
        storage.upload(text("old"), "a.txt", true);
        Path a = Files.writeString(tmp.resolve("a.txt"), "new");
        // The refused upload throws, and the stored content is unchanged, as the next line shows.
        assertThrows(Exception.class, () -> storage.upload(a.toString(), "a.txt", false));
        assertEquals("old", read(storage, "a.txt"));
        storage.upload(a.toString(), "a.txt", true);
        assertEquals("new", read(storage, "a.txt"));
    }

    @Test
    void missingFoldersAreReported() throws Exception {
        assertThrows(RuntimeException.class, () -> storage.listFile("none", false));
        // Deleting a path that does not exist still reports true.
        assertTrue(storage.deleteFile("none"));
        // The sibling name "none-" + folder never exists, so connect must fail for a missing
        // storage root.
        HDFSFileStorage missing = new HDFSFileStorage(TestServers.hdfs() + "/none-" + folder, "hadoop", null, null);
        assertThrows(RuntimeException.class, missing::connect);
    }

    @Test
    void pathsAreTakenUnderTheDataFolder() throws Exception {
        String url = TestServers.hdfs();
        // A relative path is placed under the folder: with folder "t-1", "a/b" becomes "/t-1/a/b".
        assertEquals("/" + folder + "/a/b", storage.getHdfsPath("a/b").toString());
        // A full URL that already holds the cluster address and folder gives the same absolute
        // path, so the folder is not added twice.
        assertEquals("/" + folder + "/a/b", storage.getHdfsPath(url + "/" + folder + "/a/b").toString());
        // The empty path maps to the storage root folder itself.
        assertEquals("/" + folder, storage.getHdfsPath("").toString());
    }
}
