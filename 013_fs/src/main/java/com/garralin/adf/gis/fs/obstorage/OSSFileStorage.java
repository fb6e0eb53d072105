/*
 * Presents an Aliyun OSS bucket as a file system, treating object keys as paths where the empty
 * key or a key ending in "/" is a directory. The constructor normalises the endpoint and bucket,
 * and connect() must run before any method that uses ossClient. connect() takes its client from a
 * static cache shared by every instance and keyed by access key, secret and endpoint. Each public
 * path argument passes through resolvePath to become a key, and existence checks, listings,
 * uploads and presigned URLs then act on that key. A directory exists either as an empty
 * placeholder object written by createDirectoryObject or implicitly, when any key lies under its
 * prefix.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.AccessControlList;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.BucketStat;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.ListBucketsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.PutObjectRequest;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.os.BucketPolicyEnum;
import com.garralin.adf.gis.fs.os.IObjectStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSSFileStorage implements IFileStorage, IObjectStorage {
    private static final Logger log = LoggerFactory.getLogger(OSSFileStorage.class);
    protected final String endPoint;
    private final String accessKey;
    private final String secretKey;
    /**
     * Stays null when the constructor gets a null or blank bucket name, and resolvePath then
     * rejects every path operation.
     */
    protected String bucketName;
    /**
     * Set only when a bucket is given, to endpoint + "/" + bucket, so resolvePath can accept full
     * addresses as well as bare keys.
     */
    public String pathPrefix;
    /**
     * Null until connect() runs; every storage call goes through it.
     */
    private OSS ossClient;
    /**
     * Static and shared by all instances, so instances that use different buckets under the same
     * credentials and endpoint share one client.
     */
    private static Map<String, OSS> clientCache = new ConcurrentHashMap<>();

    /**
     * OSSFileStorage
     *
     * @param endPoint  内部网络 https://oss-cn-beijing-internal.aliyuncs.com  公共网络 https://oss-cn-beijing.aliyuncs.com
     */
    public OSSFileStorage(String endPoint, String bucketName, String ak, String sk) {
        this.accessKey = ak;
        this.secretKey = sk;

        //如果有结尾的/，需要去掉
        while (endPoint.endsWith("/"))
            endPoint = endPoint.substring(0, endPoint.length() - 1);

        this.endPoint = endPoint;
        // For endpoint "host/" and bucket " maps ", the loop above gives "host", bucketName
        // becomes "maps" and pathPrefix becomes "host/maps".
        if (bucketName != null && !bucketName.trim().isEmpty()) {
            this.bucketName = bucketName.trim();
            this.pathPrefix = this.endPoint + "/" + this.bucketName;
        }
    }

    @Override
    public String getStorageUrl() {
        if (this.bucketName == null || this.bucketName.isEmpty())
            return this.endPoint;
        else
            return this.endPoint + "/" + this.bucketName;
    }

    @Override
    public String getUserName() {
        return this.accessKey;
    }

    @Override
    public String getPassword() {
        return this.secretKey;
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
    public boolean connect() {
        try {
            // An instance that is already connected returns at once, without checking the bucket
            // again.
            if (this.ossClient != null)
                return true;

            // The bucket existence check runs for every instance, whether the client is new or
            // cached.
            String keyInCache = String.format("%s:%s@%s", this.accessKey, this.secretKey, this.endPoint);
            if (clientCache.containsKey(keyInCache)) {
                OSS client = clientCache.get(keyInCache);
                // The bucket is not part of the cache key, so a cached client is still checked
                // against this instance's bucket.
                if (this.bucketName != null && !this.bucketName.isEmpty() && !client.doesBucketExist(this.bucketName)) {
                    throw new RuntimeException("连接失败，桶[" + this.bucketName + "]不存在");
                }
                this.ossClient = client;
                return true;
            } else {
                OSS client = new OSSClientBuilder().build(this.endPoint, this.accessKey, this.secretKey);

                // 判断桶是否存在
                if (this.bucketName != null && !this.bucketName.isEmpty() && !client.doesBucketExist(this.bucketName)) {
                    // The new client is shut down before the throw, so a client for a missing
                    // bucket never enters the cache.
                    client.shutdown();
                    throw new RuntimeException("连接失败，桶[" + this.bucketName + "]不存在");
                }

                // putIfAbsent settles a race between threads: if another thread cached a client
                // first, this one is shut down and the cached one is used, so each key keeps one
                // client.
                OSS cached = clientCache.putIfAbsent(keyInCache, client);
                if (cached != null) {
                    client.shutdown();
                    client = cached;
                }
                this.ossClient = client;
                return true;
            }

        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public void close() {
        try {
            // Only the reference is dropped; the client stays in the static cache, and the next
            // connect() picks it up again.
            if (this.ossClient != null)
                this.ossClient = null;
        } catch (Exception e) {
            log.error(this.endPoint + "关闭失败", e);
        }
    }

    @Override
    public String getEndPoint() {
        return this.endPoint;
    }

    @Override
    public String getBucketName() {
        return this.bucketName;
    }

    @Override
    public List<String> listBucketNames() {
        try {
            ListBucketsRequest listBucketRequest = new ListBucketsRequest();
            List<String> bucketNameList = this.ossClient.listBuckets(listBucketRequest).getBucketList()
                    .stream()
                    .map(Bucket::getName)
                    .collect(Collectors.toList());
            return bucketNameList;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public BucketInfo getBucketInfo() {
        // Reads three things (creation date, canned ACL and usage statistics) with three separate
        // requests against the configured bucket.
        Date creationDate = this.ossClient.getBucketInfo(this.bucketName).getBucket().getCreationDate();

        BucketPolicyEnum bpe = BucketPolicyEnum.Private;
        AccessControlList cl = this.ossClient.getBucketAcl(this.bucketName);
        // Any canned ACL other than the three mapped ones leaves the policy at Private.
        switch (cl.getCannedACL()) {
            case Private:
                bpe = BucketPolicyEnum.Private;
                break;
            case PublicRead:
                bpe = BucketPolicyEnum.PublicRead;
                break;
            case PublicReadWrite:
                bpe = BucketPolicyEnum.PublicReadWrite;
                break;
            default:
                break;
        }

        BucketStat stat = this.ossClient.getBucketStat(this.bucketName);
        BucketInfo info = new BucketInfo();
        info.setBucketName(this.bucketName);
        info.setBucketPolicy(bpe);
        info.setStorageSize(stat.getStorageSize());
        info.setCreationDate(creationDate);

        return info;
    }

    @Override
    public String generatePresignedGetUrl(String filePath, int expires,Map<String, String> headers, Map<String, String> queryParams) {
        String objectName = this.resolvePath(filePath);
        // Expiry is measured in seconds from now: expires = 600 gives now plus 600000 ms, and the
        // 1000L keeps the product in long arithmetic.
        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(this.bucketName, objectName, HttpMethod.GET);
        // 设置url请求的过期时间
        req.setExpiration(new Date(System.currentTimeMillis() + (expires * 1000L)));
        //可以build一些request header信息
        if (headers != null){
            req.setHeaders(headers);
        }

        //防止将<-- GeneratePresignedUrlRequest -->.setQueryParameter替换掉需要一个一个add到里面去
        if (queryParams != null){
            // The response-content-type and response-content-disposition keys are dropped, so they
            // never appear in the signed GET URL.
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                if ("response-content-type".equalsIgnoreCase(e.getKey()) || "response-content-disposition".equalsIgnoreCase(e.getKey())){
                    continue;
                }else {
                    req.addQueryParameter(e.getKey(),e.getValue());
                }
            }
        }

        URL url = this.ossClient.generatePresignedUrl(req);
        return url.toString();
    }

    @Override
    public String generatePresignedPutUrl(String filePath, int expires,Map<String, String> headers, Map<String, String> queryParams) {
        String objectName = this.resolvePath(filePath);
        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(this.bucketName, objectName, HttpMethod.PUT);
        // 设置url请求的过期时间
        req.setExpiration(new Date(System.currentTimeMillis() + (expires * 1000L)));
        //可以build一些request header信息
        if (headers != null){
            req.setHeaders(headers);
        }
        if (queryParams != null){
            // Unlike the GET variant, the caller's map replaces the query parameters as a whole
            // and no key is filtered.
            req.setQueryParameter(queryParams);
        }

        URL url = this.ossClient.generatePresignedUrl(req);
        return url.toString();
    }

    @Override
    public List<IFileset> listFile(String filePath, boolean recursion) {
        try {
            String objectName = this.resolvePath(filePath);
            List<IFileset> list = new ArrayList<>();
            // An empty key lists from the bucket root.
            ListObjectsRequest request = new ListObjectsRequest(this.bucketName);
            request.setPrefix(objectName);
            // Without recursion, the delimiter limits the listing to one level. Deeper keys are
            // folded into common prefixes, which become directory entries.
            if (!recursion) {
                // For example, with prefix "a/", the key "a/b/c.txt" shows up only as the common
                // prefix "a/b/".
                request.setDelimiter(this.getSeparator());
            }

            //setMaxKeys 和 setMarker 来实现分页

            ObjectListing result;
            // Pages through the listing with the marker until OSS reports the result is not
            // truncated; within each page, directory prefixes are added before objects.
            do {
            result = this.ossClient.listObjects(request);
            for (String commonPrefix : result.getCommonPrefixes()) {
                OSSFileset fs = new OSSFileset(this, commonPrefix, true);
                list.add(fs);
            }
            for (OSSObjectSummary objectSummary : result.getObjectSummaries()) {
                // The skipped key is the placeholder object of the directory being listed.
                if (objectSummary.getKey().equals(objectName)) {
                    continue;//去除当前目录
                }

                // In a recursive listing, placeholder keys of subdirectories arrive as summaries
                // and become directory entries without size or time.
                OSSFileset fs = new OSSFileset(this, objectSummary.getKey(), isDirectoryPath(objectSummary.getKey()));
                if (!fs.getIsDirectory()) {
                    fs.setModifyTime(Date.from(objectSummary.getLastModified().toInstant()));
                    fs.setSize(objectSummary.getSize());
                }
                list.add(fs);
            }
            request.setMarker(result.getNextMarker());
            } while (result.isTruncated());
            return list;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public boolean fileExist(String filePath) {
        // Uses the directory-aware check, so "a/" counts as existing if any key lies under it,
        // even without a placeholder.
        String objectName = this.resolvePath(filePath);
        return this.objectExists(objectName);
    }

    @Override
    public IFileset getFile(String filePath) {
        try {
            String objectName = this.resolvePath(filePath);

            // 是否为文件夹
            boolean isDir = isDirectoryPath(objectName);
            // The empty key (bucket root) also takes this branch and always exists; directory
            // filesets carry no size or modification time.
            if (isDir) {
                // 文件夹
                if (!this.objectExists(objectName)) {
                    log.error(filePath + " does not exist.");
                    return null;
                }
                return new OSSFileset(this, objectName, true);
            } else {
                // Returns null rather than throwing when the object is absent. Only the metadata
                // is read here.
                if (!this.ossClient.doesObjectExist(this.bucketName, objectName)) {
                    log.error(filePath + " does not exist.");
                    return null;
                }

                // isDirectoryPath is false in this branch, so size and modification time are
                // always filled from the metadata.
                ObjectMetadata meta = this.ossClient.getObjectMetadata(this.bucketName, objectName);
                OSSFileset fs = new OSSFileset(this, objectName, isDirectoryPath(objectName));
                if (!fs.getIsDirectory()) {
                    fs.setModifyTime(Date.from(meta.getLastModified().toInstant()));
                    fs.setSize(meta.getContentLength());
                }

                return fs;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public IFileset getParentFile(String filePath) {
        String pp = null;

        // For "a/b/", the last separator in "a/b" is at index 1, giving the parent "a/"; for "a/",
        // none is found and the result is null.
        if (filePath.endsWith(this.getSeparator())) {
            // 当前路径结尾有/分隔符
            int idx = filePath.substring(0, filePath.length() - 1).lastIndexOf(this.getSeparator());
            if (idx >= 0) {
                pp = filePath.substring(0, idx + 1);
            }
        } else {
            // For "a/b.txt", the index is 1 and "a/" is tried first; if nothing lies under it, the
            // parent becomes the key "a". For "b.txt" there is no separator and the result is
            // null.
            int idx = filePath.lastIndexOf(this.getSeparator());
            if (idx >= 0) {
                // 优先考虑父路径是目录
                pp = filePath.substring(0, idx + 1);
                // The path is sliced before resolving; fileExist and getFile resolve it, so "/a"
                // yields "/", which resolves to the root directory.
                if (!this.fileExist(pp)) {
                    pp = filePath.substring(0, idx);
                }
            }
        }

        if (pp == null || pp.isEmpty()) {
            return null;
        } else {
            return this.getFile(pp);
        }
    }

    @Override
    public boolean deleteFile(String filePath) {
        try {
            String objectName = this.resolvePath(filePath);
            // A directory key removes only its placeholder object; keys beneath it remain.
            this.ossClient.deleteObject(this.bucketName, objectName);
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public IFileset createDirectory(String path, String name) {
        try {
            String parentPath = this.resolvePath(path);
            // No separator is inserted after the parent, so path must end with one: "a/" with name
            // "b" gives "a/b/", while "a" gives "ab/".
            String targetPath = parentPath + name + this.getSeparator();
            this.createDirectoryObject(targetPath);

            // The result is read back through getFile, so it reflects what storage now holds.
            return this.getFile(targetPath);
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public String combinePaths(String firstFilePath, String... moreFilePath) {
        // Inner parts lose separators on both sides, and the last part keeps its trailing one. For
        // example, ("a/", "/b/", "/c/") gives "a/b/c/".
        if (moreFilePath == null || moreFilePath.length == 0) {
            return firstFilePath;
        }

        StringBuilder sb = new StringBuilder();
        // The first part keeps its leading separators and loses only trailing ones.
        sb.append(StringUtils.stripEnd(firstFilePath, this.getSeparator()));
        for (int i = 0; i < moreFilePath.length - 1; i++) {
            sb.append(this.getSeparator()).append(StringUtils.strip(moreFilePath[i], this.getSeparator()));
        }
        sb.append(this.getSeparator()).append(StringUtils.stripStart(moreFilePath[moreFilePath.length - 1], this.getSeparator()));

        return sb.toString();
    }

    @Override
    public IFileset upload(String srcLocalFile, String destFile, boolean isOverride) {
        try {
            String objectName = this.resolvePath(destFile);

            File file = new File(srcLocalFile);
            // A local directory needs a trailing separator to map to a directory key; the empty
            // key (root) is left as is, so its children land at the bucket root.
            if (file.isDirectory() && !objectName.isEmpty() && !objectName.endsWith(this.getSeparator())) {
                objectName += this.getSeparator();
            }

            this.uploadLocal(file, objectName, isOverride);
            // When an existing file is skipped because overriding is off, this still returns the
            // existing object, unlike the stream upload.
            return this.getFile(objectName);

        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public IFileset upload(InputStream srcInputStream, String destFile, boolean isOverride) {
        try {
            String objectName = this.resolvePath(destFile);
            // With overriding off, an existing target gives null and nothing is written.
            if (!isOverride && this.objectExists(objectName)) {
                return null;
            }
            this.ossClient.putObject(this.bucketName, objectName, srcInputStream);

            return this.getFile(objectName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public InputStream openFileStream(String filePath) {
        try {
            String objectName = this.resolvePath(filePath);
            OSSObject object = this.ossClient.getObject(this.bucketName, objectName);
            // The content stream reads from the open response, so the caller must close it.
            return object.getObjectContent();
        } catch (Exception ex) {
            throw ex;
        }
    }


    /**
     * 上传本地文件到OSS
     */
    private void uploadLocal(File localFile, String targetPath, boolean isOverride) {
        try {
            // 检查源文件是否存在
            if (!localFile.exists()) {
                // A missing source stops the whole upload with an exception, including one found
                // partway through a directory walk.
                throw new RuntimeException(localFile.getAbsolutePath() + "不存在");
            }

            if (localFile.isFile()) {
                // The override rule is applied file by file, so in a directory upload existing
                // files are skipped and the rest are still written.
                if (!isOverride) {
                    // 如果不允许覆盖，检查目标路径是否存在
                    if (this.objectExists(targetPath)) {
                        return;
                    }
                }

                PutObjectRequest putObjectRequest = new PutObjectRequest(this.bucketName, targetPath, localFile);
                this.ossClient.putObject(putObjectRequest);

            } else {
                // The placeholder is written first, so even an empty local directory appears in
                // the bucket.
                this.createDirectoryObject(targetPath);

                // 上传子目录
                File[] files = localFile.listFiles();
                // listFiles returns null on an I/O error; the walk stops quietly after the
                // placeholder.
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    // Child keys add the child's name and, for directories, a trailing separator:
                    // child folder "x" of "d/" becomes "d/x/".
                    String target = targetPath + file.getName();
                    if (file.isDirectory()) {
                        target += this.getSeparator();
                    }
                    this.uploadLocal(file, target, isOverride);
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 创建目录
     */
    private void createDirectoryObject(String targetPath) {
        try {
            // 检查目标是否已存在
            if (!this.objectExists(targetPath)) {
                // 创建空文件夹对象
                InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
                // A directory is stored as a zero-byte object whose key ends in "/"; because the
                // check above is directory-aware, a prefix that already has children gets no
                // placeholder.
                PutObjectRequest putObjectRequest = new PutObjectRequest(this.bucketName, targetPath, emptyContent);
                this.ossClient.putObject(putObjectRequest);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 检查对象是否存在
     * OSS里面没有真实的文件夹结构，一个文件对象名称存在 路径/ 的命名，也就会自动认为该文件属于某个文件夹路径，
     * 而只有文件夹及该文件都不存在的时候，才认为是不存在
     */
    private boolean objectExists(String targetPath) {
        // The empty key stands for the bucket root and always counts as existing.
        if (targetPath.isEmpty())
            return true;

        if (targetPath.equals("/"))
            return true;

        // One key with the delimiter is enough: "a/" holding only "a/b/c.txt" returns the common
        // prefix "a/b/" and so exists.
        if (isDirectoryPath(targetPath)) {
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest(this.bucketName);
            listObjectsRequest.setPrefix(targetPath);
            listObjectsRequest.setDelimiter(this.getSeparator());
            listObjectsRequest.setMaxKeys(1);

            ObjectListing listing = this.ossClient.listObjects(listObjectsRequest);
            return !(listing.getObjectSummaries().isEmpty() && listing.getCommonPrefixes().isEmpty());
        } else {
            // A file path must match a key exactly.
            return this.ossClient.doesObjectExist(this.bucketName, targetPath);
        }
    }

    /**
     * 处理路径，转换为OSS存储的key值
     */
    private String resolvePath(String filePath) {
        // Every path operation depends on the bucket set in the constructor.
        if (this.bucketName == null) {
            throw new RuntimeException("未设置桶名称");
        }

        // Null, empty and a lone separator all become the root key "".
        if (filePath == null || filePath.length() == 0 || filePath.equals(this.getSeparator())) {
            filePath = "";
        }

        String targetPath = filePath;
        // With pathPrefix "host/maps", "host/maps/a/b.txt" becomes "/a/b.txt", and the loop below
        // then gives "a/b.txt".
        if (filePath.startsWith(this.pathPrefix)) {
            targetPath = filePath.substring(this.pathPrefix.length());
        }
        // Keys never start with a separator, so "//a" becomes "a".
        while (targetPath.startsWith(this.getSeparator()))
            targetPath = targetPath.substring(1);

        return targetPath;
    }

    /**
     * 是否为文件夹规约
     */
    private boolean isDirectoryPath(String filePath) {
        // The empty key is the bucket root, so it counts as a directory.
        if (filePath.isEmpty() || filePath.endsWith(this.getSeparator())) {
            return true;
        } else {
            return false;
        }
    }

}
