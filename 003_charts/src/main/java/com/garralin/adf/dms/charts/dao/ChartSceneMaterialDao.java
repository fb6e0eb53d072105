/*
 * MyBatis mapper for scene material rows, content included. Rows can be removed for one owner or
 * for a list of owners in one call.
 */
package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartSceneMaterial;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartSceneMaterialDao {
    int insertSelective(ChartSceneMaterial record);

    ChartSceneMaterial selectByPrimaryKey(String id);

    int deleteByOwner(@Param("ownerId") String ownerId);

    int deleteByOwnerIds(@Param("list") List<String> ownerIds);
}
