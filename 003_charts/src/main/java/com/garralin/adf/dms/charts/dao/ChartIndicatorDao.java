package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartIndicator;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartIndicatorDao {
    int deleteByPrimaryKey(String id);

    int insert(ChartIndicator record);

    ChartIndicator selectByPrimaryKey(String id);

    int updateByPrimaryKey(ChartIndicator record);

    List<ChartIndicator> selectAll();

    List<ChartIndicator> selectByType(@Param("onlyClass") Boolean onlyClass);

    List<ChartIndicator> selectByName(@Param("name") String name, @Param("isClass") Boolean isClass, @Param("pid") String pid);

    List<ChartIndicator> selectByIds(@Param("ids") List<String> ids);

    List<ChartIndicator> selectByPid(@Param("pid") String pid);

    Integer queryMaxOrder(@Param("pid") String pid);

    int updateOrderByPrimaryKey(@Param("id") String id, @Param("order") Integer order);

    int updateEnableByPrimaryKey(@Param("id") String id, @Param("enable") Integer enable);

    /**
     * Bound as "list", not "ids" as in selectByIds. The SQL must use this exact name.
     */
    int deleteByIdList(@Param("list") List<String> ids);
    
    List<ChartIndicator> selectSchedules();
}
