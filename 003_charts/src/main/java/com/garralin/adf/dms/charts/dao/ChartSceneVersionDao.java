/*
 * MyBatis mapper contract for scene version records: single-row operations, a batchInsert bound to
 * the list parameter, and a lookup of all versions for one sceneId.
 */
package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartSceneVersion;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartSceneVersionDao {
    int deleteByPrimaryKey(String id);

    int insert(ChartSceneVersion record);

    int insertSelective(ChartSceneVersion record);

    ChartSceneVersion selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ChartSceneVersion record);

    int updateByPrimaryKey(ChartSceneVersion record);

    int batchInsert(@Param("list") List<ChartSceneVersion> list);

    List<ChartSceneVersion> selectBySceneId(String sceneId);
}
