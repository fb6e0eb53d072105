/*
 * Maps a file-system style interface onto one bucket of a server through the MinIO Java client.
 * The constructor trims the endpoint and bucket and builds pathPrefix. connect must run before any
 * other call, because every operation goes through minioClient, which connect takes from a static
 * cache or builds. Each path passes through normalizePath to become an object key. Keys ending in
 * "/", and the empty root key, count as directories and are backed by zero-length marker objects.
 * Checked client exceptions escape undeclared through SneakyThrows.
 */
package com.garralin.adf.gis.fs.os;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.a.f;

import io.minio.BucketExistsArgs;
import io.minio.GetBucketPolicyArgs;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.ObjectWriteArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.admin.MinioAdminClient;
import io.minio.admin.messages.DataUsageInfo;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinIOFileStorage implements IFileStorage, IObjectStorage {
    private final static Logger LOGGER = LoggerFactory.getLogger(MinIOFileStorage.class);
    protected final String endPoint;
    private final String accessKey;
    private final String secretKey;
    protected String bucketName;
    public String pathPrefix;
    private MinioClient minioClient;
    /**
     * Shared by all instances and keyed by "accessKey:secretKey@endPoint", so storages with the
     * same credentials and endpoint reuse one client whichever bucket they use.
     */
    private static Map<String, MinioClient> clients = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getBucketInfo, keyed the same way as clients.
     */
    private static Map<String, MinioAdminClient> adminClients = new ConcurrentHashMap<>();

    /**
     * A null or blank bucket leaves bucketName and pathPrefix null. connect then skips the bucket
     * check, and every path method throws in normalizePath.
     */
    public MinIOFileStorage(String endPoint, String bucketName, String ak, String sk) {
        accessKey = ak;
        secretKey = sk;

        String url = endPoint;
        //去除末尾地/
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        this.endPoint = url;
        if (bucketName != null && !bucketName.trim().isEmpty()) {
            this.bucketName = bucketName.trim();
            this.pathPrefix = this.endPoint + "/" + this.bucketName;
        }
    }

    /**
     * Returns true at once when this instance already holds a client. Otherwise it reuses the
     * cached client for the key or builds one. The bucket existence check runs only for a newly
     * built client, and a missing bucket throws before anything is cached. Failures are thrown, so
     * the result is never false.
     */
    @Override
    @SneakyThrows
    public boolean connect() {
        try {
            if (minioClient != null)
                return true;

            String key = String.format("%s:%s@%s", accessKey, secretKey, endPoint);
            if (clients.containsKey(key))
                minioClient = clients.get(key);
            else {
                //创建对象
                MinioClient client = MinioClient.builder().endpoint(endPoint).credentials(accessKey, secretKey).build();
                if (bucketName != null && !bucketName.isEmpty()) {
                    //判断指定的桶是否存在
                    boolean found = client.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
                    if (!found)
                        throw new RuntimeException("连接失败，桶[" + bucketName + "]不存在");
                }
                clients.put(key, client);
                minioClient = client;
            }

            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Only clears this instance's reference. The shared client stays in clients, and a later
     * connect picks it up again.
     */
    @Override
    public void close() {
        try {
            if (minioClient != null)
                minioClient = null;
        } catch (Exception ex) {
            LOGGER.error(endPoint + "关闭失败", ex);
        }
    }

    /**
     * Needs a prior connect. It lists every bucket the credentials can see, not only bucketName.
     */
    @Override
    @SneakyThrows
    public List<String> listBucketNames() {
        try {
            List<Bucket> buckets = minioClient.listBuckets();
            return buckets.stream().map(Bucket::name).collect(Collectors.toList());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Combines three calls: listBuckets for existence and creation date, the bucket policy JSON
     * for the access level, and the admin data-usage report for the size.
     */
    @Override
    @SneakyThrows
    public BucketInfo getBucketInfo() {
        try {
            Date creationDate = null;
            boolean existBucket = false;
            //获取创建时间
            List<Bucket> buckets = minioClient.listBuckets();
            for (Bucket b : buckets) {
                if (b.name().equals(this.bucketName)) {
                    creationDate = Date.from(b.creationDate().toInstant());
                    existBucket = true;
                    break;
                }
            }

            if (!existBucket)
                throw new RuntimeException("桶[" + this.bucketName + "]不存在");

            //获取授权策略
            BucketPolicyEnum policy = BucketPolicyEnum.Private;
            String jsonPolicy = minioClient.getBucketPolicy(GetBucketPolicyArgs.builder().bucket(bucketName).build());
            // Classified by substring only. A missing policy, or one without "s3:GetObject", gives
            // Private. A policy naming both s3:GetObject and s3:PutObject gives PublicReadWrite,
            // and one naming only s3:GetObject gives PublicRead.
            if (jsonPolicy == null || !jsonPolicy.contains("s3:GetObject")) {
                policy = BucketPolicyEnum.Private;
            } else if (jsonPolicy.contains("s3:PutObject"))
                policy = BucketPolicyEnum.PublicReadWrite;
            else
                policy = BucketPolicyEnum.PublicRead;

            //获取长度
            MinioAdminClient minioAdminClient;
            String key = String.format("%s:%s@%s", accessKey, secretKey, endPoint);
            //创建对象
            minioAdminClient = adminClients.get(key);
            // Built once per credentials and endpoint, then reused from adminClients.
            if (minioAdminClient == null) {
                minioAdminClient = MinioAdminClient.builder().endpoint(endPoint).credentials(accessKey, secretKey).build();
                adminClients.put(key, minioAdminClient);
            }

            DataUsageInfo dataUsageInfo = minioAdminClient.getDataUsageInfo();
            BucketInfo bi = new BucketInfo();
            bi.setBucketName(this.bucketName);
            bi.setBucketPolicy(policy);
            Map<String, Long> bucketsSizes = dataUsageInfo.bucketsSizes();
            // A report without sizes, or without this bucket, yields 0 rather than null.
            Long bucketSize = bucketsSizes == null ? null : bucketsSizes.get(this.bucketName);
            bi.setStorageSize(bucketSize == null ? 0L : bucketSize);
            bi.setCreationDate(creationDate);
            return bi;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists keys under the normalized prefix. With recursion false only one level comes back, and
     * sub-prefixes arrive as directory items without date or size. The entry equal to the prefix
     * is skipped. Example: keys docs/, docs/a.txt and docs/sub/b.txt, listed at "docs/" without
     * recursion, give docs/a.txt and docs/sub/.
     */
    @Override
    @SneakyThrows
    public List<IFileset> listFile(String filePath, boolean recursion) {
        try {
            filePath = normalizePath(filePath);
            List<IFileset> files = new ArrayList<>();
            ListObjectsArgs args = ListObjectsArgs.builder().bucket(bucketName).prefix(filePath).recursive(recursion).build();
            Iterable<Result<Item>> results = minioClient.listObjects(args);
            for (Result<Item> r : results) {
                Item item = r.get();
                if (item.objectName().equals(filePath))
                    continue;
                f file = new f(this, item.objectName(), item.isDir());
                if (!file.getIsDirectory()) {
                    file.a(Date.from(item.lastModified().toInstant()));
                    file.a(item.size());
                }
                files.add(file);
            }

            return files;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A directory name resolves through its marker object or, failing that, any child under the
     * prefix. With neither it throws FileNotFoundException. Other names go through statObject,
     * whose error for a missing key propagates as is.
     */
    @Override
    @SneakyThrows
    public IFileset getFile(String filePath) {
        try {
            String objectName = normalizePath(filePath);
            if (isDirectoryName(objectName)) {
                if (objectExists(objectName))
                    return new f(this, objectName, true);

                //目录对象不存在时，按是否有子对象判断
                ListObjectsArgs args = ListObjectsArgs.builder().bucket(bucketName).prefix(objectName).recursive(false).build();
                boolean childrenExists = false;
                Iterable<Result<Item>> it = minioClient.listObjects(args);
                for (Result<Item> item : it) {
                    if (item.get().objectName().startsWith(objectName)) {
                        childrenExists = true;
                        break;
                    }
                }
                if (childrenExists)
                    return new f(this, objectName, true);

                throw new FileNotFoundException(filePath + " does not exist.");
            }

            StatObjectArgs args = StatObjectArgs.builder().bucket(bucketName).object(objectName).build();
            StatObjectResponse statObjectResponse = minioClient.statObject(args);
            if (statObjectResponse == null)
                throw new FileNotFoundException(filePath + " does not exist.");

            f file = new f(this, objectName, isDirectoryName(objectName));
            if (!file.getIsDirectory()) {
                file.a(Date.from(statObjectResponse.lastModified().toInstant()));
                file.a(statObjectResponse.size());
            }
            return file;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Removes exactly one key. For a directory name only the marker goes, and objects under the
     * prefix stay. Success returns true, and errors are thrown rather than returned as false.
     */
    @Override
    @SneakyThrows
    public boolean deleteFile(String filePath) {
        try {
            filePath = normalizePath(filePath);
            RemoveObjectArgs args = RemoveObjectArgs.builder().bucket(this.bucketName).object(filePath).build();
            minioClient.removeObject(args);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * name is appended straight to the normalized path, so path should end with "/" or be the
     * root. ("docs/", "img") gives "docs/img/", while ("docs", "img") gives "docsimg/". An
     * existing marker is kept.
     */
    @Override
    public IFileset createDirectory(String path, String name) {
        try {
            path = normalizePath(path);
            String dirFullPath = path + name + "/";
            createEmptyObjectIfAbsent(dirFullPath);
            return getFile(dirFullPath);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A local directory gets "/" added to its destination so its contents land under that prefix.
     * An empty destination puts them in the bucket root. With overwrite false an existing object
     * is kept but still returned by getFile.
     */
    @Override
    public IFileset upload(String srcLocalFile, String destFile, boolean overwrite) {
        try {
            destFile = normalizePath(destFile);
            File fSrc = new File(srcLocalFile);
            //目录
            if (fSrc.isDirectory() &&
                    !destFile.isEmpty() && !destFile.endsWith("/")) {
                destFile += "/";
            }

            uploadLocal(fSrc, destFile, overwrite);
            return getFile(destFile);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public IFileset upload(InputStream srcInputStream, String destFile, boolean overwrite) {
        try {
            destFile = normalizePath(destFile);
            // The object size is left unknown (-1), so the client reads the stream to its end in
            // parts of the smallest multipart size. An existing object is kept, and null returned,
            // when overwrite is false.
            if (!overwrite && objectExists(destFile))
                return null;
            PutObjectArgs args = PutObjectArgs.builder().bucket(bucketName).object(destFile)
                    .stream(srcInputStream, -1, ObjectWriteArgs.MIN_MULTIPART_SIZE).build();
            minioClient.putObject(args);
            return getFile(destFile);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The stream reads the object from the server; the caller owns it and has to close it.
     */
    @Override
    @SneakyThrows
    public InputStream openFileStream(String filePath) {
        try {
            filePath = normalizePath(filePath);
            GetObjectArgs args = GetObjectArgs.builder().bucket(bucketName).object(filePath).build();
            return minioClient.getObject(args);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Recursive. A missing source throws. A file is uploaded from disk unless it exists and
     * overwrite is false. A directory other than the root first gets its marker, then each child
     * goes under destPathName with "/" added for subdirectories.
     */
    @SneakyThrows
    private void uploadLocal(File fSrc, String destPathName, boolean overwrite) {
        try {
            if (!fSrc.exists())
                throw new RuntimeException(fSrc.getAbsolutePath() + "不存在");

            if (fSrc.isFile()) {
                //存在且不覆盖，则返回
                if (!overwrite && objectExists(destPathName))
                    return;

                UploadObjectArgs args = UploadObjectArgs.builder().bucket(bucketName)
                        .filename(fSrc.getAbsolutePath()).object(destPathName).build();
                minioClient.uploadObject(args);
                return;
            }

            //文件夹，上传所有文件
            if (!destPathName.isEmpty())
                createEmptyObjectIfAbsent(destPathName);
            File[] children = fSrc.listFiles();
            // listFiles gives null on an I/O error, and then the directory's contents are skipped
            // without error.
            if (children == null)
                return;

            for (File child : children) {
                String childDest = destPathName + child.getName();
                if (child.isDirectory())
                    childDest += "/";
                uploadLocal(child, childDest, overwrite);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Writes the zero-length marker only when the key is absent, so repeated calls leave an
     * existing marker untouched.
     */
    @SneakyThrows
    private void createEmptyObjectIfAbsent(String objectName) {
        try {
            if (!objectExists(objectName)) {
                ByteArrayInputStream emptyStream = new ByteArrayInputStream(new byte[0]);
                PutObjectArgs args = PutObjectArgs.builder().bucket(bucketName).object(objectName)
                        .stream(emptyStream, 0, -1)
                        .contentType("application/octet-stream")
                        .build();
                minioClient.putObject(args);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A missing object or an invalid name counts as absent; other stat failures are thrown.
     */
    @SneakyThrows
    private boolean objectExists(String objectName) {
        try {
            StatObjectArgs args = StatObjectArgs.builder().bucket(bucketName).object(objectName).build();
            minioClient.statObject(args);
            return true;
        } catch (Exception e) {
            System.out.println(objectName);
            System.out.println(e);
            if (e instanceof IllegalArgumentException || e instanceof ErrorResponseException
                    && "NoSuchKey".equals(((ErrorResponseException) e).errorResponse().code()))
                return false;
            throw e;
        }
    }

    private String normalizePath(String objectFullName) {
        if (bucketName == null)
            throw new RuntimeException("未设置桶名称");

        if (objectFullName == null || objectFullName.length() == 0 || objectFullName.equals("/"))
            objectFullName = "";

        //去除路径前缀
        if (objectFullName.startsWith(this.pathPrefix))
            objectFullName = objectFullName.substring(this.pathPrefix.length());
        //去除开头的/
        while (objectFullName.startsWith("/"))
            objectFullName = objectFullName.substring(1);

        return objectFullName;
    }

    /**
     * E.g. "" and "docs/" are directories and "docs/a.txt" is not.
     */
    private boolean isDirectoryName(String objectName) {
        if (!objectName.isEmpty() && !objectName.endsWith("/"))
            return false;

        return true;
    }
}
