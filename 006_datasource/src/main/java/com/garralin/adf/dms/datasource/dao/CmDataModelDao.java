package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.config.entity.DmFileModel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>Title: CmDataModelDao</p>
 * <p>Description: 模型数据dao </p>
 */
public interface CmDataModelDao {

    int insert(DmFileModel model);

    int insertSelective(DmFileModel model);

    int deleteByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(DmFileModel model);

    int updateByPrimaryKey(DmFileModel model);

    DmFileModel selectByPrimaryKey(Long id);

    /**
     * The list is bound under the name "list", which the mapping statement must use.
     */
    int batchInsert(@Param("list") List<DmFileModel> list);

    List<DmFileModel> queryByKeyword(@Param("keyword") String keyword);

    /**
     * Returns one model only; if several rows match the name, MyBatis throws instead of picking
     * one.
     */
    DmFileModel queryByName(@Param("name") String name);

    List<DmFileModel> queryByIds(@Param("list") List<Long> list);

}
