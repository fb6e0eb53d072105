package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseCreateDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseEditDTO;

/**
 * <p> 文件名称: DatumDataSourceService.java</p>
 * <p> 文件描述: 专题图数据源服务</p>
 */
public interface DatumDataSourceService {

    /**
     * 创建专题图数据库元数据
     *
     * @param createDTO
     */
    String createDatumDatabase(DatumDatabaseCreateDTO createDTO);

    /**
     * 编辑专题图数据库元数据
     *
     * @param editDTO
     */
    void updateDatumDatabase(DatumDatabaseEditDTO editDTO);

    /**
     * 删除专题图数据库元数据
     *
     * @param datumDatabaseId
     * @param deleteBizInfo 是否删除业务信息
     */
    void deleteDatumDatabase(String datumDatabaseId, Boolean deleteBizInfo);

}
