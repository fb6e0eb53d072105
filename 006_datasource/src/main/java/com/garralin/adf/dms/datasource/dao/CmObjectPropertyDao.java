package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.config.entity.DmFileProperty;

import java.util.List;

/**
 * Primary keys here are String, unlike the Long ids of the other mappers.
 */
public interface CmObjectPropertyDao {

    int insert(DmFileProperty record);

    int insertSelective(DmFileProperty record);

    int deleteByPrimaryKey(String id);

    DmFileProperty selectByPrimaryKey(String id);

    /**
     * Returns one row only; duplicate names make MyBatis throw.
     */
    DmFileProperty selectByName(String name);

    List<DmFileProperty> selectAll();

    List<DmFileProperty> selectByType(Integer type);

    int updateByPrimaryKeySelective(DmFileProperty record);

    int updateByPrimaryKey(DmFileProperty record);

}
