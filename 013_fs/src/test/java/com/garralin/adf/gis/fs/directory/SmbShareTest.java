package com.garralin.adf.gis.fs.directory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The share folder job on an SMB share: Samba's share [data], which this machine reaches as a
 * local folder (smbnetfs), both started by scripts/fs-servers.sh.
 */
class SmbShareTest {
    static final String DIR = System.getenv().getOrDefault("ADF_FS_DIR", "/tmp/adf-fs-servers");

    @TempDir
    Path tmp;

    @Test
    void shareFolderJobOnSambaShare() throws Exception {
        File mount = new File(DIR, "smb/127.0.0.1/data");
        File share = new File(DIR, "samba/share");
        String name = "t-" + UUID.randomUUID();
        File folder = new File(mount, name);
        folder.mkdir();
        DirectoryFileStorage storage = new DirectoryFileStorage(folder.getPath(), null, null);

        DirectoryFileStorageTest.folderJob(storage, tmp);

        // what the job left is on Samba's side of the share
        assertEquals("tiff!", Files.readString(new File(share, name + "/job/y.tif").toPath()));
        assertFalse(new File(share, name + "/job/x.txt").exists());
        storage.deleteFile("job/y.tif");
        storage.deleteFile("job");
        storage.deleteFile("");
        assertFalse(new File(share, name).exists());
    }
}
