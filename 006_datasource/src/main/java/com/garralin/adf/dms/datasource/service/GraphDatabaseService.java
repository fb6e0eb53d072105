package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.graph.DatabaseQueryResultDTO;
import com.garralin.adf.dms.datasource.dto.graph.GraphDatabaseDetailDTO;

/**
 * The graph database is always addressed through a full DataSourceDTO, never by an id. getDetail
 * has a form without withDetail. queryRelations takes no keyword, unlike queryLabels.
 */
public interface GraphDatabaseService {

    /**
     * 测试图数据库连接
     */
    boolean testConnect(DataSourceDTO dataSource);

    /**
     * 获取图数据库详情
     */
    GraphDatabaseDetailDTO getDetail(DataSourceDTO dataSource);

    /**
     * 获取图数据库详情
     */
    GraphDatabaseDetailDTO getDetail(DataSourceDTO dataSource, Boolean withLabelAliasName);

    /**
     * 获取标签属性
     * @param dataSource 数据源
     * @param label 标签
     * @param top 前n个
     * @param keyword 关键字
     * @return
     */
    DatabaseQueryResultDTO queryLabels(DataSourceDTO dataSource, String label, Integer top, String keyword);

    /**
     * 获取标签下的关系属性
     * @param dataSource
     * @param label
     * @param top
     * @return
     */
    DatabaseQueryResultDTO queryRelations(DataSourceDTO dataSource, String label, Integer top);
}
