package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsDatasetMeta;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for dataset metadata, keyed by a String id. Selective methods skip null fields,
 * the others write them. updateDataPhase and updateDetail return void, so a caller cannot tell
 * from them whether the id matched a row. selectByIdpPrefix and deleteByIdPrefix match by id
 * prefix and can touch many datasets at once.
 */
public interface DsDatasetMetaDao {

    /**
     * 根据id删除数据集
     * @param id
     * @return
     */
    int deleteByPrimaryKey(String id);

    /**
     * 新增数据集: 包含空值
     * @param datasetMetaVModel
     * @return
     */
    int insert(DsDatasetMeta datasetMetaVModel);

    /**
     * 新增数据集: 忽略空值
     * @param datasetMetaVModel
     * @return
     */
    int insertSelective(DsDatasetMeta datasetMetaVModel);

    /**
     * 根据id查询数据集
     * @param id
     * @return
     */
    DsDatasetMeta selectByPrimaryKey(String id);

    /**
     * 更新数据集: 忽略空值
     * @param datasetMetaVModel
     * @return
     */
    int updateByPrimaryKeySelective(DsDatasetMeta datasetMetaVModel);

    /**
     * 更新数据集: 包含空值
     * @param datasetMetaVModel
     * @return
     */
    int updateByPrimaryKey(DsDatasetMeta datasetMetaVModel);

    /**
     * 存在数据集id
     * @param id
     * @return
     */
    public Integer existDataset(String id);

    /**
     * 查询有渲染信息的数据集id
     * @param dsKey
     * @return
     */
    public List<String> selectHasRenderIds(@Param("dsKey") String dsKey);

    /**
     * 更新dataPhase
     * @param id
     * @param dataPhase
     */
    public void updateDataPhase(@Param("id") String id, @Param("dataPhase") String dataPhase);

    /**
     * 更新详情信息
     * @param id
     * @param detail
     */
    public void updateDetail(@Param("id") String id, @Param("detail") String detail);


    /**
     * 根据datasetID的前缀查询数据集
     * @param idPrefix
     * @return
     */
    List<DsDatasetMeta> selectByIdpPrefix(String idPrefix);

    /**
     * 根据datasetID的前缀删除数据集
     * @param idPrefix
     * @return
     */
    int deleteByIdPrefix(String idPrefix);
}
