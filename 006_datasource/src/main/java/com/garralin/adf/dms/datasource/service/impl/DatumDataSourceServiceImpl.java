/*
 * Creates, updates and deletes datum (file) databases by turning request DTOs into generic
 * DataSourceDTOs for DataSourceService. A datum database's connection details live in its url as a
 * JSON-serialized DatumDatabaseUrlDTO holding a geodatabase key and file storage keys. Updates
 * read the stored record, parse that JSON, change it and write it back. Deletion is refused while
 * the database still lists datasets.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseUrlDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseCreateDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseEditDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDataSourceService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文件数据库管理
 */
@Service
public class DatumDataSourceServiceImpl implements DatumDataSourceService {

    private static final Logger log = LoggerFactory.getLogger(DatumDataSourceServiceImpl.class);

    @Resource
    private DataSourceService dataSourceService;

    @Override
    public String createDatumDatabase(DatumDatabaseCreateDTO datumDatabaseCreateDTO) {
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        dataSourceDTO.setName(datumDatabaseCreateDTO.getName());
        dataSourceDTO.setDataStoreType(datumDatabaseCreateDTO.getDataStoreType() == null ? DataStoreTypeEnum.DatumDatabase.getValue() : datumDatabaseCreateDTO.getDataStoreType());
        dataSourceDTO.setDataSourceType(DataSourceTypeEnum.DatumDatabase.getValue());
        DatumDatabaseUrlDTO urlDTO = new DatumDatabaseUrlDTO();
        urlDTO.setGeoDatabaseKey(datumDatabaseCreateDTO.getGeoDatabaseKey());
        urlDTO.setFileStorageKeys(datumDatabaseCreateDTO.getFileStorageKeys());
        dataSourceDTO.setUrl(JSON.toJSONString(urlDTO));
        dataSourceDTO.setCategory(datumDatabaseCreateDTO.getCategory());
        return dataSourceService.addDataSource(dataSourceDTO);
    }

    @Override
    public void updateDatumDatabase(DatumDatabaseEditDTO datumDatabaseEditDTO) {
        DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO) dataSourceService.getDataSourceDetail(datumDatabaseEditDTO.getKey());
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        dataSourceDTO.setKey(datumDatabaseDTO.getKey());
        dataSourceDTO.setDataStoreType(datumDatabaseDTO.getDataStoreType());
        dataSourceDTO.setDataSourceType(datumDatabaseDTO.getDataSourceType());
        if (datumDatabaseEditDTO.getName() != null) {
            dataSourceDTO.setName(datumDatabaseEditDTO.getName());
        } else {
            dataSourceDTO.setName(datumDatabaseDTO.getName());
        }
        DatumDatabaseUrlDTO urlDTO = JSON.parseObject(datumDatabaseDTO.getUrl(), DatumDatabaseUrlDTO.class);
        if (datumDatabaseEditDTO.getFileStorageKeys() != null) {
            urlDTO.setFileStorageKeys(datumDatabaseEditDTO.getFileStorageKeys());
        }
        dataSourceDTO.setUrl(JSON.toJSONString(urlDTO));
        dataSourceService.updateDataSource(dataSourceDTO);
    }

    @Override
    public void deleteDatumDatabase(String key, Boolean deleteBizInfo) {
        List<SimpleDatasetDTO> datasets = dataSourceService.listDatasets(key);
        if (datasets != null && datasets.size() > 0) {
            throw new RuntimeException("该文件数据库下存在数据集，不能删除！");
        }
        dataSourceService.deleteDataSource(key, deleteBizInfo);
    }
}
