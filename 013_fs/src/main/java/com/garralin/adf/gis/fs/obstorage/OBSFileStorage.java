/*
 * Exposes one object-storage bucket through the file-storage and object-storage interfaces by
 * turning slash-separated paths into object keys and passing them to an ObsClient. Every
 * path-based method first runs toObjectKey, which strips the storage address and leading slashes.
 * A key that is empty or ends in "/" is treated as a directory, and a directory exists either as a
 * zero-byte marker object or as a prefix shared by deeper keys. connect must run before any client
 * call; it takes or creates a client shared through a static cache keyed by credentials and
 * endpoint, and checks the bucket when one is set.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.os.BucketPolicyEnum;
import com.garralin.adf.gis.fs.os.IObjectStorage;
import com.obs.services.ObsClient;
import com.obs.services.model.AccessControlList;
import com.obs.services.model.BucketStorageInfo;
import com.obs.services.model.GrantAndPermission;
import com.obs.services.model.HttpMethodEnum;
import com.obs.services.model.ListBucketsRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsBucket;
import com.obs.services.model.ObsObject;
import com.obs.services.model.Permission;
import com.obs.services.model.PutObjectRequest;
import com.obs.services.model.TemporarySignatureRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OBSFileStorage implements IFileStorage, IObjectStorage {
    private static final Logger log = LoggerFactory.getLogger(OBSFileStorage.class);

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // region -----------------------------------------成员变量

    protected final String endPoint;

    private final String userName;

    private final String password;

    /**
     * Set, trimmed, only when the constructor gets a non-blank bucket name; otherwise it stays
     * null, toObjectKey throws, and getBucketInfo finds no matching bucket.
     */
    protected String bucketName;

    /**
     * Endpoint plus "/" plus bucket, the same value getStorageUrl returns; toObjectKey cuts it
     * from the front of full storage addresses. Null when no bucket was given.
     */
    public String pathPrefix;

    /**
     * This instance's client, null until connect succeeds and again after close; every storage
     * call below dereferences it.
     */
    private ObsClient client;

    /**
     * Clients shared by all instances and keyed by access key, secret key and endpoint, so
     * instances with the same credentials reuse one client whatever their bucket.
     */
    private static Map<String, ObsClient> clientCache = new ConcurrentHashMap<>();

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // region -----------------------------------------构造函数


    public OBSFileStorage(String endPoint, String bucketName, String ak, String sk) {
        this.userName = ak;
        this.password = sk;

        // endPoint去掉末尾的左斜杠
        String ep = endPoint;
        // Trailing slashes are removed so joined addresses get exactly one separator; an endpoint
        // ending in "//" loses both before "/" and the bucket are appended.
        while (ep.endsWith("/")) {
            ep = ep.substring(0, ep.length() - 1);
        }
        this.endPoint = ep;
        if (bucketName != null && !bucketName.trim().isEmpty()) {
            this.bucketName = bucketName.trim();
            this.pathPrefix = this.endPoint + "/" + this.bucketName;
        }
    }

    // endregion


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // region -----------------------------------------IFileStorage实现


    /**
     * 获取基础存储地址
     */
    @Override
    public String getStorageUrl() {
        if (bucketName != null && !bucketName.isEmpty())
            return endPoint + "/" + bucketName;
        return endPoint;
    }

    /**
     * 获取用户名(一般是accessKey或userName)
     */
    @Override
    public String getUserName() {
        return this.userName;
    }

    /**
     * 获取登录密码(一般是secretKey或password)
     */
    @Override
    public String getPassword() {
        return this.password;
    }

    /**
     * 获取存储类别(本地文件，对象存储，在线存储...)
     */
    @Override
    public String getType() {
        return "object storage";
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    /**
     * 连接到存储
     *
     * @return 连接是否成功
     */
    @Override
    @SneakyThrows
    public boolean connect() {
        // @SneakyThrows lets checked exceptions from the client escape without a throws clause;
        // the catch only rethrows.
        try {
            // Repeated calls on a connected instance return at once without contacting the
            // service.
            if (client != null)
                return true;

            // Instances share a client only when this key matches, so any difference in access
            // key, secret key or endpoint gives a separate client.
            String cacheKey = String.format("%s:%s@%s", userName, password, endPoint);
            if (clientCache.containsKey(cacheKey)) {
                ObsClient cli = clientCache.get(cacheKey);
                if (bucketName != null && !bucketName.isEmpty()) {
                    // A cached client may have been created for an instance with another bucket,
                    // so this instance's bucket is still checked with a head request.
                    if (!cli.headBucket(bucketName)) {
                        throw new RuntimeException("连接失败，桶[" + bucketName + "]不存在");
                    }
                }
                client = cli;
            } else {
                ObsClient cli = new ObsClient(userName, password, endPoint);
                // The bucket check runs for every instance, whether the client is new or cached.
                if (bucketName != null && !bucketName.isEmpty()) {
                    if (!cli.headBucket(bucketName)) {
                        // The new client is closed before throwing, so a failed check neither
                        // leaves it open nor puts it in the cache.
                        cli.close();
                        throw new RuntimeException("连接失败，桶[" + bucketName + "]不存在");
                    }
                }
                // putIfAbsent settles a race between threads: if another thread cached a client
                // for this key first, the one built here is closed and the cached one is used,
                // keeping one client per key.
                ObsClient cached = clientCache.putIfAbsent(cacheKey, cli);
                if (cached != null) {
                    cli.close();
                    cli = cached;
                }
                client = cli;
            }
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 断开到存储的连接
     */
    @Override
    public void close() {
        try {
            // Only this instance's reference is dropped; the shared client stays in the cache, and
            // a later connect takes it from there and repeats the bucket check.
            if (client != null) {
                client = null;
            }
        } catch (Exception ex) {
            log.error(endPoint + "关闭失败", ex);
        }
    }

    @Override
    public String getEndPoint() {
        return endPoint;
    }

    /**
     * 获取所在桶的名称(对象存储在连接对象存储根节点时返回空)
     */
    @Override
    public String getBucketName() {
        return this.bucketName;
    }

    /**
     * 列举可以访问的所有桶
     *
     * @return 桶名称列表
     */
    @Override
    public List<String> listBucketNames() {
        try {
            // Does not go through toObjectKey, so it works on an instance without a bucket name,
            // once connected.
            return client.listBuckets(new ListBucketsRequest()).stream()
                    .map(ObsBucket::getBucketName).collect(Collectors.toList());
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 获取所在桶的信息
     *
     * @return 桶信息
     */
    @Override
    public BucketInfo getBucketInfo() {
        Date dt = null;
        boolean found = false;
        // The creation date comes only from the full bucket listing, scanned until a name matches
        // exactly; a null bucket name never matches and ends in the exception below.
        for (ObsBucket ob : client.listBuckets(new ListBucketsRequest())) {
            if (ob.getBucketName().equals(bucketName)) {
                found = true;
                dt = Date.from(ob.getCreationDate().toInstant());
                break;
            }
        }
        if (!found) {
            throw new RuntimeException("桶[" + bucketName + "]不存在");
        }

        // 获取桶的权限
        BucketPolicyEnum bpe = BucketPolicyEnum.Private;
        // The policy starts as Private and is raised only by the grants examined in the loop.
        AccessControlList acl = client.getBucketAcl(bucketName);
        Set<GrantAndPermission> grants = acl.getGrants();
        boolean pubRead = false;
        boolean pubWrite = false;
        for (GrantAndPermission gap : grants) {
            // Only grants to Everyone count: READ and WRITE together or FULL_CONTROL give
            // PublicReadWrite, READ alone gives PublicRead, anything else stays Private.
            if (gap.getGrantee().getIdentifier().equalsIgnoreCase("Everyone")) {
                if (gap.getPermission().equals(Permission.PERMISSION_READ))
                    pubRead = true;
                else if (gap.getPermission().equals(Permission.PERMISSION_WRITE))
                    pubWrite = true;
                else if (gap.getPermission().equals(Permission.PERMISSION_FULL_CONTROL)) {
                    pubRead = true;
                    pubWrite = true;
                }
            }
        }
        if (pubRead && pubWrite)
            bpe = BucketPolicyEnum.PublicReadWrite;
        else if (pubRead)
            bpe = BucketPolicyEnum.PublicRead;

        // 获取桶的容量使用情况
        BucketStorageInfo bucketStorageInfo = client.getBucketStorageInfo(bucketName);

        BucketInfo bi = new BucketInfo();
        bi.setBucketName(bucketName);
        bi.setBucketPolicy(bpe);
        bi.setStorageSize(bucketStorageInfo.getSize());
        bi.setCreationDate(dt);
        return bi;
    }

    @Override
    public String generatePresignedGetUrl(String filePath, int expireSeconds, Map<String, String> headers, Map<String, String> queryParams) {
        String objName = toObjectKey(filePath);
        // The URL is signed for GET on this bucket's key and expires after expireSeconds; the
        // given headers and query parameters are added to the signed request.
        TemporarySignatureRequest req = new TemporarySignatureRequest(HttpMethodEnum.GET, expireSeconds);
        req.setBucketName(bucketName);
        req.setObjectKey(objName);
        req.setHeaders(headers);
        // The raw Map cast lets the String-valued map fit the request's parameter type.
        req.setQueryParams((Map) queryParams);
        return client.createTemporarySignature(req).getSignedUrl();
    }

    @Override
    public String generatePresignedPutUrl(String filePath, int expireSeconds, Map<String, String> headers, Map<String, String> queryParams) {
        String objName = toObjectKey(filePath);
        // Same as the GET variant except for the method, so the URL allows an upload to this one
        // key.
        TemporarySignatureRequest req = new TemporarySignatureRequest(HttpMethodEnum.PUT, expireSeconds);
        req.setBucketName(bucketName);
        req.setObjectKey(objName);
        req.setHeaders(headers);
        req.setQueryParams((Map) queryParams);
        return client.createTemporarySignature(req).getSignedUrl();
    }


    /**
     * 列举当前层级的文件，包括目录和文件
     *
     * @param path      起始路径，"/"代表根路径
     * @param recursion 是否递归（未使用，只列举当前层级）
     * @return 文件集合
     */
    @Override
    public List<IFileset> listFile(String path, boolean recursion) {
        try {
            String objpath = toObjectKey(path);
            List<IFileset> ret = new ArrayList<>();
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            request.setPrefix(objpath);
            // The recursion flag is honoured despite the doc comment: with it true no delimiter is
            // set, every key under the prefix comes back as an object, and keys ending in "/"
            // become directory entries.
            if (!recursion)
                request.setDelimiter("/");
            // Pages are fetched until the listing is no longer truncated.
            ObjectListing result;
            do {
                result = client.listObjects(request);
                // Without recursion, delimiter "/" brings back only one level: deeper keys fold into
                // these common prefixes, which become directory entries.
                for (String prs : result.getCommonPrefixes()) {
                    ret.add(new OBSFileset(this, prs, true));
                }
                for (ObsObject ob : result.getObjects()) {
                    // The listed directory's own marker object equals the prefix and is skipped.
                    if (ob.getObjectKey().equals(objpath))  // 去除自身
                        continue;
                    OBSFileset fs = new OBSFileset(this, ob.getObjectKey(), isDirectoryKey(ob.getObjectKey()));
                    // Only file entries take modify time and size from the listing metadata.
                    if (!fs.getIsDirectory()) {
                        fs.setModifyTime(Date.from(ob.getMetadata().getLastModified().toInstant()));
                        fs.setSize(ob.getMetadata().getContentLength().longValue());
                    }
                    ret.add(fs);
                }
                // The next marker makes the following pass continue after the last key returned.
                request.setMarker(result.getNextMarker());
            } while (result.isTruncated());
            return ret;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 判断文件或目录是否存在
     *
     * @param path 起始路径，"/"代表根路径
     * @return true -- 存在
     */
    @Override
    public boolean fileExist(String path) {
        // Root path and "/" always count as existing; see objectExists.
        return objectExists(toObjectKey(path));
    }

    /**
     * 获取文件
     *
     * @param path 起始路径，"/"代表根路径
     * @return 文件信息
     */
    @Override
    public IFileset getFile(String path) {
        try {
            String objName = toObjectKey(path);
            // Directory keys are checked by prefix listing, so a directory implied only by deeper
            // keys, with no marker object, is still found and returned without metadata.
            if (isDirectoryKey(objName)) {
                if (objectExists(objName)) {
                    return new OBSFileset(this, objName, true);
                } else {
                    log.error(path + " does not exist.");
                    return null;
                }
            } else {
                // A missing object is logged and gives null rather than an exception; only errors
                // from the service propagate.
                if (!client.doesObjectExist(bucketName, objName)) {
                    log.error(path + " does not exist.");
                    return null;
                }
                ObjectMetadata md = client.getObjectMetadata(bucketName, objName);
                OBSFileset fs = new OBSFileset(this, objName, isDirectoryKey(objName));
                if (!fs.getIsDirectory()) {
                    fs.setModifyTime(Date.from(md.getLastModified().toInstant()));
                    fs.setSize(md.getContentLength().longValue());
                }
                return fs;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 获取父文件
     *
     * @param path 起始路径，"/"代表根路径
     * @return 父文件信息
     */
    @Override
    public IFileset getParentFile(String path) {
        String objName = null;
        // Example: "a/b/" gives "a/"; "a/" has no "/" before its trailing one, so it has no parent
        // and null is returned.
        if (path.endsWith("/")) {
            int idx = path.substring(0, path.length() - 1).lastIndexOf("/");
            if (idx >= 0)
                objName = path.substring(0, idx + 1);
        } else {
            // Example: for "a/b.txt" the parent is "a/" when that directory key exists, otherwise
            // "a" is looked up as a file key; a path without "/" has no parent.
            int idx = path.lastIndexOf("/");
            if (idx >= 0) {
                objName = path.substring(0, idx + 1);
                if (!this.fileExist(objName)) {
                    objName = path.substring(0, idx);
                }
            }
        }
        // The path is not converted here; getFile runs toObjectKey itself.
        if (objName != null && !objName.isEmpty())
            return getFile(objName);
        return null;
    }

    /**
     * 删除文件
     *
     * @param path 起始路径，"/"代表根路径
     * @return 是否删除成功
     */
    @Override
    public boolean deleteFile(String path) {
        try {
            // Deleting a directory key removes only its marker object, not the keys below it. True
            // is returned whenever the call does not throw.
            String objName = toObjectKey(path);
            client.deleteObject(bucketName, objName);
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 创建新的文件夹
     *
     * @param dirPath 起始路径，"/"代表根路径
     * @param dirName 新建文件夹的名称
     * @return 返回创建文件夹的信息，创建失败则抛出异常
     */
    @Override
    public IFileset createDirectory(String dirPath, String dirName) {
        try {
            String pname = toObjectKey(dirPath);
            // Example: dirPath "/a/" and dirName "b" give key "a/b/"; nothing is inserted between
            // the parts, so dirPath must end in "/" for the name to become a child.
            String objName = pname + dirName + "/";
            createDirectoryObject(objName);
            // Reads the directory back so the caller gets the same fileset getFile would give; an
            // existing marker is left untouched.
            return getFile(objName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 用"/"拼接路径
     *
     * @param firstFilePath 基础路径
     * @param moreFilePath  追加路径信息
     * @return 拼接后的路径信息
     */
    @Override
    public String combinePaths(String firstFilePath, String... moreFilePath) {
        // Example: ("a/", "/b/", "c") gives "a/b/c"; middle parts lose slashes at both ends, the
        // last part only at its start, so ("a", "b/") gives "a/b/" and keeps the directory form.
        if (moreFilePath == null || moreFilePath.length == 0)
            return firstFilePath;

        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.stripEnd(firstFilePath, "/"));
        for (int i = 0; i < moreFilePath.length - 1; ++i) {
            sb.append("/");
            sb.append(StringUtils.strip(moreFilePath[i], "/"));
        }
        sb.append("/");
        sb.append(StringUtils.stripStart(moreFilePath[moreFilePath.length - 1], "/"));
        return sb.toString();
    }

    /**
     * 上传文件
     *
     * @param srcLocalFile 本地文件或文件夹路径
     * @param destFile     目标文件路径（"/"代表根路径）
     * @param overwrite    是否覆盖，如果false目标文件已存在则跳过
     * @return 返回上传文件的信息， 上传失败则抛出异常
     */
    @Override
    public IFileset upload(String srcLocalFile, String destFile, boolean overwrite) {
        try {
            String objName = toObjectKey(destFile);
            // A local directory needs a key ending in "/" so the recursive upload builds child
            // keys under it; an empty key already means the bucket root.
            File f = new File(srcLocalFile);
            //上传文件夹
            if (f.isDirectory()) {
                if (!objName.isEmpty() && !objName.endsWith("/"))
                    objName = objName + "/";
            }
            uploadLocalFile(f, objName, overwrite);
            // When overwrite is false and the file already existed, the existing object's details
            // come back.
            return getFile(objName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 上传文件
     *
     * @param srcInputStream 源输入流
     * @param destFile       目标文件路径（"/"代表根路径, 不能是"/"或以"/"结尾）
     * @param overwrite      是否覆盖，如果false目标文件已存在则跳过并返回null
     * @return 返回上传文件的信息， 上传失败则抛出异常
     */
    @Override
    public IFileset upload(InputStream srcInputStream, String destFile, boolean overwrite) {
        try {
            String objName = toObjectKey(destFile);
            // With overwrite false an existing object is left as is and null is returned.
            if (!overwrite && objectExists(objName))
                return null;
            client.putObject(bucketName, objName, srcInputStream);
            // getFile reads the stored object's metadata back, so size and modify time come from
            // the service.
            return getFile(objName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 下载文件
     *
     * @param filePath 文件路径
     * @return 输入流
     */
    @Override
    public InputStream openFileStream(String filePath) {
        try {
            String objName = toObjectKey(filePath);
            // The caller owns the returned stream and should close it.
            return client.getObject(bucketName, objName).getObjectContent();
        } catch (Exception ex) {
            throw ex;
        }
    }
    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // region -----------------------------------------内部使用


    /**
     * 上传文件到对象存储
     */
    private void uploadLocalFile(File localFile, String targetObjectName, boolean overwrite) {
        try {
            // A missing local path fails before anything is written; in a directory walk it stops
            // the remaining entries.
            if (!localFile.exists()) {
                throw new RuntimeException(localFile.getAbsolutePath() + "不存在");
            }

            // 上传文件
            if (localFile.isFile()) {
                // An existing file object is skipped when overwrite is false; directories are
                // always walked.
                if (!overwrite && objectExists(targetObjectName))
                    return;

                PutObjectRequest putObjectRequest = new PutObjectRequest();
                putObjectRequest.setBucketName(bucketName);
                putObjectRequest.setObjectKey(targetObjectName);
                putObjectRequest.setFile(localFile);
                client.putObject(putObjectRequest);
            } else {
                // 上传文件夹
                createDirectoryObject(targetObjectName);  // 创建对象存储中的文件夹

                // listFiles gives null on an I/O error; the directory marker has already been
                // written by then.
                File[] fileArray = localFile.listFiles();
                if (fileArray == null)
                    return;
                for (File file : fileArray) {
                    // Child keys append names to the parent key, which ends in "/": local folder
                    // "docs" under "x/" gives "x/docs/", and its file "r.txt" gives
                    // "x/docs/r.txt".
                    String objName = targetObjectName + file.getName();
                    if (file.isDirectory())
                        objName = objName + "/";
                    uploadLocalFile(file, objName, overwrite);
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 创建文件夹对象
     */
    private void createDirectoryObject(String objName) {
        try {
            // At the root the empty key counts as existing, so no marker is written there.
            if (!objectExists(objName)) {
                // A directory marker is a zero-byte object whose key ends in "/".
                ByteArrayInputStream bis = new ByteArrayInputStream(new byte[0]);
                PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, objName, bis);
                client.putObject(putObjectRequest);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 对象是否存在
     */
    private boolean objectExists(String objName) {
        // Empty key and "/" are the bucket root and exist without a request.
        if (objName.isEmpty() || objName.equals("/"))
            return true;
        else if (isDirectoryKey(objName)) {
            // 是一个文件夹
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            request.setPrefix(objName);
            request.setDelimiter("/");  // 限制在当前目录中查找
            request.setMaxKeys(1);    // 限制返回的结果数量，避免不必要的数据传输
            ObjectListing result = client.listObjects(request);
            // Either a deeper prefix or any object under the key, the marker included, proves the
            // directory exists.
            return !result.getCommonPrefixes().isEmpty() || !result.getObjects().isEmpty();
        } else {
            // File keys need an exact object match.
            return client.doesObjectExist(bucketName, objName);
        }
    }

    // region -----------------------------------------内部使用 --路径处理

    /**
     * 处理路径，去除路径中的存储地址前缀和开头的斜杠
     */
    private String toObjectKey(String filePath) {
        // Every path-based method relies on this throw when no bucket was given.
        if (bucketName == null)
            throw new RuntimeException("未设置桶名称");

        if (filePath == null || filePath.length() == 0 || filePath.equals("/"))
            filePath = "";

        String objName = filePath;
        // Full storage addresses are accepted: with prefix "<endpoint>/bkt", both
        // "<endpoint>/bkt/a/b.txt" and "/a/b.txt" become "a/b.txt"; null, empty and "/" become the
        // empty root key.
        if (filePath.startsWith(pathPrefix)) {
            objName = filePath.substring(pathPrefix.length());
        }
        while (objName.startsWith("/")) {
            objName = objName.substring(1);
        }
        return objName;
    }

    /**
     * 是否为目录路径
     */
    private boolean isDirectoryKey(String objectKey) {
        // The empty key is the bucket root and so counts as a directory.
        if (objectKey.isEmpty() || objectKey.endsWith("/"))
            return true;
        return false;
    }

    // endregion

    // endregion
}
