package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.entity.DsDatasetRelation;

import java.util.List;
import java.util.Map;

/**
 * <p> 文件名称: DatasetRelationService.java</p>
 * <p> 文件描述: 数据集关联信息服务</p>
 */
public interface DatasetRelationService {

    /**
     * 获取全部关联信息
     *
     * @return
     */
    List<DsDatasetRelation> getAll();

    /**
     * 获取数据集关联信息
     *
     * @param datasetId
     * @return
     */
    List<DsDatasetRelation> getDatasetRelations(String datasetId);


    /**
     * 获取数据集关联信息
     *
     * @param datasetId
     * @return
     */
    List<DsDatasetRelation> getDatasetRelations(String datasetId, String relationType);


    /**
     * 新增关联
     *
     * @param relation
     */
    boolean addRelation(DsDatasetRelation relation);


    /**
     * 新增批量关联
     *
     * @param list
     * @return
     */
    boolean batchAddRelation(List<DsDatasetRelation> list);


    /**
     * 删除关联
     *
     * @param datasetId 数据集ID
     */
    boolean deleteDatasetRelation(String datasetId);

    /**
     * 获取关联信息中包含的数据集详细
     * @param datasetId
     * @return
     */
    Map<String, DatasetDTO> getRelateDatasetDetail(String datasetId);
}
