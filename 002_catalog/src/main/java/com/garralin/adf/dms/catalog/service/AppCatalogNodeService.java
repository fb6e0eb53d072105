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
     * @param datasetTypes 数据集类型
     * @param onlyLayerNode 只返回图层节点
     * @param showCompositeChild 返回组合子节点
     * @param withLevelOnePic 是否返回第一层节点的图片
     * @return
     */
    AppCatalogNodeDTO getCatalogTree(String catalogId, String nodeId, String keyword, String datasetTypes, Boolean onlyLayerNode, Boolean showCompositeChild, Boolean withLevelOnePic);

    /**
     * 查询目录树列表
     *
     * @return
     * @param returnResCatalog 是否返回数据目录树
     */
    List<AppCatalogNodeDTO> getCatalogTreeList(boolean returnResCatalog);

    /**
     * 查询目录树第一层
     * @param catalogId
     * @param keyword 关键词
     * @return
     */
    AppCatalogNodeDTO getCatalogTreeLevelOne(String catalogId, String keyword);

    /**
     * 获取图纸的所有图层节点
     *
     * @param appCatalogId 目录id
     * @param keyword
     */
    List<AppCatalogNodeDTO> getLayerNodeList(String appCatalogId, String keyword);

    /**
     * 获取图纸
     * @param appCatalogId 目录id
     * @param pNodeId 父节点id
     * @param keyword 关键词
     * @return
     */
    List<AppCatalogNodeDTO> getLayerNodeList(String appCatalogId, String pNodeId, String keyword);

    /**
     * 获取所有子节点
     * @param appCatalogId 应用目录id
     * @param nodeIdList
     * @return
     */
    List<String> getSubNodeIdList(String appCatalogId, List<String> nodeIdList);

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
     * @param keyword 关键词
     * @return
     */
    AppCatalogNodeDTO getFavoriteNodeTree(String catalogId,String keyword);


}
