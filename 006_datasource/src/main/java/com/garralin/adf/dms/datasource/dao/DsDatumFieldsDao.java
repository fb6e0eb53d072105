package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsDatumField;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for the field rows of a dataset. Rows are keyed by a Long id but are usually
 * handled per datasetId. deleteByDatasetId removes every field of one dataset in one statement.
 * batchInsert binds its list as list. Selective methods skip null fields, the others write them.
 */
public interface DsDatumFieldsDao {

    /**
     * 删除
     * @param id
     * @return
     */
    int deleteByPrimaryKey(Long id);

    /**
     * 根据datasetId删除
     * @param datasetId
     * @return
     */
    int deleteByDatasetId(String datasetId);

    /**
     * 新增：包含空值
     * @param metaDatasetFlieldsVModel
     * @return
     */
    int insert(DsDatumField metaDatasetFlieldsVModel);

    /**
     * 批量新增
     * @param fieldsVModelList
     * @return
     */
    int batchInsert(@Param("list") List<DsDatumField> fieldsVModelList);

    /**
     * 新增：忽略空值
     * @param metaDatasetFlieldsVModel
     * @return
     */
    int insertSelective(DsDatumField metaDatasetFlieldsVModel);

    /**
     * 根据id查询
     * @param id
     * @return
     */
    DsDatumField selectByPrimaryKey(Long id);

    /**
     * 根据datasetId查询所属的字段信息
     * @param datasetId
     * @return
     */
    List<DsDatumField> selectByDatasetId(String datasetId);

    /**
     * 根据datasetId查询所属的用户字段信息
     * @param datasetId
     * @return
     */
    List<DsDatumField> selectUserFields(String datasetId);

    /**
     * 更新：忽略空值
     * @param metaDatasetFlieldsVModel
     * @return
     */
    int updateByPrimaryKeySelective(DsDatumField metaDatasetFlieldsVModel);

    /**
     * 更新：包含空值
     * @param metaDatasetFlieldsVModel
     * @return
     */
    int updateByPrimaryKey(DsDatumField metaDatasetFlieldsVModel);
}
