package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.entity.DsStatistic;

import java.util.List;

/**
 * Statistics are stored per dataset name. The async variant runs in the background;
 * listRunningDataSource gives the ids of sources still being counted.
 */
public interface DataSourceStatisticService {
  /**
   * 数据源进行统计
   *
   * @param dataSourceId
   */
  void dataSourceStatistic(String dataSourceId);

  /**
   * 数据源进行异步统计
   *
   * @param dataSourceId
   */
  void dataSourceStatisticAsync(String dataSourceId);

  /**
   * 获取正在统计的数据源
   *
   * @return
   */
  List<String> listRunningDataSource();

  /**
   * 数据集进行统计
   *
   * @param datasetId 数据集ID
   */
  DsStatistic datasetStatistic(String datasetId);

  /**
   * 获取统计结果
   *
   * @param dataSourceId
   * @return
   */
  List<DsStatistic> listStatistic(String dataSourceId);

  /**
   * 获取统计结果
   *
   * @return
   */
  DsStatistic getDataStatistic(String datasetId);

  /**
   * 保存统计结果
   *
   */
  void saveDataStatistic(List<DsStatistic> list);
}
