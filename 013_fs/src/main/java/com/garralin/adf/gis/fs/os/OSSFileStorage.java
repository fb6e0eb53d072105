/*
 * Adapts one object storage bucket to the file-storage interface, treating keys that end in "/" as
 * directories and the empty key as the bucket root. Call connect() before anything else; it takes
 * a client from a static cache shared by every instance with the same credentials and endpoint.
 * Each path goes through normalizePath, which turns it into an object key. A directory exists
 * either as a zero-byte marker object or only because other keys share its prefix, and listing,
 * lookup and upload handle both cases. Results are ObjectFileset views filled from listing
 * summaries or object metadata.
 */
package com.garralin.adf.gis.fs.os;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.AccessControlList;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.BucketStat;
import com.aliyun.oss.model.ListBucketsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.a.ObjectFileset;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSSFileStorage implements IFileStorage, IObjectStorage {
    private static final Logger logger = LoggerFactory.getLogger(OSSFileStorage.class);
    protected final String endPoint;
    private final String accessKey;
    private final String secretKey;

    protected String bucketName;
    /**
     * Set to "<endPoint>/<bucket>" only when a bucket name is given, so normalizePath can strip
     * full paths that start with it.
     */
    public String pathPrefix;
    private OSS ossClient;

    /**
     * Keyed by access key, secret key and endpoint, so instances with the same credentials and
     * endpoint share one client even when their buckets differ.
     */
    private static Map<String,OSS> clientCache = new ConcurrentHashMap<>();
    public OSSFileStorage(String endPoint, String bucketName, String ak, String sk) {
        accessKey=ak;
        secretKey=sk;

        String ep=endPoint;
        // Trailing slashes are trimmed so pathPrefix has exactly one "/" before the bucket:
        // "host//" becomes "host", giving "host/bucket".
        while (ep.endsWith("/")){
            ep=ep.substring(0,ep.length()-1);
        }
        this.endPoint = ep;

        // With a null or blank bucket name, bucketName and pathPrefix stay null, and every path
        // operation then fails in normalizePath.
        if(bucketName!=null&&!bucketName.trim().isEmpty()){
            this.bucketName=bucketName.trim();
            this.pathPrefix=this.endPoint + "/" + this.bucketName;
        }
    }

    @Override
    public boolean connect() {
        try {
            if(ossClient!=null){
                return true;
            }else{
                // The bucket check below runs only when a client is first built for this key. A
                // later instance that reuses the cached client skips the check for its own bucket.
                String key=String.format("%s:%s@%s",accessKey,secretKey,endPoint);
                if(clientCache.containsKey(key)){
                    ossClient=clientCache.get(key);
                }else{
                    OSS client = new OSSClientBuilder().build(this.endPoint, accessKey, secretKey);
                    if (this.bucketName!=null&&!this.bucketName.isEmpty()) {
                        // Throwing here happens before the put, so a client for a missing bucket
                        // is never cached.
                        if(!client.doesBucketExist(this.bucketName)){
                            throw new RuntimeException("连接失败，桶["+this.bucketName+"]不存在");
                        }
                    }

                    clientCache.put(key,client);
                    ossClient=client;
                }

                return true;
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public void close() {
        try {
            // Only drops this instance's reference. The client stays in the shared cache for other
            // instances and for a later connect().
            if(this.ossClient!=null) {
                this.ossClient=null;
            }
        } catch (Exception ex) {
            logger.error(endPoint + "关闭失败", ex);
        }
    }

    @Override
    public List<String> listBucketNames() {
        try {
            // Returns the names from a single list request made with default settings.
            List<String> bucketNames = ossClient.listBuckets(new ListBucketsRequest()).getBucketList().stream()
                    .map(Bucket::getName)
                    .collect(Collectors.toList());
            return bucketNames;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public BucketInfo getBucketInfo() {
        Date creationDate = ossClient.getBucketInfo(bucketName).getBucket().getCreationDate();
        BucketPolicyEnum policyEnum=BucketPolicyEnum.Private;
        AccessControlList acl = ossClient.getBucketAcl(bucketName);
        // Only the two public ACLs are mapped. Any other canned ACL, including private and
        // default, is reported as Private.
        switch (acl.getCannedACL()) {
            case PublicReadWrite:
                policyEnum=BucketPolicyEnum.PublicReadWrite;
                break;
            case PublicRead:
                policyEnum=BucketPolicyEnum.PublicRead;
                break;
            default:
                policyEnum=BucketPolicyEnum.Private;
                break;
        }
        // The creation date, the ACL and the storage size come from three separate service calls,
        // all of them on this instance's bucket.
        BucketStat stat=ossClient.getBucketStat(bucketName);

        BucketInfo info=new BucketInfo();
        info.setBucketName(bucketName);
        info.setBucketPolicy(policyEnum);
        info.setStorageSize(stat.getStorageSize());
        info.setCreationDate(creationDate);
        return info;
    }

    @Override
    public List<IFileset> listFile(String filePath, boolean recursion) {
        try {
            String objectName = normalizePath(filePath);

            List<IFileset> fileList = new ArrayList<>();

            ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName);
            listObjectsRequest.setPrefix(objectName);
            // Without recursion, the "/" delimiter limits the listing to one level; deeper keys are
            // folded into common prefixes.
            if(!recursion) {
                listObjectsRequest.setDelimiter("/");
            }

            ObjectListing objectListing;
            do {
                objectListing = ossClient.listObjects(listObjectsRequest);
                // Common prefixes come back only when a delimiter is set. Each one is a
                // subdirectory reported without its own marker object. For example, prefix "docs/"
                // with key "docs/sub/b.txt" yields the directory "docs/sub/".
                for(String commonPrefix : objectListing.getCommonPrefixes()){
                    ObjectFileset file=new ObjectFileset(this,commonPrefix,true);
                    fileList.add(file);
                }
                for (OSSObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                    // Skips the listed directory's own marker, such as "docs/" when listing
                    // "docs/", so a directory is not shown as its own child.
                    if(objectSummary.getKey().equals(objectName))continue;

                    ObjectFileset file=new ObjectFileset(this,objectSummary.getKey(),isDirectoryPath(objectSummary.getKey()));
                    if(!file.getIsDirectory()){
                        file.setLastModified(Date.from(objectSummary.getLastModified().toInstant()));
                        file.setSize(objectSummary.getSize());
                    }
                    fileList.add(file);
                }
                // Each page carries on from the previous page's next marker until the listing is
                // no longer truncated, so a folder of any size is collected in full.
                listObjectsRequest.setMarker(objectListing.getNextMarker());
            } while (objectListing.isTruncated());

            return fileList;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public IFileset getFile(String filePath) {
        try {
            String objectName = normalizePath(filePath);
            ObjectFileset fileset=null;

            // A directory path may have no marker object of its own. In that case it still exists
            // if any key starts with it, and one key is enough to prove that.
            if(isDirectoryPath(objectName)){
                if(objectExists(objectName)){
                    //文件夹存在
                    fileset=new ObjectFileset(this,objectName,true);
                }else{
                    //文件夹不存在
                    ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName);
                    listObjectsRequest.setPrefix(objectName);
                    listObjectsRequest.setDelimiter("/");
                    listObjectsRequest.setMaxKeys(1);

                    ObjectListing objectListing = ossClient.listObjects(listObjectsRequest);
                    if(objectListing.getObjectSummaries().isEmpty()&&objectListing.getCommonPrefixes().isEmpty()) {
                        // FileNotFoundException is checked, so it reaches the catch block and
                        // leaves the method through sneakyThrow without being declared.
                        throw new FileNotFoundException( filePath + " does not exist.");
                    }else{
                        fileset=new ObjectFileset(this,objectName,true);
                    }
                }

            }else{
                // A missing object makes this metadata call throw, so a file path is never
                // returned without its size and modification time.
                ObjectMetadata metadata = ossClient.getObjectMetadata(bucketName, objectName);
                fileset=new ObjectFileset(this,objectName,isDirectoryPath(objectName));
                if(!fileset.getIsDirectory()){
                    fileset.setLastModified(Date.from(metadata.getLastModified().toInstant()));
                    fileset.setSize(metadata.getContentLength());
                }
            }
            return fileset;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean deleteFile(String filePath) {
        try {
            String objectName = normalizePath(filePath);
            // Deletes only the exact key. For a directory path, only the marker object is removed
            // and any keys under it remain.
            ossClient.deleteObject(bucketName, objectName);
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public IFileset createDirectory(String parentDir, String directory) {
        try {
            String objectName = normalizePath(parentDir);
            // The names are joined as they are, so the parent should be empty or end in "/": "a/"
            // with "b" gives "a/b/", but "a" with "b" gives "ab/".
            objectName =objectName+ directory+"/";
            createDirectoryObject(objectName);
            return getFile(objectName);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public IFileset upload(String srcLocalFile, String destFile, boolean overwrite) {
        try {
            String objectName = normalizePath(destFile);

            File localFile = new File(srcLocalFile);
            // A local directory gets a trailing "/" so its marker and children land under a
            // directory key. An empty target stays empty and uploads into the root.
            if(localFile.isDirectory()&&!objectName.isEmpty()&&!objectName.endsWith("/")) {
                objectName +="/";
            }
            uploadLocalFile(localFile, objectName, overwrite);

            // When overwrite is false and the file already exists, nothing is uploaded and this
            // returns the existing object.
            return getFile(objectName);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public IFileset upload(InputStream inputStream, String destFile, boolean overwrite) {
        try {
            String objectName = normalizePath(destFile);

            // Unlike the local-file overload, this one returns null when it skips an existing
            // object.
            if(!overwrite&&objectExists(objectName)) {
                return null;
            }
            ossClient.putObject(bucketName, objectName, inputStream);

            return getFile(objectName);
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public InputStream openFileStream(String filePath) {
        try {
            String objectName = normalizePath(filePath);
            // The caller reads and closes the returned content stream.
            return ossClient.getObject(bucketName, objectName).getObjectContent();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 上传本地文件到OSS中
     *
     * @param localFile 本地路径
     * @param targetObjectName 对象路径
     */
    private void uploadLocalFile(File localFile, String targetObjectName, boolean overwrite){
        try {
            if(!localFile.exists()) {
                throw new RuntimeException(localFile.getAbsolutePath() + "不存在");
            }else{
                // Recurses through the tree. Local directory "d" holding "x.txt" and "sub/y" sent
                // to "t/" produces "t/", "t/x.txt", "t/sub/" and "t/sub/y".
                if(localFile.isFile()){
                    //单个文件，已存在且不覆盖
                    if(!overwrite&&objectExists(targetObjectName)) {
                        return;
                    }

                    PutObjectRequest request = new PutObjectRequest(bucketName, targetObjectName, localFile);
                    ossClient.putObject(request);
                }else{
                    // The marker is written first so an empty local directory still shows up as a
                    // directory. The bucket root, the empty key, needs none.
                    if(!targetObjectName.isEmpty()) {
                        createDirectoryObject(targetObjectName);
                    }

                    File[] files = localFile.listFiles();
                    // listFiles returns null if the directory cannot be read, and then its
                    // contents are skipped without an error.
                    if(files != null) {
                        for(File file : files) {
                            String objectName = targetObjectName + file.getName();
                            if(file.isDirectory()) {
                                objectName += "/";
                            }
                            uploadLocalFile(file, objectName, overwrite);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * 创建目录，若对象存在，则不创建对象
     *
     * @param objectName
     */
    private void createDirectoryObject(String objectName){
        try {
            // Marker objects are never overwritten, whatever the overwrite flag says. Only
            // existing files are replaced.
            if(!objectExists(objectName)) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(new byte[0]);
                PutObjectRequest request = new PutObjectRequest(bucketName, objectName, inputStream);
                ossClient.putObject(request);
            }
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * 判断对象是否存在
     *
     * @param objectName
     * @return true：存在
     */
    private boolean objectExists(String objectName) {
        boolean exists = true;
        try {
           return ossClient.doesObjectExist(bucketName,objectName);
        } catch (Exception e) {
            System.out.println(objectName);
            System.out.println(e);
            // Only an invalid name, such as the empty key of the bucket root, counts as absent.
            if (!(e instanceof IllegalArgumentException))
                throw e;
            // Any other failure, such as a network or permission error, is rethrown instead of
            // being read as "not found".
            exists = false;
        }
        return exists;
    }

    private  String normalizePath(String path) {
        if (this.bucketName == null) {
            throw new RuntimeException("未设置桶名称");
        }
        // Null, "" and "/" all mean the bucket root, which is the empty key.
        if(path==null||path.length()==0||path.equals("/")){
            path="";
        }
        String temp = path;
        // A full path is made relative to the bucket: "<endPoint>/<bucket>/a/b.txt" becomes
        // "/a/b.txt", and the loop below turns it into "a/b.txt".
        if (path.startsWith(this.pathPrefix)) {
            temp = path.substring(this.pathPrefix.length());
        }
        while (temp.startsWith("/")){
            temp= temp.substring(1);
        }
        return temp;
    }
    private boolean isDirectoryPath(String objectName) {
        // The empty key counts as a directory because it is the bucket root.
        return objectName.isEmpty() || objectName.endsWith("/");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so the cast is unchecked and
        // erased, and the checked exception leaves the method unchanged. The RuntimeException
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
