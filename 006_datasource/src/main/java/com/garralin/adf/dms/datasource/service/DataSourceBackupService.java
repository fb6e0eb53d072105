/*
 * Contract for backing up data sources: list candidate sources filtered by store type and keyword,
 * run a backup into a target folder, and read a source's backup records.
 */
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.entity.DsBackup;

import java.util.List;

/**
 * <p> 文件名称: DataSourceBackupService.java</p>
 * <p> 文件描述: 数据源备份服务</p>
 */
public interface DataSourceBackupService {

    List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> typeList, String keyword);

    Boolean backup(String dataSourceId, String targetDataSourceFolder);

    List<DsBackup> listBackupRecords(String dataSourceId);

}
