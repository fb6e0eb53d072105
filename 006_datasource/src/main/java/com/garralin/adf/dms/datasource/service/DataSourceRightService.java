package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.right.DsDataSourceRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsDatasetRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsFieldRightSaveDTO;
import com.garralin.adf.dms.datasource.dto.right.DsRightDTO;
import com.garralin.adf.gis.geodb.IGeoDataset;

import java.util.List;
import java.util.Map;

/**
 * Rights at three levels: data source, dataset and field. The list and save methods read and store
 * rights. The filter methods return only what the user's rights allow, and the fill methods set
 * operation rights on the objects passed in. filterGeoDatasets also writes into the two maps it
 * receives: main dataset to its static-view children, and dataset type to the number of datasets
 * of that type. Callers must therefore pass mutable maps and read them after the call.
 */
public interface DataSourceRightService {
  /**
   * 获取数据源权限列表
   * @param roleId 角色ID
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.right.DsRightDTO>
   */
  List<DsRightDTO> listDataSourceRights(String roleId);

  /**
   * 获取数据集权限列表
   * @param roleId 角色ID
   * @param dsKey 数据源key
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.right.DsRightDTO>
   */
  List<DsRightDTO> listDatasetRights(String roleId, String dsKey);

  /**
   * 获取字段权限列表
   * @param roleId 角色ID
   * @param dsKey 数据源key
   * @param datasetId 数据集ID
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.right.DsRightDTO>
   */
  List<DsRightDTO> listFieldRights(String roleId, String dsKey, String datasetId);

  /**
   * 保存数据源权限
   * @param dto
   */
  void saveDataSourceRights(DsDataSourceRightSaveDTO dto);

  /**
   * 保存数据集权限
   * @param dto
   */
  void saveDatasetRights(DsDatasetRightSaveDTO dto);

  /**
   * 保存字段权限
   * @param dto
   */
  void saveFieldRights(DsFieldRightSaveDTO dto);

  /**
   * 基于用户权限，过滤数据源列表
   * @param datasources
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO>
   */
  List<DataSourceDTO> filterDataSources(List<DataSourceDTO> datasources);

  /**
   * 基于用户权限，填充数据源权限
   * @param datasource
   * @return com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO
   */
  DataSourceDTO fillDataSourceOperationRight(DataSourceDTO datasource);

  /**
   * 基于用户权限，过滤数据集列表
   * @param sourceId
   * @param datasets
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO>
   */
  List<SimpleDatasetDTO> filterSimpleDatasets(String sourceId, List<SimpleDatasetDTO> datasets);


  /**
   * 基于用户权限，填充数据集权限
   * @param sourceId
   * @param datasets
   * @return java.util.List<com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO>
   */
  List<SimpleDatasetDTO> fillSimpleDatasetOperationRights(String sourceId, List<SimpleDatasetDTO> datasets);

  /**
   * 基于用户权限，过滤数据集
   * @param sourceId
   * @param datasets
   * @return 过滤后的数据集详情
   */
  <T extends DatasetDTO> T filterDatasetDetail(String sourceId, T datasets);

  /**
   * 基于用户权限，过滤数据集列表与mapping
   * @param sourceId
   * @param datasets
   * @param datasetChildrenMap 主数据集与其子数据集(静态视图)的mapping，赋值于该对象
   * @param typeCount 数据集类型与数量的mapping，赋值于该对象
   * @return java.util.List<com.garralin.adf.gis.geodb.IGeoDataset>
   */
  List<IGeoDataset> filterGeoDatasets(String sourceId, List<IGeoDataset> datasets,
      Map<IGeoDataset, List<IGeoDataset>> datasetChildrenMap, Map<Integer, Integer> typeCount);

  /**
   * 返回给前端展示时，基于用户权限过滤数据集列表
   * @param sourceId
   * @param datasets
   * @return java.util.List<com.garralin.adf.gis.geodb.IGeoDataset>
   */
  List<IGeoDataset> filterDisplayGeoDatasets(String sourceId, List<IGeoDataset> datasets);

  /**
   * 返回给前端展示时，基于用户权限过滤查询结果
   * @param sourceId
   * @param datasetId 数据集ID
   * @param queryResult
   * @return com.garralin.adf.dms.datasource.dto.query.DataQueryResult
   */
  DataQueryResult filterQueryResult(String sourceId, String datasetId, DataQueryResult queryResult);
}
