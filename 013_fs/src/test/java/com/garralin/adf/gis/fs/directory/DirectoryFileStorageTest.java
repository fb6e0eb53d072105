/*
 * Tests DirectoryFileStorage against real files under a JUnit temporary directory. folderJob runs
 * a whole job of creating, uploading, listing, inspecting, reading and deleting against any
 * IFileStorage, and localFolderJob then checks what ended up on disk. The other tests cover paths
 * that escape the root, the order of a recursive listing, a missing root, overwrite rules for
 * directory uploads, and creating a folder twice.
 */
package com.garralin.adf.gis.fs.directory;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static com.garralin.adf.gis.fs.StorageTestFiles.read;
import static com.garralin.adf.gis.fs.StorageTestFiles.text;
import static org.junit.jupiter.api.Assertions.*;

class DirectoryFileStorageTest {
    @TempDir
    Path tmp;

    /**
     * Backslashes become "/" so that Windows paths match the forward-slash expectations; sorting
     * removes any dependence on listing order.
     */
    static List<String> relativePaths(List<IFileset> files) {
        return files.stream().map(IFileset::getRelativePath).map(p -> p.replace('\\', '/')).sorted().collect(Collectors.toList());
    }

    /** The share folder job as FileStorageUtil opens it: list, details, mkdir, upload, download, delete, exists. */
    static void folderJob(IFileStorage storage, Path local) throws Exception {
        // connect runs first, and every later call in the job depends on it.
        assertTrue(storage.connect());
        // An empty parent places the new folder directly under the root.
        IFileset dir = storage.createDirectory("", "job");
        assertNotNull(dir);
        assertTrue(dir.getIsDirectory());
        assertEquals("job", dir.getRelativePath());

        // Uploads from a stream, with overwrite set to true.
        IFileset x = storage.upload(text("hello"), "job/x.txt", true);
        assertEquals("x.txt", x.getName());
        Path y = Files.writeString(local.resolve("y.tif"), "tiff!");
        // This overload takes a local file path instead of a stream.
        storage.upload(y.toString(), "job/y.tif", true);

        // A non-recursive listing holds only the two direct children.
        assertEquals(List.of("job/x.txt", "job/y.tif"), relativePaths(storage.listFile("job", false)));
        // Listing through the storage and through the directory entry must give the same paths.
        assertEquals(relativePaths(storage.listFile("job", false)), relativePaths(dir.listFiles()));

        IFileset file = storage.getFile("job/y.tif");
        // The size is 5 because "tiff!" is 5 bytes.
        assertEquals(5, file.getSize());
        assertEquals(".tif", file.getExt());
        assertFalse(file.getIsDirectory());
        assertNotNull(file.getModifyTime());
        assertEquals("job", file.getParentFile().getName());
        assertEquals("tiff!", read(storage, "job/y.tif"));

        assertTrue(storage.fileExist("job/x.txt"));
        assertTrue(storage.deleteFile("job/x.txt"));
        assertFalse(storage.fileExist("job/x.txt"));
        // After deleting, getFile returns null rather than throwing.
        assertNull(storage.getFile("job/x.txt"));
    }

    @Test
    void localFolderJob() throws Exception {
        Path root = Files.createDirectory(tmp.resolve("root"));
        // tmp is passed as the local folder where y.tif is written before it is uploaded.
        folderJob(new DirectoryFileStorage(root.toString(), null, null), tmp);
        assertTrue(Files.exists(root.resolve("job/y.tif")));
    }

    @Test
    void pathsOutsideTheRootAreRefused() throws Exception {
        // "data" and "database" share a prefix, so a root check that only compared string prefixes
        // would let "database" through.
        Path root = Files.createDirectory(tmp.resolve("data"));
        Path beside = Files.createDirectory(tmp.resolve("database"));
        Files.writeString(beside.resolve("secret.txt"), "no");
        DirectoryFileStorage storage = new DirectoryFileStorage(root.toString(), null, null);

        assertFalse(storage.fileExist("../database/secret.txt"));
        // An absolute path outside the root is refused in the same way as "..".
        assertFalse(storage.fileExist(beside.resolve("secret.txt").toString()));
        assertNull(storage.getFile("../database"));
        assertTrue(storage.listFile("../database", false).isEmpty());
        assertFalse(storage.deleteFile("../database/secret.txt"));
        // The refusal shows up differently per method: false, null or an empty list from most
        // calls, and RuntimeException from upload and openFileStream.
        assertNull(storage.createDirectory("", "../database/sub"));
        assertThrows(RuntimeException.class, () -> storage.upload(text("x"), "../database/x.txt", true));
        assertThrows(RuntimeException.class, () -> storage.openFileStream("../database/secret.txt"));
        // The root itself has no parent inside the storage.
        assertNull(storage.getParentFile(root.toString()));
        // Neither the file nor the folder next to the root may have been touched.
        assertTrue(Files.exists(beside.resolve("secret.txt")));
        assertFalse(Files.exists(beside.resolve("sub")));
    }

    @Test
    void recursiveListingGivesEachFolderBeforeItsEntriesWithPathsRelativeToTheRoot() throws Exception {
        Path root = Files.createDirectory(tmp.resolve("root"));
        Files.createDirectories(root.resolve("a/b"));
        Files.writeString(root.resolve("a/b/c.txt"), "c");
        Files.writeString(root.resolve("a/d.txt"), "d");
        DirectoryFileStorage storage = new DirectoryFileStorage(root.toString(), null, null);

        // An empty path lists the whole tree, and true asks for recursion.
        List<IFileset> all = storage.listFile("", true);
        List<String> paths = all.stream().map(IFileset::getRelativePath).collect(Collectors.toList());
        assertEquals(List.of("a", "a/b", "a/b/c.txt", "a/d.txt"), paths.stream().sorted().collect(Collectors.toList()));
        // Each folder must come before its own entries in the returned order, not just after
        // sorting.
        assertTrue(paths.indexOf("a/b") < paths.indexOf("a/b/c.txt"));
        assertTrue(paths.indexOf("a") < paths.indexOf("a/b"));
        assertEquals(List.of("a/b", "a/d.txt"), relativePaths(storage.listFile("a", false)));
        // The full path is the root resolved with the platform's separators.
        assertEquals(root.resolve("a/b/c.txt").toString(), storage.getFile("a/b/c.txt").getFullPath());
    }

    @Test
    void missingRootDoesNotConnect() {
        // The constructor accepts a missing root; only connect throws.
        DirectoryFileStorage storage = new DirectoryFileStorage(tmp.resolve("none").toString(), null, null);
        assertThrows(RuntimeException.class, storage::connect);
    }

    @Test
    void uploadWithoutOverwriteKeepsExistingFilesAndAddsNewOnes() throws Exception {
        Path root = Files.createDirectory(tmp.resolve("root"));
        Path src = Files.createDirectories(tmp.resolve("src/sub"));
        Files.writeString(src.resolve("keep.txt"), "new");
        Files.writeString(src.resolve("add.txt"), "added");
        DirectoryFileStorage storage = new DirectoryFileStorage(root.toString(), null, null);
        // Seeds a file that the directory upload without overwrite must leave alone.
        storage.upload(text("old"), "dest/sub/keep.txt", true);

        // With overwrite false, the existing keep.txt stays "old" while add.txt is added.
        IFileset dest = storage.upload(tmp.resolve("src").toString(), "dest", false);
        assertTrue(dest.getIsDirectory());
        assertEquals("old", read(storage, "dest/sub/keep.txt"));
        assertEquals("added", read(storage, "dest/sub/add.txt"));

        // With overwrite true, the same upload replaces keep.txt.
        storage.upload(tmp.resolve("src").toString(), "dest", true);
        assertEquals("new", read(storage, "dest/sub/keep.txt"));
        // A local source that does not exist makes upload throw.
        assertThrows(RuntimeException.class, () -> storage.upload(new File(tmp.toFile(), "none").getPath(), "dest", true));
    }

    @Test
    void creatingAFolderThatExistsGivesNull() throws Exception {
        DirectoryFileStorage storage = new DirectoryFileStorage(Files.createDirectory(tmp.resolve("root")).toString(), null, null);
        assertNotNull(storage.createDirectory("", "a/b"));
        // A second create of the same path returns null.
        assertNull(storage.createDirectory("", "a/b"));
        assertTrue(storage.getFile("a").getIsDirectory());
    }
}
