/*
 * Runs one shared job through four object storage classes: AmazonS3FileStorage, MinIOFileStorage,
 * OBSFileStorage and OSSFileStorage. Each is built from an endpoint, a bucket, an access key and a
 * secret key, against the S3-compatible server from TestServers.s3(). objectStorageJob connects
 * and checks bucket calls, folder creation, uploads by key and by full URL, listings, file
 * details, reads, bucket info, presigned GET and PUT URLs used over plain HTTP, and deletion. It
 * then closes the storage and returns the BucketInfo, so each test can check its own class's
 * storage size. Further tests cover refused overwrites, streams with a short available count,
 * missing or blank buckets, folder uploads, path joining and deep recursive listings. Keys carry
 * UUIDs so tests sharing a bucket do not collide.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.TestServers;
import com.garralin.adf.gis.fs.os.BucketPolicyEnum;
import com.garralin.adf.gis.fs.os.IObjectStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.SequenceInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static com.garralin.adf.gis.fs.StorageTestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The object storages against S3Mock, with the stand-in for the vendors' own bucket calls in front
 * (stubs/object-storage-api), as FileStorageUtil opens them: endpoint, bucket, access key, secret key.
 */
class ObjectStorageTest {
    /**
     * One client is reused for every presigned request; it sends no storage credentials, so those
     * requests succeed only through the signature in the URL.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path tmp;

    /** list, details, mkdir, upload, download, delete, exists; buckets, bucket info, presigned URLs. */
    BucketInfo objectStorageJob(IFileStorage storage, String bucket) throws Exception {
        assertTrue(storage.connect());
        IObjectStorage objects = (IObjectStorage) storage;
        assertTrue(objects.listBucketNames().contains(bucket));
        assertEquals(bucket, objects.getBucketName());

        // Folder keys end in "/". createDirectory gets the name without it, yet the relative path
        // it returns has the slash, as the check two lines down shows.
        String dir = "job-" + UUID.randomUUID() + "/";
        IFileset folder = storage.createDirectory("/", dir.substring(0, dir.length() - 1));
        assertTrue(folder.getIsDirectory());
        assertEquals(dir, folder.getRelativePath());
        IFileset x = storage.upload(text("hello"), dir + "x.txt", true);
        assertEquals(5, x.getSize());
        Path y = Files.writeString(tmp.resolve("y.tif"), "tiff!");
        // The target is given as a full URL (storage URL + "/" + key), and the storage stores it
        // under the same key as a relative path would. "sub/" is never created on its own.
        storage.upload(y.toString(), storage.getStorageUrl() + "/" + dir + "sub/y.tif", true);

        // The flat listing shows "sub/" as a folder entry only because y.tif's key has that
        // prefix. Entries are keys relative to the bucket.
        assertEquals(List.of(dir + "sub/", dir + "x.txt"), names(storage.listFile(dir, false)));
        // The folder's own listFiles must give exactly the same entries as listing its key through
        // the storage.
        assertEquals(names(storage.listFile(dir, false)), names(folder.listFiles()));

        IFileset file = storage.getFile(dir + "sub/y.tif");
        assertEquals(5, file.getSize());
        assertEquals(".tif", file.getExt());
        assertNotNull(file.getModifyTime());
        assertEquals(storage.getStorageUrl() + "/" + dir + "sub/y.tif", file.getFullPath());
        // read accepts the full URL form of a key as well as the bare key.
        assertEquals("tiff!", read(storage, file.getFullPath()));

        BucketInfo info = (BucketInfo) objects.getBucketInfo();
        assertEquals(bucket, info.getBucketName());
        assertNotNull(info.getCreationDate());
        // A bucket's policy here is expected to be Private.
        assertEquals(BucketPolicyEnum.Private, info.getBucketPolicy());

        // The URL is presigned for 600 seconds with both trailing arguments null, and a plain GET
        // must return the object body.
        String get = objects.generatePresignedGetUrl(dir + "x.txt", 600, null, null);
        assertEquals("hello", HTTP.send(HttpRequest.newBuilder(URI.create(get)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        String put = objects.generatePresignedPutUrl(dir + "put.txt", 600, null, null);
        // A PUT with no credentials on the presigned URL must answer 200 and create the object,
        // which the storage can then read.
        assertEquals(200, HTTP.send(HttpRequest.newBuilder(URI.create(put)).PUT(HttpRequest.BodyPublishers.ofString("put"))
                .build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals("put", read(storage, dir + "put.txt"));

        assertTrue(storage.fileExist(dir + "x.txt"));
        assertTrue(storage.deleteFile(dir + "x.txt"));
        assertFalse(storage.fileExist(dir + "x.txt"));
        assertNull(storage.getFile(dir + "x.txt"));
        // The folder key outlives the deletion of its file, because createDirectory stored it as
        // an object of its own.
        assertTrue(storage.fileExist(dir));
        storage.close();
        return info;
    }

    @Test
    void amazonS3Job() throws Exception {
        BucketInfo info = objectStorageJob(new AmazonS3FileStorage(TestServers.s3(), "bucket-s3", "ak", "sk"), "bucket-s3");
        // The Amazon S3 class reports no storage size, so the field stays null.
        assertNull(info.getStorageSize());
    }

    @Test
    void minioJob() throws Exception {
        BucketInfo info = objectStorageJob(new MinIOFileStorage(TestServers.s3(), "bucket-minio", "ak", "sk"), "bucket-minio");
        // The MinIO class reports a storage size, and the test only bounds it from below.
        assertTrue(info.getStorageSize() >= 10);
    }

    @Test
    void obsJob() throws Exception {
        OBSFileStorage storage = new OBSFileStorage(TestServers.s3(), "bucket-obs", "ak", "sk");
        BucketInfo info = objectStorageJob(storage, "bucket-obs");
        // The OBS class must report exactly this storage size.
        assertEquals(10, info.getStorageSize());
    }

    @Test
    void ossJob() throws Exception {
        OSSFileStorage storage = new OSSFileStorage(TestServers.s3(), "bucket-oss", "ak", "sk");
        BucketInfo info = objectStorageJob(storage, "bucket-oss");
        // The OSS class is held to the same exact size as the OBS class.
        assertEquals(10, info.getStorageSize());
    }

    /**
     * For all four classes, a stream upload onto an existing key with overwrite false returns null
     * and keeps the old content; nothing is thrown.
     */
    @Test
    void streamUploadWithoutOverwriteKeepsTheStoredObject() throws Exception {
        String s3 = TestServers.s3();
        for (IFileStorage storage : List.of(new AmazonS3FileStorage(s3, "bucket-s3", "ak", "sk"),
                new MinIOFileStorage(s3, "bucket-minio", "ak", "sk"), new OBSFileStorage(s3, "bucket-obs", "ak", "sk"),
                new OSSFileStorage(s3, "bucket-oss", "ak", "sk"))) {
            assertTrue(storage.connect());
            String name = "keep-" + UUID.randomUUID() + ".txt";
            storage.upload(text("old"), name, true);
            assertNull(storage.upload(text("new"), name, false));
            assertEquals("old", read(storage, name));
            storage.close();
        }
    }

    /**
     * SequenceInputStream.available() counts only the stream it is currently reading, so it
     * reports 3 of the 5 bytes here. An upload sized by available() would store "hel", and the
     * test requires the whole "hello".
     */
    @Test
    void minioStoresAStreamWholeWhenItsAvailableCountIsShort() throws Exception {
        MinIOFileStorage storage = new MinIOFileStorage(TestServers.s3(), "bucket-minio", "ak", "sk");
        assertTrue(storage.connect());
        String name = "seq-" + UUID.randomUUID() + ".txt";
        storage.upload(new SequenceInputStream(text("hel"), text("lo")), name, true);
        assertEquals("hello", read(storage, name));
        storage.close();
    }

    @Test
    void connectingToAMissingBucketFails() throws Exception {
        String ak = "ak-" + UUID.randomUUID();
        // For each of the four classes, connect throws a RuntimeException when the bucket does not
        // exist, rather than returning false.
        assertThrows(RuntimeException.class, new MinIOFileStorage(TestServers.s3(), "no-such-bucket", ak, "sk")::connect);
        assertThrows(RuntimeException.class, new OBSFileStorage(TestServers.s3(), "no-such-bucket", ak, "sk")::connect);
        assertThrows(RuntimeException.class, new OSSFileStorage(TestServers.s3(), "no-such-bucket", ak, "sk")::connect);
        assertThrows(RuntimeException.class, new AmazonS3FileStorage(TestServers.s3(), "no-such-bucket", ak, "sk")::connect);
    }

    @Test
    void withoutABucketOnlyBucketNamesCanBeListed() throws Exception {
        // A blank bucket name lets connect succeed with no bucket. The trailing slash of the
        // endpoint is dropped from the storage URL, bucket names can still be listed, and listing
        // keys throws.
        MinIOFileStorage storage = new MinIOFileStorage(TestServers.s3() + "/", " ", "ak", "sk");
        assertTrue(storage.connect());
        assertEquals(TestServers.s3(), storage.getStorageUrl());
        assertTrue(storage.listBucketNames().contains("bucket-minio"));
        assertThrows(RuntimeException.class, () -> storage.listFile("/", false));
    }

    @Test
    void recursiveS3ListingIsFlatAndUploadedFoldersKeepTheirTree() throws Exception {
        AmazonS3FileStorage storage = new AmazonS3FileStorage(TestServers.s3(), "bucket-s3", "ak", "sk");
        storage.connect();
        Path src = Files.createDirectories(tmp.resolve("src/a/b"));
        Files.writeString(src.resolve("c.txt"), "c");
        String dir = "tree-" + UUID.randomUUID();
        // Uploading a local directory path copies its whole tree under the given key prefix and
        // returns a directory entry.
        IFileset up = storage.upload(tmp.resolve("src").toString(), dir, true);
        assertTrue(up.getIsDirectory());
        // A recursive S3 listing is one flat pass over every key under the prefix, including the
        // folder keys "a/" and "a/b/".
        assertEquals(List.of(dir + "/a/", dir + "/a/b/", dir + "/a/b/c.txt"), names(storage.listFile(dir + "/", true)));
        assertEquals(List.of(dir + "/a/"), names(storage.listFile(dir + "/", false)));
        // The parent of a folder key is the prefix one level up, with its trailing slash:
        // "dir/a/b/" gives "dir/a/".
        assertEquals(dir + "/a/", storage.getParentFile(dir + "/a/b/").getRelativePath());
    }

    @Test
    void combinedPathsKeepTheLastPartsTrailingSeparator() {
        // combinePaths works without connecting, so the unreachable endpoint does not matter.
        OSSFileStorage storage = new OSSFileStorage("http://127.0.0.1:1", "b", "ak", "sk");
        // Extra slashes between parts collapse to one, and only the last part's trailing slash is
        // kept: "a/", "/b/", "c/" gives "a/b/c/".
        assertEquals("a/b/c/", storage.combinePaths("a/", "/b/", "c/"));
        assertEquals("a/b/c.txt", new OBSFileStorage("http://127.0.0.1:1", "b", "ak", "sk").combinePaths("a", "b", "/c.txt"));
    }

    @Test
    void amazonS3StoresAStreamWholeWhenItsAvailableCountIsShort() throws Exception {
        AmazonS3FileStorage storage = new AmazonS3FileStorage(TestServers.s3(), "bucket-s3", "ak", "sk");
        assertTrue(storage.connect());
        String name = "seq-" + UUID.randomUUID() + ".txt";
        storage.upload(new SequenceInputStream(text("hel"), text("lo")), name, true);
        assertEquals("hello", read(storage, name));
        storage.close();
    }

    @Test
    void amazonS3PresignsUrlsWithTheBucketInThePathOfANamedEndpoint() throws Exception {
        // The host is a name rather than a numeric address, to check how the Amazon S3 class
        // builds presigned URLs for such an endpoint.
        String endpoint = TestServers.s3().replace("127.0.0.1", "localhost");
        AmazonS3FileStorage storage = new AmazonS3FileStorage(endpoint, "bucket-s3", "ak", "sk");
        assertTrue(storage.connect());
        String name = "presign-" + UUID.randomUUID() + ".txt";
        storage.upload(text("hello"), name, true);
        String get = storage.generatePresignedGetUrl(name, 600, null, null);
        // The URL must keep the path style, endpoint + "/bucket-s3/" + key, instead of moving the
        // bucket into the host name.
        assertTrue(get.startsWith(endpoint + "/bucket-s3/" + name), get);
        assertEquals("hello", HTTP.send(HttpRequest.newBuilder(URI.create(get)).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertTrue(storage.generatePresignedPutUrl(name, 600, null, null).startsWith(endpoint + "/bucket-s3/" + name));
        storage.close();
    }

    @Test
    void recursiveOssAndObsListingsReachDeeperFiles() throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/a/b"));
        Files.writeString(src.resolve("c.txt"), "c");
        String s3 = TestServers.s3();
        for (IFileStorage storage : List.of(new OSSFileStorage(s3, "bucket-oss", "ak", "sk"),
                new OBSFileStorage(s3, "bucket-obs", "ak", "sk"))) {
            assertTrue(storage.connect());
            String dir = "tree-" + UUID.randomUUID();
            storage.upload(tmp.resolve("src").toString(), dir, true);
            // OSS and OBS recursive listings must reach every depth: both folder keys and the file
            // two levels down.
            assertEquals(List.of(dir + "/a/", dir + "/a/b/", dir + "/a/b/c.txt"), names(storage.listFile(dir + "/", true)));
            storage.close();
        }
    }
}
