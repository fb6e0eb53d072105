package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;

/**
 * <p> 文件名称: DatumDatabaseEditService.java</p>
 * <p> 文件描述: 数据编辑服务</p>
 */
public interface DatumDatabaseEditService {

    /**
     * 更新地理数据
     *
     * @param editDTO
     * @return
     */
    boolean updateData(GeoDataEditDTO editDTO);

    /**
     * 删除地理数据
     * @param datasetId
     * @param id
     * @param updateRenderIndex 是否更新渲染索引
     * @return
     */
    boolean deleteData(String datasetId, String id, Boolean updateRenderIndex);

    /**
     * 按条件批量更新数据
     * @param updateDTO
     * @return
     */
    long batchUpdateDataByFilter(DataBatchUpdateDTO updateDTO);

    /**
     * 按条件批量删除数据
     * @param deleteDTO
     * @return
     */
    long deleteDataByFilter(DataBatchDeleteDTO deleteDTO);
}
