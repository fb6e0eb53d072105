package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;

import java.util.List;

/**
 * 数据源Service
 *
 */
public interface DataSourceService {
  /**
   * 获取数据源列表
   *
   * @param storeType
   * @param dataSourceTypes
   * @param keyword 关键词
   * @return
   */
  List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> storeType,
      List<DataSourceTypeEnum> dataSourceTypes, String keyword);

  /**
   * 获取数据源列表
   *
   * @param storeType
   * @param dataSourceTypes
   * @param keyword 关键词
   * @param category 分类
   * @return
   */
  List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> storeType,
      List<DataSourceTypeEnum> dataSourceTypes, String keyword, String category);

  /**
   * 测试连接串是否可用
   *
   * @param dataSource
   * @return
   */
  boolean testConnect(DataSourceDTO dataSource);

  /**
   * 添加数据源
   *
   * @param dataSource
   * @return 数据源id
   */
  String addDataSource(DataSourceDTO dataSource);

  /**
   * 修改数据源
   *
   * @param dataSource
   */
  void updateDataSource(DataSourceDTO dataSource);

  /**
   * 删除数据源
   *
   * @param dataSourceId
   */
  void deleteDataSource(String dataSourceId, Boolean deleteBizInfo);

  /**
   * 获取数据源详情
   * @param dataSourceId
   * @return
   */
  DataSourceDTO getDataSourceDetail(String dataSourceId);

  /**
   * 获取数据源详情,不包含密码
   * @param dataSourceId
   * @return
   */
  DataSourceDTO getDataSourceDetailWithoutPwd(String dataSourceId);

  /**
   * 获取默认数据源
   *
   * @param storeType
   * @param dataSourceType
   * @return
   */
  DataSourceDTO getDefaultDataSource(Integer storeType, Integer dataSourceType);

  /**
   * 设置给定数据源为默认数据源
   *
   * @param dataSourceId
   * @param isDefault
   */
  void setDefaultDataSource(String dataSourceId, boolean isDefault);

  /**
   * 获取数据集列表
   *
   * @param dataSourceId
   * @return
   */
  List<SimpleDatasetDTO> listDatasets(String dataSourceId);

  /**
   * 获取数据集
   *
   * @param datasetId
   * @return
   */
  DatasetDTO getDatasetDetail(String datasetId);

  /**
   * 获取数据集
   *
   * @param datasetName
   * @return
   */
  DatasetDTO getDatasetDetail(String dataSourceId, String datasetName);

  /**
   * 获取数据集
   * @param dataSourceDTO
   * @param datasetName
   * @return
   */
  DatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO,
      DatasetTypeEnum datasetType, String datasetName);

  /**
   * 获取数据集,不包含密码
   * @param datasetId
   * @return
   */
  DatasetDTO getDatasetDetailWithoutPwd(String datasetId);

  /**
   * 获取数据集,不抛出异常
   * @param datasetId
   * @return
   */
  DatasetDTO getDatasetDetailWithoutException(String datasetId);

  /**
   * 获取字段
   *
   * @param datasetId
   * @return
   */
  List<FieldDTO> getDatasetFields(String datasetId);

  /**
   * 删除数据集
   *
   * @param datasetId
   */
  void deleteDataset(String datasetId);

  /**
   * 查询
   * @param datasetId
   * @param queryFilter QueryFields 会影响数据行 FieldAttr.ParsedValue 属性的值
   * @return
   */
  DataQueryResult queryData(String datasetId, QueryFilterDTO queryFilter);

  /**
   * 查询
   * @param datasetId
   * @param queryFilter
   * @return
   */
  Long queryDataCount(String datasetId, QueryFilterBasicDTO queryFilter);

  /**
   * 获取数据集中查询时属性字段唯一值
   *
   * @param datasetId
   * @param queryFilter
   * @param limit 查询数量
   * @return
   */
  List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO queryFilter, Integer limit);
}
