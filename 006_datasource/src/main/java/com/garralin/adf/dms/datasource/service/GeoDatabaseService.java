package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.FieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.query.BufferAnalyseFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 地理数据库服务接口
 **/
public interface GeoDatabaseService {
    /**
     * 测试连接
     * @param dataSourceDTO 数据源
     * @return 结果
     */
    boolean testConnect(DataSourceDTO dataSourceDTO);

    /**
     * 枚举所有地理数据库
     * @param dataSourceTypes 数据源类型列表
     * @param keyword 搜索的关键字
     * @return 枚举结果
     */
    List<DatabaseDTO> listGeoDatabase(List<DataSourceTypeEnum> dataSourceTypes, String keyword);

    /**
     * 枚举所有地理数据库
     * @param dataSourceTypes 数据源类型列表
     * @param keyword 搜索的关键字
     * @param category 分类
     * @return 枚举结果
     */
    List<DatabaseDTO> listGeoDatabase(List<DataSourceTypeEnum> dataSourceTypes, String keyword, String category);


    /**
     * 枚举数据库拥有的数据库名称
     * @param dataSourceDTO 数据源
     * @return 枚举结果
     */
    List<String> listAllDatabaseNames(DataSourceDTO dataSourceDTO);

    /**
     * 枚举数据库拥有的所有数据库模式
     * @param databaseId 数据库id
     * @return 枚举结果
     */
    List<String> listAllDatabaseSchemas(String databaseId);


    /**
     * 获取数据库详情
     * @param databaseId 数据库ID
     * @return 查询结果
     */
    DatabaseDTO getDatabaseDetail(String databaseId);


    /**
     * 枚举数据集列表
     * @param dataSourceDTO 数据源
     * @return 查询结果
     */
    List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO);

    /**
     * 枚举地理数据集
     * @param databaseId 数据库id
     * @param geoDatasetTypes 地理数据集类型
     * @param esriFeatureTypes esri要素类型，geoDatasetTypes为FeatureType时才有效
     * @param currentSchema 当前模式
     * @param keyword 搜索的关键字
     * @param pageNum 查询的页号
     * @param pageSize 查询的页大小
     * @return 查询结果
     */
    DatasetPageList<SimpleDatasetDTO> listGeoDatasets(
            String databaseId,
            List<GeoDatasetType> geoDatasetTypes,
            List<FeatureType> esriFeatureTypes,
            String currentSchema, String keyword, Integer pageNum, Integer pageSize);

    /**
     * 枚举地理数据集
     * @param databaseId 数据库id
     * @param geoDatasetTypes 地理数据集类型
     * @param esriFeatureTypes esri要素类型，geoDatasetTypes为FeatureType时才有效
     * @param currentSchema 当前要素集，如果为null，则枚举根节点数据
     * @param useMetaTable 是否使用元数据表
     * @param keyword 搜索的关键字
     * @param pageNum 查询的页号
     * @param pageSize 查询的页大小
     * @return 查询结果
     */
    DatasetPageList<SimpleDatasetDTO> listGeoDatasets(
            String databaseId,
            List<GeoDatasetType> geoDatasetTypes,
            List<FeatureType> esriFeatureTypes,
            String currentSchema, Boolean useMetaTable, String keyword, Integer pageNum, Integer pageSize);

    /**
     * 枚举所有要素类
     * @param databaseId 数据库ID
     * @param esriFeatureTypes 要素类类型
     * @param currentSchema 当前要素集，如果为null，则枚举根节点数据
     * @param onlyWithoutRender 是否只返回没有渲染的
     * @param withDetail 返回具体信息
     * @param keyword 搜索的关键字
     * @param pageNum 查询的页号
     * @param pageSize 查询的页大小
     * @return 查询结果
     */
    PageList<FeatureClassDTO> listAllFeatureClass(String databaseId, List<FeatureType> esriFeatureTypes, String currentSchema,
                                                  Boolean onlyWithoutRender, Boolean withDetail, String keyword, Integer pageNum, Integer pageSize);

    /**
     * 枚举镶嵌数据集详情
     * @param databaseId 数据库ID
     * @param currentSchema 过滤模式
     * @param onlyWithoutRender 是否只返回没有渲染的
     * @param withDetail 返回具体信息
     * @param keyword 搜索的关键字
     * @param pageNum 查询的页号
     * @param pageSize 查询的页大小
     * @return 查询结果
     */
    PageList<MosaicDatasetDTO> listMosaicDataset(String databaseId, String currentSchema,
                                                 Boolean onlyWithoutRender, Boolean withDetail, String keyword, Integer pageNum, Integer pageSize);

    /**
     * 枚举要素集下所有要素类详情
     * @param datasetId 地理数据集id
     * @param withDetail 包含详细信息
     * @return 查询结果
     */
    List<DatasetDTO> listSubFeatureClass(String datasetId, Boolean withDetail);

    /**
     * 枚举所有无几何数据表
     * @param databaseId 数据库ID
     * @param currentSchema 当前模式，如果为null，则枚举所有要素类
     * @param withDetail 返回具体信息
     * @param keyword 搜索的关键字
     * @param pageNum 查询的页号
     * @param pageSize 查询的页大小
     * @return 查询结果
     */
    PageList<TableDatasetDTO> listAllTable(String databaseId, String currentSchema, Boolean withDetail,
                                           String keyword, Integer pageNum, Integer pageSize);

    /**
     * 获取地理数据集详情
     * @param datasetId 地理数据集ID
     * @return 查询结果
     */
    DatasetDTO getDatasetDetail(String datasetId);

    /**
     * 获取地理数据集详情
     * @param database 地理数据库
     * @param datasetType 数据集类型
     * @param name 数据集名
     * @return 查询结果
     */
    DatasetDTO getDatasetDetail(DataSourceDTO database, DatasetTypeEnum datasetType, String name);

    /**
     * 同步设置地理数据库的数据集
     * @param databaseId      数据库ID
     * @param currentSchema   地理数据集所属的当前模式
     */
    void synchronize(String databaseId, String currentSchema);

    /**
     * 同步设置地理数据集，工程模式下，同步创建数据源，断开模式下，同步创建元数据信息，同时更新字段配置
     * @param key 数据库ID
     * @param datasetName 地理数据集名称
     */
    String synchronizeDataset(String key, String datasetName);

    /**
     * 更新别名
     * @param datasetId 地理数据集ID
     * @param dataset 地理数据集
     * @param aliasName 别名
     */
    void updateDatasetAliasName(String datasetId, IGeoDataset dataset, String aliasName);

    /**
     * 删除地理数据集
     * @param datasetId 地理数据集ID
     */
    void deleteDataset(String datasetId);

    /**
     * 编辑地理数据集字段
     * @param datasetId  数据集ID
     * @param editDTO 编辑字段
     */
    void updateDatasetFields(String datasetId, FieldsEditDTO editDTO);

    /**
     * 编辑地理数据集字段，需要保存的地理数据集将会通过save_required字段来判断是否需要调用dataset.Store()方法保存
     * @param dataset 地理数据集
     * @param editDTO 编辑字段
     */
    void updateDatasetFields(IGeoDataset dataset, FieldsEditDTO editDTO, DataSourceDTO dataSource);

    /**
     * 导出所有地理数据表字段
     * @param datasetId 数据集ID
     * @param req 请求
     * @param resp 响应
     */
    void exportFields(String datasetId, HttpServletRequest req, HttpServletResponse resp);

    /**
     * 加载字段列表模板文件
     * @param mpFile 模板文件
     * @return 加载结果
     */
    List<FieldDTO> loadFieldTemplateFile(MultipartFile mpFile);

    /**
     * 计算地理数据集范围
     * @param datasetId 数据集ID
     * @return 范围
     */
    ExtentDTO calculateExtent(String datasetId);

    /**
     * 查询地理数据集
     * @param datasetId 数据集ID
     * @param queryFilterDTO 查询条件
     * @return 查询结果
     */
    DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilterDTO);

    /**
     * 查询地理数据集
     * @param databaseId 数据库ID
     * @param datasetName 数据集名称
     * @param queryFilterDTO 查询条件
     * @return 查询结果
     */
    DataQueryResult queryGeoDataset(String databaseId, String datasetName, QueryFilterDTO queryFilterDTO);

    /**
     * 查询数据个数
     * @param datasetId 数据集ID
     * @param filter 查询过滤条件
     * @return 查询结果
     */
    long queryDataCount(String datasetId, QueryFilterBasicDTO filter);

    /**
     * 查询数据个数
     * @param databaseId 数据库ID
     * @param datasetName 数据集名称
     * @param filter 查询过滤条件
     * @return 查询结果
     */
    long queryDataCount(String databaseId, String datasetName, QueryFilterBasicDTO filter);

    /**
     * 查询字段唯一值
     * @param datasetId 数据集id
     * @param queryFilter 查询过滤条件
     * @param maxCount 查询数量
     * @return 查询结果
     */
    List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO queryFilter, Integer maxCount);

    /**
     * 查询字段唯一值
     * @param databaseId 数据库ID
     * @param datasetName 数据集名称
     * @param queryFilter 查询过滤条件
     * @param maxCount  查询数量
     * @return 查询结果
     */
    List<Object> queryDataFieldUniqValues(String databaseId, String datasetName, QueryFilterBasicDTO queryFilter, Integer maxCount);


    /**
     * 根据OBJECTID查询
     * @param datasetId 数据集ID
     * @param objectId 对象ID
     * @param fieldName 字段
     * @param returnGeometry 是否返回几何图形
     * @return 查询结果
     */
    DataQueryResult queryByObjectId(String datasetId, Object objectId, String fieldName, Boolean returnGeometry);

    /**
     * 根据OBJECTID查询
     * @param databaseId 数据库ID
     * @param datasetName 数据集名称
     * @param objectId 对象ID
     * @param fieldName 字段
     * @return 查询结果
     */
    DataQueryResult queryByObjectId(String databaseId, String datasetName, Object objectId, String fieldName, Boolean returnGeometry);


    /**
     * 统计查询地理数据集
     * @param databaseId 数据源ID
     * @param datasetName 数据集名称
     * @param filter 统计过滤条件
     * @return 查询结果
     */
    List<StatQueryResultDTO> queryDataStatistics(String databaseId, String datasetName, StatQueryFilterDTO filter);

    /**
     * 缓冲区分析
     * @param dsKey 数据源KEY
     * @param bufferAnalyseFilterDTO 缓冲区分析过滤参数
     * @return 缓冲区查询结果
     */
    DataQueryResult bufferAnalyse(String dsKey, BufferAnalyseFilterDTO bufferAnalyseFilterDTO);

    /**
     * 打开地理数据库工作空间
     * @param databaseId 数据库ID
     * @return 地理数据库工作空间
     */
    IFeatureWorkspace openGeoWorkspace(String databaseId);
}
