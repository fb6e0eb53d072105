package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.MoveCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.StartLocationEditDTO;
import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogAddDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogComplexCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogDatasetsCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogNodeCopyDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogComplexEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogDatasetEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogEmptyDataNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogFolderEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogTimingNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.LayerNodeListEditDTO;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 管理图件节点服务
 */
public interface AppCatalogNodeManageSerivce {

    /**
     * 服务目录添加
     *
     * @param appCatalogAddDTO
     */
    void addFromResCatalog(AppCatalogAddDTO appCatalogAddDTO);

    /**
     * 创建文件夹节点
     *
     * @param folderCreateDTO
     * @return
     */
    String addFolderNode(AppCatalogFolderCreateDTO folderCreateDTO);

    /**
     * 编辑文件夹节点
     *
     * @param folderEditDTO
     */
    void editFolderNode(AppCatalogFolderEditDTO folderEditDTO);

    /**
     * 创建复合图层
     *
     * @param complexCreateDTO
     * @return
     */
    String addCompositeNode(AppCatalogComplexCreateDTO complexCreateDTO);

    /**
     * 编辑复合图层
     *
     * @param complexEditDTO
     */
    void editCompositeNode(AppCatalogComplexEditDTO complexEditDTO);

    /**
     * 创建数据集节点
     *
     * @param datasetsCreateDTO
     * @return
     */
    List<String> addDatasetNodes(AppCatalogDatasetsCreateDTO datasetsCreateDTO);

    /**
     * 编辑数据集节点
     *
     * @param geoDatasetNode
     */
    void editGeoDatasetNode(AppCatalogDatasetEditDTO geoDatasetNode);

    /**
     * 设为默认定时调用图层
     *
     * @param nodeId
     */
    void setDefaultTimingNode(String nodeId);

    /**
     * 复制目录节点
     *
     * @param copyDTO
     */
    void copyAppCatalogNode(AppCatalogNodeCopyDTO copyDTO);

    /**
     * 复制图件目录
     *
     * @param catalogId
     */
    void copyAppCatalog(String catalogId);

    /**
     * 移动图件目录中的节点
     *
     * @param moveCatalogNodeDTO
     */
    void moveCatalogNode(MoveCatalogNodeDTO moveCatalogNodeDTO);

    /**
     * 删除文件夹或图层节点
     *
     * @param nodeIds 节点id，多个以逗号分隔
     */
    void deleteCatalogNode(String nodeIds);

    /**
     * 编辑目录起始点位
     *
     * @param catalogStartPositionEditDTO
     */
    void editStartPosition(StartLocationEditDTO catalogStartPositionEditDTO);

    /**
     * 获取排序后的图层节点列表
     *
     * @param appCatalogId 目录id
     * @param keyword 关键词
     * @return
     */
    List<AppCatalogNodeDTO> getSortLayerNodeList(String appCatalogId, String keyword);

    /**
     * 排序并获取图层列表
     *
     * @param catalogId
     * @return
     */
    List<AppCatalogNodeDTO> sortLayerNodeList(String catalogId);

    /**
     * 修改图层树结构
     *
     * @param layerNodeListEditDTO
     */
    void updateLayerNodeList(LayerNodeListEditDTO layerNodeListEditDTO);

    /**
     * 获取制图服务矢量图层 符号信息
     *
     * @param nodeId
     * @return
     */
    VectorRenderStyleDTO getVectorRenderStyle(String nodeId);

    /**
     * 选择矢量渲染符号样式
     *
     * @param nodeId
     * @param styleId
     */
    void chooseVectorRenderStyle(String nodeId, String styleId);

    /**
     * 编辑空数据节点
     *
     * @param emptyDataNodeEditDTO
     */
    void editEmptyDataNode(AppCatalogEmptyDataNodeEditDTO emptyDataNodeEditDTO);

    /**
     * 编辑时序节点的子节点：按数组替换子节点、顺序和默认节点
     *
     * @param timingNodeEditDTO
     */
    void editTimingChildNode(AppCatalogTimingNodeEditDTO timingNodeEditDTO);

    /**
     * 导出应用目录节点清单
     *
     * @param catalogId
     */
    void exportAppCatalogTree(String catalogId, HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取节点图表配置（图表场景地址）
     *
     * @param nodeId
     * @return
     */
    String getChartConfiguration(String nodeId);

    /**
     * 修改节点图表配置
     *
     * @param nodeId
     * @param chartUrl      图表场景地址，多个地址逗号分隔
     * @param autoloadChart 是否自动加载图表
     */
    void updateChartConfiguration(String nodeId, String chartUrl, Boolean autoloadChart);
}
