package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.MoveCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.create.ResCatalogDatasetCreateDTO;
import com.garralin.adf.dms.catalog.dto.res.create.ResCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResCatalogEmptyDataNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResCatalogFolderEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeMetaDataEditDTO;
import com.garralin.adf.dms.catalog.dto.res.export.ResCatalogMetaListExportDTO;
import com.garralin.adf.dms.catalog.entity.ResCatalogNode;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.gis.basic.PageList;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务目录节点服务
 */
public interface ResCatalogNodeService {

    /**
     * 查询目录树
     *
     * @param rootId 搜索的起始节点ID
     * @param keyword 关键字
     * @param datasetTypes 数据集类型
     * @param onlyFolder 是否只返回文件夹节点
     * @param searchMetaData 是否同时按元数据搜索
     * @return
     */
    ResCatalogNodeDTO getCatalogTree(String rootId, String keyword, String datasetTypes, Boolean onlyFolder, Boolean searchMetaData);

    /**
     * 查询图件模块目录挂载的服务
     *
     * @param rootId 搜索的起始节点ID
     * @param page
     * @param rows
     * @param keyword
     * @param datasetTypes 数据集类型
     * @param searchMetaData 是否同时按元数据搜索
     * @return
     */
    PageList<ResCatalogNodeDTO> searchCatalogDataNode(String rootId, Integer page, Integer rows, String keyword, String datasetTypes, Boolean searchMetaData);

    /**
     * 获取服务目录节点详情
     *
     * @param nodeId
     * @return
     */
    ResCatalogNodeDTO getNodeDetail(String nodeId);

    /**
     * 查询服务目录对象集合
     *
     * @param nodeIds
     * @return
     */
    Map<String, ResCatalogNodeDTO> getNodeDetails(List<String> nodeIds);

    /**
     * 添加服务目录文件夹节点
     *
     * @param folderCreateDTO
     * @return
     */
    String addFolderNode(ResCatalogFolderCreateDTO folderCreateDTO);

    /**
     * 修改服务目录文件夹节点
     *
     * @param folderEditDTO
     */
    void editFolderNode(ResCatalogFolderEditDTO folderEditDTO);

    /**
     * 添加服务目录数据节点
     *
     * @param geoDatasetCreateDTO
     * @return
     */
    List<String> addDatasetNode(ResCatalogDatasetCreateDTO geoDatasetCreateDTO);

    /**
     * 修改服务目录数据集节点
     *
     * @param geoDatasetNode
     */
    void editGeoDatasetNode(ResDatasetNodeEditDTO geoDatasetNode);

    /**
     * 删除服务目录文件夹或数据节点
     *
     * @param nodeIds 节点id，多个以逗号分隔
     */
    void deleteCatalogNode(String nodeIds);

    /**
     * 移动服务目录中的节点
     *
     * @param moveCatalogNodeDTO
     */
    void moveCatalogNode(MoveCatalogNodeDTO moveCatalogNodeDTO);

    /**
     * 获取制图服务矢量图层 符号信息
     * @param nodeId
     * @return
     */
    VectorRenderStyleDTO getVectorRenderStyle(String nodeId);

    /**
     * 选择矢量渲染符号样式
     * @param nodeId
     * @param styleId
     */
    void chooseVectorRenderStyle(String nodeId, String styleId);

    /**
     * 获取单个图层节点的渲染信息
     *
     * @param nodeId
     * @return
     */
    DatasetRenderDTO getNodeRender(String nodeId);

    /**
     * 查询所有节点
     *
     * @return
     */
    List<ResCatalogNode> selectAll();

    /**
     * 通过nodeid查询节点
     *
     * @param nodeId
     * @return
     */
    ResCatalogNode selectByNodeId(String nodeId);

    /**
     * Returns the nodes for the given IDs as a list of DTOs. getNodeDetails takes the same kind of
     * input but returns a map instead.
     */
    List<ResCatalogNodeDTO> getNodeList(List<String> nodeIds);

    /**
     * 根据fatherId查询所有节点
     *
     * @param fatherId
     * @return
     */
    List<ResCatalogNode> selectByFatherId(String fatherId);

    /**
     * 修改数据集节点元数据信息
     *
     * @param resDatasetNodeMetaDataEditDTO
     */
    void editDatasetNodeMetaData(ResDatasetNodeMetaDataEditDTO resDatasetNodeMetaDataEditDTO);

    /**
     * 文档资源目录导出数据集列表信息
     *
     * @param exportDTO
     */
    void exportResCatalogMetaList(ResCatalogMetaListExportDTO exportDTO, HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取节点功能应用配置
     *
     * @param nodeId
     * @return
     */
    String getCatalogNodeFunctionConfig(String nodeId);

    /**
     * 修改节点功能应用配置
     *
     * @param nodeId
     * @param funcConfig 配置（json）
     */
    void editCatalogNodeFunctionConfig(String nodeId, String funcConfig);

    /**
     * 保存空虚拟数据节点（不关联数据集的数据节点）
     *
     * @param emptyDataNodeDTO
     * @return 节点标识
     */
    String saveEmptyDataNode(ResCatalogEmptyDataNodeEditDTO emptyDataNodeDTO);

    /**
     * 检查数据集是否被资源目录节点使用
     *
     * @param datasetId
     * @return
     */
    Boolean checkDatasetUsed(String datasetId);
}
