/*
 * MyBatis mapper for color schemes, with primary-key operations, lookup by name and a full
 * listing.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmColorScheme;

import java.util.List;

public interface CmColorSchemeDao {
    int deleteByPrimaryKey(String id);

    int insert(CmColorScheme record);

    int insertSelective(CmColorScheme record);

    CmColorScheme selectByPrimaryKey(String id);

    /**
     * Returns a list, so callers must handle zero matching schemes or several.
     */
    List<CmColorScheme> selectByName(String name);

    List<CmColorScheme> selectAll();

    int updateByPrimaryKeySelective(CmColorScheme record);

    int updateByPrimaryKey(CmColorScheme record);
}
