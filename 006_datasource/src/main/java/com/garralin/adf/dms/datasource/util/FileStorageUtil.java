/*
 * Opens a connected file storage for a data source: the data source type value picks the
 * IFileStorage implementation, the URL, user name and password are passed to it, and connect is
 * called before it is returned. For the four object-storage types the URL is first split by
 * paraseEndPoint into an endpoint and a bucket name, and HDFS also receives a settings map from
 * HadoopConfig for its URL.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.config.HadoopConfig;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.adf.gis.fs.ftp.FTPFileStorage;
import com.garralin.adf.gis.fs.hdfs.HDFSFileStorage;
import com.garralin.adf.gis.fs.obstorage.AmazonS3FileStorage;
import com.garralin.adf.gis.fs.obstorage.MinIOFileStorage;
import com.garralin.adf.gis.fs.obstorage.OBSFileStorage;
import com.garralin.adf.gis.fs.obstorage.OSSFileStorage;

import java.util.Map;

/**
 * @description: 文件存储工具
 */
public class FileStorageUtil {
    public static IFileStorage openFileStorage(DataSourceDTO dataSourceDTO){
        // Any type without a case below throws UnsupportedOperationException naming that type.
        DataSourceTypeEnum dataSourceTypeEnum= DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType());
        IFileStorage fileStorage;
        switch (dataSourceTypeEnum){
            case ShareFolder:
                fileStorage=new DirectoryFileStorage(dataSourceDTO.getUrl(),dataSourceDTO.getUserName(),dataSourceDTO.getPassword());
                break;
            case OSS:
                // The bucket name comes back through the RefObject, which paraseEndPoint fills
                // while returning the endpoint.
                RefObject<String> ossBucketName=new RefObject<>();
                String ossEndpoint=paraseEndPoint(dataSourceDTO.getUrl(),ossBucketName);
                fileStorage=new OSSFileStorage(ossEndpoint,ossBucketName.get(),dataSourceDTO.getUserName(),dataSourceDTO.getPassword());
                break;
            case MinIO:
                RefObject<String> minioBucketName=new RefObject<>();
                String minioEndpoint=paraseEndPoint(dataSourceDTO.getUrl(),minioBucketName);
                fileStorage=new MinIOFileStorage(minioEndpoint,minioBucketName.get(),dataSourceDTO.getUserName(),dataSourceDTO.getPassword());
                break;
            case OBS:
                RefObject<String> obsBucketName=new RefObject<>();
                String obsEndpoint=paraseEndPoint(dataSourceDTO.getUrl(),obsBucketName);
                fileStorage=new OBSFileStorage(obsEndpoint,obsBucketName.get(),dataSourceDTO.getUserName(),dataSourceDTO.getPassword());
                break;
            case S3:
                RefObject<String> s3BucketName=new RefObject<>();
                String s3Endpoint=paraseEndPoint(dataSourceDTO.getUrl(),s3BucketName);
                fileStorage=new AmazonS3FileStorage(s3Endpoint,s3BucketName.get(),dataSourceDTO.getUserName(),dataSourceDTO.getPassword());
                break;
            case HDFS:
                String url = dataSourceDTO.getUrl();
                // The HDFS settings map is looked up by the URL and passed along with the
                // credentials.
                Map<String,String> hdfsConfigs= HadoopConfig.getHdfsConfigs(url);
                fileStorage=new HDFSFileStorage(dataSourceDTO.getUrl(),dataSourceDTO.getUserName(),dataSourceDTO.getPassword(),hdfsConfigs);
                break;
            case FTP:
                fileStorage = new FTPFileStorage(dataSourceDTO.getUrl(),dataSourceDTO.getUserName(),dataSourceDTO.getPassword());
                break;
            default:
                throw new UnsupportedOperationException("不支持的类型："+dataSourceTypeEnum);
        }
        // connect runs before the storage is handed out, so callers get an open connection; if
        // connect throws, the exception reaches the caller and no storage is returned.
        fileStorage.connect();
        return fileStorage;
    }

    private static String paraseEndPoint(String url,RefObject<String> bucketName){
        // Splits at the last slash: "a/b/c" gives endpoint "a/b" and bucket "c", and a trailing
        // slash gives an empty bucket.
        int index=url.lastIndexOf("/");
        // A URL with no slash (index -1) or whose only slash is at position 0 has no endpoint part
        // and is rejected.
        if(index>0){
            String endPoint=url.substring(0,index);
            bucketName.set(url.substring(index+1));
            return endPoint;
        }
        throw new IllegalArgumentException("地址不正确："+url);
    }
}
