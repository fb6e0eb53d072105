/*
 * Provides data access for CmObjectProperty records keyed by a String id. Besides insert, update
 * and delete, it looks records up by exact name, by Integer type, or returns all rows.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.CmObjectProperty;

import java.util.List;

public interface CmObjectPropertyDao {

    int insert(CmObjectProperty record);

    int insertSelective(CmObjectProperty record);

    int deleteByPrimaryKey(String id);

    CmObjectProperty selectByPrimaryKey(String id);

    CmObjectProperty selectByName(String name);

    List<CmObjectProperty> selectAll();

    List<CmObjectProperty> selectByType(Integer type);

    int updateByPrimaryKeySelective(CmObjectProperty record);

    int updateByPrimaryKey(CmObjectProperty record);

}
