/*
 * MyBatis mapper contract for chart scenes, shaped like the indicator mapper but adding selective
 * insert and update variants. Unlike that mapper, selectByType filters on a list of integer codes
 * rather than a user and a flag.
 */
package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartScene;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartSceneDao {
    int deleteByPrimaryKey(String id);

    int insert(ChartScene record);

    int insertSelective(ChartScene record);

    ChartScene selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ChartScene record);

    int updateByPrimaryKey(ChartScene record);

    /**
     * A null userId returns the scenes of every user.
     */
    List<ChartScene> selectAll(@Param("userId") String userId);

    List<ChartScene> selectByType(@Param("types") List<Integer> types);

    List<ChartScene> selectByName(@Param("userId") String userId, @Param("name") String name, @Param("isClass") Boolean isClass, @Param("pid") String pid);

    List<ChartScene> selectByIds(@Param("ids") List<String> ids);

    List<ChartScene> selectByPid(@Param("userId") String userId, @Param("pid") String pid);

    Integer queryMaxOrder(@Param("userId") String userId, @Param("pid") String pid);

    int updateOrderByPrimaryKey(@Param("id") String id, @Param("order") Integer order);

    /**
     * Sets order and pid in one statement, so a scene can be moved under another parent without a
     * separate order update.
     */
    int updateOrderAndPid(@Param("id") String id, @Param("order") Integer order, @Param("pid") String pid);

    int deleteByIdList(@Param("list") List<String> ids);
}
