/*
 * Wraps the datum data-source service for model databases. Create and update copy selected request
 * fields into datum DTOs, and delete passes through unchanged. The class-level @Transactional with
 * rollbackFor Exception makes Spring roll back on checked exceptions as well as runtime ones.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseCreateDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseEditDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatabaseCreateDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatabaseEditDTO;
import com.garralin.adf.dms.datasource.service.DatumDataSourceService;
import com.garralin.adf.dms.datasource.service.ModelDataSourceService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 模型数据服务实现
 **/
@Service
@Transactional(rollbackFor = Exception.class)
public class ModelDataSourceServiceImpl implements ModelDataSourceService {
    private static final Logger log = LoggerFactory.getLogger(ModelDataSourceServiceImpl.class);

    @Resource
    private DatumDataSourceService datumDataSourceService;

    /**
     * Marks the store type as ModelDatabase and copies name, geodatabase key, file storage keys
     * and category. Returns the key produced by createDatumDatabase.
     */
    @Override
    public String createModelDatabase(ModelDatabaseCreateDTO modelDatabaseCreateDTO) {
        DatumDatabaseCreateDTO dto =new DatumDatabaseCreateDTO();
        dto.setName(modelDatabaseCreateDTO.getName());
        dto.setDataStoreType(DataStoreTypeEnum.ModelDatabase.getValue());
        dto.setGeoDatabaseKey(modelDatabaseCreateDTO.getGeoDatabaseKey());
        dto.setFileStorageKeys(modelDatabaseCreateDTO.getFileStorageKeys());
        dto.setCategory(modelDatabaseCreateDTO.getCategory());
        return datumDataSourceService.createDatumDatabase(dto);
    }

    /**
     * Only key, name and file storage keys are forwarded. The store type, geodatabase key and
     * category are not part of an edit.
     */
    @Override
    public void updateModelDatabase(ModelDatabaseEditDTO modelDatabaseEditDTO) {
        DatumDatabaseEditDTO dto =new DatumDatabaseEditDTO();
        dto.setKey(modelDatabaseEditDTO.getKey());
        dto.setName(modelDatabaseEditDTO.getName());
        dto.setFileStorageKeys(modelDatabaseEditDTO.getFileStorageKeys());
        datumDataSourceService.updateDatumDatabase(dto);
    }

    /**
     * deleteBizInfo is forwarded as given, including null.
     */
    @Override
    public void deleteModelDatabase(String key, Boolean deleteBizInfo) {
        datumDataSourceService.deleteDatumDatabase(key, deleteBizInfo);
    }
}
