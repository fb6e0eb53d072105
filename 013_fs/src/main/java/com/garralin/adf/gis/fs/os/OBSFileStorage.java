/*
 * Maps a file-system style interface onto one bucket through the OBS Java client (ObsClient). It
 * follows the same flow as the MinIO storage: the constructor trims the endpoint and sets
 * pathPrefix, and connect must come first to set obsClient from a static per-credential cache.
 * Every path passes through normalizePath before use. Keys ending in "/" or empty are directories,
 * and zero-length marker objects stand for them. Listing pages through results with markers, and
 * the access level comes from the bucket ACL instead of a policy.
 */
package com.garralin.adf.gis.fs.os;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.a.g;
import com.obs.services.ObsClient;
import com.obs.services.model.AccessControlList;
import com.obs.services.model.BucketStorageInfo;
import com.obs.services.model.GrantAndPermission;
import com.obs.services.model.ListBucketsRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsBucket;
import com.obs.services.model.ObsObject;
import com.obs.services.model.Permission;
import com.obs.services.model.PutObjectRequest;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OBSFileStorage implements IFileStorage, IObjectStorage {
    private final static Logger LOGGER = LoggerFactory.getLogger(OBSFileStorage.class);
    protected final String endPoint;
    private final String accessKey;
    private final String secretKey;
    protected String bucketName;
    /**
     * endPoint + "/" + bucketName, cut from incoming paths by normalizePath; null when no bucket
     * is given.
     */
    public String pathPrefix;
    private ObsClient obsClient;
    /**
     * One ObsClient per "accessKey:secretKey@endPoint", shared by every instance with the same
     * credentials and endpoint.
     */
    private static Map<String, ObsClient> clients = new ConcurrentHashMap<>();

    /**
     * Trailing slashes leave the endpoint first. A null or blank bucket leaves bucketName and
     * pathPrefix unset, and path methods then throw.
     */
    public OBSFileStorage(String endPoint, String bucketName, String ak, String sk) {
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
     * Uses this instance's client, then the cached one. Only a newly built client checks the
     * bucket with headBucket, and it is closed before the error when the bucket is missing. The
     * method returns true or throws.
     */
    @Override
    public boolean connect() {
        try {
            if (obsClient != null)
                return true;

            String key = String.format("%s:%s@%s", accessKey, secretKey, endPoint);
            if (clients.containsKey(key))
                obsClient = clients.get(key);
            else {
                ObsClient client = new ObsClient(accessKey, secretKey, endPoint);
                if (bucketName != null && !bucketName.isEmpty()) {
                    //判断指定的桶是否存在
                    boolean found = client.headBucket(bucketName);
                    if (!found) {
                        closeQuietly(client);
                        throw new RuntimeException("连接失败，桶[" + bucketName + "]不存在");
                    }
                }
                // If a concurrent connect cached a client for the key first, this one is closed
                // and the cached one used, so one client per key stays open.
                ObsClient existing = clients.putIfAbsent(key, client);
                if (existing != null) {
                    closeQuietly(client);
                    client = existing;
                }
                obsClient = client;
            }

            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Drops only this instance's reference; the cached ObsClient stays open for later connects.
     */
    @Override
    public void close() {
        try {
            if (obsClient != null)
                obsClient = null;
        } catch (Exception ex) {
            LOGGER.error(endPoint + "关闭失败", ex);
        }
    }

    @Override
    public List<String> listBucketNames() {
        try {
            return obsClient.listBuckets(new ListBucketsRequest()).stream().map(ObsBucket::getBucketName).collect(Collectors.toList());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Existence and creation date come from listBuckets, the access level from the bucket ACL, and
     * the size from the bucket storage info. A bucket missing from the list throws before the ACL
     * call.
     */
    @Override
    public BucketInfo getBucketInfo() {
        //获取创建时间
        Date creationDate = null;
        boolean existBucket = false;
        List<ObsBucket> buckets = obsClient.listBuckets(new ListBucketsRequest());
        for (ObsBucket b : buckets) {
            if (b.getBucketName().equals(this.bucketName)) {
                creationDate = Date.from(b.getCreationDate().toInstant());
                existBucket = true;
                break;
            }
        }

        if (!existBucket)
            throw new RuntimeException("桶[" + this.bucketName + "]不存在");

        //获取授权策略
        BucketPolicyEnum policy = BucketPolicyEnum.Private;
        AccessControlList acl = obsClient.getBucketAcl(bucketName);
        Set<GrantAndPermission> accessControls = acl.getGrants();
        // Only grants whose grantee identifier equals "Everyone", ignoring case, count. READ gives
        // PublicRead, FULL_CONTROL gives PublicReadWrite, and other permissions change nothing.
        // The loop does not stop, so with several such grants the last in the set's iteration
        // order wins. With none the result stays Private.
        for (GrantAndPermission gp : accessControls) {
            if (gp.getGrantee().getIdentifier().equalsIgnoreCase("Everyone")) {
                if (gp.getPermission().equals(Permission.PERMISSION_READ))
                    policy = BucketPolicyEnum.PublicRead;
                else if (gp.getPermission().equals(Permission.PERMISSION_FULL_CONTROL))
                    policy = BucketPolicyEnum.PublicReadWrite;
            }
        }

        //获取长度
        BucketStorageInfo storageInfo = obsClient.getBucketStorageInfo(bucketName);
        BucketInfo bi = new BucketInfo();
        bi.setBucketName(this.bucketName);
        bi.setBucketPolicy(policy);
        bi.setStorageSize(storageInfo.getSize());
        bi.setCreationDate(creationDate);
        return bi;
    }

    /**
     * Keys under the prefix become g entries. Directories have no date or size, and the key equal
     * to the prefix is skipped. Example: keys docs/, docs/a.txt and docs/sub/b.txt listed at
     * "docs/" without recursion give docs/sub/ as a directory and docs/a.txt as a file.
     */
    @Override
    public List<IFileset> listFile(String filePath, boolean recursion) {
        try {
            filePath = normalizePath(filePath);
            List<IFileset> files = new ArrayList<>();
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            request.setPrefix(filePath);
            // With "/" as delimiter the server folds deeper keys into common prefixes, which
            // become the directory entries below.
            if (!recursion)
                request.setDelimiter("/");

            ObjectListing result;
            do {
                result = obsClient.listObjects(request);
                for (String prefix : result.getCommonPrefixes()) {
                    files.add(new g(this, prefix, true));
                }

                for (ObsObject object : result.getObjects()) {
                    if (object.getObjectKey().equals(filePath))
                        continue;
                    g file = new g(this, object.getObjectKey(), isDirectoryName(object.getObjectKey()));
                    if (!file.getIsDirectory()) {
                        file.a(Date.from(object.getMetadata().getLastModified().toInstant()));
                        file.a(object.getMetadata().getContentLength());
                    }

                    files.add(file);
                }
                // Each following request starts after the returned marker, and paging stops at the
                // first page that is not truncated.
                request.setMarker(result.getNextMarker());
            } while (result.isTruncated());

            return files;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * getObject is used only for the metadata, and its content is closed unread. Only an existing
     * key resolves, so a directory needs its marker object. A missing key surfaces as the client's
     * exception.
     */
    @Override
    public IFileset getFile(String filePath) {
        try {
            filePath = normalizePath(filePath);
            ObsObject obj = obsClient.getObject(bucketName, filePath);
            g file = new g(this, filePath, isDirectoryName(filePath));
            if (!file.getIsDirectory()) {
                file.a(Date.from(obj.getMetadata().getLastModified().toInstant()));
                file.a(obj.getMetadata().getContentLength());
            }
            closeQuietly(obj.getObjectContent());
            return file;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes one key. A directory name removes only the marker, not objects under the prefix. It
     * returns true or throws.
     */
    @Override
    public boolean deleteFile(String filePath) {
        try {
            filePath = normalizePath(filePath);
            obsClient.deleteObject(this.bucketName, filePath);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * name is appended to the normalized path as is, so path needs a trailing "/" unless it is the
     * root. ("docs/", "img") gives "docs/img/".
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
     * For a local directory, "/" is added to a non-empty destination. The result comes from
     * getFile even when nothing was written because overwrite is false.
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
    public IFileset upload(InputStream srcInputStream, String destFile, boolean overwrite) {
        try {
            destFile = normalizePath(destFile);
            // With overwrite false an existing object is left as is and null is returned.
            if (!overwrite && objectExists(destFile))
                return null;
            this.obsClient.putObject(this.bucketName, destFile, srcInputStream);
            return getFile(destFile);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The returned content stream belongs to the caller, who must close it.
     */
    @Override
    public InputStream openFileStream(String filePath) {
        try {
            filePath = normalizePath(filePath);
            return obsClient.getObject(bucketName, filePath).getObjectContent();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Recursive. A file is skipped when it exists and overwrite is false. A directory other than
     * the bucket root gets a marker object first, then each child goes under destPathName plus its name, with "/" added
     * for subdirectories.
     */
    private void uploadLocal(File fSrc, String destPathName, boolean overwrite) {
        try {
            if (!fSrc.exists())
                throw new RuntimeException(fSrc.getAbsolutePath() + "不存在");

            if (fSrc.isFile()) {
                //存在且不覆盖，则返回
                if (!overwrite && objectExists(destPathName))
                    return;

                PutObjectRequest request = new PutObjectRequest();
                request.setBucketName(this.bucketName);
                request.setObjectKey(destPathName);
                request.setFile(fSrc);
                obsClient.putObject(request);
                return;
            }

            //文件夹，上传所有文件
            if (!destPathName.isEmpty())
                createEmptyObjectIfAbsent(destPathName);
            File[] children = fSrc.listFiles();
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
     * Puts a zero-length object under the key only when objectExists reports it absent.
     */
    private void createEmptyObjectIfAbsent(String objectName) {
        try {
            if (!objectExists(objectName)) {
                ByteArrayInputStream emptyStream = new ByteArrayInputStream(new byte[0]);
                PutObjectRequest request = new PutObjectRequest(this.bucketName, objectName, emptyStream);
                this.obsClient.putObject(request);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Close errors are logged, not thrown, so the error raised after closing in connect is the one
     * the caller sees.
     */
    private static void closeQuietly(ObsClient client) {
        try {
            client.close();
        } catch (Exception ex) {
            LOGGER.error("关闭失败", ex);
        }
    }

    /**
     * Accepts null, so a response without content needs no check before closing.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (Exception ex) {
            LOGGER.error("关闭失败", ex);
        }
    }

    /**
     * Every error counts as absent. So with overwrite false a failed check still lets the upload
     * proceed, and createEmptyObjectIfAbsent writes the marker.
     */
    private boolean objectExists(String objectName) {
        try {
            return obsClient.doesObjectExist(bucketName, objectName);
        } catch (Exception e) {
            System.out.println(objectName);
            System.out.println(e);
            return false;
        }
    }

    /**
     * Throws without a bucket. Root forms null, "" and "/" map to "". Then pathPrefix and any
     * leading slashes are removed, e.g. "<pathPrefix>/x/y.txt" becomes "x/y.txt".
     */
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
     * The empty root key and any key ending in "/" count as directories.
     */
    private boolean isDirectoryName(String objectName) {
        if (!objectName.isEmpty() && !objectName.endsWith("/"))
            return false;

        return true;
    }
}
