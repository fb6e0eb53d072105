/*
 * MyBatis mapper for tile records keyed by a String id. It supports single and batch inserts, plus
 * lookups by name and by tile type codes.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsTile;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DsTileDao {
    int deleteByPrimaryKey(String id);

    int insert(DsTile record);

    int insertSelective(DsTile record);

    DsTile selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(DsTile record);

    int updateByPrimaryKey(DsTile record);

    int batchInsert(@Param("list") List<DsTile> list);

    List<DsTile> selectAll();

    DsTile selectByName(String name);

    List<DsTile> selectByType(@Param("tileTypes") List<Integer> tileTypes, @Param("keyword") String keyword, @Param("category") String category);
}
