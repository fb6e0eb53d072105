/*
 * Opens geographic data sources as feature workspaces or raster datasets, choosing a backend from
 * the data source type or from the file storage type. Database sources go through openGeoDatabase,
 * which picks a workspace factory and applies the configured pool size. File sources are opened
 * locally for share folders or when no descriptor is given. For object stores, spreadsheets and
 * CSV are read through a file storage, and other files are rewritten by vsiPath, vsiS3Path or
 * vsiOSSPath into a GDAL virtual path. Those path helpers set GDAL config options for the current
 * thread, so the open that follows must run on the same thread.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.obstorage.OSSFileStorage;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geodb.excel.ExcelWorkspaceFactory;
import com.garralin.adf.gis.geodb.ogr.OgrWorkspaceFactory;
import com.garralin.adf.gis.geodb.oracle.OracleWorkspaceFactory;
import com.garralin.adf.gis.geodb.postgresql.HighgoWorkspaceFactory;
import com.garralin.adf.gis.geodb.postgresql.KingbaseWorkspaceFactory;
import com.garralin.adf.gis.geodb.postgresql.PgWorkspaceFactory;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.RasterFileWorkspace;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.adf.gis.raster.info.RasterStorageInfo;

import java.net.URL;

public class GeoDatabaseUtil {

    /**
     * Maps the source type to a factory. PostgreSql, Highgo and GaussDB share PgWorkspaceFactory,
     * KingBase depends on the project.kingbase property, and HighgoSecurity and OracleSpatial get
     * their own factories. Any other type leaves the factory null and ends in the RuntimeException
     * below.
     */
    public static IFeatureWorkspace openGeoDatabase(DataSourceDTO databaseDTO) {
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(databaseDTO.getDataSourceType());
        IWorkspaceFactory workspaceFactory = null;
        switch (dataSourceTypeEnum){
            case PostgreSql:
            case Highgo:
            case GaussDB:
                workspaceFactory = new PgWorkspaceFactory();
                break;
            case KingBase: {
                String version = EnvironmentConfig.getProperty("project.kingbase");
                // Only the value v8r3, compared case-insensitively, selects the Kingbase factory.
                // Any other value, including an unset property (null), falls back to the
                // PostgreSQL factory.
                if ("v8r3".equalsIgnoreCase(version)) {
                    workspaceFactory = new KingbaseWorkspaceFactory();
                } else {
                    workspaceFactory = new PgWorkspaceFactory();
                }
            }
                break;
            case HighgoSecurity:
                workspaceFactory = new HighgoWorkspaceFactory();
                break;
            case OracleSpatial:
                workspaceFactory = new OracleWorkspaceFactory();
                break;
        }
        if(workspaceFactory!=null) {
            if(workspaceFactory instanceof JdbcWorkspaceFactory) {
                // Pool size comes from the Druid max-active setting, defaulting to 200, and is
                // applied only to JDBC-based factories.
                int max_active = EnvironmentConfig.getInteger("spring.datasource.druid.max-active", 200);
                JdbcWorkspaceFactory jdbcWorkspaceFactory = (JdbcWorkspaceFactory) workspaceFactory;
                jdbcWorkspaceFactory.setPoolMaxActive(max_active);
            }
            return workspaceFactory.openWorkspace(databaseDTO.getUrl(), databaseDTO.getUserName(),
                    databaseDTO.getPassword(), null);
        }else{
            throw new RuntimeException("不支持的数据源类型：" + dataSourceTypeEnum);
        }
    }

    /**
     * With no descriptor the path is treated as local and opened as given, before any upload-path
     * conversion. Otherwise an upload-relative path is first expanded to its full path.
     */
    public static IFeatureWorkspace openFileGeoDatabase(DataSourceDTO databaseDTO,String filePath) {
        if(databaseDTO == null){
            //本地文件
            return WorkspaceUtil.openLocalFileGeodatabase(filePath);
        }
        //上传路径转换为完整路径
        if(UploadPathConfig.isUploadPath(filePath)){
            filePath = UploadPathConfig.getFileFullPath(filePath);
        }
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(databaseDTO.getDataSourceType());
        switch (dataSourceTypeEnum) {
            case ShareFolder: {
                //本地文件或共享文件夹
                return WorkspaceUtil.openLocalFileGeodatabase(filePath);
            }
            case MinIO:
            case OBS:
            case OSS: {
                // The extension is lowercased, so data.XLSX matches .xlsx. An .mdb file leaves the
                // workspace null and so reaches the open-failure exception below.
                String ext = FileUtil.getExtension(StringUtil.trim(filePath, "/")).toLowerCase();
                IFeatureWorkspace iWorkspace = null;
                if (ext.equals(".mdb")) {
                    //暂不支持mdb文件
                }else if (ext.equals(".xls") || ext.equals(".xlsx") || ext.equals(".csv")) {
                    //excel、csv文件使用ExcelWorkspaceFactory读取
                    IFileStorage fileStorage = FileStorageUtil.openFileStorage(databaseDTO);
                    // The storage comes back already connected; it is closed here only if no workspace is opened.
                    try {
                        iWorkspace = new ExcelWorkspaceFactory().openWorkspace(filePath, fileStorage, null);
                    } finally {
                        // On success the storage stays open for the returned workspace. If
                        // openWorkspace throws or returns null, the storage is closed here before
                        // the exception propagates.
                        if (iWorkspace == null) {
                            fileStorage.close();
                        }
                    }
                } else {
                    // Other formats are read through GDAL. vsiPath sets the thread's endpoint and
                    // credentials and returns the virtual path that OgrWorkspaceFactory opens.
                    String vsiPath = vsiPath(filePath,databaseDTO);
                    iWorkspace = new OgrWorkspaceFactory().openWorkspace(vsiPath, databaseDTO.getUserName(), databaseDTO.getPassword(), null);
                }
                if (iWorkspace == null) {
                    throw new RuntimeException("文件 [" + filePath + "] 打开失败! ");
                }
                return iWorkspace;
            }
            default:
                throw new RuntimeException("不支持的数据源类型：" + dataSourceTypeEnum);
        }
    }

    /**
     * Makes the same decision as the descriptor variant but keys it on the storage's type string:
     * standard means local, object storage means remote, and anything else throws. The caller's
     * storage is not closed in this method, even on failure.
     */
    public static IFeatureWorkspace openFileGeoDatabase(IFileStorage fileStorage,String filePath) {
        //上传路径转换为完整路径
        if (UploadPathConfig.isUploadPath(filePath)) {
            filePath = UploadPathConfig.getFileFullPath(filePath);
        }
        String type = fileStorage.getType();
        if (type.equals("standard")) {
            //本地文件或共享文件夹
            return WorkspaceUtil.openLocalFileGeodatabase(filePath);
        } else if (type.equals("object storage")) {
            String ext = FileUtil.getExtension(StringUtil.trim(filePath, "/")).toLowerCase();
            IFeatureWorkspace iWorkspace = null;
            if (ext.equals(".mdb")) {
                //暂不支持mdb文件
            } else if (ext.equals(".xls") || ext.equals(".xlsx") || ext.equals(".csv")) {
                //excel、csv文件使用ExcelWorkspaceFactory读取
                iWorkspace = new ExcelWorkspaceFactory().openWorkspace(filePath, fileStorage, null);
            } else {
                String vsiPath = null;
                // OSS storage gets the /vsioss form, and every other object storage is treated as
                // S3-compatible.
                if (fileStorage instanceof OSSFileStorage) {
                    vsiPath = vsiOSSPath(filePath, fileStorage.getUserName(), fileStorage.getPassword());
                } else {
                    vsiPath = vsiS3Path(filePath, fileStorage.getUserName(), fileStorage.getPassword());
                }
                iWorkspace = new OgrWorkspaceFactory().openWorkspace(vsiPath, fileStorage.getUserName(), fileStorage.getPassword(), null);
            }
            if (iWorkspace == null) {
                throw new RuntimeException("文件 [" + filePath + "] 打开失败! ");
            }
            return iWorkspace;
        } else {
            throw new RuntimeException("不支持的文件存储类型：" + type);
        }
    }

    /**
     * Unlike openFileGeoDatabase, this expands the upload path before the null-descriptor check,
     * so local rasters also get the full path.
     */
    public static IRasterDataset openRasterDataset(DataSourceDTO databaseDTO,String filePath) {
        //上传路径转换为完整路径
        if(UploadPathConfig.isUploadPath(filePath)){
            filePath = UploadPathConfig.getFileFullPath(filePath);
        }
        if(databaseDTO == null){
            // Local rasters are opened through a workspace rooted at the file's own directory.
            String rasterFolder = FileUtil.getDirectoryName(filePath);
            RasterFileWorkspace rasterWorkspace = new RasterFileWorkspace(rasterFolder);
            return rasterWorkspace.openRasterDataset(filePath);
        }

        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(databaseDTO.getDataSourceType());
        switch (dataSourceTypeEnum){
            case ShareFolder:
                String rasterFolder = FileUtil.getDirectoryName(filePath);
                RasterFileWorkspace rasterWorkspace = new RasterFileWorkspace(rasterFolder);
                return rasterWorkspace.openRasterDataset(filePath);
            case MinIO:
            case OBS:
            case OSS:
                // The empty-folder workspace only serves as an opener for the virtual path, which
                // carries the full location itself.
                RasterFileWorkspace tmpRasterWorkspace = new RasterFileWorkspace("");
                // A path ending in a slash is treated as a grid folder. If it holds hdr.adf, that
                // file is opened instead, so a path ending in dem/ becomes dem/hdr.adf. The
                // storage is closed right after the check.
                if(filePath.endsWith("/")){
                    IFileStorage fileStorage = FileStorageUtil.openFileStorage(databaseDTO);
                    try {
                        if(fileStorage.fileExist(filePath + "hdr.adf")){
                            filePath = filePath + "hdr.adf";
                        }
                    }finally {
                        fileStorage.close();
                    }
                }
                String vsiPath = vsiPath(filePath,databaseDTO);
                IRasterDataset rasterDataset = tmpRasterWorkspace.openRasterDataset(vsiPath);
                if (rasterDataset == null) {
                    throw new RuntimeException("文件 [" + filePath + "] 打开失败! ");
                }
                RasterInfo rasterInfo = rasterDataset.getRasterInfo();
                // The raster info records the object URL rather than the GDAL virtual path, along
                // with the storage type name, URL and credentials, so the returned dataset carries
                // where it was read from.
                rasterInfo.setRasterPath(filePath);
                RasterStorageInfo storageInfo = new RasterStorageInfo();
                storageInfo.setType(dataSourceTypeEnum.name());
                storageInfo.setUrl(databaseDTO.getUrl());
                storageInfo.setUserName(databaseDTO.getUserName());
                storageInfo.setPassword(databaseDTO.getPassword());
                rasterInfo.setStorageInfo(storageInfo);
                return rasterDataset;
            default:
                throw new RuntimeException("不支持的数据源类型：" + dataSourceTypeEnum);
        }
    }

    /**
     * Only the OSS type value takes the OSS route. MinIO, OBS and every other type go to the S3
     * form.
     */
    public static String vsiPath(String filePath,DataSourceDTO databaseDTO){
        if (databaseDTO.getDataSourceType() == DataSourceTypeEnum.OSS.getValue()) {
            return vsiOSSPath(filePath, databaseDTO.getUserName(), databaseDTO.getPassword());
        } else {
            return vsiS3Path(filePath, databaseDTO.getUserName(), databaseDTO.getPassword());
        }
    }

    /**
     * The URL's authority becomes the endpoint, and its path plus query becomes the key under
     * /vsis3. For example, an http URL with authority host:9000 and file /bucket/a.shp gives
     * /vsis3/bucket/a.shp, endpoint host:9000 and AWS_HTTPS NO.
     */
    public static String vsiS3Path(String filePath, String userName, String password) {
        // Any failure, such as a MalformedURLException for a plain local path, is rethrown as a
        // RuntimeException naming the path.
        try {
            URL uri = new URL(filePath);
            String protocol = uri.getProtocol();
            String authority = uri.getAuthority();
            String file = uri.getFile();
            String vsiPath = "/vsis3" + file;
            // Path-style addressing is forced, so the bucket stays in the path rather than in the
            // host name.
            gdalFunc.setThreadLocalConfigOption("AWS_VIRTUAL_HOSTING", "FALSE");
            gdalFunc.setThreadLocalConfigOption("AWS_REGION", "aws-cn-global");
            gdalFunc.setThreadLocalConfigOption("AWS_HTTPS", "https".equals(protocol) ? "YES" : "NO");
            gdalFunc.setThreadLocalConfigOption("AWS_S3_ENDPOINT", authority);
            gdalFunc.setThreadLocalConfigOption("AWS_ACCESS_KEY_ID", userName);
            gdalFunc.setThreadLocalConfigOption("AWS_SECRET_ACCESS_KEY", password);
            gdalFunc.setThreadLocalConfigOption("SHAPE_RESTORE_SHX","NO"); //shapefile禁用重建shx文件
            return vsiPath;
        } catch (Exception ex) {
            //数据路径不正确
            throw new RuntimeException("数据路径不正确：" + filePath);
        }
    }

    /**
     * Uses the same URL split as vsiS3Path, but under /vsioss, with the endpoint and keys set as
     * the OSS options. For example, file /bucket/x.tif becomes /vsioss/bucket/x.tif.
     */
    public static String vsiOSSPath(String filePath, String userName, String password) {
        try {
            URL uri = new URL(filePath);
            String protocol = uri.getProtocol();
            String authority = uri.getAuthority();
            String file = uri.getFile();
            String vsiPath = "/vsioss" + file;
            gdalFunc.setThreadLocalConfigOption("OSS_ENDPOINT", authority);
            gdalFunc.setThreadLocalConfigOption("OSS_ACCESS_KEY_ID", userName);
            gdalFunc.setThreadLocalConfigOption("OSS_SECRET_ACCESS_KEY", password);
            return vsiPath;
        } catch (Exception ex) {
            //数据路径不正确
            throw new RuntimeException("数据路径不正确：" + filePath);
        }
    }

}
