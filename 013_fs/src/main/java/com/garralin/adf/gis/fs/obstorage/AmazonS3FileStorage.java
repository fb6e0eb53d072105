/*
 * Presents an S3-compatible object store as both a file storage and an object storage. Paths are
 * turned into object keys by toObjectKey, and keys that are empty or end in '/' count as folders,
 * backed by zero-byte marker objects. connect must run before any call that uses s3Client; it
 * takes a client from a static cache keyed by credentials and endpoint, or builds one, and probes
 * the bucket either way. Listing, lookup, upload and delete rely on objectExists and getFile for
 * existence and metadata. Presigned URLs are signed by a presigner built and closed on each call.
 */
package com.garralin.adf.gis.fs.obstorage;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.os.BucketPolicyEnum;
import com.garralin.adf.gis.fs.os.IObjectStorage;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.interceptor.SdkExecutionAttribute;
import software.amazon.awssdk.core.internal.http.loader.DefaultSdkHttpClientBuilder;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetBucketAclRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.Grant;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.Permission;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedPutObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;
import software.amazon.awssdk.utils.AttributeMap;

public class AmazonS3FileStorage implements IFileStorage, IObjectStorage {
	private final static Logger LOG = LoggerFactory.getLogger(AmazonS3FileStorage.class);
	protected final String endPoint;
	private final String accessKey;
	private final String secretKey;
	/**
	 * Stays null when the constructor gets a blank name; toObjectKey then throws, so every
	 * key-based operation needs a bucket.
	 */
	protected String bucketName;
	/**
	 * Endpoint plus '/' plus bucket, e.g. endpoint E and bucket 'maps' give 'E/maps'; toObjectKey
	 * strips it from full paths, and it is set only together with bucketName.
	 */
	public String pathPrefix;
	/**
	 * Used for signing by both the client and the presigners, while the endpoint override decides
	 * where requests are sent.
	 */
	private Region region = Region.AWS_CN_GLOBAL;
	private S3Client s3Client;
	/**
	 * Static and shared by every instance; close neither removes nor closes entries, so a cached
	 * client stays in use for later connects with the same key.
	 */
	private static Map<String, S3Client> clientCache = new ConcurrentHashMap<>();

	public AmazonS3FileStorage(String endPoint, String bucketName, String ak, String sk) {
		this.accessKey = ak;
		this.secretKey = sk;
		String tempEndPoint = endPoint;
		// Trailing slashes are dropped so that later joins with '/' give exactly one separator,
		// e.g. 'E///' becomes 'E'.
		while (tempEndPoint.endsWith("/")) {
			tempEndPoint = tempEndPoint.substring(0, tempEndPoint.length() - 1);
		}
		this.endPoint = tempEndPoint;
		// The bucket name is trimmed; a blank or null name leaves both bucketName and pathPrefix
		// null.
		if (bucketName != null && !bucketName.trim().isEmpty()) {
			this.bucketName = bucketName.trim();
			this.pathPrefix = this.endPoint + "/" + this.bucketName;
		}
	}

	@Override
	public String getStorageUrl() {
		if (this.bucketName == null || this.bucketName.isEmpty()) {
			return this.endPoint;
		} else {
			return this.endPoint + "/" + this.bucketName;
		}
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
			// Once this instance holds a client, later calls skip both the cache lookup and the
			// bucket probe.
			if (this.s3Client != null) {
				return true;
			}
			// The key joins access key, secret key and endpoint, so instances that differ only in
			// bucket share one client, while each still probes its own bucket below.
			String key = String.format("%s:%s@%s", this.accessKey, this.secretKey, this.endPoint);
			if (clientCache.containsKey(key)) {
				S3Client client = clientCache.get(key);
				if (bucketName != null && !bucketName.isEmpty()) {
					// headBucket throws for a missing or inaccessible bucket, which leaves
					// s3Client unset so a later connect tries again.
					client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build());
				}
				this.s3Client = client;
			} else {
				AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(this.accessKey, this.secretKey);
				// Certificate checks stay on; path-style access puts the bucket in the URL path
				// rather than the host name, and the interceptor strips the object-lock
				// retain-until header from HeadObject and GetObject responses.
				final AttributeMap attributeMap = AttributeMap.builder()
						.put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, Boolean.valueOf(false)).build();
				final SdkHttpClient httpClient = (new DefaultSdkHttpClientBuilder()).buildWithDefaults(attributeMap);
				S3Client client = S3Client.builder().region(this.region)
						.credentialsProvider(StaticCredentialsProvider.create(awsCredentials))
						.endpointOverride(URI.create(this.endPoint))
						.serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
						.overrideConfiguration(ClientOverrideConfiguration.builder()
								.addExecutionInterceptor(new ObjectLockHeaderInterceptor()).build())
						.httpClient(httpClient).build();
				// The bucket is probed here as on a cache hit, so connect throws if the bucket is
				// missing or not accessible. A failed probe leaves nothing cached.
				if (bucketName != null && !bucketName.isEmpty()) {
					try {
						client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build());
					} catch (Exception e) {
						client.close();
						httpClient.close();
						throw e;
					}
				}
				// putIfAbsent settles two connects racing on the same key: the one that loses
				// closes its own client and HTTP client and takes the client already cached.
				S3Client cached = clientCache.putIfAbsent(key, client);
				if (cached != null) {
					client.close();
					httpClient.close();
					client = cached;
				}
				this.s3Client = client;
			}
			return true;
		}catch (Exception e){
			throw e;
		}
	}

	@Override
	public void close() {
		try {
			if (this.s3Client != null) {
				// Only drops this instance's reference; the shared client stays open in
				// clientCache, and a later connect picks it up again without building a new one.
				this.s3Client = null;
			}
		} catch (Exception e) {
			LOG.error(this.endPoint + "关闭失败", e);
		}
	}

	@Override
	public String getEndPoint() {
		return endPoint;
	}

	@Override
	public String getBucketName() {
		return this.bucketName;
	}

	@Override
	public List<String> listBucketNames() {
		List<String> bucketNames = new ArrayList<>();
		try {
			// Needs connect first, since s3Client is set only there; the result holds every bucket
			// visible to these credentials, not just bucketName.
			bucketNames = this.s3Client.listBuckets().buckets().stream().map(Bucket::name).collect(Collectors.toList());
			return bucketNames;
		}catch (Exception e){
			throw e;
		}
	}

	@Override
	public BucketInfo getBucketInfo() {
		Date creationDate = null;
		Long storageSize = null;
		// get bucket info
		boolean bfind = false;
		// Scans all visible buckets for this one's creation date; a name missing from the list
		// ends in a RuntimeException before the ACL is read.
		List<Bucket> buckets = this.s3Client.listBuckets().buckets();
		for (Bucket bucket : buckets) {
			if (bucket.name().equals(this.bucketName)) {
				creationDate = Date.from(bucket.creationDate());
				bfind = true;
				break;
			}
		}
		if (!bfind) {
			throw new RuntimeException("桶[" + this.bucketName + "]不存在");
		}

		// Starts as Private and changes only for grants whose grantee id equals 'Everyone' in any
		// case: READ gives PublicRead, FULL_CONTROL gives PublicReadWrite, and among several such
		// grants the last one wins.
		BucketPolicyEnum bpe = BucketPolicyEnum.Private;
		// get bucket policy
		GetBucketAclRequest getBucketPolicyReq = GetBucketAclRequest.builder().bucket(this.bucketName).build();
		List<Grant> grants = this.s3Client.getBucketAcl(getBucketPolicyReq).grants();
		for (Grant grant : grants) {
			if ("Everyone".equalsIgnoreCase(grant.grantee().id())) {
				if (grant.permission().equals(Permission.READ)) {
					bpe = BucketPolicyEnum.PublicRead;
				} else if (grant.permission().equals(Permission.FULL_CONTROL)) {
					bpe = BucketPolicyEnum.PublicReadWrite;
				}
			}
		}

		BucketInfo bucketInfo = new BucketInfo();
		bucketInfo.setBucketName(this.bucketName);
		bucketInfo.setBucketPolicy(bpe);
		// Size is not queried, so storageSize is passed on as null.
		bucketInfo.setStorageSize(storageSize);
		bucketInfo.setCreationDate(creationDate);
		return bucketInfo;
	}	

	@Override
	public String generatePresignedGetUrl(String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams) {
		// The key is signed for expirationSeconds seconds; the given headers and query parameters
		// are added to the request before signing, so they form part of the signed request.
		String objectKey = this.toObjectKey(filePath);
		AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(this.accessKey, this.secretKey);
		// A presigner is built and closed on every call; the cached client is not used, so it takes
		// the client's path-style addressing too.
		try (S3Presigner presigner = S3Presigner.builder().region(this.region).endpointOverride(URI.create(this.endPoint))
				.serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
				.credentialsProvider(StaticCredentialsProvider.create(awsCredentials)).build()) {
			GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(this.bucketName)
					.key(objectKey).overrideConfiguration(builder -> {
						// Either map may be null, in which case nothing is added for it.
						if(headers != null) {
							for (String key : headers.keySet()) {
								builder.putHeader(key, headers.get(key));
							}
						}
						if(queryParams != null) {
							for(String key : queryParams.keySet()) {
								builder.putRawQueryParameter(key, queryParams.get(key));
							}
						}
					}).build();
			GetObjectPresignRequest getObjectPresignRequest = GetObjectPresignRequest
					.builder().getObjectRequest(getObjectRequest).signatureDuration(Duration.ofSeconds(expirationSeconds)).build();
			// 生成预签名的URL
			PresignedGetObjectRequest presignedRequest = presigner.presignGetObject(getObjectPresignRequest);
			return presignedRequest.url().toString();
		}
	}

	@Override
	public String generatePresignedPutUrl(String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams) {
		// Built the same way as the GET variant but signs a PUT, so the URL lets a client upload
		// to this key without credentials until it expires.
		String objectKey = this.toObjectKey(filePath);
		AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(this.accessKey, this.secretKey);
		try (S3Presigner presigner = S3Presigner.builder().region(this.region).endpointOverride(URI.create(this.endPoint))
				.serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true).build())
				.credentialsProvider(StaticCredentialsProvider.create(awsCredentials)).build()) {
			PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(this.bucketName)
					.key(objectKey).overrideConfiguration(builder -> {
						if(headers != null) {
							for (String key : headers.keySet()) {
								builder.putHeader(key, headers.get(key));
							}
						}
						if(queryParams != null) {
							for(String key : queryParams.keySet()) {
								builder.putRawQueryParameter(key, queryParams.get(key));
							}
						}
					}).build();
			PutObjectPresignRequest putObjectPresignRequest = PutObjectPresignRequest
					.builder().putObjectRequest(putObjectRequest).signatureDuration(Duration.ofSeconds(expirationSeconds)).build();
			// 生成预签名的URL
			PresignedPutObjectRequest presignedRequest = presigner.presignPutObject(putObjectPresignRequest);
			return presignedRequest.url().toString();
		}
	}

	@Override
	public List<IFileset> listFile(String filePath, boolean recursion) {
		try {
			// An empty key (root) lists the whole bucket; the prefix is used as given, so 'a'
			// without a slash also matches keys such as 'ab.tif'.
			String objectKey = toObjectKey(filePath);
			List<IFileset> fileSet = new ArrayList<>();
			if (recursion) {
				// Without a delimiter, every key under the prefix comes back flat, folder markers
				// included. The paginator fetches every page of the listing.
				ListObjectsV2Request listReq = ListObjectsV2Request.builder().bucket(this.bucketName).prefix(objectKey).build();
				for (S3Object os : this.s3Client.listObjectsV2Paginator(listReq).contents()) {
					// Skips the entry equal to the prefix itself, e.g. the marker 'a/' when
					// listing 'a/'.
					if (os.key().equals(objectKey)) {
						continue;
					}
					// Folder markers get no size or time; files take both from the listing entry.
					S3Fileset fs = new S3Fileset(this, os.key(), isDirectoryPath(os.key()));
					if (!fs.getIsDirectory()) {
						fs.setModifyTime(Date.from(os.lastModified()));
						fs.setSize(os.size().longValue());
					}
					fileSet.add(fs);
				}
			} else {
				// With delimiter '/' the listing stops at the next slash: for prefix 'a/', key
				// 'a/b/c.tif' shows up only as the common prefix 'a/b/', while 'a/d.tif' is
				// returned as content.
				ListObjectsV2Request listReq = ListObjectsV2Request.builder().bucket(this.bucketName).prefix(objectKey).delimiter("/")
						.build();
				ListObjectsV2Iterable listRes = this.s3Client.listObjectsV2Paginator(listReq);
				for (CommonPrefix commonPrefix : listRes.commonPrefixes()) {
					fileSet.add(new S3Fileset(this, commonPrefix.prefix(), true));
				}
				for (S3Object os : listRes.contents()) {
					if (os.key().equals(objectKey)) {
						continue;
					}
					S3Fileset fs = new S3Fileset(this, os.key(), isDirectoryPath(os.key()));
					if (!fs.getIsDirectory()) {
						fs.setModifyTime(Date.from(os.lastModified()));
						fs.setSize(os.size().longValue());
					}
					fileSet.add(fs);
				}
			}
			return fileSet;
		}catch (Exception e){
			throw e;
		}
	}

	@Override
	public boolean fileExist(String filePath) {
		String objectKey = this.toObjectKey(filePath);
		return this.objectExists(objectKey);
	}

	@Override
	public IFileset getFile(String filePath) {
		try {
			String objectKey = toObjectKey(filePath);
			// A folder key only needs some object under its prefix, so a folder holding files but
			// no marker is still found; file keys go through headObject for size and time.
			if (this.isDirectoryPath(objectKey)) {
				if (this.objectExists(objectKey)) {
					return new S3Fileset(this, objectKey, true);
				}
			} else {
				try {
					HeadObjectRequest headReq = HeadObjectRequest.builder().bucket(this.bucketName).key(objectKey).build();
					HeadObjectResponse headRes = this.s3Client.headObject(headReq);
					S3Fileset fs = new S3Fileset(this, objectKey, isDirectoryPath(objectKey));
					if (!fs.getIsDirectory()) {
						fs.setModifyTime(Date.from(headRes.lastModified()));
						fs.setSize(headRes.contentLength().longValue());
					}
					return fs;
				} catch (S3Exception e) {
					// Only 404 maps to null; other status codes, e.g. 403, propagate to the
					// caller.
					if (e.statusCode() == 404) {
						LOG.error(filePath + " does not exist.");
						return null;
					} else {
						throw e;
					}
				}
			}
			LOG.error(filePath + " does not exist.");
			return null;
		}catch (Exception e) {
			throw e;
		}
	}

	@Override
	public IFileset getParentFile(String filePath) {
		// For 'a/b/' the parent is 'a/'; for 'a/b.tif' it tries 'a/' and falls back to 'a' as a
		// file key when fileExist reports nothing under 'a/'. A path with no earlier slash, such
		// as 'x' or 'x/', gives null.
		String parentPath = null;
		if (filePath.endsWith("/")) {
			int dirIdx2 = filePath.substring(0, filePath.length() - 1).lastIndexOf("/");
			if (dirIdx2 >= 0) {
				parentPath = filePath.substring(0, dirIdx2 + 1);
			}
		} else {
			int dirIdx = filePath.lastIndexOf("/");
			if (dirIdx >= 0) {
				parentPath = filePath.substring(0, dirIdx + 1);
				if (!this.fileExist(parentPath)) {
					parentPath = filePath.substring(0, dirIdx);
				}
			}
		}
		if (parentPath == null || parentPath.isEmpty()) {
			return null;
		}
		return this.getFile(parentPath);
	}

	@Override
	public boolean deleteFile(String filePath) {
		try {
			String objectKey = toObjectKey(filePath);
			// S3 deletes succeed for absent keys too, so true does not show the object existed; a
			// folder key removes just that marker object, not the objects under it.
			DeleteObjectRequest deleteReq = DeleteObjectRequest.builder().bucket(this.bucketName).key(objectKey).build();
			this.s3Client.deleteObject(deleteReq);
			return true;
		}catch (Exception e) {
			throw e;
		}
	}

	@Override
	public IFileset createDirectory(String path, String name) {
		try {
			String parentObjectName = toObjectKey(path);
			// path is expected as a folder key ending in '/' or empty, e.g. 'a/' and name 'b' give
			// the marker 'a/b/', whose entry is then read back through getFile.
			String objectName = parentObjectName + name + "/";
			this.createFolderObject(objectName);
			return this.getFile(objectName);
		}catch (Exception e) {
			throw e;
		}
	}

	@Override
	public String combinePaths(String firstFilePath, String... moreFilePath) {
		// With no extra parts the first is returned as is; otherwise the first loses trailing
		// slashes, middle parts lose slashes on both sides and the last keeps its trailing slash:
		// ('a/', '/b/', '/c/') gives 'a/b/c/'.
		if(moreFilePath == null || moreFilePath.length == 0) return firstFilePath;
		StringBuilder sb = new StringBuilder();
		sb.append(StringUtils.stripEnd(firstFilePath, "/"));
		for(int i = 0; i < moreFilePath.length - 1; i++) {
			sb.append("/").append(StringUtils.strip(moreFilePath[i], "/"));
		}
		sb.append("/").append(StringUtils.stripStart(moreFilePath[moreFilePath.length - 1], "/"));
		return sb.toString();
	}

	@Override
	public IFileset upload(String srcLocalFile, String destFile, boolean overwrite) {
		try {
			String objectName = this.toObjectKey(destFile);
			File localFile = new File(srcLocalFile);
			// A local folder needs a trailing slash so its marker and children get folder keys; an
			// empty key (bucket root) stays empty so the children land at the top level.
			if(localFile.isDirectory() && !objectName.isEmpty() && !objectName.endsWith("/")) {
				objectName = objectName + "/";
			}
			this.uploadLocal(localFile, objectName, overwrite);
			// With overwrite false and the key already present, this returns the existing entry
			// rather than null.
			return this.getFile(objectName);
		}catch (Exception e) {
			throw e;
		}
	}

	@Override
	public IFileset upload(InputStream srcInputStream, String destFile, boolean overwrite) {
		try {
			String objectName = this.toObjectKey(destFile);
			// With overwrite false an existing key yields null here, unlike the File variant,
			// which returns the existing entry.
			if (!overwrite && this.objectExists(objectName)) {
				return null;
			}
			PutObjectRequest putReq = PutObjectRequest.builder().bucket(this.bucketName).key(objectName).build();
			// S3 needs the content length up front, which available() need not give, so the stream
			// is copied to a temporary file first and sent from there.
			Path tempFile = Files.createTempFile("s3-upload", null);
			try {
				// REPLACE_EXISTING is needed because createTempFile has already created the file,
				// which Files.copy would otherwise refuse to overwrite.
				Files.copy(srcInputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
				this.s3Client.putObject(putReq, tempFile);
			} finally {
				// The temporary file is removed even when the upload fails; srcInputStream is read
				// to its end but left open for the caller to close.
				Files.deleteIfExists(tempFile);
			}
			return this.getFile(objectName);
		}catch (Exception e) {
			// Rethrows checked exceptions such as an IOException from the temporary file unchanged,
			// because the interface method declares none. sneakyThrow never returns.
			throw sneakyThrow(e);
		}
	}

	@Override
	public InputStream openFileStream(String filePath) {
		try {
			String objectKey = this.toObjectKey(filePath);
			GetObjectRequest getReq = GetObjectRequest.builder().bucket(this.bucketName).key(objectKey).build();
			// The returned stream holds an HTTP connection until the caller closes it; a missing
			// key surfaces from getObject as an S3Exception.
			return this.s3Client.getObject(getReq);
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Walks the local tree depth-first: each folder first gets its marker, then each child is
	 * uploaded under the folder key plus its name, with '/' added for subfolders. With overwrite
	 * false, existing files are skipped one by one while the rest of the tree is still uploaded.
	 */
	private void uploadLocal(File localFile, String targetObjectName, boolean overwrite) {
		try {
			if (!localFile.exists()) {
				throw new RuntimeException(localFile.getAbsolutePath() + "不存在");
			}
			if (localFile.isFile()) {
				// file
				if (!overwrite && this.objectExists(targetObjectName)) {
					return;
				}
				PutObjectRequest putReq = PutObjectRequest.builder().bucket(this.bucketName).key(targetObjectName).build();
				this.s3Client.putObject(putReq, localFile.toPath());
			} else {
				// folder
				this.createFolderObject(targetObjectName);
				File[] files = localFile.listFiles();
				// listFiles gives null when the folder cannot be read; the folder's marker has
				// already been written by then.
				if (files == null) {
					return;
				}
				for (File file : files) {
					String objectName = targetObjectName + file.getName();
					if (file.isDirectory()) {
						objectName = objectName + "/";
					}
					this.uploadLocal(file, objectName, overwrite);
				}
			}
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes a zero-byte object whose key ends in '/'; since objectExists counts a folder as
	 * present when any object lies under it, no marker is written for a folder that already has
	 * content.
	 */
	private void createFolderObject(String objectName) {
		try {
			if (!this.objectExists(objectName)) {
				ByteBuffer byteBuffer = ByteBuffer.wrap("".getBytes(StandardCharsets.UTF_8));
				PutObjectRequest putReq = PutObjectRequest.builder().bucket(this.bucketName).key(objectName).build();
				this.s3Client.putObject(putReq, RequestBody.fromByteBuffer(byteBuffer));
			}
		}catch (Exception e) {
			throw e;
		}
	}

	private boolean objectExists(String objectName) {
		try {
			// The bucket root, whether '' or '/', always counts as present, so no request is sent
			// for it.
			if (objectName.isEmpty() || objectName.equals("/")) {
				return true;
			}
			if (this.isDirectoryPath(objectName)) {
				// One key is enough to prove the folder; without a delimiter commonPrefixes stays
				// empty and contents carries the hit.
				ListObjectsRequest listReq = ListObjectsRequest.builder().bucket(this.bucketName).prefix(objectName).maxKeys(1)
						.build();
				ListObjectsResponse listRes = this.s3Client.listObjects(listReq);
				if (listRes.commonPrefixes().isEmpty() && listRes.contents().isEmpty()) {
					return false;
				}
				return true;
			} else {
				HeadObjectRequest req = HeadObjectRequest.builder().bucket(this.bucketName).key(objectName).build();
				this.s3Client.headObject(req);
				return true;
			}
		} catch (S3Exception e) {
			// headObject reports a missing key as a 404 S3Exception; other codes, e.g. 403,
			// propagate.
			if (e.statusCode() == 404) {
				return false;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Accepts a key, a slash-led path or a full path under pathPrefix: with pathPrefix 'E/maps',
	 * 'E/maps/a/b.tif', '/a/b.tif' and 'a/b.tif' all give 'a/b.tif', while null, '' and '/' give
	 * '' (bucket root).
	 */
	private String toObjectKey(String filePath) {
		if (this.bucketName == null) {
			throw new RuntimeException("未设置桶名称");
		}
		if (filePath == null || filePath.length() == 0 || filePath.equals("/")) {
			filePath = "";
		}
		String objKey = filePath;
		if (filePath.startsWith(this.pathPrefix)) {
			objKey = filePath.substring(this.pathPrefix.length());
		}
		while (objKey.startsWith("/")) {
			objKey = objKey.substring(1);
		}
		return objKey;
	}

	private boolean isDirectoryPath(String objectKey) {
		// The empty key is the bucket root and counts as a folder.
		return objectKey.isEmpty() || objectKey.endsWith("/");
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure turns the cast into a no-op, so the original throwable leaves here as is;
		// the RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	/**
	 * Registered on every client that connect builds; for HeadObject and GetObject responses it
	 * removes the object-lock retain-until-date header, returning all other operations and
	 * responses without that header unchanged.
	 */
	final static class ObjectLockHeaderInterceptor implements ExecutionInterceptor {
		
		private static final String HEAD_OBJECT_OPERATION = "HeadObject";
		private static final String GET_OBJECT_OPERATION = "GetObject";
		private static final String RETAIN_UNTIL_DATE_HEADER = "x-amz-object-lock-retain-until-date";

		private ObjectLockHeaderInterceptor() {
		}

		public SdkHttpResponse modifyHttpResponse(Context.ModifyHttpResponse context, ExecutionAttributes executionAttributes) {
			String operation = executionAttributes.getAttribute(SdkExecutionAttribute.OPERATION_NAME);
			if (!HEAD_OBJECT_OPERATION.equals(operation) && !GET_OBJECT_OPERATION.equals(operation)) {
				return context.httpResponse();
			} else {
				SdkHttpResponse httpResponse = context.httpResponse();
				String header = httpResponse.firstMatchingHeader(RETAIN_UNTIL_DATE_HEADER).orElse(null);
				return header == null ? httpResponse
						: httpResponse.toBuilder()
								.removeHeader(RETAIN_UNTIL_DATE_HEADER).build();
			}
		}
	}

}
