package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.ObjectStorageBucketDTO;

import java.util.List;
import java.util.Map;

/**
 * Buckets are listed from a full DataSourceDTO, but every other method addresses a bucket by
 * bucketId. Presigned URL expiry is in seconds, so an expires value of 3600 gives one hour.
 */
public interface FileObjectStorageService {

    /**
     * 列出对象存储服务桶
     * @param dataSource 对象存储服务数据源
     * @return
     */
    List<String> listObjectStorageBuckets(DataSourceDTO dataSource);

    /**
     * 获取桶信息
     * @param bucketId 桶id
     * @return
     */
    ObjectStorageBucketDTO getBucketInfo(String bucketId);

    /**
     * 生成以GET请求的预签名URL
     * @param bucketId 桶id
     * @param objectName 对象名称
     * @param expires 有效期,单位秒
     * @param headers 请求头部信息,没有可传null
     * @param queryParams 请求参数列表,没有可传null
     * @return 预签名URL字符串
     */
    String generatePresignedGetUrl(String bucketId, String objectName, int expires, Map<String, String> headers, Map<String, String> queryParams);

    /**
     * 生成以PUT请求的预签名URL
     * @param bucketId 桶id
     * @param objectName 对象名称
     * @param expires 有效期,单位秒
     * @param headers 请求头部信息,没有可传null
     * @param queryParams 请求参数列表,没有可传null
     * @return 预签名URL字符串
     */
    String generatePresignedPutUrl(String bucketId, String objectName, int expires, Map<String, String> headers, Map<String, String> queryParams);

}
