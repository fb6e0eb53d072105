/*
 * Declares the MyBatis mapper for rows linking application catalog nodes to indicators: single and
 * batch inserts, and a read of the string values linked to one node.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.AppCatalogNodeIndicator;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppCatalogNodeIndicatorDao {

    int insert(AppCatalogNodeIndicator record);

    int insertSelective(AppCatalogNodeIndicator record);

    int batchInsert(@Param("list") List<AppCatalogNodeIndicator> list);


    List<String> selectByNodeId(String nodeId);
}
