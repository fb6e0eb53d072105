package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumFieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePathDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePathRepairDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;

import java.util.List;

/**
 * DatumDatabase 本地基础数据源
 *
 */
public interface DatumDatabaseService {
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
   * @param storeType
   * @param keyword   数据源名称或用户
   * @return
   */
  List<DatumDatabaseDTO> listDatumDatabase(List<DataStoreTypeEnum> storeType, String keyword);

  /**
   * 获取数据源列表
   *
   * @param dataStoreTypes 数据存储类型列表
   * @param keyword
   * @param category 分类
   * @return
   */
  List<DatumDatabaseDTO> listDatumDatabase(
      List<DataStoreTypeEnum> dataStoreTypes, String keyword, String category);

  /**
   * 获取数据源详情
   * @param dataSourceId
   * @return
   */
  DatumDatabaseDTO getDatumDatabaseDetail(String dataSourceId);

  /**
   * 获取数据源详情
   * @param dataSourceId
   * @return
   */
  DatumDatabaseDTO getDatumDatabaseDetailWithOutPassWord(String dataSourceId);

  /**
   * 分页查询图层列表
   *
   * @param datumDatabaseId
   * @param typeIds
   * @param keyword 搜索的关键字
   * @param pageIndex
   * @param pageSize
   * @return
   */
  DatasetPageList<SimpleDatasetDTO> listDatumDataset(String datumDatabaseId, List<DatumDatasetTypeEnum> typeIds,
      String keyword, Integer pageIndex, Integer pageSize);

  /**
   * 获取图层列表
   *
   * @param dataSource
   * @return
   */
  List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSource);

  /**
   * 获取图层详情
   * @param datumDatasetId
   * @return
   */
  DatumDatasetDTO getDatasetDetail(String datumDatasetId);

  /**
   *获取图层详情
   * @param dataSourceDTO
   * @param datasetName
   * @return
   */
  DatumDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String datasetName);

  /**
   * 新建图层
   * @param createDTO
   * @return
   */
  String createDatumDataset(DatumDatasetCreateDTO createDTO);

  /**
   * 修改图层
   * @param datasetEditDTO
   */
  void updateDatumDataset(DatumDatasetEditDTO datasetEditDTO);

  /**
   * 修改图层字段
   * @param datumDatasetId
   * @param fieldsEditDTO
   */
  void updateDatumFields(String datumDatasetId, DatumFieldsEditDTO fieldsEditDTO);

  /**
   * 删除图层
   *
   * @param datumDatasetId
   */
  void deleteDatumDataset(String datumDatasetId);

  /**
   * 根据文件模板配置id 查询关联数据集信息
   * @param fileModelId
   * @return
   */
  List<SimpleDatasetDTO> getDatumDatasetByFileModel(Long fileModelId);

  /**
   * 查询数据，附加扩展信息
   * @param datasetId 图层ID
   * @param queryFilter
   * @return
   */
  DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilter);

  /**
   * 查询图层数量
   * @param datumDatasetId
   * @param queryFilter
   * @return
   */
  long queryDataCount(String datumDatasetId, QueryFilterBasicDTO queryFilter);

  /**
   * 获取查询时属性字段唯一值
   * @param datumDatasetId
   * @param queryFilter
   * @param limit 查询数量
   * @return
   */
  List<Object> queryDataFieldUniqValues(String datumDatasetId, QueryFilterBasicDTO queryFilter,
      Integer limit);

  /**
   * 根据基础数据集id 获取解译数据集id
   * @param datumDatasetId
   * @return
   */
  String getGeoDatasetId(String datumDatasetId);

  /**
   * 获取基础数据集信息
   * @param datumDatasetId
   * @return
   */
  DatasetMetaDTO getDatumDatasetMeta(String datumDatasetId);

  /**
   * 获取关联数据id
   * @param datumDatasetId
   * @param objectId 该数据的objectId
   * @return
   */
  String getDatumDataId(String datumDatasetId, Object objectId);

  /**
   * 获取关联文件数据
   * @param datumDatasetId
   * @param objectId 该数据的objectId
   * @return
   */
  FileDataUnitDTO getDatasetFileData(String datumDatasetId, Object objectId);

  /**
   * 查询文件路径信息
   * @param datumDatasetId
   */
  List<FilePathDTO> getDatasetFilePathList(String datumDatasetId);

  /**
   * 修复基础数据库文件路径数据
   * @param repairDTOS
   */
  void repairFilePath(List<FilePathRepairDTO> repairDTOS);

  /**
   * 获取基础图层系统字段信息
   * @return
   */
  List<DatumFieldDTO> getSystemFields();
}
