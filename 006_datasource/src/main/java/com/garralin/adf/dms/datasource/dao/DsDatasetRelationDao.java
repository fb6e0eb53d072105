package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsDatasetRelation;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for dataset relations. There are no primary-key methods here, and relations are
 * removed by dataset id, source id or target id. batchInsert binds its list as list.
 * selectByRelation binds relationType under the name relation, so the mapped statement reads it by
 * that name.
 */
public interface DsDatasetRelationDao {

    /**
     * 新增关系: 包含空值
     * @param datasetRelationVModel
     * @return
     */
    int insert(DsDatasetRelation datasetRelationVModel);

    /**
     * 新增关系: 忽略空值
     * @param datasetRelationVModel
     * @return
     */
    int insertSelective(DsDatasetRelation datasetRelationVModel);

    /**
     * 批量新增
     * @param list
     * @return
     */
    int batchInsert(@Param("list") List<DsDatasetRelation> list);

    /**
     * 根据矢量数据集Id，删除关系
     * @param datasetId
     * @return
     */
    int deleteByDatasetId(String datasetId);

    /**
     * 根据源数据集id，删除关系
     * @param datasetId
     * @return
     */
    int deleteBySourceDatasetId(String datasetId);

    /**
     * 根据目标数据集id，删除关系
     * @param datasetId
     * @return
     */
    int deleteByTargetDatasetId(String datasetId);

    /**
     * 查询所有关系
     * @return
     */
    List<DsDatasetRelation> selectAll();

    /**
     * 根据矢量数据集id查询所属关系
     * @param datasetId
     * @return
     */
    List<DsDatasetRelation> selectByDatasetId(String datasetId);

    /**
     * 查询
     * @param datasetId
     * @param relationType
     * @return
     */
    List<DsDatasetRelation> selectByRelation(@Param("datasetId") String datasetId,
                                             @Param("relation") String relationType);
}
