/*
 * MyBatis mapper for file properties, with primary-key operations and lookups by name, by type or
 * in full.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.DmFileProperty;

import java.util.List;

public interface DmFilePropertyDao {

    int deleteByPrimaryKey(String id);

    int insert(DmFileProperty record);

    int insertSelective(DmFileProperty record);

    DmFileProperty selectByPrimaryKey(String id);

    /**
     * Expects at most one row per name, because MyBatis throws if the query returns several.
     */
    DmFileProperty selectByName(String name);

    List<DmFileProperty> selectAll();

    List<DmFileProperty> selectByType(Integer type);

    int updateByPrimaryKeySelective(DmFileProperty record);

    int updateByPrimaryKey(DmFileProperty record);
}
