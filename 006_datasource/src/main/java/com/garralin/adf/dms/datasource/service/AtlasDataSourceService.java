package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasDatasetDTO;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasSimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;

import java.util.List;

/**
 * 数据源Service
 *
 */
public interface AtlasDataSourceService {
  /**
   * 测试连接串是否可用
   *
   * @param dataSource
   * @return
   */
  boolean testConnect(DataSourceDTO dataSource);

  /**
   * 获取数据源列表
   *
   * @param dataSourceTypes
   * @param keyword
   * @return
   */
  List<DataSourceDTO> listDataSource(
      List<DataSourceTypeEnum> dataSourceTypes, String keyword);

  /**
   * 获取数据源列表
   *
   * @param dataSourceTypes
   * @param keyword
   * @param category 分类
   * @return
   */
  List<DataSourceDTO> listDataSource(
      List<DataSourceTypeEnum> dataSourceTypes, String keyword, String category);

  /**
   * 获取数据集列表
   *
   * @param dataSource
   * @return
   */
  List<AtlasSimpleDatasetDTO> listDatasets(DataSourceDTO dataSource);

  /**
   * Pages the datasets of one data source by id, optionally limited to the given dataset types and
   * a keyword. pageIndex and pageSize are boxed, so null may be passed.
   */
  DatasetPageList<AtlasSimpleDatasetDTO> listDatasets(
      String dataSourceId, List<DatasetTypeEnum> datasetTypes, String keyword, Integer pageIndex, Integer pageSize);

  /**
   * 获取数据集详情
   *
   * @param dataSource
   * @param datasetName 数据集名称
   * @return
   */
  AtlasDatasetDTO getDatasetDetail(DataSourceDTO dataSource, String datasetName);

  /**
   * 删除数据集
   *
   * @param datasetId
   */
  void deleteDataset(String datasetId);

  /**
   * 查询数据集数据
   *
   * @param datasetId
   * @param queryFilter
   * @return
   */
  DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilter);

  /**
   * 文件数据提交
   *
   * @param dsKey 数据源key
   * @param srcFile 源文件路径
   * @param targetName 目标数据集名称
   * @param overwrite 是否覆盖已有
   */
  void uploadFileData(String dsKey, String srcFile, String targetName, Boolean overwrite);

  /**
   * 下载文件数据
   *
   * @param dsKey 数据源key
   * @param datasetName 数据集名称
   * @param savePath
   */
  void downloadFileData(String dsKey, String datasetName, String savePath);

  /**
   * 上传数据库数据
   *
   * @param datasetId
   * @param atlasKey 图集数据源key
   * @param datasetName
   */
  void uploadGeoDatabaseData(String datasetId, String atlasKey, String datasetName);
}
