/*
 * MyBatis mapper contract for chart indicators, in which each method binds to a mapped statement
 * whose placeholders take the @Param names. Write methods return counts of affected rows, and most
 * reads, along with queryMaxOrder, are scoped by a userId and often by a parent id pid.
 */
package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartIndicator;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartIndicatorDao {
    int deleteByPrimaryKey(String id);

    int insert(ChartIndicator record);

    ChartIndicator selectByPrimaryKey(String id);

    int updateByPrimaryKey(ChartIndicator record);

    /**
     * A null userId returns the indicators of every user.
     */
    List<ChartIndicator> selectAll(@Param("userId") String userId);

    List<ChartIndicator> selectByType(@Param("userId") String userId, @Param("onlyClass") Boolean onlyClass);

    List<ChartIndicator> selectByName(@Param("userId") String userId, @Param("name") String name, @Param("isClass") Boolean isClass, @Param("pid") String pid);

    List<ChartIndicator> selectByIds(@Param("ids") List<String> ids);

    List<ChartIndicator> selectByPid(@Param("userId") String userId, @Param("pid") String pid);

    /**
     * Returns a boxed Integer, so a caller that derives the next order from it must allow for
     * null.
     */
    Integer queryMaxOrder(@Param("userId") String userId, @Param("pid") String pid);

    int updateOrderByPrimaryKey(@Param("id") String id, @Param("order") Integer order);

    int updateEnableByPrimaryKey(@Param("id") String id, @Param("enable") Integer enable);

    int deleteByIdList(@Param("list") List<String> ids);
    
    List<ChartIndicator> selectSchedules();
}
