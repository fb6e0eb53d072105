package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import java.util.List;

/**
 * 图件树相关服务
 */
public interface AppCatalogNodeService {

    /**
     * 查询目录树
     * @param catalogId
     * @param nodeId
     * @param keyword
     * @param authority 授权项code
     * @param hasGeo 是否需要空间配置信息
     * @param hasCurve 是否需到空间配置曲线信息
     * @param hasBindResInfo 是否需要绑定的服务目录节点信息
     * @return
     */
    AppCatalogNodeDTO getCatalogTree(String catalogId, String nodeId, String keyword, String authority, Boolean hasGeo, Boolean hasCurve, Boolean hasBindResInfo);

    /**
     * 查询目录树列表
     *
     * @return
     * @param hasGeo
     */
    List<AppCatalogNodeDTO> getCatalogTreeList(boolean hasGeo);

    /**
     * 查询目录树第一层
     * @param catalogId
     * @param authority
     * @return
     */
    AppCatalogNodeDTO getCatalogTreeLevelOne(String catalogId, String authority);

    /**
     * 获取图纸的所有图层节点
     *
     * @param nodeId
     * @param keyword
     */
    List<AppCatalogNodeDTO> getLayerNodeList(String nodeId, String keyword);

    /**
     * 获取图纸
     * @param nodeId
     * @param keyword
     * @param zoomAuthority
     * @return
     */
    List<AppCatalogNodeDTO> getLayerNodeList(String nodeId, String keyword, String zoomAuthority);

    /**
     * 获取所有子节点
     * @param nodeId
     * @param nodeIdList
     * @return
     */
    List<String> getSubNodeIdList(String nodeId, List<String> nodeIdList);

    /**
     * 获取目录节点详情
     *
     * @param nodeId
     * @return
     */
    AppCatalogNodeDTO getNodeDetail(String nodeId);

    /**
     * 获取单个图层节点的渲染信息
     *
     * @param nodeId
     * @return
     */
    DatasetRenderDTO getNodeRender(String nodeId);

    /**
     * 根据文件夹节点获取其在地图等地方显示的图标
     *
     * @param nodeId
     * @return
     */
    String getFolderImg(String nodeId);

    /**
     * 根据id查询图纸节点信息
     *
     * @param nodeId 图纸节点id
     * @return 节点对象
     */
    AppCatalogNode selectByNodeId(String nodeId);

    /**
     * 查询用户收藏的图件树信息
     *
     * @param catalogId
     * @param authority
     * @return
     */
    AppCatalogNodeDTO getFavoriteNodeTree(String catalogId,String authority);


}
