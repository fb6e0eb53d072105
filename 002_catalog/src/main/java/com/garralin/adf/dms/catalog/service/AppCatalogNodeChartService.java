package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeChartSceneDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeStatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;

import java.util.List;

/**
 * 图件数据节点关联图表服务
 */
public interface AppCatalogNodeChartService {

    /**
     * 查询节点关联的图表
     *
     * @param nodeId
     * @return
     */
    List<ChartSceneDTO> listNodeChartScene(String nodeId);

    /**
     * 查询存在图表关联的节点
     *
     * @param catalogId 目录id
     * @return
     */
    List<String> getHasChartSceneNodeIds(String catalogId);

    /**
     * 判断节点是否存在图表
     *
     * @param nodeId
     * @return
     */
    boolean isNodeHasChartScene(String nodeId);

    /**
     * 添加节点图表关联
     *
     * @param nodeChartSceneDTO
     * @return
     */
    String addNodeChartScene(AppCatalogNodeChartSceneDTO nodeChartSceneDTO);

    /**
     * 查询图件节点，关联的统计专题
     *
     * @param nodeId
     * @return
     */
    List<StatIndicatorDTO> listNodeStatIndicator(String nodeId);

    /**
     * 添加节点图表关联
     *
     * @param nodeStatIndicatorDTO
     * @return
     */
    String addNodeStatIndicator(AppCatalogNodeStatIndicatorDTO nodeStatIndicatorDTO);
}
