/*
 * Declares MyBatis persistence operations for DmFileModel records, keyed by a Long id, plus batch
 * insert and lookups by keyword, by name or by a list of ids.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmFileModel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DmFileModelDao {
    int deleteByPrimaryKey(Long id);

    int insert(DmFileModel record);

    int insertSelective(DmFileModel record);

    DmFileModel selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(DmFileModel record);

    int updateByPrimaryKey(DmFileModel record);

    int batchInsert(@Param("list") List<DmFileModel> list);

    List<DmFileModel> queryByKeyword(@Param("keyword") String keyword);

    DmFileModel queryByName(@Param("name") String name);
    
    List<DmFileModel> queryByIds(@Param("list") List<Long> ids);
}
