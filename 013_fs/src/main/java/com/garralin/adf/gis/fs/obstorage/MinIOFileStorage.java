/*
 * Adapts one MinIO bucket to the file-storage and object-storage interfaces by mapping
 * slash-separated paths onto object names. Each path-based method first turns its argument into an
 * object name through toObjectName and then calls the shared MinioClient. A trailing slash marks a
 * directory, which exists either as a zero-length marker object or only as the prefix of other
 * objects. connect is the only place that sets client, so it must succeed before any bucket call.
 * Clients and admin clients are cached statically by user, password and endpoint and reused by
 * every instance with the same three values.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.os.BucketPolicyEnum;
import com.garralin.adf.gis.fs.os.IObjectStorage;

import io.minio.GetBucketPolicyArgs;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.ObjectWriteArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.admin.MinioAdminClient;
import io.minio.admin.messages.DataUsageInfo;
import io.minio.errors.ErrorResponseException;
import io.minio.http.Method;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MinIO对象存储系统
 *
 */
public class MinIOFileStorage implements IFileStorage, IObjectStorage {

    private static final Logger logger = LoggerFactory.getLogger(MinIOFileStorage.class);

    protected final String endPoint;
    private final String userName;
    private final String password;

    /**
     * Trimmed bucket name, or null when the constructor got a null or blank one; in that case
     * every path method fails in toObjectName.
     */
    protected String bucketName;//桶名称

    /**
     * Set only together with bucketName; toObjectName strips it from paths that arrive as full
     * storage URLs.
     */
    public String pathPrefix;//endPoint/bucketName

    /**
     * Null until connect succeeds and again after close; bucket operations call it directly, so
     * connect must run first.
     */
    private MinioClient client;

    /**
     * Shared by all instances in the JVM; nothing in this class removes entries, so close leaves
     * the cached client for the next connect.
     */
    private static Map<String,MinioClient> clientCache = new ConcurrentHashMap<>();//连接池
    /**
     * Filled lazily by getBucketInfo under the same user:password@endpoint key as clientCache.
     */
    private static Map<String,MinioAdminClient> adminClientCache = new ConcurrentHashMap<>();//连接池



    /**
     * 构造函数
     *
     * @param endPoint   MinIO server的HTTP连接信息
     * @param bucketName 桶名称
     * @param ak         用户名
     * @param sk         密码
     */
    public MinIOFileStorage(String endPoint, String bucketName, String ak, String sk) {
        this.userName = ak;
        this.password = sk;

        String tmpBucketName;
        String tmpEndPoint = endPoint;
        // Trailing slashes are removed so that endPoint + "/" + bucket never doubles the
        // separator; for example, "E//" becomes "E".
        while (tmpEndPoint.endsWith("/")) {
            tmpEndPoint = tmpEndPoint.substring(0, tmpEndPoint.length() - 1);
        }
        this.endPoint = tmpEndPoint;


        // A null or blank bucket leaves bucketName and pathPrefix null instead of storing an empty
        // name.
        if (bucketName != null && !bucketName.trim().isEmpty()) {
            tmpBucketName = bucketName.trim();
            this.bucketName = tmpBucketName;
            this.pathPrefix = this.endPoint + "/" + this.bucketName;
        }
    }

    @Override
    public String getStorageUrl() {
        // With a bucket set, this equals pathPrefix; without one, only the endpoint is returned.
        if (bucketName != null && !bucketName.isEmpty()) {
            return endPoint + "/" + bucketName;
        } else {
            return endPoint;
        }
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getType() {
        return "object storage";
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    @SneakyThrows
    public boolean connect() {
        boolean success = false;
        try {
            // An instance that is already connected returns true at once and does not check the
            // bucket again.
            if (client != null) {
                success = true;
            } else {
                // The bucket is not part of the cache key, so clients are shared by every instance
                // with the same user, password and endpoint. Each instance checks its own bucket.
                String key = String.format("%s:%s@%s",userName,password,endPoint);
                MinioClient minioClient = clientCache.get(key);
                boolean isNew = minioClient == null;
                if (isNew) {
                    // The new client is built here but cached only further down, after the bucket
                    // check.
                    minioClient = MinioClient.builder()
                            .endpoint(endPoint)
                            .credentials(userName, password)
                            .build();
                }

                // The listing needs permission to list buckets.
                if (bucketName != null && !bucketName.isEmpty()) {
                    //查找桶名称是否存在
                    List<Bucket> bucketList = minioClient.listBuckets();
                    boolean bExist = false;
                    // Names are compared exactly, so case differences count as a missing bucket.
                    for (Bucket b : bucketList) {
                        if (b.name().equals(bucketName)) {
                            bExist = true;
                            break;
                        }
                    }
                    if (!bExist) {
                        // The unchecked exception leaves client null, so a later connect repeats
                        // the lookup.
                        throw new RuntimeException("连接失败，桶[" + bucketName + "]不存在");
                    }
                }

                // A new client is cached only after the bucket check passes, so a missing bucket
                // leaves nothing in the cache.
                if (isNew) {
                    clientCache.put(key,minioClient);
                }
                client = minioClient;
                success = true;
            }
        } catch (Exception e) {
            throw e;
        }
        return success;
    }

    /**
     * Only this instance's reference is dropped; the client object stays in clientCache.
     */
    @Override
    public void close() {
        try {
            if (client != null) {
                client = null;
            }
        } catch (Exception e) {
            logger.error(endPoint + "关闭失败", e);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    public String getEndPoint() {
        return endPoint;
    }

    @Override
    public String getBucketName() {
        return bucketName;
    }

    @Override
    @SneakyThrows
    public List<String> listBucketNames() {
        try {
            // Returns every bucket visible to these credentials, not just bucketName.
            return client.listBuckets().stream()
                    .map(Bucket::name).collect(Collectors.toList());
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public BucketInfo getBucketInfo() {
        try {
            //bucket桶信息
            Date creationDate = null;
            boolean bExist = false;
            // A single scan of the bucket listing both proves the bucket exists and yields its
            // creation date.
            List<Bucket> bucketList = client.listBuckets();
            for (Bucket b : bucketList) {
                if (b.name().equals(bucketName)) {
                    creationDate = Date.from(b.creationDate().toInstant());
                    bExist = true;
                    break;
                }
            }
            if (!bExist) {
                throw new RuntimeException("桶[" + bucketName + "]不存在");
            }

            // Private is kept whenever getBucketPolicy fails with an error response.
            BucketPolicyEnum bpe = BucketPolicyEnum.Private;
            try {
                String json = client.getBucketPolicy(GetBucketPolicyArgs.builder().bucket(bucketName).build());
                // The policy is classified by substring. JSON naming s3:GetObject but not
                // s3:PutObject gives PublicRead, both give PublicReadWrite, and JSON without
                // s3:GetObject gives Private.
                if (json != null && json.contains("s3:GetObject")) {
                    if (json.contains("s3:PutObject")) {
                        bpe = BucketPolicyEnum.PublicReadWrite;
                    } else {
                        bpe = BucketPolicyEnum.PublicRead;
                    }
                } else {
                    bpe = BucketPolicyEnum.Private;
                }
            } catch (ErrorResponseException e) {
                logger.error("获取[{}]桶[{}]策略失败：" + e, endPoint,bucketName);
            }

            //获取使用量信息
            DataUsageInfo dataUsageInfo = null;
            try {
                String key = String.format("%s:%s@%s",userName,password,endPoint);
                MinioAdminClient minioAdminClient = adminClientCache.get(key);
                // The admin client is cached before getDataUsageInfo runs, so it stays cached even
                // when that call fails.
                if(minioAdminClient == null){
                    minioAdminClient = MinioAdminClient.builder()
                            .endpoint(endPoint)
                            .credentials(userName, password)
                            .build();
                    adminClientCache.put(key,minioAdminClient);
                }
                // No bucket is passed to this admin call. The reported size is this bucket's
                // entry in the returned usage info. On any failure the size is left
                // null.
                dataUsageInfo = minioAdminClient.getDataUsageInfo();
            }catch (Exception e){
                logger.error("获取[{}]桶[{}]存储信息失败：" + e, endPoint,bucketName);
            }

            BucketInfo bucketInfo = new BucketInfo();
            bucketInfo.setBucketName(bucketName);
            bucketInfo.setBucketPolicy(bpe);
            // The size is null when usage info could not be fetched, has no per-bucket map, or has
            // no entry for this bucket.
            bucketInfo.setStorageSize(dataUsageInfo == null || dataUsageInfo.bucketsUsageInfo() == null
                    || dataUsageInfo.bucketsUsageInfo().get(bucketName) == null
                    ? null : dataUsageInfo.bucketsUsageInfo().get(bucketName).size());
            bucketInfo.setCreationDate(creationDate);

            return bucketInfo;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public String generatePresignedGetUrl(String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams) {
        try {
            String objectName = toObjectName(filePath);

            // The URL is signed for expirationSeconds, and the given headers and query parameters
            // are passed into the signing request.
            GetPresignedObjectUrlArgs args = GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET)
                    .bucket(bucketName)
                    .object(objectName)
                    .expiry(expirationSeconds)
                    .extraHeaders(headers)
                    .extraQueryParams(queryParams)
                    .build();

            return client.getPresignedObjectUrl(args);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public String generatePresignedPutUrl(String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams) {
        try {
            String objectName = toObjectName(filePath);

            // Same as the GET form, but the URL is signed for an upload to the object.
            GetPresignedObjectUrlArgs args = GetPresignedObjectUrlArgs.builder()
                    .method(Method.PUT)
                    .bucket(bucketName)
                    .object(objectName)
                    .expiry(expirationSeconds)
                    .extraHeaders(headers)
                    .extraQueryParams(queryParams)
                    .build();

            return client.getPresignedObjectUrl(args);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public List<IFileset> listFile(String filePath, boolean recursion) {
        try {
            String objectName = toObjectName(filePath);

            List<IFileset> filesetList = new ArrayList<>();

            // objectName acts as a prefix. Listing "a/" returns entries under "a/", and an empty
            // name lists from the bucket root.
            ListObjectsArgs args = ListObjectsArgs.builder().bucket(bucketName)
                    .prefix(objectName)
                    .delimiter(getSeparator())
                    .fetchOwner(true)
                    .recursive(recursion)
                    .build();
            Iterable<Result<Item>> results = client.listObjects(args);
            for (Result<Item> item : results) {
                Item obj = item.get();
                // This skips the directory's own marker object, which has the prefix itself as its
                // name.
                if (obj.objectName().equals(objectName)) {//排除本身
                    continue;
                }

                MinIOFileset fileset = new MinIOFileset(this, obj.objectName(), obj.isDir());
                // Directory entries get no modify time or size.
                if (!fileset.getIsDirectory()) {
                    fileset.setModifyTime(Date.from(obj.lastModified().toInstant()));
                    fileset.setSize(obj.size());
                }

                //判断是否有目录访问权限
                try {
                    // Only a root listing probes each entry with statObject, to drop entries this
                    // user may not read.
                    if (objectName.equals("")) {//根目录
                        StatObjectArgs args1 = StatObjectArgs.builder().bucket(bucketName)
                                .object(obj.objectName()).build(); //检查对象是否存在。
                        client.statObject(args1);
                    }
                } catch (ErrorResponseException resEx) {
                    // Only AccessDenied drops the entry. Other error codes, such as those for a
                    // prefix with no object of its own, fall through, and the entry is kept.
                    if ("AccessDenied".equalsIgnoreCase(resEx.errorResponse().code())) {
                        logger.warn(obj.objectName() + ":" + resEx.getMessage());
                        continue;
                    }
                }

                filesetList.add(fileset);
            }
            return filesetList;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean fileExist(String filePath) {
        String objectName = toObjectName(filePath);

        // For a path ending in "/", this is true when any object lies under the prefix, even
        // without a marker object.
        return objectExists(objectName);
    }

    @Override
    @SneakyThrows
    public IFileset getFile(String filePath) {
        try {
            IFileset fileset = null;

            String objectName = toObjectName(filePath);
            // Directory paths are checked by listing rather than by stat, so a prefix with
            // children counts as an existing directory.
            if (isDirectoryPath(objectName)) {
                if (objectExists(objectName)) {
                    fileset = new MinIOFileset(this, objectName, true);
                } else {
                    logger.error(filePath + " does not exist.");
                }
            } else {
                StatObjectResponse statObjectResponse = null;
                try {
                    StatObjectArgs args = StatObjectArgs.builder().bucket(bucketName)
                            .object(objectName).build();
                    statObjectResponse = client.statObject(args);
                } catch (ErrorResponseException | InvalidKeyException | IOException ex) {
                    logger.warn(objectName + ":" + ex.getMessage());
                    return null;
                }
                if (statObjectResponse == null) {
                    logger.error(filePath + " does not exist.");
                } else {
                    MinIOFileset file = new MinIOFileset(this, objectName, isDirectoryPath(objectName));
                    if (!file.getIsDirectory()) {
                        file.setModifyTime(Date.from(statObjectResponse.lastModified().toInstant()));
                        file.setSize(statObjectResponse.size());
                    }
                    fileset = file;
                }
            }

            return fileset;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public IFileset getParentFile(String filePath) {
        String parentFilePath = null;
        // "a/b/" gives "a/", and "a/" gives no parent because the trimmed "a" holds no separator.
        if (filePath.endsWith("/")) {
            String ss = filePath.substring(0, filePath.length() - 1);
            int idx = ss.lastIndexOf("/");
            if(idx >= 0) {
                parentFilePath = filePath.substring(0, idx + 1);
            }
        } else {

            // "a/b/c.txt" gives "a/b/"; a name without any separator, such as "c.txt", gives no
            // parent.
            int idx = filePath.lastIndexOf("/");
            if(idx >= 0) {
                parentFilePath = filePath.substring(0, idx + 1);
                //不存在目录对象时，去掉末尾分隔符再取
                if (!fileExist(parentFilePath)) {
                    parentFilePath = filePath.substring(0, idx);
                }
            }
        }

        // A missing parent gives null rather than the bucket root.
        if (parentFilePath != null && !parentFilePath.isEmpty()) {
            return getFile(parentFilePath);
        } else {
            return null;
        }
    }

    @Override
    @SneakyThrows
    public boolean deleteFile(String filePath) {
        try {
            String objectName = toObjectName(filePath);

            RemoveObjectArgs args = RemoveObjectArgs.builder().bucket(bucketName)
                    .object(objectName).build();
            // Returns true whenever no exception is thrown. For a directory path, only that one
            // marker key is removed, not the objects beneath it.
            client.removeObject(args);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public IFileset createDirectory(String path, String name) {
        try {
            String objectName = toObjectName(path);

            // Joined without inserting a separator: for path "a/" and name "b" the marker is
            // "a/b/", so path should be empty or end with "/".
            String tmpPath = objectName + name + getSeparator();

            createDirectoryObject(tmpPath);

            // Reads the marker back through the directory branch of getFile.
            return getFile(tmpPath);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public String combinePaths(String firstFilePath, String... moreFilePath) {
        // With no further parts, the first path is returned unchanged, trailing separator
        // included.
        if (moreFilePath == null || moreFilePath.length == 0) {
            return firstFilePath;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.stripEnd(firstFilePath, getSeparator()));
        // Middle parts lose separators at both ends, and the last part only at its start. ("a/",
        // "/b/", "c/") gives "a/b/c/".
        for (int i = 0; i < moreFilePath.length - 1; i++) {
            sb.append(getSeparator());
            sb.append(StringUtils.strip(moreFilePath[i], getSeparator()));
        }
        sb.append(getSeparator());
        sb.append(StringUtils.stripStart(moreFilePath[moreFilePath.length - 1], getSeparator()));

        return sb.toString();
    }

    @Override
    public IFileset upload(String srcLocalFile, String destFile, boolean overwrite) {
        try {
            String objectName = toObjectName(destFile);

            File localFile = new File(srcLocalFile);
            // A local directory gets a trailing slash so its children are named beneath it. An
            // empty objectName stays empty, so the children land at the bucket root.
            if (localFile.isDirectory() && !objectName.isEmpty() && !objectName.endsWith("/")) {
                objectName = objectName + "/";
            }

            uploadFile(localFile, objectName, overwrite);
            // With overwrite false and an existing file, nothing is written, and the existing
            // object's details are returned.
            return getFile(objectName);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public IFileset upload(InputStream srcInputStream, String destFile, boolean overwrite) {
        try {
            String objectName = toObjectName(destFile);
            // Returns null without writing when the object exists and overwrite is false.
            if (!overwrite && objectExists(objectName)) {
                return null;
            }
            // Size -1 means unknown length, so the client streams the data in parts of the minimum
            // multipart size.
            PutObjectArgs args = PutObjectArgs.builder().bucket(bucketName)
                    .object(objectName)
                    .stream(srcInputStream, -1, ObjectWriteArgs.MIN_MULTIPART_SIZE)
                    .build();

            client.putObject(args);
            return getFile(objectName);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    @SneakyThrows
    public InputStream openFileStream(String filePath) {
        try {
            String objectName = toObjectName(filePath);
            InputStream inputStream = null;
            GetObjectArgs args = GetObjectArgs.builder().bucket(bucketName)
                    .object(objectName).build();
            // The caller must close the returned stream; a missing object surfaces as an exception
            // from getObject.
            inputStream = client.getObject(args);
            return inputStream;
        } catch (Exception e) {
            throw e;
        }
    }

    @SneakyThrows
    private void uploadFile(File localFile, String destFilePath, boolean overwrite) {
        try {
            // A missing local path throws; a file is uploaded, and anything else is treated as a
            // directory.
            if (!localFile.exists()) {
                throw new RuntimeException(localFile.getAbsolutePath() + "不存在");
            } else if (localFile.isFile()) {
                //检查文件是否存在
                if (!overwrite && objectExists(destFilePath)) {
                    // An existing object is left as is and the call returns silently.
                    return;
                }

                UploadObjectArgs args = UploadObjectArgs.builder().bucket(bucketName)
                        .filename(localFile.getAbsolutePath())
                        .object(destFilePath)
                        .build();
                client.uploadObject(args);
            } else {
                // The directory marker is written before the children so that empty local
                // directories still appear in storage.
                createDirectoryObject(destFilePath);

                File[] subFiles = localFile.listFiles();
                // listFiles gives null on an I/O error, in which case only the marker is kept.
                if (subFiles == null) {
                    return;
                }
                for (File subFile : subFiles) {
                    // Child names are appended directly, which relies on destFilePath ending in
                    // "/" or being empty at the root.
                    String tmpFilePath = destFilePath + subFile.getName();
                    if (subFile.isDirectory()) {
                        tmpFilePath = tmpFilePath + "/";
                    }
                    uploadFile(subFile, tmpFilePath, overwrite);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @SneakyThrows
    private void createDirectoryObject(String objectName) {
        try {
            // No marker is written when anything already lies under the prefix, because
            // objectExists counts children for directory paths.
            if (!objectExists(objectName)) {
                // Zero-length body with size 0, so no part size is needed.
                InputStream stream = new ByteArrayInputStream(new byte[0]);
                PutObjectArgs args = PutObjectArgs.builder().bucket(bucketName)
                        .object(objectName)
                        .stream(stream, 0, -1)
                        .contentType("application/octet-stream")
                        .build();
                client.putObject(args);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @SneakyThrows
    private boolean objectExists(String objectName) {
        try {
            try {
                // The bucket root always counts as existing, without a server call.
                if (objectName.isEmpty() || objectName.equals("/")) {
                    return true;//测试连接
                }

                if (isDirectoryPath(objectName)) {
                    // Listing with maxKeys 1 and no recursion is enough to decide whether anything
                    // lies under the prefix.
                    ListObjectsArgs listObjectsArgs = ListObjectsArgs.builder()
                            .bucket(bucketName)
                            .prefix(objectName)
                            .recursive(false)
                            .maxKeys(1)
                            .build();
                    Iterable<Result<Item>> results = client.listObjects(listObjectsArgs);
                    for (Result<Item> item : results) {
                        Item obj = item.get();
                        // A marker object named exactly as the prefix also matches, since
                        // startsWith accepts equality.
                        if (obj.objectName().startsWith(objectName)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    StatObjectArgs args = StatObjectArgs.builder().bucket(bucketName)
                            .object(objectName).build(); //检查对象是否存在。
                    StatObjectResponse stat = client.statObject(args);
                    return Objects.nonNull(stat);
                }
            } catch (ErrorResponseException resEx) {
                // A missing key is reported as false rather than as an error.
                if ("NoSuchKey".equalsIgnoreCase(resEx.errorResponse().code())) {
                    return false;
                } else if ("AccessDenied".equalsIgnoreCase(resEx.errorResponse().code())) {
                    // AccessDenied counts as existing, so callers treat an unreadable object as
                    // present.
                    return true;
                }
                // Any other error code propagates to the caller.
                throw resEx;
            } catch (InvalidKeyException ex) {
            }
            // An InvalidKeyException is swallowed and reported as false.
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * With pathPrefix "E/maps", "E/maps/a/b.tif" gives "a/b.tif"; "/a/b" gives "a/b"; and null, ""
     * or "/" give "", the bucket root.
     */
    private String toObjectName(String filePath) {
        if (bucketName == null) {
            throw new RuntimeException("未设置桶名称");
        }
        if (filePath == null || filePath.length() == 0 || filePath.equals("/")) {
            filePath = "";
        }

        String objectName = filePath;
        // Full storage URLs are reduced to the part after the bucket, and leading slashes are then
        // removed.
        if (filePath.startsWith(this.pathPrefix)) {
            objectName = filePath.substring(this.pathPrefix.length());
        }
        while (objectName.startsWith("/")) {
            objectName = objectName.substring(1);
        }
        return objectName;
    }

    private boolean isDirectoryPath(String path) {
        // The empty root name counts as a directory, just like any name ending in the separator.
        if (path.isEmpty() || path.endsWith(getSeparator())) {
            return true;
        } else {
            return false;
        }
    }
}
