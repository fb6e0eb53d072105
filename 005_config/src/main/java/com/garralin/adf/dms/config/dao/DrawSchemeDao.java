/*
 * Declares the persistence operations for DrawScheme records keyed by a String id: insert, fetch
 * one or all, update, and delete by that id.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.DrawScheme;

import java.util.List;

public interface DrawSchemeDao {

    int deleteByPrimaryKey(String id);

    int insert(DrawScheme record);

    int insertSelective(DrawScheme record);

    DrawScheme selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(DrawScheme record);

    int updateByPrimaryKey(DrawScheme record);

    List<DrawScheme> selectAll();
}
