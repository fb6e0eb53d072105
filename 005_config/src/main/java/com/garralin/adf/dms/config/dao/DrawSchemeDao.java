package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmDrawScheme;

import java.util.List;

/**
 * Data access for CmDrawScheme records, each identified by a String primary key.
 */
public interface DrawSchemeDao {

    int deleteByPrimaryKey(String id);

    int insert(CmDrawScheme record);

    int insertSelective(CmDrawScheme record);

    CmDrawScheme selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(CmDrawScheme record);

    int updateByPrimaryKey(CmDrawScheme record);

    List<CmDrawScheme> selectAll();
}
