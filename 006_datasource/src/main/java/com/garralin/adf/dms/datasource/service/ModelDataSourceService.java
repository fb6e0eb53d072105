package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.model.create.ModelDatabaseCreateDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatabaseEditDTO;

/**
 * @Description 模型数据相关Service
 */
public interface ModelDataSourceService {

    /**
     *  添加模型数据库数据源
     */
    String createModelDatabase(ModelDatabaseCreateDTO createDTO);

    /**
     * 编辑模型数据库数据源
     */
    void updateModelDatabase(ModelDatabaseEditDTO editDTO);

    /**
     * 删除模型数据库数据源
     */
    void deleteModelDatabase(String datasourceId, Boolean deleteBizInfo);
}
