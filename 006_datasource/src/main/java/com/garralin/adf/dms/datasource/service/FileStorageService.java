package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum;
import com.garralin.adf.dms.datasource.dto.file.FileDetailDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePermissionDTO;
import com.garralin.adf.dms.datasource.dto.file.SelectFileDataDTO;
import com.garralin.adf.dms.datasource.dto.file.VectorLayerDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 文件存储接口
 **/
public interface FileStorageService {
    /**
     * 测试连接
     * @param dataSourceDTO 数据源
     * @return 结果
     */
    boolean testConnect(DataSourceDTO dataSourceDTO);

    /**
     * 枚举所有文件存储
     * @param dataSourceTypes 文件存储类型类型列表
     * @param keyword 搜索的关键字
     * @return 枚举结果
     */
    List<DataSourceDTO> listFileStorage(List<DataSourceTypeEnum> dataSourceTypes, String keyword);

    /**
     * 枚举所有文件存储
     * @param dataSourceTypes 文件存储类型列表
     * @param keyword 搜索的关键字
     * @param category 分类
     * @return 枚举结果
     */
    List<DataSourceDTO> listFileStorage(List<DataSourceTypeEnum> dataSourceTypes, String keyword, String category);

    /**
     * 枚举文件列表
     * @param fileStorageId 文件存储ID
     * @param path 需要枚举的父目录
     * @return 枚举结果
     */
    List<FileDTO> listFile(String fileStorageId, String path);

    /**
     * 获取文件详情
     * @param fileStorageId 文件存储ID
     * @param path 需要查询的文件路径
     * @return 查询结果
     */
    FileDetailDTO getFileDetail(String fileStorageId, String path);

    /**
     * 检查文件权限
     * @param fileStorageId 文件存储ID
     * @param path 需要查询的路径
     * @return 查询结果
     */
    FilePermissionDTO getFilePermission(String fileStorageId, String path);

    /**
     * 删除文件
     * @param fileStorageId 文件存储ID
     * @param path 需要删除的文件夹
     * @param recusive 是否递归删除子目录，该参数为false时，如果目录不为空则会删除失败
     * @return 是否成功
     */
    boolean deleteFile(String fileStorageId, String path, boolean recusive);

    /**
     * 删除文件
     * @param fileStorageId 文件存储ID
     * @param path 需要删除的文件路径
     * @param password 删除口令
     * @return 是否成功
     */
    boolean deleteFile(String fileStorageId, String path, String password);

    /**
     * 批量删除文件
     * @param fileStorageId 文件存储ID
     * @param paths 批量删除的文件路径列表
     * @param password 删除口令
     */
    void batchDeleteFile(String fileStorageId, List<String> paths, String password);

    /**
     * 创建目录
     * @param fileStorageId 文件存储ID
     * @param path 需要创建的文件夹路径
     * @param name 需要创建的文件夹名
     * @return 创建结果
     */
    FileDTO createDirectory(String fileStorageId, String path, String name);

    /**
     * 上传文件
     * @param mpFile 文件
     * @param fileStorageId 文件存储ID
     * @param dest 上传的文件夹
     * @param override 是否覆盖同名文件
     */
    void uploadFile(MultipartFile mpFile, String fileStorageId, String dest, Boolean override);

    /**
     * 上传文件
     * @param dataSourceDTO 所属数据源
     * @param srcFile 源文件路径
     * @param targetFile 目标文件路径
     * @return 上传结果
     */
    IFileset uploadFile(DataSourceDTO dataSourceDTO, String srcFile, String targetFile);

    /**
     * 下载文件，下载文件夹或多个目录时，会将该目录及所有子目录制作成zip文件返回
     * @param fileStorageId 文件存储策略名
     * @param path 需要下载的文件路径地址
     * @param request 请求
     * @param response 响应
     */
    void downloadFile(String fileStorageId, String path, HttpServletRequest request,
                           HttpServletResponse response);

    /**
     * 批量下载文件，下载文件夹或多个目录时，会将该目录及所有子目录制作成zip文件返回
     * @param fileStorageId 文件存储策略名
     * @param paths 需要下载的文件路径地址列表
     * @param request 请求
     * @param response 响应
     */
    void batchDownloadFile(String fileStorageId, List<String> paths, HttpServletRequest request,
                           HttpServletResponse response);

    /**
     * 在线预览文件
     * @param fileStorageId 文件存储策略名
     * @param path 需要预览文件的路径
     * @param request 请求
     * @param response 响应
     */
    void viewFile(String fileStorageId, String path, HttpServletRequest request,
                       HttpServletResponse response);

    /**
     * 查询用户上传的选择文件
     * @param dsKey 数据源key
     * @param directory 查询的目录路径
     * @param fileDataTypes 查询的文件数据类型
     * @param customFileExts 自定义文件扩展名
     * @return 查询结果
     */
    List<SelectFileDataDTO> selectFiles(String dsKey, String directory, List<FileDataTypeEnum> fileDataTypes, String customFileExts);

    /**
     * 上传选择文件
     * @param mpFile 文件
     * @param uuid 上传目录标识
     * @param unzip 是否解压zip文件
     * @return 上传结果，如果覆盖文件则返回文件名，否则返回以下形式：<br>
     * 原文件名.<br>
     * 原文件名(1).<br>
     * 原文件名(2).<br>
     * 原文件名(n).<br>
     */
    String uploadSelectFile(MultipartFile mpFile, String uuid, Boolean unzip);

    /**
     * 枚举已上传的文件
     * @param uuid 上传目录标识
     * @param fileDataTypes 文件数据类型列表
     * @param customFileExts 自定义文件扩展名
     * @return 查询结果
     */
    List<SelectFileDataDTO> listUploadFile(String uuid, List<FileDataTypeEnum> fileDataTypes, String customFileExts);

    /**
     * 枚举数据集文件图层
     * @param fileStorageId 文件存储ID
     * @param path 文件路径
     * @param withFields 是否返回字段信息
     * @return 查询结果
     */
    List<VectorLayerDTO> listFileVectorLayer(String fileStorageId, String path, Boolean withFields);

    /**
     * 获取数据集文件图层详情
     * @param fileStorageId 文件存储ID
     * @param path 文件路径
     * @param withFields 是否返回字段信息
     * @return 查询结果
     */
    VectorLayerDTO getFileVectorLayer(String fileStorageId, String path, Boolean withFields);

    /**
     * 获取文件图层字段列表
     * @param fileStorageId 文件存储ID
     * @param path 文件路径
     * @return 查询结果
     */
    List<FieldDTO> listFileLayerField(String fileStorageId, String path);

    /**
     * 枚举数据集列表
     * @param fileStorageId 文件存储ID
     * @param path 文件路径地址
     * @return 查询结果
     */
    List<SimpleDatasetDTO> listDatasets(String fileStorageId, String path);

    /**
     * 获取文件数据源指定路径文件数据集信息
     *
     * @param fileStorage 文件数据源
     * @param datasetType 数据集类型
     * @param path        文件（地址）
     * @return 文件数据集匹配类型
     */
    DatasetDTO getDatasetDetail(DataSourceDTO fileStorage, DatasetTypeEnum datasetType, String path);

    /**
     * 查询地理文件数据集
     * @param datasetId 数据集ID
     * @param queryFilter 查询条件
     * @return 查询结果
     */
    DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilter);

    /**
     * 查询数据个数
     * @param datasetId 数据集ID
     * @param filter 查询过滤条件
     * @return 查询结果
     */
    long queryDataCount(String datasetId, QueryFilterBasicDTO filter);

    /**
     * 打开文件存储获取文件存储驱动
     * @param fileStorageId 文件存储ID
     * @return 文件存储驱动
     */
    IFileStorage openFileStorage(String fileStorageId);

    /**
     * 通过文件路径获取对应的文件数据源
     * @param filePath 文件路径
     * @return 文件数据源DTO
     */
    DataSourceDTO getFileDataSourceByFilePath(String filePath);

    /**
     * 根据文件路径获取对应的文件存储驱动
     * @param filePath 文件存储路径
     * @return 文件存储驱动
     */
    IFileStorage openFileStorageByFilePath(String filePath);

    /**
     * 打开文件数据的文件地理数据库对象
     * @param filePath 文件路径
     * @return 文件地理数据库对象
     */
    IFeatureWorkspace openFileLayerWorkspace(String filePath);
}
