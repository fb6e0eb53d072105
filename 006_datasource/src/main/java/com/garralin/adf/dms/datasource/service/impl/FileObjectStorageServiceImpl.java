/*
 * Provides object-storage operations over configured data sources: listing buckets, reading bucket
 * details, and generating presigned download and upload URLs. Bucket listing builds a client
 * straight from a caller-supplied data source. The other operations look up the data source by
 * key, open it through FileStorageUtil, and reject any storage that is not an IObjectStorage.
 * Every storage opened here is closed in a finally block.
 */
package com.garralin.adf.dms.datasource.service.impl;

import cn.hutool.core.io.unit.DataSizeUtil;
import cn.hutool.core.lang.Assert;

import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.ObjectStorageBucketDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileObjectStorageService;
import com.garralin.adf.dms.datasource.util.FileStorageUtil;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.obstorage.AmazonS3FileStorage;
import com.garralin.adf.gis.fs.os.BucketInfo;
import com.garralin.adf.gis.fs.os.IObjectStorage;
import com.garralin.adf.gis.fs.obstorage.MinIOFileStorage;
import com.garralin.adf.gis.fs.obstorage.OBSFileStorage;
import com.garralin.adf.gis.fs.obstorage.OSSFileStorage;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class FileObjectStorageServiceImpl implements FileObjectStorageService {
    @Resource
    private DataSourceManager dataSourceManager;

    /**
     * The client class is chosen from the data source type, with null as the second constructor
     * argument and the URL and credentials taken from the DTO. An unlisted type throws before any
     * connection is attempted. The explicit connect is needed here because the client is
     * constructed directly rather than opened through FileStorageUtil.
     */
    @Override
    public List<String> listObjectStorageBuckets(DataSourceDTO dataSourceDTO) {
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType());
        IFileStorage fileStorage;
        switch (dataSourceTypeEnum) {
            case MinIO:
                fileStorage = new MinIOFileStorage(dataSourceDTO.getUrl(), null, dataSourceDTO.getUserName(), dataSourceDTO.getPassword());
                break;
            case OBS:
                fileStorage = new OBSFileStorage(dataSourceDTO.getUrl(), null, dataSourceDTO.getUserName(), dataSourceDTO.getPassword());
                break;
            case OSS:
                fileStorage = new OSSFileStorage(dataSourceDTO.getUrl(), null, dataSourceDTO.getUserName(), dataSourceDTO.getPassword());
                break;
            case S3:
                fileStorage = new AmazonS3FileStorage(dataSourceDTO.getUrl(), null, dataSourceDTO.getUserName(), dataSourceDTO.getPassword());
                break;
            default:
                throw new UnsupportedOperationException("不支持的类型：" + dataSourceTypeEnum);
        }
        fileStorage.connect();
        try {
            IObjectStorage objectStorage = (IObjectStorage) fileStorage;
            return objectStorage.listBucketNames();
        } finally {
            fileStorage.close();
        }
    }

    /**
     * Copies the bucket name, policy and creation date unchanged. The raw byte count is turned
     * into a human-readable size string with a unit by Hutool's DataSizeUtil.format.
     */
    @Override
    public ObjectStorageBucketDTO getBucketInfo(String dsKey) {
        // 获取数据源信息
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            if (fileStorage instanceof IObjectStorage) {
                IObjectStorage objectStorage = (IObjectStorage) fileStorage;
                BucketInfo bucketInfo = objectStorage.getBucketInfo();
                ObjectStorageBucketDTO objectStorageBucketDTO = new ObjectStorageBucketDTO();
                objectStorageBucketDTO.setBucketName(bucketInfo.getBucketName());
                objectStorageBucketDTO.setBucketPolicy(bucketInfo.getBucketPolicy());
                objectStorageBucketDTO.setCreationDate(bucketInfo.getCreationDate());
                objectStorageBucketDTO.setStorageSize(DataSizeUtil.format(bucketInfo.getStorageSize()));
                return objectStorageBucketDTO;
            } else {
                // The storage is still closed by the finally block when a non-object storage is
                // rejected.
                throw new UnsupportedOperationException("不支持的类型：" + dataSourceDTO.getDataSourceType());
            }
        } finally {
            fileStorage.close();
        }
    }

    /**
     * Before signing, checks that the path exists and is not a directory; Hutool Assert throws
     * IllegalArgumentException for either failure. The URL is signed for the file's resolved full
     * path, not the raw argument.
     */
    @Override
    public String generatePresignedGetUrl(String dsKey, String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams) {
        // 获取数据源信息
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            IFileset file = fileStorage.getFile(filePath);
            Assert.notNull(file, "文件不存在：" + filePath);
            Assert.isTrue(!file.getIsDirectory(), "不支持文件夹类型");

            if (fileStorage instanceof IObjectStorage) {
                IObjectStorage objectStorage = (IObjectStorage) fileStorage;
                return objectStorage.generatePresignedGetUrl(file.getFullPath(), expirationSeconds, headers, queryParams);
            } else {
                throw new UnsupportedOperationException("不支持的类型：" + dataSourceDTO.getDataSourceType());
            }
        } finally {
            fileStorage.close();
        }
    }

    /**
     * The path is signed as given, with no existence lookup, so the URL can point to an object
     * that does not exist yet.
     */
    @Override
    public String generatePresignedPutUrl(String dsKey, String filePath, int expirationSeconds, Map<String, String> headers, Map<String, String> queryParams) {
        // 获取数据源信息
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            if (fileStorage instanceof IObjectStorage) {
                IObjectStorage objectStorage = (IObjectStorage) fileStorage;
                return objectStorage.generatePresignedPutUrl(filePath, expirationSeconds, headers, queryParams);
            } else {
                throw new UnsupportedOperationException("不支持的类型：" + dataSourceDTO.getDataSourceType());
            }
        } finally {
            fileStorage.close();
        }
    }
}
