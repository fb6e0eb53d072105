/*
 * Assembles the application catalog views behind AppCatalogNodeService: full trees, one-level
 * trees, flat layer lists, favorite trees, and per-node detail and render settings. Nodes are
 * loaded flat from AppCatalogNodeDao, or for resource-catalog ids from ResCatalogNodeService, and
 * converted by CatalogNodeHelper. They are linked into a tree by fatherId and turned into typed
 * DTOs by the light transferToDto or the heavier transferToDtoDetail. setChildren attaches
 * children by node type, and completeLayerCount then walks the finished tree to fill layer counts,
 * so it must run after children are attached. When injected, an AppCatalogNodeWrapper
 * post-processes each DTO returned by the two converters.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.catalog.component.AppCatalogRightHelper;
import com.garralin.adf.dms.catalog.component.CatalogFavoriteNodeHelper;
import com.garralin.adf.dms.catalog.component.CatalogNodeHelper;
import com.garralin.adf.dms.catalog.constant.AppCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.dto.CatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.StartLocationDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCompositeNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppGeoDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppServiceDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppTimingNodeDTO;
import com.garralin.adf.dms.catalog.dto.display.AggregationSetting;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.entity.CatalogFavoriteNode;
import com.garralin.adf.dms.catalog.entity.ResCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeChartService;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeWrapper;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.catalog.util.DataNodeRenderUtil;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.ServiceFormatEnum;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.gis.geosrv.ServiceType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring singleton whose only state is the injected collaborators plus the optional wrapper, so
 * calls share no per-request data.
 */
@Service
public class AppCatalogNodeServiceImpl implements AppCatalogNodeService {
    private final static Logger log = LoggerFactory.getLogger(AppCatalogNodeServiceImpl.class);

    /**
     * Source of application node rows: whole-catalog loads, single nodes, children by father id
     * and the stored default child of a timing node.
     */
    @Resource
    private AppCatalogNodeDao appCatalogNodeDao;

    /**
     * Supplies resource-catalog nodes, their details, renders and trees; application data nodes
     * point into it through resNodeId.
     */
    @Resource
    private ResCatalogNodeService resCatalogNodeService;

    /**
     * Used for the catalog name on a root tree and for the catalog list in getCatalogTreeList.
     */
    @Resource
    private AppCatalogService appCatalogService;

    /**
     * Used only in transferToDtoDetail to load the dataset that a composite node references.
     */
    @Resource
    private DataSourceService dataSourceService;

    /**
     * Used by transferToDto to read render and phase from datum-dataset metadata.
     */
    @Resource
    private DatumDatabaseService datumDatabaseService;

    /**
     * Decides which ids are root or resource-catalog ids, strips resource ids, and converts
     * resource nodes and trees into application types.
     */
    @Resource
    private CatalogNodeHelper catalogNodeHelper;

    /**
     * Narrows a loaded node list to what the current user may see; only getCatalogTree applies it.
     */
    @Resource
    private AppCatalogRightHelper rightHelper;

    /**
     * Marks, reads and lists favorite nodes for both trees and details.
     */
    @Resource
    private CatalogFavoriteNodeHelper catalogFavoriteNodeHelper;

    /**
     * Answers which nodes have chart scenes, either as one id list per catalog or per node.
     */
    @Resource
    private AppCatalogNodeChartService appCatalogNodeChartService;

    /**
     * Stays null unless a wrapper bean exists; every direct call below checks for null, while the
     * helper conversions receive it as is.
     */
    private AppCatalogNodeWrapper appCatalogNodeWrapper = null;

    /**
     * With required=false Spring skips this setter when no wrapper bean is defined, so the service
     * still starts and the field stays null.
     */
    @Autowired(required = false)
    public void initAppCatalogNodeWrapper(AppCatalogNodeWrapper appCatalogNodeWrapper) {
        this.appCatalogNodeWrapper = appCatalogNodeWrapper;
    }

    /**
     * 获取某一应用目录的目录树
     *
     * @param appCatalogId      应用目录ID
     * @param rootId            搜索的起始节点ID
     * @param keyword           关键字
     * @param datasetTypes      数据集类型
     * @param onlyLayerNode     只返回图层节点
     * @param showCompositeChild 返回组合子节点
     * @return 应用目录树
     */
    @Override
    public AppCatalogNodeDTO getCatalogTree(String appCatalogId, String rootId, String keyword, String datasetTypes, Boolean onlyLayerNode, Boolean showCompositeChild, Boolean withLevelOnePic) {
        // The catalog id "-10000" is routed to the resource-catalog tree; keyword and dataset
        // types pass through, while onlyLayerNode, showCompositeChild and withLevelOnePic are not
        // used on that path. appCatalogId must not be null.
        if (appCatalogId.equals("-10000")) {
            return getResCatalogTree(rootId, keyword, datasetTypes);
        }

        AppCatalogNodeDTO result = new AppCatalogNodeDTO();
        AppCatalogNode appCatalogNode = null;
        // For the root a synthetic folder named after the catalog with id "-1" is built, and
        // top-level nodes are then found by matching that id against their fatherId; otherwise the
        // stored node becomes the subtree root.
        if (catalogNodeHelper.isRootNode(rootId)) {
            final AppCatalogDTO appCatalog = appCatalogService.getAppCatalogDetail(appCatalogId);
            Assert.notNull(appCatalog, "应用目录不存在！");
            result.setNodeName(appCatalog.getName());
            result.setNodeId("-1");
            result.setNodeType(AppCatalogNodeTypeEnum.FolderNode.getValue());
            result.setAppCatalogId(appCatalogId);
        } else {
            appCatalogNode = appCatalogNodeDao.selectByPrimaryKey(rootId);
            Assert.notNull(appCatalogNode, "目录节点不存在！");
            result = transferToDto(appCatalogNode, withLevelOnePic);
        }
        // The whole catalog is loaded once and the tree is built in memory; the rights filter runs
        // before favorites, search and tree building, so hidden nodes cannot appear or be counted.
        List<AppCatalogNode> allAppCatalogNodes = appCatalogNodeDao.selectByCatalogId(appCatalogId);
        allAppCatalogNodes = rightHelper.filterNodesByCurrentUser(allAppCatalogNodes);

        //设置收藏项
        catalogFavoriteNodeHelper.setFavorite(allAppCatalogNodes);

        //过滤该节点下节点
        if (null == appCatalogNode || allAppCatalogNodes.contains(appCatalogNode)) {
            // Entered for a root request or when the requested subtree root survived the rights
            // filter (contains uses AppCatalogNode equality); a filtered-out root falls to the
            // exception below.
            List<AppCatalogNode> availableNodes = new ArrayList<>(allAppCatalogNodes);
            // Without a keyword or dataset types the whole filtered list is used, so onlyLayerNode
            // takes effect only together with one of these filters.
            if (StringUtil.isNotEmpty(keyword) || StringUtil.isNotEmpty(datasetTypes)) {
                availableNodes = searchAppCatalogNodes(allAppCatalogNodes, keyword, datasetTypes, onlyLayerNode);
            }

            //查询有专题图的节点
            final List<String> hasChartSceneNodeIds = appCatalogNodeChartService.getHasChartSceneNodeIds(appCatalogId);

            // Chart-scene ids were fetched once above, so each DTO in the recursion needs only a
            // list lookup instead of a service call.
            final List<AppCatalogNodeDTO> children = findChildren(result.getNodeId(), availableNodes, hasChartSceneNodeIds, showCompositeChild, withLevelOnePic);
            setChildren(result, children, showCompositeChild);
        } else {
            throw new RuntimeException("目录节点不存在！");
        }
        // Must follow the attachment of all children, because folder counts are sums over the
        // finished subtree.
        completeLayerCount(result);
        return result;
    }

    /**
     * 获取目录树列表
     *
     * @param returnResCatalog 是否返回数据目录树
     * @return 目录树列表
     */
    @Override
    public List<AppCatalogNodeDTO> getCatalogTreeList(final boolean returnResCatalog) {
        // Builds one full root tree per application catalog, optionally preceded by the
        // resource-catalog tree; each tree reloads its catalog's nodes, so cost grows with the
        // number of catalogs.
        final List<AppCatalogDTO> catalogList = appCatalogService.getAppCatalogList(null, false);
        final List<AppCatalogNodeDTO> catalogTreeList = new ArrayList<>();
        if (returnResCatalog) {
            catalogTreeList.add(getResCatalogTree(null, null, null));
        }
        for (AppCatalogDTO catalog : catalogList) {
            final String id = catalog.getId();
            // Unfiltered root tree with timing and composite children folded into their parents
            // and first-level pictures omitted.
            final AppCatalogNodeDTO result = getCatalogTree(id, "-1", null, null, false, false, false);
            catalogTreeList.add(result);
        }
        return catalogTreeList;
    }

    /**
     * 获得一层树形图
     *
     * @param appCatalogId 目录id
     * @param keyword      关键词
     * @return 树形结果
     */
    @Override
    public AppCatalogNodeDTO getCatalogTreeLevelOne(String appCatalogId, String keyword) {
        // Asks for first-level pictures, then clears the grandchildren. The keyword search still
        // covers the whole catalog, so a top folder kept only because a deep descendant matched
        // shows up here with an empty child list; its layer count was computed before clearing and
        // still reflects the full subtree.
        final AppCatalogNodeDTO catalogTree = getCatalogTree(appCatalogId, "-1", keyword, null, false, false, true);
        if (catalogTree.getChildren() != null) {
            for (AppCatalogNodeDTO item : catalogTree.getChildren()) {
                item.setChildren(new ArrayList<>());
            }
        }
        return catalogTree;
    }

    /**
     * 获取目录下的所有图层节点
     *
     * @param appCatalogId 目录id
     * @return 图层节点列表
     */
    @Override
    public List<AppCatalogNodeDTO> getLayerNodeList(String appCatalogId, String keyword) {
        // Passing no parent means the whole catalog, starting from its root group.
        return getLayerNodeList(appCatalogId, null, keyword);
    }

    /**
     * 获取目录下的所有图层节点
     *
     * @param appCatalogId 目录id
     * @param pNodeId      父节点id
     * @param keyword      关键词
     * @return 图层节点列表
     */
    @Override
    public List<AppCatalogNodeDTO> getLayerNodeList(String appCatalogId, String pNodeId, String keyword) {
        // Remains null in the root case, which makes getAllDataNode start at the "-1" group.
        AppCatalogNode pNode = null;

        List<AppCatalogNode> allAppCatalogNodes;
        // A blank or root parent id lists the whole catalog, so appCatalogId is then required;
        // "-10000" again selects the resource catalog, whose nodes are converted to AppCatalogNode
        // so one grouping routine serves both sources.
        if(StringUtil.isEmptyOrWhiteSpace(pNodeId) || catalogNodeHelper.isRootNode(pNodeId)){
            if(StringUtil.isEmptyOrWhiteSpace(appCatalogId)){
                throw new RuntimeException( "未设置目录id" );
            }
            if(appCatalogId.equals("-10000")){
                final List<ResCatalogNode> allReNodes = resCatalogNodeService.selectAll();
                allAppCatalogNodes = ListUtil.convertAll(allReNodes, catalogNodeHelper::convertResCatalogNode);
            }else{
                allAppCatalogNodes = appCatalogNodeDao.selectByCatalogId(appCatalogId);
            }
        }
        else {
            // For a resource parent every resource node is loaded, since its layers may lie at any
            // depth; the parent itself is looked up under the id returned by getResNodeId.
            if (catalogNodeHelper.isResCatalogNode( pNodeId )) {
                final ResCatalogNode pResNode = resCatalogNodeService.selectByNodeId( catalogNodeHelper.getResNodeId( pNodeId ) );
                if (pResNode == null) {
                    log.error( pNodeId );
                    throw new RuntimeException( "父节点不存在" );
                }
                pNode = catalogNodeHelper.convertResCatalogNode( pResNode );

                final List<ResCatalogNode> allReNodes = resCatalogNodeService.selectAll();
                allAppCatalogNodes = ListUtil.convertAll( allReNodes, catalogNodeHelper::convertResCatalogNode );
            } else {
                // For an application parent the catalog to scan is taken from the parent row, so
                // appCatalogId is not used on this path.
                pNode = appCatalogNodeDao.selectByPrimaryKey( pNodeId );
                if (pNode == null) {
                    log.error( pNodeId );
                    throw new RuntimeException( "父节点不存在" );
                }
                allAppCatalogNodes = appCatalogNodeDao.selectByCatalogId( pNode.getAppCatalogId() );
            }
        }

        // Groups nodes by parent, putting a null or empty fatherId under "-1" so parentless nodes
        // share the key that getAllDataNode uses when no parent is given.
        final Map<String, List<AppCatalogNode>> nodeGroups = allAppCatalogNodes.stream().collect(Collectors.groupingBy(n->{
            String fatherId = n.getFatherId();
            if(StringUtil.isEmpty(fatherId))
                fatherId = "-1";
            return fatherId;
        }));
        // Flattens every non-folder node below the parent at any depth into one list.
        List<AppCatalogNodeDTO> result = getAllDataNode(pNode, nodeGroups );

        // The keyword is trimmed and matched case-insensitively against the flattened layers only;
        // folders cannot match because they were never added to the list.
        if (!StringUtil.isEmptyOrWhiteSpace(keyword)) {
            final String nameKeyword = keyword.trim().toLowerCase();
            //根据关键字过滤
            result = result.stream().filter(n -> n.getNodeName().toLowerCase().contains(nameKeyword)).collect(Collectors.toList());
        }

        // Ascending by getLayerOrder; List.sort is stable, so equal keys keep tree order. Example:
        // orders 3, null, 1 give keys 3, 0, 1 and the order null, 1, 3.
        result.sort( Comparator.comparingInt( this::getLayerOrder ) );

        return result;
    }

    /**
     * Depth-first walk from pNode (null meaning the "-1" group): folders are descended into and
     * left out, every other node becomes a DTO. Timing and composite nodes get their direct
     * children attached and are not descended further, so those children never appear as separate
     * entries. Example: a folder holding dataset D and composite C with children c1 and c2 yields
     * [D, C{c1, c2}].
     */
    private List<AppCatalogNodeDTO> getAllDataNode(final AppCatalogNode pNode, final Map<String, List<AppCatalogNode>> allAppCatalogNodes) {
        final List<AppCatalogNodeDTO> layerNodes = new ArrayList<>();
        final List<AppCatalogNode> subNodes = allAppCatalogNodes.get(pNode==null?"-1":pNode.getId() );
        if (subNodes == null) {
            return layerNodes;
        }
        for (AppCatalogNode node : subNodes) {
            final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(node.getNodeType());
            if (nodeType == AppCatalogNodeTypeEnum.FolderNode) {
                layerNodes.addAll(getAllDataNode(node, allAppCatalogNodes));
            } else {
                AppCatalogNodeDTO nodeDTO = transferToDto(node, false);
                switch (nodeType) {
                    case TimingNode:
                    case CompositeNode:
                        final List<AppCatalogNode> children = allAppCatalogNodes.get(node.getId());
                        final List<AppCatalogNodeDTO> childrenDTO = new ArrayList<>();
                        if (children != null) {
                            for (AppCatalogNode subNode : children) {
                                final AppCatalogNodeDTO item = transferToDto(subNode, false);
                                // Children that convert to anything other than a data-node DTO are
                                // skipped rather than attached.
                                if (!(item instanceof AppCatalogDataNodeDTO)) {
                                    continue;
                                }
                                childrenDTO.add(item);
                            }
                        }
                        // With showCompositeChild false the children go into timingNodes or
                        // compositeChildren, each renamed to "child(parent)".
                        setChildren(nodeDTO, childrenDTO, false);
                        break;
                    default:
                        break;
                }
                layerNodes.add(nodeDTO);
            }
        }
        return layerNodes;
    }

    /**
     * 通过目录节点id列表获取子节点id列表
     *
     * @param appCatalogId 应用目录id
     * @param nodeIds      目录节点id列表
     * @return 子节点id列表
     */
    @Override
    public List<String> getSubNodeIdList(final String appCatalogId, final List<String> nodeIds) {
        // Collects every descendant id below the given nodes within one catalog, each id once,
        // listing a node's direct children before their own descendants.
        final List<AppCatalogNode> allNodes = appCatalogNodeDao.selectByCatalogId(appCatalogId);
        final List<String> result = new ArrayList<>();
        final Map<String, List<AppCatalogNode>> nodeGroups = allNodes.stream().collect( Collectors.groupingBy( AppCatalogNode::getFatherId ));
        final List<String> childIdList = getSubNodeIdList(nodeGroups, nodeIds);

        // Drops repeats that arise when one requested id lies below another, keeping the first
        // occurrence. Example: requesting [A, B] where B is A's child lists B's children twice,
        // once from each pass.
        childIdList.forEach(id -> {
            if (!result.contains(id)) {
                result.add(id);
            }
        });

        return result;
    }

    /**
     * Returns, for each id in turn, its direct children followed by all of their descendants; ids
     * with no children add nothing. Expects fatherId links to form a tree, since each level
     * recurses into the next.
     */
    private List<String> getSubNodeIdList(final Map<String, List<AppCatalogNode>> nodeGroups, final List<String> nodeIds) {
        final List<String> result = new ArrayList<>();
        for (String nodeId : nodeIds) {
            if(!nodeGroups.containsKey( nodeId ))
                continue;
            final List<AppCatalogNode> subNodeList = nodeGroups.get( nodeId );
            final List<String> childIdList = ListUtil.convertAll(subNodeList, AppCatalogNode::getId);
            childIdList.addAll(getSubNodeIdList(nodeGroups, childIdList));
            result.addAll(childIdList);
        }
        return result;
    }

    /**
     * 获取目录节点详细信息
     *
     * @param nodeId 目录节点id
     * @return 目录节点详细信息
     */
    @Override
    public AppCatalogNodeDTO getNodeDetail(String nodeId) {
        // Resource-catalog ids are answered from ResCatalogNodeService and do not touch the
        // application table.
        if (catalogNodeHelper.isResCatalogNode(nodeId)) {
            return getResNodeDetail(nodeId);
        }

        final AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "目录节点不存在！");
        // The favorite flag is put on the entity before conversion because fillNodeProperties
        // copies it from there into the DTO.
        catalogNode.setFavorite(catalogFavoriteNodeHelper.getNodeFavorite(catalogNode.getId()) ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);

        // Every branch goes through transferToDtoDetail, which loads the resource node, render and
        // chart-scene data; timing and composite nodes do this once per child as well.
        final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(catalogNode.getNodeType());
        switch (nodeType) {
            case TimingNode:
                final AppTimingNodeDTO appTimingNodeDTO = (AppTimingNodeDTO) transferToDtoDetail(catalogNode);
                appTimingNodeDTO.setTimingNodes(new ArrayList<>());

                // Children are read fresh from the DAO; unlike getCatalogTree, no rights filter is
                // applied here.
                final List<AppCatalogNode> children = appCatalogNodeDao.selectByFatherId( catalogNode.getAppCatalogId(), catalogNode.getId());
                for (AppCatalogNode subNode : children) {
                    final AppCatalogNodeDTO item = transferToDtoDetail(subNode);
                    if (!(item instanceof AppCatalogDataNodeDTO)) {
                        continue;
                    }
                    appTimingNodeDTO.getTimingNodes().add((AppCatalogDataNodeDTO) item);
                    // A child flagged as default wins, and if several are flagged the last in DAO
                    // order is kept; with none flagged the first child becomes default below, and
                    // a childless timing node gets none.
                    if (ConstantsValue.TRUE_SHORT.equals( subNode.getIsDefault())) {
                        appTimingNodeDTO.setDefaultNodeId(subNode.getId());
                    }
                    ((AppCatalogDataNodeDTO) item).setDisplayName(String.format("%s(%s)", item.getNodeName(), appTimingNodeDTO.getNodeName()));
                }
                if (StringUtil.isEmptyOrWhiteSpace(appTimingNodeDTO.getDefaultNodeId())) {
                    if (children.size() > 0) {
                        appTimingNodeDTO.setDefaultNodeId(children.get(0).getId());
                    }
                }
                return appTimingNodeDTO;
            case CompositeNode:
                // Each composite child takes the composite's layer order (0 when unset), so all of
                // them sort together with their parent.
                final AppCompositeNodeDTO appCatalogNodeDTO = (AppCompositeNodeDTO) transferToDtoDetail(catalogNode);
                appCatalogNodeDTO.setCompositeChildren(new ArrayList<>());
                final List<AppCatalogNode> subNodes = appCatalogNodeDao.selectByFatherId( catalogNode.getAppCatalogId(), catalogNode.getId());
                for (AppCatalogNode subNode : subNodes) {
                    final AppCatalogNodeDTO item = transferToDtoDetail(subNode);
                    if (!(item instanceof AppCatalogDataNodeDTO)) {
                        continue;
                    }
                    ((AppCatalogDataNodeDTO) item).setDisplayName(String.format("%s(%s)", item.getNodeName(), appCatalogNodeDTO.getNodeName()));
                    ((AppCatalogDataNodeDTO) item).setLayerOrder( appCatalogNodeDTO.getLayerOrder() == null ? 0 : appCatalogNodeDTO.getLayerOrder() );
                    appCatalogNodeDTO.getCompositeChildren().add((AppCatalogDataNodeDTO) item);
                }

                // An empty composite phase is inherited from the first data child, the same rule
                // setChildren uses.
                if (StringUtil.isEmptyOrWhiteSpace(appCatalogNodeDTO.getNodePhase())) {
                    if (appCatalogNodeDTO.getCompositeChildren().size() > 0) {
                        final AppCatalogDataNodeDTO child = appCatalogNodeDTO.getCompositeChildren().get(0);
                        appCatalogNodeDTO.setNodePhase(child.getNodePhase());
                    }
                }
                return appCatalogNodeDTO;
            case DatasetNode:
                return transferToDtoDetail(catalogNode);
            case TimingChildNode:
                // A child's display name carries its parent's name in brackets, e.g. child "2020"
                // under "Rainfall" becomes "2020(Rainfall)"; the parent is read by fatherId and is
                // expected to exist.
                final AppCatalogDataNodeDTO timingNodeDTO = (AppCatalogDataNodeDTO) transferToDtoDetail(catalogNode);
                final AppCatalogNode fatherNode = appCatalogNodeDao.selectByPrimaryKey(catalogNode.getFatherId());
                timingNodeDTO.setDisplayName(String.format("%s(%s)", catalogNode.getNodeName(), fatherNode.getNodeName()));
                return timingNodeDTO;
            case CompositeChildNode:
                final AppCatalogDataNodeDTO cNodeDTO = (AppCatalogDataNodeDTO) transferToDtoDetail(catalogNode);
                final AppCatalogNode cFatherNode = appCatalogNodeDao.selectByPrimaryKey(catalogNode.getFatherId());
                cNodeDTO.setDisplayName(String.format("%s(%s)", catalogNode.getNodeName(), cFatherNode.getNodeName()));
                // A composite child also takes its parent's layer order (0 when unset), matching
                // the CompositeNode branch above.
                cNodeDTO.setLayerOrder( cFatherNode.getLayerOrder() == null ? 0 : cFatherNode.getLayerOrder() );
                return cNodeDTO;
            default:
                return transferToDtoDetail(catalogNode);
        }
    }

    /**
     * 获取数据节点渲染配置信息
     *
     * @param nodeId 目录节点id
     * @return 渲染配置信息
     */
    @Override
    public DatasetRenderDTO getNodeRender(String nodeId) {
        // Resource ids return the resource render directly; application data nodes pass the
        // resource node's render together with their own stored render JSON to
        // getAppDataNodeRender; other node types return null.
        if (catalogNodeHelper.isResCatalogNode(nodeId)) {
            String resNodeId = catalogNodeHelper.getResNodeId(nodeId);
            return resCatalogNodeService.getNodeRender(resNodeId);
        }

        final AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "目录节点不存在！");

        final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(catalogNode.getNodeType());
        switch (nodeType) {
            case DatasetNode:
                DatasetRenderDTO nodeRender = null;
                // An empty render column leaves the override null when it is handed to
                // getAppDataNodeRender.
                if (StringUtil.isNotEmpty(catalogNode.getRender())) {
                    nodeRender = JSON.parseObject(catalogNode.getRender(), DatasetRenderDTO.class);
                }
                DatasetRenderDTO resNodeRender = resCatalogNodeService.getNodeRender(catalogNode.getResNodeId());
                return DataNodeRenderUtil.getAppDataNodeRender(resNodeRender, nodeRender);
            case TimingChildNode:
            case CompositeChildNode:
                // Same merge as for dataset nodes; the variables declared in the previous case are
                // reused because all cases of a switch share one scope.
                nodeRender = null;
                if (StringUtil.isNotEmpty(catalogNode.getRender())) {
                    nodeRender = JSON.parseObject(catalogNode.getRender(), DatasetRenderDTO.class);
                }
                resNodeRender = resCatalogNodeService.getNodeRender(catalogNode.getResNodeId());
                return DataNodeRenderUtil.getAppDataNodeRender(resNodeRender, nodeRender);
            default:
                return null;
        }
    }

    /**
     * 获取目录树文件夹图片
     *
     * @param nodeId 目录节点id
     * @return 目录树文件夹图片
     */
    @Override
    public String getFolderImg(String nodeId) {
        // The picture is stored as bytes and returned as a UTF-8 string; a missing picture gives
        // an empty string rather than null.
        final AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "目录节点不存在！");
        if (catalogNode.getPicture() == null) {
            return "";
        }
        try {
            // Expects getPicture to hold a byte array; any failure here, including a failed cast,
            // is rethrown as a RuntimeException with the cause attached.
            return new String((byte[]) catalogNode.getPicture(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("获取图片失败！", e);
        }
    }

    /**
     * 通过nodeId获取应用目录节点
     *
     * @param nodeId 节点id
     * @return 目录节点信息
     */
    @Override
    public AppCatalogNode selectByNodeId(String nodeId) {
        // Resource nodes are converted to AppCatalogNode so callers always get one type; a missing
        // resource node reaches the converter as null.
        if (catalogNodeHelper.isResCatalogNode(nodeId)) {
            String resNodeId = catalogNodeHelper.getResNodeId(nodeId);
            final ResCatalogNode resNode = resCatalogNodeService.selectByNodeId(resNodeId);
            return catalogNodeHelper.convertResCatalogNode( resNode );
        }
        return appCatalogNodeDao.selectByPrimaryKey(nodeId);
    }

    /**
     * 获取目录收藏树
     *
     * @param appCatalogId 目录id
     * @param keyword 关键词
     * @return 目录节点树
     */
    @Override
    public AppCatalogNodeDTO getFavoriteNodeTree(String appCatalogId, String keyword) {
        // Builds a virtual root folder from the favorite list, where each entry is either a
        // favorite-only folder (type 0) or a reference to a catalog node; parent and order come
        // from the favorite entries, not from the catalog tree.
        List<CatalogFavoriteNode> favoriteNodeList = catalogFavoriteNodeHelper.getAllFavoriteNode(appCatalogId);

        AppCatalogNodeDTO result = new AppCatalogNodeDTO();
        result.setNodeName("收藏");
        result.setNodeId("-1");
        result.setNodeType(AppCatalogNodeTypeEnum.FolderNode.getValue());

        // With no favorites the bare root is returned before completeLayerCount runs.
        if (null == favoriteNodeList || 0 == favoriteNodeList.size()) {
            return result;
        }
        List<String> resNodeIdList = new ArrayList<>();
        List<String> appNodeIdList = new ArrayList<>();
        // Order and parent are keyed by node id so that DTOs built later can be placed by looking
        // up their own node id; a node listed twice keeps the last entry's values.
        Map<String, Integer> orderMap = new HashMap<>(0);
        Map<String, String> pidMap = new HashMap<>(0);
        List<AppCatalogNodeDTO> folderNodeList = new ArrayList<>();
        for (CatalogFavoriteNode favoriteNode : favoriteNodeList) {
            orderMap.put(favoriteNode.getNodeId(), favoriteNode.getOrder());
            pidMap.put(favoriteNode.getNodeId(), favoriteNode.getPid());
            // Type 0 entries exist only in the favorite list and become plain folder DTOs carrying
            // the favorite's name, order and parent.
            if (0 == favoriteNode.getType()) {
                AppCatalogNodeDTO folderNode = new AppCatalogNodeDTO();
                folderNode.setNodeId(favoriteNode.getNodeId());
                folderNode.setNodeName(favoriteNode.getName());
                folderNode.setNodeType(AppCatalogNodeTypeEnum.FolderNode.getValue());
                folderNode.setOrder(favoriteNode.getOrder());
                folderNode.setFatherId(favoriteNode.getPid());
                folderNodeList.add(folderNode);
            } else {
                // References are split by origin so each source is fetched with one batched query.
                if (catalogNodeHelper.isResCatalogNode(favoriteNode.getNodeId())) {
                    String resNodeId = catalogNodeHelper.getResNodeId(favoriteNode.getNodeId());
                    resNodeIdList.add(resNodeId);
                } else {
                    appNodeIdList.add(favoriteNode.getNodeId());
                }
            }
        }

        List<AppCatalogNodeDTO> allFavoriteNodes = new ArrayList<>(folderNodeList);

        if (resNodeIdList.size() > 0) {
            List<ResCatalogNodeDTO> resNodeList = resCatalogNodeService.getNodeList(resNodeIdList);
            allFavoriteNodes.addAll(ListUtil.convertAll(resNodeList, f -> {
                // Order and parent are looked up by the converted DTO's node id, which must equal
                // the favorite's node id for the lookups to find anything.
                final AppCatalogNodeDTO dto = catalogNodeHelper.convertResCatalogDTO(f, this.appCatalogNodeWrapper);
                if (dto instanceof AppCatalogDataNodeDTO) {
                    ((AppCatalogDataNodeDTO) dto).setFavorite(true);
                }
                dto.setOrder(orderMap.get(dto.getNodeId()));
                dto.setFatherId(pidMap.get(dto.getNodeId()));
                return dto;
            }));
        }

        if (appNodeIdList.size() > 0) {
            List<AppCatalogNode> appNodeList = appCatalogNodeDao.selectByIds(appNodeIdList);

            // Children of favorited nodes are loaded in one batch and grouped by fatherId, so
            // favorited timing and composite nodes still show their members although those members
            // are not favorites themselves.
            List<AppCatalogNode> childrenNodeList = appCatalogNodeDao.selectByFatherIds(appNodeIdList);
            List<AppCatalogNodeDTO> allChildren = ListUtil.convertAll( childrenNodeList, item -> transferToDto(item, false) );
            if ( allChildren == null ) {
                allChildren = new ArrayList<>();
            }

            final Map<String, List<AppCatalogNodeDTO>> childrenGroup = allChildren.stream().collect(Collectors.groupingBy(CatalogNodeDTO::getFatherId));

            allFavoriteNodes.addAll(ListUtil.convertAll(appNodeList, f -> {
                final AppCatalogNodeDTO dto = transferToDto(f, false);
                if (dto instanceof AppCatalogDataNodeDTO) {
                    ((AppCatalogDataNodeDTO) dto).setFavorite(true);
                } else if (dto instanceof AppTimingNodeDTO) {
                    ((AppTimingNodeDTO) dto).setFavorite(true);
                } else if (dto instanceof AppCompositeNodeDTO) {
                    ((AppCompositeNodeDTO) dto).setFavorite(true);
                }

                final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(dto.getNodeType());
                switch (nodeType){
                    case TimingNode:
                    case CompositeNode:
                        List<AppCatalogNodeDTO> children = new ArrayList<>();
                        if (childrenGroup.containsKey(f.getId())) {
                            children = childrenGroup.get(f.getId());
                            // Members are sorted in place by their catalog order before being
                            // attached.
                            children.sort(Comparator.comparing(CatalogNodeDTO::getOrder));
                        }
                        setChildren(dto, children, false);
                        break;
                }

                dto.setOrder(orderMap.get(dto.getNodeId()));
                dto.setFatherId(pidMap.get(dto.getNodeId()));

                return dto;
            }));
        }

        // Groups every favorite DTO by its favorite parent id; entries whose parent is "-1" become
        // top level.
        final Map<String, List<AppCatalogNodeDTO>> pidGroup = allFavoriteNodes.stream().collect(Collectors.groupingBy(CatalogNodeDTO::getFatherId));
        result.setChildren(completeFavoriteChildren(pidGroup, "-1", keyword));
        completeLayerCount(result);
        return result;
    }

    /**
     * Builds the favorite subtree under pid recursively. A node is kept when there is no keyword,
     * its name contains the keyword ignoring case, or some descendant was kept, so matches keep
     * their ancestor folders. Example: keyword "road" keeps folder "Maps" only because its child
     * "Roads" matches.
     */
    private List<AppCatalogNodeDTO> completeFavoriteChildren(final Map<String, List<AppCatalogNodeDTO>> pidGroup, final String pid, final String keyword) {
        List<AppCatalogNodeDTO> result = new ArrayList<>();
        final List<AppCatalogNodeDTO> children = pidGroup.get(pid);
        if ( children == null ) {
            return result;
        }
        for (AppCatalogNodeDTO node : children) {
            List<AppCatalogNodeDTO> sub = completeFavoriteChildren(pidGroup, node.getNodeId(), keyword);
            if (StringUtil.isEmpty(keyword) || node.getNodeName().toLowerCase().contains(keyword.toLowerCase()) || sub.size() > 0) {
                node.setChildren(sub);
                result.add(node);
            }
        }
        // Ascending by favorite order via subtraction, so both orders must be non-null.
        result.sort((o1, o2) -> o1.getOrder() - o2.getOrder());
        return result;
    }

    /**
     * 通过关键字与定向搜索获取应用目录下所有节点
     *
     * @param keyword       节点关键字
     * @param datasetTypes  数据集类型
     * @param onlyLayerNode 只显示图层节点
     * @return 所有搜索的节点
     */
    private List<AppCatalogNode> searchAppCatalogNodes(final List<AppCatalogNode> allAppCatalogNodes, String keyword, String datasetTypes, Boolean onlyLayerNode) {
        // Keyword matching here is case-sensitive, unlike the search in getLayerNodeList.
        List<AppCatalogNode> appCatalogs = new ArrayList<>(allAppCatalogNodes);

        //根据关键字过滤
        if (StringUtil.isNotEmpty(keyword)) {
            appCatalogs = appCatalogs.stream().filter(node -> node.getNodeName().contains(keyword)).collect(Collectors.toList());
        }

        //根据数据集类型过滤
        if (StringUtil.isNotEmpty(datasetTypes)) {
            // datasetTypes is a comma-separated list, e.g. "1,3", with each part parsed by
            // Integer.valueOf and matched against the node's dataset type.
            final List<Integer> datasetTypeList = StringUtil.split(datasetTypes, ",", Integer::valueOf);
            appCatalogs = ListUtil.findAll(appCatalogs, node -> datasetTypeList.contains(node.getDatasetType()));
        }

        // Layer-only search keeps dataset, composite and timing nodes; folders and timing or
        // composite children drop out unless added back below.
        if (onlyLayerNode) {
            final List<Integer> layerTypeList = new ArrayList<>();
            layerTypeList.add(AppCatalogNodeTypeEnum.DatasetNode.getValue());
            layerTypeList.add(AppCatalogNodeTypeEnum.CompositeNode.getValue());
            layerTypeList.add(AppCatalogNodeTypeEnum.TimingNode.getValue());
            appCatalogs = appCatalogs.stream().filter(node -> layerTypeList.contains(node.getNodeType())).collect(Collectors.toList());
        }

        List<AppCatalogNode> availableNodes = new ArrayList<>(appCatalogs);

        // Every ancestor of each match is added so that findChildren can reach the match from the
        // root; each step scans the full list, so a match at depth d costs d scans.
        for (AppCatalogNode node : appCatalogs) {
            Optional<AppCatalogNode> fatherNodeOption = allAppCatalogNodes.stream().filter(item -> item.getId().equals(node.getFatherId())).findFirst();
            while (fatherNodeOption.isPresent()) {
                AppCatalogNode fatherNode = fatherNodeOption.get();
                if (!availableNodes.contains(fatherNode)) {
                    availableNodes.add(fatherNode);
                }
                fatherNodeOption = allAppCatalogNodes.stream().filter(item -> item.getId().equals(fatherNode.getFatherId())).findFirst();
            }
            // Timing and composite matches bring all their direct children back, since the layer
            // filter removed them but setChildren needs them to fill the member lists.
            if (onlyLayerNode) {
                final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(node.getNodeType());
                if (nodeType == AppCatalogNodeTypeEnum.TimingNode || nodeType == AppCatalogNodeTypeEnum.CompositeNode) {
                    final List<AppCatalogNode> children = allAppCatalogNodes.stream().filter(item -> item.getFatherId().equals(node.getId())).collect(Collectors.toList());
                    for (AppCatalogNode child : children) {
                        if (!availableNodes.contains(child)) {
                            availableNodes.add(child);
                        }
                    }
                }
            }
        }
        return availableNodes;
    }

    /**
     * 实体对象转换为返回对象
     *
     * @param catalogNode 应用目录节点对象
     * @return 目录树节点
     */
    private AppCatalogNodeDTO transferToDto(final AppCatalogNode catalogNode, Boolean withLevelOnePic) {
        // Picks the DTO subclass by node type and fills it from the entity without the extra
        // lookups of transferToDtoDetail; only datum-dataset data nodes make a service call.
        AppCatalogNodeDTO result;

        final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(catalogNode.getNodeType());
        switch (nodeType) {
            case TimingNode:
                result = new AppTimingNodeDTO();
                fillNodeProperties(catalogNode, result, withLevelOnePic);
                break;
            case CompositeNode:
                result = new AppCompositeNodeDTO();
                fillNodeProperties(catalogNode, result, withLevelOnePic);
                break;
            case DatasetNode:
            case TimingChildNode:
            case CompositeChildNode:
                result = new AppCatalogDataNodeDTO();
                fillNodeProperties(catalogNode, result, withLevelOnePic);
                // For datum datasets the metadata replaces hasRender and nodePhase set by
                // fillNodeProperties; missing metadata gives false and null.
                if (catalogNode.getDatasetType() == DatasetTypeEnum.DatumDataset.getValue()) {
                    final DatasetMetaDTO datasetMeta = datumDatabaseService.getDatumDatasetMeta(catalogNode.getDatasetId());
                    ((AppCatalogDataNodeDTO) result).setHasRender(datasetMeta!=null&&datasetMeta.getRender() != null);
                    ((AppCatalogDataNodeDTO) result).setNodePhase(datasetMeta == null ? null : datasetMeta.getDataPhase());
                }
                break;
            default:
                result = new AppCatalogNodeDTO();
                fillNodeProperties(catalogNode, result, withLevelOnePic);
        }
        // The wrapper may return a different object, so its result, not the original DTO, is
        // returned.
        if (appCatalogNodeWrapper != null) {
            result = appCatalogNodeWrapper.wrapCatalogNode(result);
        }
        return result;
    }

    /**
     * Detail conversion: like transferToDto but also loads dataset, merged render, display limits,
     * resource path, start location and chart-scene flag, so each call costs several service
     * queries.
     */
    private AppCatalogNodeDTO transferToDtoDetail(final AppCatalogNode catalogNode) {
        AppCatalogNodeDTO appCatalogNodeDTO;

        final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(catalogNode.getNodeType());
        switch (nodeType) {
            case TimingNode:
                final AppTimingNodeDTO timingNodeDTO = new AppTimingNodeDTO();
                appCatalogNodeDTO = timingNodeDTO;
                fillNodeProperties(catalogNode, appCatalogNodeDTO, true);
                timingNodeDTO.setHasChartScene( appCatalogNodeChartService.isNodeHasChartScene( catalogNode.getId() ) );
                break;
            case CompositeNode:
                final AppCompositeNodeDTO compositeNodeDTO = new AppCompositeNodeDTO();
                appCatalogNodeDTO = compositeNodeDTO;
                fillNodeProperties(catalogNode, appCatalogNodeDTO, true);

                // A composite that references its own dataset gets that dataset's render with the
                // node's stored render merged in; a stored render that fails to parse is logged
                // and the dataset render is kept.
                if (StringUtil.isNotEmpty(catalogNode.getDatasetId())) {
                    final DatasetDTO dataset = dataSourceService.getDatasetDetailWithoutException(catalogNode.getDatasetId());
                    compositeNodeDTO.setServiceDataset(dataset);
                    DatasetRenderDTO compositeNodeRender = dataset.getRender();
                    if (StringUtil.isNotEmpty(catalogNode.getRender())) {
                        try {
                            DatasetRenderDTO renderDTO = JSON.parseObject(catalogNode.getRender(), DatasetRenderDTO.class);
                            compositeNodeRender = DataNodeRenderUtil.getAppDataNodeRender(compositeNodeRender, renderDTO);
                        } catch (Exception e) {
                            log.error(String.format("节点%s初始化渲染信息异常：%s", catalogNode.getNodeName(), catalogNode.getRender()), e);
                        }
                    }
                    // Falls back to an empty render so the node's display limits can still be
                    // written into it.
                    if (compositeNodeRender == null) {
                        compositeNodeRender = new DatasetRenderDTO();
                    }
                    settingDisplayInfo(catalogNode, compositeNodeRender);
                    compositeNodeDTO.setRender(compositeNodeRender);
                }
                compositeNodeDTO.setHasChartScene( appCatalogNodeChartService.isNodeHasChartScene( catalogNode.getId() ) );
                break;
            case DatasetNode:
            case TimingChildNode:
            case CompositeChildNode:
                // The resource node detail supplies dataset, validity, fields and configs for all
                // three data-node types; the cast expects a data-node detail.
                final ResCatalogDataNodeDTO resNode = (ResCatalogDataNodeDTO) resCatalogNodeService.getNodeDetail(catalogNode.getResNodeId());
                // Service datasets get AppServiceDataNodeDTO; every other dataset type gets
                // AppGeoDataNodeDTO with query filter and aggregation settings.
                if (catalogNode.getDatasetType() == DatasetTypeEnum.ServiceDataset.getValue()) {
                    appCatalogNodeDTO = new AppServiceDataNodeDTO();
                    fillNodeProperties(catalogNode, appCatalogNodeDTO, true);
                } else {
                    final AppGeoDataNodeDTO geoDataNodeDTO = new AppGeoDataNodeDTO();
                    appCatalogNodeDTO = geoDataNodeDTO;
                    fillNodeProperties(catalogNode, appCatalogNodeDTO, true);
                    geoDataNodeDTO.setDefineQueryString(catalogNode.getDefineQueryString());

                    //填充聚合显示配置
                    geoDataNodeDTO.setShowAggregation(catalogNode.getShowAggregation() != null && catalogNode.getShowAggregation() > 0);
                    // Aggregation is on only for a positive flag, so null or 0 means off; the
                    // setting JSON is parsed only when present.
                    if (StringUtil.isNotEmpty(catalogNode.getAggregationSetting())) {
                        final AggregationSetting setting = JSONObject.parseObject(catalogNode.getAggregationSetting(), AggregationSetting.class);
                        geoDataNodeDTO.setAggregationSetting(setting);
                    }

                    // Datum datasets take hasRender and phase from the resource node's dataset,
                    // which must then be a DatumDatasetDTO.
                    if (catalogNode.getDatasetType() == DatasetTypeEnum.DatumDataset.getValue()) {
                        final DatumDatasetDTO datumDatasetDTO = (DatumDatasetDTO) resNode.getDataset();
                        geoDataNodeDTO.setHasRender(datumDatasetDTO.getRender() != null);
                        geoDataNodeDTO.setNodePhase(datumDatasetDTO.getDataPhase());
                    }
                }

                final AppCatalogDataNodeDTO dataNodeDTO = (AppCatalogDataNodeDTO) appCatalogNodeDTO;
                dataNodeDTO.setDataset(resNode.getDataset());
                dataNodeDTO.setDatasetValid(resNode.getDatasetValid());
                dataNodeDTO.setDatasetInvalidMessage(resNode.getDatasetInvalidMessage());
                // Provisional render; it is replaced below by the merged render once display
                // settings are applied.
                dataNodeDTO.setRender(resNode.getRender());

                dataNodeDTO.setFields(resNode.getFields());

                dataNodeDTO.setExtendConfig(resNode.getExtendConfig());
                dataNodeDTO.setOtherConfig(resNode.getOtherConfig());

                final List<String> resNodePath = new ArrayList<>();
                completeResNodePath(resNodePath, catalogNode.getResNodeId());
                dataNodeDTO.setResNode(resNodePath);

                DatasetRenderDTO nodeRender = null;
                // The node's own render is considered only when hasRender is true, which
                // fillNodeProperties derives from either render column, forces for service
                // datasets, and the datum branch may reset; a parse failure is logged and treated
                // as no override.
                if (dataNodeDTO.getHasRender() && StringUtil.isNotEmpty(catalogNode.getRender())) {
                    try {
                        nodeRender = JSON.parseObject(catalogNode.getRender(), DatasetRenderDTO.class);
                    } catch (Exception e) {
                        log.error(String.format("节点%s初始化渲染信息异常：%s", catalogNode.getNodeName(), catalogNode.getRender()), e);
                    }
                }
                nodeRender = DataNodeRenderUtil.getAppDataNodeRender(resNode.getRender(), nodeRender);
                if (nodeRender == null) {
                    nodeRender = new DatasetRenderDTO();
                }
                // Node-level zoom, extent and vague settings are applied last, so they take
                // precedence over both renders; null fields leave the render values in place.
                settingDisplayInfo(catalogNode, nodeRender);
                dataNodeDTO.setRender(nodeRender);

                // The start location is attached only when the node asks for it, with its three
                // values copied as stored, null included.
                if (dataNodeDTO.getUseStartLocation()) {
                    final StartLocationDTO startLocation = new StartLocationDTO();
                    startLocation.setStartCenterX(catalogNode.getStartCenterX());
                    startLocation.setStartCenterY(catalogNode.getStartCenterY());
                    startLocation.setStartScale(catalogNode.getStartScale());
                    dataNodeDTO.setStartLocation(startLocation);
                }
                dataNodeDTO.setHasChartScene(appCatalogNodeChartService.isNodeHasChartScene( catalogNode.getId() ) );
                break;
            default:
                appCatalogNodeDTO = new AppCatalogNodeDTO();
                fillNodeProperties(catalogNode, appCatalogNodeDTO, true);
        }
        if (appCatalogNodeWrapper != null) {
            appCatalogNodeDTO = appCatalogNodeWrapper.wrapCatalogNodeDetail(appCatalogNodeDTO);
        }
        return appCatalogNodeDTO;
    }

    /**
     * Copies each non-null display setting from the node into the render; example: a node with
     * minLevel 5 and no maxLevel changes only minLevel and keeps the render's maxLevel.
     */
    private void settingDisplayInfo(AppCatalogNode catalogNode, DatasetRenderDTO nodeRender) {
        if (catalogNode.getMinLevel() != null) {
            nodeRender.setMinLevel(catalogNode.getMinLevel());
        }
        if (catalogNode.getMaxLevel() != null) {
            nodeRender.setMaxLevel(catalogNode.getMaxLevel());
        }
        if (catalogNode.getXmin() != null) {
            nodeRender.setXmin(catalogNode.getXmin());
        }
        if (catalogNode.getYmin() != null) {
            nodeRender.setYmin(catalogNode.getYmin());
        }
        if (catalogNode.getXmax() != null) {
            nodeRender.setXmax(catalogNode.getXmax());
        }
        if (catalogNode.getYmax() != null) {
            nodeRender.setYmax(catalogNode.getYmax());
        }
        if (catalogNode.getServiceVague() != null) {
            nodeRender.setServiceVague(ConstantsValue.boolValue(catalogNode.getServiceVague()));
        }
    }

    /**
     * BeanUtils copies same-named properties first; the explicit setters after it turn stored
     * flags into booleans and map differently named fields, and they must run after the copy so
     * their values are the ones kept.
     */
    private void fillNodeProperties(AppCatalogNode catalogNode, AppCatalogNodeDTO result, Boolean withLevelOnePic) {
        BeanUtils.copyProperties(catalogNode, result);
        if (result instanceof AppCatalogDataNodeDTO) {
            final AppCatalogDataNodeDTO dataNodeDTO = (AppCatalogDataNodeDTO) result;
            dataNodeDTO.setNodePhase(catalogNode.getDataPhase());
            // hasRender is true when either the dataset render or the node render column is
            // filled.
            boolean hasRender = StringUtil.isNotEmpty(catalogNode.getDatasetRender()) || StringUtil.isNotEmpty(catalogNode.getRender());
            dataNodeDTO.setHasRender(hasRender);
            dataNodeDTO.setAutoload(ConstantsValue.boolValue(catalogNode.getAutoload()));
            dataNodeDTO.setCanChoose(ConstantsValue.boolValue(catalogNode.getCanChoose()));
            dataNodeDTO.setCanQuery(ConstantsValue.boolValue(catalogNode.getCanQuery()));
            dataNodeDTO.setUseStartLocation(ConstantsValue.boolValue(catalogNode.getUseStartLocation()));
            dataNodeDTO.setAutoloadChart( ConstantsValue.boolValue( catalogNode.getAutoloadChart() ) );
            dataNodeDTO.setFavorite( ConstantsValue.boolValue( catalogNode.getFavorite() ) );

            // Service datasets always count as rendered; a missing service format is derived from
            // the service type (raster tiles to WMTS, 3D tiles to Model3DTile) and stays null for
            // any other type.
            if (catalogNode.getDatasetType().equals(DatasetTypeEnum.ServiceDataset.getValue())) {
                dataNodeDTO.setHasRender(true);
                dataNodeDTO.setServiceFormat(catalogNode.getServiceFormat());
                if (dataNodeDTO.getServiceFormat() == null) {
                    if (catalogNode.getServiceType() == ServiceType.RasterTileService.getValue()) {
                        dataNodeDTO.setServiceFormat(ServiceFormatEnum.WMTS.getValue());
                    } else if (catalogNode.getServiceType() == ServiceType.Tiles3dService.getValue()) {
                        dataNodeDTO.setServiceFormat(ServiceFormatEnum.Model3DTile.getValue());
                    }
                }
            }
        } else if (result instanceof AppCompositeNodeDTO) {
            final AppCompositeNodeDTO compositeNodeDTO = (AppCompositeNodeDTO) result;
            compositeNodeDTO.setAutoload(ConstantsValue.boolValue(catalogNode.getAutoload()));
            compositeNodeDTO.setNodePhase(catalogNode.getNodePhase());
            compositeNodeDTO.setFavorite( ConstantsValue.boolValue( catalogNode.getFavorite() ) );
            compositeNodeDTO.setAutoloadChart( ConstantsValue.boolValue( catalogNode.getAutoloadChart() ) );
            // A composite counts as rendered only when it references its own dataset.
            compositeNodeDTO.setHasRender(StringUtil.isNotEmpty(catalogNode.getDatasetId()));
            compositeNodeDTO.setLayerOrder( catalogNode.getLayerOrder() == null ? 0 : catalogNode.getLayerOrder() );
        } else if (result instanceof AppTimingNodeDTO) {
            final AppTimingNodeDTO timingNodeDTO = (AppTimingNodeDTO) result;
            timingNodeDTO.setShowTimeLine(ConstantsValue.boolValue(catalogNode.getShowTimeLine()));
            timingNodeDTO.setFavorite( ConstantsValue.boolValue( catalogNode.getFavorite() ) );
            timingNodeDTO.setAutoloadChart( ConstantsValue.boolValue( catalogNode.getAutoloadChart() ) );
        }

        result.setNodeId(catalogNode.getId());
        result.setNodeName(catalogNode.getNodeName());
        result.setDescribe(catalogNode.getDes());
        result.setExtension(catalogNode.getExtension());
        // Pictures of first-level nodes, whose parent is the root, are skipped unless
        // withLevelOnePic is set; nodes deeper down always carry theirs.
        if (catalogNode.getPicture() != null && ( !catalogNodeHelper.isRootNode(catalogNode.getFatherId()) || withLevelOnePic) ) {
            result.setPicture(new String((byte[]) catalogNode.getPicture(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Builds the DTO subtree below rootId from the flat list and sorts each level by catalog
     * order; every call rescans the whole list, so work grows with the square of the node count.
     */
    private List<AppCatalogNodeDTO> findChildren(final String rootId, final List<AppCatalogNode> allAppCatalogNodes, final List<String> hasChartSceneNodeIds, Boolean showCompositeChild, Boolean withLevelOnePic) {
        final List<AppCatalogNode> catalogList = allAppCatalogNodes.stream().filter(node -> node.getFatherId().equals(rootId)).collect(Collectors.toList());
        final List<AppCatalogNodeDTO> result = new ArrayList<>();
        for (AppCatalogNode item : catalogList) {
            AppCatalogNodeDTO dto = transferToDto(item, withLevelOnePic);

            // hasChartScene is set from the preloaded id list for composite, timing and data nodes
            // alike.
            if(dto instanceof AppCompositeNodeDTO){
                ((AppCompositeNodeDTO) dto).setHasChartScene( hasChartSceneNodeIds.contains( dto.getNodeId() ) );
            }

            if (dto instanceof AppTimingNodeDTO) {
                ((AppTimingNodeDTO) dto).setHasChartScene( hasChartSceneNodeIds.contains( dto.getNodeId() ) );
            } else if (dto instanceof AppCatalogDataNodeDTO) {
                ((AppCatalogDataNodeDTO) dto).setHasChartScene( hasChartSceneNodeIds.contains( dto.getNodeId() ) );
            }

            // Children are built before setChildren runs, so it can pick the default child and
            // inherited phase from them.
            final List<AppCatalogNodeDTO> children = findChildren(item.getId(), allAppCatalogNodes, hasChartSceneNodeIds, showCompositeChild, withLevelOnePic);
            setChildren(dto, children, showCompositeChild);
            result.add(dto);
        }
        // Ascending by catalog order; comparingInt unboxes getOrder, which must therefore be
        // non-null.
        result.sort( Comparator.comparingInt( CatalogNodeDTO::getOrder) );
        return result;
    }

    /**
     * Attaches children by the parent's type. With no children, timing and composite member lists
     * and the children list are all set to empty lists. Otherwise timing and composite nodes
     * either expose children as plain tree children (showCompositeChild) or fold them into
     * timingNodes or compositeChildren; other types always use the children list.
     */
    private void setChildren(final AppCatalogNodeDTO dto, final List<AppCatalogNodeDTO> children, Boolean showCompositeChild) {
        final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(dto.getNodeType());

        if (children == null || children.size() == 0) {
            switch (nodeType) {
                case TimingNode:
                    ((AppTimingNodeDTO) dto).setTimingNodes(new ArrayList<>());
                    break;
                case CompositeNode:
                    ((AppCompositeNodeDTO) dto).setCompositeChildren(new ArrayList<>());
                    break;
                default:
                    break;
            }
            dto.setChildren(new ArrayList<>());
        } else {
            switch (nodeType) {
                case TimingNode:
                    // One DAO query per timing node: the stored default child sets defaultNodeId
                    // and, if it has one, the picture; otherwise the first child is used, e.g.
                    // children [t1, t2] with no default give defaultNodeId t1 and t1's picture.
                    final AppCatalogNode defaultNode = appCatalogNodeDao.selectDefaultNode(dto.getNodeId());
                    if (defaultNode != null) {
                        ((AppTimingNodeDTO) dto).setDefaultNodeId(defaultNode.getId());
                        if (defaultNode.getPicture() != null) {
                            dto.setPicture(new String((byte[]) defaultNode.getPicture(), StandardCharsets.UTF_8));
                        }
                    } else {
                        if (children.size() > 0) {
                            ((AppTimingNodeDTO) dto).setDefaultNodeId(children.get(0).getNodeId());
                            dto.setPicture(children.get(0).getPicture());
                        }
                    }
                    if (showCompositeChild) {
                        dto.setChildren(children);
                    } else {
                        // The lambda modifies and returns the same child objects, giving each a
                        // "child(parent)" display name and the parent's favorite flag.
                        final List<AppCatalogDataNodeDTO> childrenCopy = ListUtil.convertAll(children, f -> {
                            AppCatalogDataNodeDTO item = (AppCatalogDataNodeDTO) f;
                            item.setDisplayName(String.format("%s(%s)", item.getNodeName(), dto.getNodeName()));
                            item.setFavorite(((AppTimingNodeDTO) dto).getFavorite());
                            return item;
                        });
                        ((AppTimingNodeDTO) dto).setTimingNodes(childrenCopy);
                    }
                    break;
                case CompositeNode:
                    // A composite without a phase takes the first child's phase; that child must
                    // be a data-node DTO.
                    if (StringUtil.isEmptyOrWhiteSpace(((AppCompositeNodeDTO) dto).getNodePhase())) {
                        final AppCatalogDataNodeDTO dataNodeDTO = (AppCatalogDataNodeDTO)children.stream().findFirst().get();
                        ((AppCompositeNodeDTO) dto).setNodePhase(dataNodeDTO.getNodePhase());
                    }
                    if (showCompositeChild) {
                        dto.setChildren(children);
                    } else {
                        final List<AppCatalogDataNodeDTO> childrenCopy = ListUtil.convertAll(children, f -> {
                            AppCatalogDataNodeDTO item = (AppCatalogDataNodeDTO) f;
                            item.setDisplayName(String.format("%s(%s)", item.getNodeName(), dto.getNodeName()));
                            item.setFavorite(((AppCompositeNodeDTO) dto).getFavorite());
                            return item;
                        });
                        ((AppCompositeNodeDTO) dto).setCompositeChildren(childrenCopy);
                    }
                    break;
                default:
                    dto.setChildren(children);
            }
        }
    }

    /**
     * Builds the breadcrumb for a resource node: climbs fatherId links to the root, adds the label
     * "数据目录" on top, then reverses. Example: "Roads" under "Transport" gives [数据目录, Transport,
     * Roads]. A missing start node leaves the list empty, a missing ancestor ends the climb with a
     * partial path, and any exception is logged, leaving what was collected so far.
     */
    private void completeResNodePath(List<String> nodePath, String resNodeId) {
        try {
            ResCatalogNode resNode = resCatalogNodeService.selectByNodeId(resNodeId);
            if (resNode == null) {
                log.error(resNodeId + "数据目录节点不存在");
                return;
            }

            nodePath.add(resNode.getNodeName());
            while (!catalogNodeHelper.isRootNode(resNode.getFatherId())) {
                final String pid = resNode.getFatherId();
                resNode = resCatalogNodeService.selectByNodeId(pid);
                if (resNode == null) {
                    log.error(pid + "父节点不存在");
                    break;
                }
                nodePath.add(resNode.getNodeName());
            }
            nodePath.add("数据目录");
            Collections.reverse(nodePath);
        } catch (Exception e) {
            log.error(resNodeId + "获取数据目录节点路径异常", e);
        }
    }

    /**
     * Counts layers bottom-up: timing and composite nodes count as one and set 1 on each member,
     * folders sum their children, and any other root type counts one. Example: a folder with one
     * dataset, a composite of three members and a subfolder of two datasets totals 1 + 1 + 2 = 4.
     */
    private Integer completeLayerCount(AppCatalogNodeDTO catalogNodeDTO) {
        List<AppCatalogNodeDTO> children = new ArrayList<>();
        final AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(catalogNodeDTO.getNodeType());

        switch (nodeType) {
            case TimingNode:
                catalogNodeDTO.setLayerCount(1);
                if (((AppTimingNodeDTO) catalogNodeDTO).getTimingNodes() != null) {
                    children = ((AppTimingNodeDTO) catalogNodeDTO).getTimingNodes().stream().map(f -> (AppCatalogNodeDTO) f).collect(Collectors.toList());
                    children.forEach(item -> {
                        item.setLayerCount(1);
                    });
                }
                return 1;
            case CompositeNode:
                catalogNodeDTO.setLayerCount(1);
                if (((AppCompositeNodeDTO) catalogNodeDTO).getCompositeChildren() != null) {
                    children = ((AppCompositeNodeDTO) catalogNodeDTO).getCompositeChildren().stream().map(f -> (AppCatalogNodeDTO) f).collect(Collectors.toList());
                    children.forEach(item -> {
                        item.setLayerCount(1);
                    });
                }
                return 1;
            case FolderNode:
                // Expects the folder's children list to be set, as setChildren and
                // completeFavoriteChildren always do.
                children = catalogNodeDTO.getChildren();
                int count = 0;
                for (AppCatalogNodeDTO node : children) {
                    final AppCatalogNodeTypeEnum type = AppCatalogNodeTypeEnum.getByValue(node.getNodeType());
                    switch (type) {
                        case TimingNode:
                        case CompositeNode:
                        case FolderNode:
                            final int nodeCount = completeLayerCount(node);
                            count += nodeCount;
                            node.setLayerCount(nodeCount);
                            break;
                        case DatasetNode:
                        case CompositeChildNode:
                            node.setLayerCount(1);
                            ++count;
                            break;
                    }
                }
                catalogNodeDTO.setLayerCount(count);
                return count;
            default:
                catalogNodeDTO.setLayerCount(1);
                return 1;
        }
    }

    /**
     * Sort key for getLayerNodeList: a timing node uses its default child's layer order,
     * composites and data nodes their own, and anything else or a missing value gives 0.
     */
    private Integer getLayerOrder(final AppCatalogNodeDTO node) {
        if (node instanceof AppTimingNodeDTO) {
            final AppTimingNodeDTO appTimingNodeDTO = (AppTimingNodeDTO) node;
            final AppCatalogDataNodeDTO defaultNode = ListUtil.find( appTimingNodeDTO.getTimingNodes(), item -> item.getNodeId().equals( appTimingNodeDTO.getDefaultNodeId()) );
            if( defaultNode != null && defaultNode.getLayerOrder() != null )
                return defaultNode.getLayerOrder();
        }
        else if (node instanceof AppCompositeNodeDTO) {
            return ((AppCompositeNodeDTO) node).getLayerOrder() == null ? 0 : ((AppCompositeNodeDTO) node).getLayerOrder();
        }
        else if (node instanceof AppCatalogDataNodeDTO) {
            return ((AppCatalogDataNodeDTO) node).getLayerOrder() == null ? 0 : ((AppCatalogDataNodeDTO) node).getLayerOrder();
        }
        return 0;
    }

    private AppCatalogNodeDTO getResCatalogTree(final String rootId, final String keyword, final String datasetTypes) {
        // The root maps to the resource root "-1", any other id is converted with getResNodeId;
        // favorites for this tree are read under the catalog id "-10000".
        final String resRootId = catalogNodeHelper.isRootNode(rootId) ? "-1" : catalogNodeHelper.getResNodeId(rootId);
        final ResCatalogNodeDTO resCatalogTree = resCatalogNodeService.getCatalogTree(resRootId, keyword, datasetTypes, false, false);

        final List<String> favoriteNodeIds = catalogFavoriteNodeHelper.getFavoriteNodeIdList("-10000");
        final AppCatalogNodeDTO result = catalogNodeHelper.convertResCatalogTree(resCatalogTree, appCatalogNodeWrapper, favoriteNodeIds);
        completeLayerCount(result);
        return result;
    }

    /**
     * The favorite flag is set only on data-node DTOs; the wrapper is handed to
     * convertResCatalogDTO and is then also applied here through wrapCatalogNodeDetail.
     */
    private AppCatalogNodeDTO getResNodeDetail(final String nodeId) {
        final String resNodeId = catalogNodeHelper.getResNodeId(nodeId);
        final ResCatalogNodeDTO resNode = resCatalogNodeService.getNodeDetail(resNodeId);
        AppCatalogNodeDTO appCatalogNodeDTO = catalogNodeHelper.convertResCatalogDTO(resNode, appCatalogNodeWrapper);
        if (appCatalogNodeDTO instanceof AppCatalogDataNodeDTO)
            ((AppCatalogDataNodeDTO) appCatalogNodeDTO).setFavorite(catalogFavoriteNodeHelper.getNodeFavorite(appCatalogNodeDTO.getNodeId()));
        if (appCatalogNodeWrapper != null) {
            appCatalogNodeDTO = appCatalogNodeWrapper.wrapCatalogNodeDetail(appCatalogNodeDTO);
        }
        return appCatalogNodeDTO;
    }
}
