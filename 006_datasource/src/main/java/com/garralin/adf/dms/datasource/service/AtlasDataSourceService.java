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
   * @param userId
   * @return
   */
  List<DataSourceDTO> listDataSource(
      List<DataSourceTypeEnum> dataSourceTypes, String keyword, String userId);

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
   * @param datasetId
   * @return
   */
  AtlasDatasetDTO getDatasetDetail(DataSourceDTO dataSource, String datasetId);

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
   * @param datasetId
   * @param fileDataId
   * @param filePath
   * @param pathNeedDel
   */
  void uploadFileData(String datasetId, String fileDataId, String filePath, Boolean pathNeedDel);

  /**
   * 下载文件数据
   *
   * @param datasetId
   * @param fileDataId
   * @param savePath
   */
  void downloadFileData(String datasetId, String fileDataId, String savePath);

  /**
   * 上传数据库数据
   *
   * @param datasetId
   * @param savePath
   * @param datasetName
   */
  void uploadGeoDatabaseData(String datasetId, String savePath, String datasetName);
}
