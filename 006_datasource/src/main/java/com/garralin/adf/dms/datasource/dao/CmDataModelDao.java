/*
 * Provides data access for CmDataModel records: single-row writes and reads by Long key, plus a
 * batch insert and lookups by keyword, exact name or a list of ids. The @Param names are the names
 * the SQL statements use.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.CmDataModel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>Title: CmDataModelDao</p>
 * <p>Description: 模型数据dao </p>
 */
public interface CmDataModelDao {

    int insert(CmDataModel model);

    int insertSelective(CmDataModel model);

    int deleteByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(CmDataModel model);

    int updateByPrimaryKey(CmDataModel model);

    CmDataModel selectByPrimaryKey(Long id);

    int batchInsert(@Param("list") List<CmDataModel> list);

    List<CmDataModel> queryByKeyword(@Param("keyword") String keyword);

    /**
     * Returns one model, not a list. MyBatis raises an error if several rows match the name.
     */
    CmDataModel queryByName(@Param("name") String name);

    List<CmDataModel> queryByIds(@Param("list") List<Long> list);

}
