/*
 * Declares bucket-level operations of an object store: its endpoint and bucket, the names of all
 * buckets, details of the current bucket, and time-limited presigned URLs for downloading or
 * uploading one object path with extra headers and query parameters.
 */
package com.garralin.adf.gis.fs.os;

import java.util.List;
import java.util.Map;

public interface IObjectStorage {
    /**
     * 对象存储服务地址
     */
    String getEndPoint();

    /**
     * 所在桶的名称
     */
    String getBucketName();

    /**
     * 列示所有的桶名称
     */
    List<String> listBucketNames();

    /**
     * 获取桶信息
     */
    BucketInfo getBucketInfo();

    /**
     * 生成下载对象的预签名URL
     */
    String generatePresignedGetUrl(String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams);

    /**
     * 生成上传对象的预签名URL
     */
    String generatePresignedPutUrl(String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams);
}
