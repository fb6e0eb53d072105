/*
 * Declares the MyBatis mapper for rows linking application catalog nodes to charts: single and
 * batch inserts, and reads that return plain string lists for a node or for a whole catalog.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.AppCatalogNodeChart;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppCatalogNodeChartDao {
    int insert(AppCatalogNodeChart record);

    int insertSelective(AppCatalogNodeChart record);

    /**
     * Binds the whole list under the name "list" so the mapper statement can iterate over it in a
     * single call.
     */
    int batchInsert(@Param("list") List<AppCatalogNodeChart> list);


    List<String> selectByNodeId(String nodeId);

    List<String> selectNodeIdsByCatalogId(String catalogId);
}
