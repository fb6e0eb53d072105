package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatasetEditDTO;

import java.util.List;

/**
 * @description: 模型库服务接口
 **/
public interface ModelDatabaseService {
    /**
     * 测试连接
     * @param dataSourceDTO 数据源
     * @return 是否连接成功
     */
    boolean testConnect(DataSourceDTO dataSourceDTO);

    /**
     * 枚举所有模型库
     * @param keyword 过滤关键字
     * @return 枚举结果
     */
    List<DatumDatabaseDTO> listModelDatabase(String keyword);

    /**
     * 枚举所有模型库
     * @param keyword 过滤关键字
     * @param category 分类
     * @return 枚举结果
     */
    List<DatumDatabaseDTO> listModelDatabase(String keyword, String category);

    /**
     * 获取模型库详情（不含密码）
     * @param databaseId 模型数据库id
     * @return 查询结果
     */
    DatumDatabaseDTO getModelDatabaseDetailWithOutPassWord(String databaseId);

    /**
     * 枚举模型库（节点）详情
     * @param databaseId 模型库ID
     * @param typeEnums 模型类型
     * @param keyword     搜索的关键字
     * @param pageNum 查询的页号
     * @param pageSize 查询的页大小
     * @return 查询结果
     */
    DatasetPageList<SimpleDatasetDTO> listModelDataset(String databaseId, List<ModelDatasetTypeEnum> typeEnums, String keyword,
                                                       Integer pageNum, Integer pageSize);

    /**
     * 枚举所有模型设置和关系（边）列表
     * @param dataSourceDTO 数据源
     * @return 枚举结果
     */
    List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO);

    /**
     * 获取模型数据集详情
     * @param datasetId 模型数据集
     * @return 查询结果
     */
    ModelDatasetDTO getDatasetDetail(String datasetId);

    /**
     * 获取模型数据集详情
     * @param dataSourceDTO 数据源
     * @param datasetName 模型数据集名
     * @return 查询结果
     */
    ModelDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String datasetName);

    /**
     * 创建模型设置
     * @param modelDatasetCreateDTO 模型设置创建实体
     * @return 创建后的模型库ID
     */
    String createModelDataset(ModelDatasetCreateDTO modelDatasetCreateDTO);

    /**
     * 更新模型数据集
     * @param modelDatasetEditDTO 模型数据集更新实体
     */
    void updateModelDataset(ModelDatasetEditDTO modelDatasetEditDTO);

    /**
     * 删除模型设置
     * @param id 模型数据集ID
     */
    void deleteModelDataset(String id);
}
