/*
 * MyBatis mapper for chart report rows. The @Param names are the ones the mapper XML binds.
 * ChartReportServiceImpl uses queryMaxOrder to append new rows, and updateOrderAndPid to renumber
 * siblings after a move.
 */
package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartReport;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartReportDao {
    int insert(ChartReport record);

    ChartReport selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ChartReport record);

    int deleteByIdList(@Param("list") List<String> ids);

    List<ChartReport> selectAll();

    List<ChartReport> selectByName(@Param("name") String name, @Param("isClass") Boolean isClass, @Param("pid") String pid);

    /**
     * The service treats a null result as no siblings and gives the new row order 1.
     */
    Integer queryMaxOrder(@Param("pid") String pid);

    int updateOrderAndPid(@Param("id") String id, @Param("order") Integer order, @Param("pid") String pid);
}
