/*
 * Declares persistence operations for DmFileProperty records, which use a String primary key, with
 * extra lookups by name, by integer type and for all rows.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmFileProperty;

import java.util.List;

public interface DmFilePropertyDao {
    int deleteByPrimaryKey(String id);

    int insert(DmFileProperty record);

    int insertSelective(DmFileProperty record);

    DmFileProperty selectByPrimaryKey(String id);

    DmFileProperty selectByName(String name);

    List<DmFileProperty> selectAll();

    List<DmFileProperty> selectByType(Integer type);

    int updateByPrimaryKeySelective(DmFileProperty record);

    int updateByPrimaryKey(DmFileProperty record);
}
