/*
 * Keeps a resource catalog: a tree of folder and dataset nodes stored as flat rows, linked by
 * fatherId, with "-1" as the parent id of the top level. Reads load the rows, group them by
 * fatherId and rebuild subtrees recursively, optionally narrowed by name, dataset type or metadata
 * keyword matches. Writes create, edit, move and delete nodes, and keep each folder's children
 * ordered through getNextOrder and sortResCatalogNodes. Dataset nodes combine their own stored
 * settings with live dataset details, render indexes and metadata from the datasource and config
 * services. Edits and deletes publish application events for other listeners.
 */
package com.garralin.adf.dms.catalog.service.impl;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.catalog.component.CatalogFavoriteNodeHelper;
import com.garralin.adf.dms.catalog.component.CatalogNodeHelper;
import com.garralin.adf.dms.catalog.component.ResCatalogNodeMetaExportHelper;
import com.garralin.adf.dms.catalog.constant.AppCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.constant.ResCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.dao.ResCatalogNodeDao;
import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.CatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.MoveCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.create.ResCatalogDatasetCreateDTO;
import com.garralin.adf.dms.catalog.dto.res.create.ResCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResCatalogEmptyDataNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResCatalogFolderEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeExtendConfig;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeMetaDataEditDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeOtherConfig;
import com.garralin.adf.dms.catalog.dto.res.export.ResCatalogMetaListExportDTO;
import com.garralin.adf.dms.catalog.entity.ResCatalogNode;
import com.garralin.adf.dms.catalog.event.ResCatalogNodeAfterDeleteEvent;
import com.garralin.adf.dms.catalog.event.ResCatalogNodeBeforeDeleteEvent;
import com.garralin.adf.dms.catalog.event.ResCatalogNodeUpdateEvent;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeWrapper;
import com.garralin.adf.dms.catalog.util.DataNodeFieldsUtil;
import com.garralin.adf.dms.catalog.util.DataNodeRenderUtil;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.meta.MetaDataDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MultiMetaDataEditDTO;
import com.garralin.adf.dms.config.license.LicenseCheckAnnotation;
import com.garralin.adf.dms.config.service.AttachmentService;
import com.garralin.adf.dms.config.service.MetaDataService;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.ServiceFormatEnum;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.create.FieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Service implementation of ResCatalogNodeService over resCatalogNodeDao. New nodes are appended
 * at the highest sibling order plus one, and moves and deletes renumber the affected siblings from
 * 1.
 */
@Service
@LicenseCheckAnnotation(moduleIds = {64001, 64100, 64600, 65044})
public class ResCatalogNodeServiceImpl implements ResCatalogNodeService {

    private static final Logger log = LoggerFactory.getLogger(ResCatalogNodeServiceImpl.class);

    @Resource
    private ResCatalogNodeDao resCatalogNodeDao;

    @Resource
    private CatalogNodeHelper catalogNodeHelper;

    @Resource
    private DataSourceService dataSourceService;

    @Resource
    private GeoServerEngineService geoServerEngineService;

    @Resource
    private DatumDatabaseService datumDatabaseService;

    @Resource
    private MetaDataService metaDataService;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private AttachmentService attachmentService;

    // Publishes ResCatalogNodeUpdateEvent after node edits, and the before and after delete events
    // around deleteCatalogNode.
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Resource
    private CatalogFavoriteNodeHelper catalogFavoriteNodeHelper;

    @Resource
    private ResCatalogNodeMetaExportHelper resourcesCatalogNodeMetaExportHelper;

    // Optional hook that stays null when no ResCatalogNodeWrapper bean exists. When present, it
    // may replace the DTOs built by transferToBasicDto and getNodeDetail.
    private ResCatalogNodeWrapper resCatalogNodeWrapper = null;

    // Because required is false, the service starts without a wrapper bean, and Spring then never
    // calls this setter.
    @Autowired(required = false)
    public void initResCatalogNodeWrapper(ResCatalogNodeWrapper resCatalogNodeWrapper) {
        this.resCatalogNodeWrapper = resCatalogNodeWrapper;
    }

    // Returns the node at rootId with its subtree attached, optionally narrowed by keyword,
    // dataset types, metadata matches and a folders-only flag.
    @Override
    public ResCatalogNodeDTO getCatalogTree(String rootId, String keyword, String datasetTypes, Boolean onlyFolder, Boolean searchMetaData) {
        ResCatalogNodeDTO result = new ResCatalogNodeDTO();
        // For the root id, a folder-typed placeholder with id -1 is built instead of loading a
        // row, so the tree below is collected under fatherId -1.
        if (catalogNodeHelper.isRootNode(rootId)) {
            result.setNodeName("数据目录");
            result.setNodeId("-1");
            result.setNodeType(ResCatalogNodeTypeEnum.FolderNode.getValue());
        } else {
            // An unknown rootId fails here through Assert.notNull with IllegalArgumentException,
            // before any tree work.
            ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(rootId);
            Assert.notNull(catalogNode, "资源目录节点不存在！");
            result = transferToBasicDto(catalogNode);
        }
        // The subtree is built only when the root DTO has an id. All rows are loaded once, and
        // every later filter works on that in-memory list.
        if (result.getNodeId() != null) {
            List<ResCatalogNode> allResCatalogNodes = this.resCatalogNodeDao.queryAll();
            List<ResCatalogNode> availableNodes = new ArrayList<>(allResCatalogNodes);
            // Name and type filters pick the matching nodes first, and their ancestors are then
            // added back so each match stays reachable from the root once grouped by fatherId.
            // Example: a keyword matching a dataset under folder B, which sits under folder A,
            // yields the dataset, B and A.
            if (StringUtil.isNotEmpty(keyword) || StringUtil.isNotEmpty(datasetTypes)) {
                List<ResCatalogNode> resCatalogs = new ArrayList<>(availableNodes);
                if (StringUtil.isNotEmpty(keyword)) {
                    resCatalogs = ListUtil.findAll(availableNodes, node -> node.getNodeName().contains(keyword));
                }
                if (StringUtil.isNotEmpty(datasetTypes)) {
                    // datasetTypes is parsed as comma-separated integers. The type filter runs on
                    // the keyword result, so with both filters set a node must pass both.
                    List<Integer> datasetTypeList = StringUtil.split(datasetTypes, ",", Integer::valueOf);
                    resCatalogs = ListUtil.findAll(resCatalogs, node -> datasetTypeList.contains(node.getDatasetType()));
                }
                // If no node matches the filters and no metadata search follows, the root is
                // returned with no children rather than the full tree.
                if (resCatalogs.size() == 0 && !(searchMetaData && StringUtil.isNotEmpty(keyword))) {
                    return result;
                }
                // availableNodes is rebuilt from the matches alone, so any node that is neither a
                // match nor an ancestor of one drops out of the tree.
                availableNodes = new ArrayList<>(resCatalogs);
                for (ResCatalogNode node : resCatalogs) {
                    addAncestors(node, allResCatalogNodes, availableNodes);
                }
            }
            // Nodes whose metadata matches the keyword are added, with their ancestors, on top of
            // the name matches. A node can therefore appear because of its metadata even when its
            // name does not contain the keyword.
            if (searchMetaData && StringUtil.isNotEmpty(keyword)) {
                List<MetaDataDTO> allMetaData = metaDataService.list(0, keyword);
                List<String> catalogIds = ListUtil.convertAll(allMetaData, MetaDataDTO::getRelatedId);
                if (catalogIds.size() > 0) {
                    List<ResCatalogNode> addNodes = this.resCatalogNodeDao.selectByIds(catalogIds);
                    for (ResCatalogNode addNode : addNodes) {
                        if (!availableNodes.contains(addNode)) {
                            availableNodes.add(addNode);
                        }
                        addAncestors(addNode, allResCatalogNodes, availableNodes);
                    }
                }
            }
            // This runs after ancestors are added, so with onlyFolder the tree keeps the folder
            // paths leading to matches but drops the matched dataset nodes themselves.
            if (onlyFolder) {
                availableNodes = availableNodes.stream().filter(node -> node.getNodeType() == ResCatalogNodeTypeEnum.FolderNode.getValue()).collect(Collectors.toList());
            }
            // Grouping by fatherId turns the flat list into a parent-to-children index, which
            // getResCatalogTree walks from the result's id. Nodes whose parent was filtered out
            // are never reached.
            Map<String, List<ResCatalogNode>> fatherIdGroup = availableNodes.stream().collect(Collectors.groupingBy(ResCatalogNode::getFatherId));
            result.setChildren(getResCatalogTree(result.getNodeId(), fatherIdGroup));
        }
        return result;
    }

    // The full match list is built and converted first, then handed to PageList with page and
    // rows.
    @Override
    public PageList<ResCatalogNodeDTO> searchCatalogDataNode(String rootId, Integer page, Integer rows, String keyword, String datasetTypes, Boolean searchMetaData) {
        List<ResCatalogNodeDTO> nodeList = searchCatalogDataNode(rootId, keyword, datasetTypes, searchMetaData);
        return new PageList<>(nodeList, page, rows);
    }

    // Collects dataset nodes anywhere under rootId (the top level when rootId is null), filters
    // them by name, adds metadata keyword matches, filters by type, and attaches each data node's
    // metadata. editDatasetNodeMetaData reuses this to pick the nodes it edits.
    List<ResCatalogNodeDTO> searchCatalogDataNode(String rootId, String keyword, String datasetTypes, Boolean searchMetaData) {
        if (rootId == null) {
            rootId = "-1";
        }
        List<String> nodeIds = new ArrayList<>();
        nodeIds.add(rootId);
        List<ResCatalogNode> resCatalogs = getSubDataNodeList(nodeIds, null);
        // The name filter is a case-sensitive contains on nodeName.
        if (StringUtil.isNotEmpty(keyword)) {
            resCatalogs = ListUtil.findAll(resCatalogs, f -> f.getNodeName().contains(keyword));
        }
        // Metadata matches are loaded by id with no check against rootId, so they are added even
        // when they sit outside the searched subtree.
        if (searchMetaData && StringUtil.isNotEmpty(keyword)) {
            List<MetaDataDTO> allMetaData = this.metaDataService.list(0, keyword);
            List<String> catalogIds = ListUtil.convertAll(allMetaData, f -> f.getRelatedId());
            if (catalogIds.size() > 0) {
                List<ResCatalogNode> addNodes = this.resCatalogNodeDao.selectByIds(catalogIds);
                for (ResCatalogNode addNode : addNodes) {
                    if (!resCatalogs.contains(addNode)) {
                        resCatalogs.add(addNode);
                    }
                }
            }
        }
        // The type filter runs last, so it also removes metadata-added nodes of other types.
        if (StringUtil.isNotEmpty(datasetTypes)) {
            List<Integer> datasetTypeList = StringUtil.split(datasetTypes, ",", Integer::valueOf);
            resCatalogs = ListUtil.findAll(resCatalogs, node -> datasetTypeList.contains(node.getDatasetType()));
        }
        // Metadata for every result node is fetched in one call and then matched to each node by
        // relatedId, instead of one lookup per node.
        List<MetaDataDTO> allMetaData = this.metaDataService.list(0, ListUtil.convertAll(resCatalogs, f -> f.getId()));
        return ListUtil.convertAll(resCatalogs, f -> {
            ResCatalogNodeDTO nodeDTO = this.transferToBasicDto(f);
            // Only data node DTOs carry metadata; folder DTOs are returned as built.
            if (nodeDTO instanceof ResCatalogDataNodeDTO) {
                ((ResCatalogDataNodeDTO) nodeDTO).setMetaData(ListUtil.find(allMetaData, m -> m.getRelatedId().equals(f.getId())));
            }
            return nodeDTO;
        });
    }

    // Adds the node's ancestors, up to the first fatherId that matches no node, to availableNodes.
    private static void addAncestors(ResCatalogNode node, List<ResCatalogNode> allResCatalogNodes, List<ResCatalogNode> availableNodes) {
        // Each step scans the whole node list for the parent, so a chain of depth d costs d full
        // scans. The walk stops when a fatherId matches no id in the list.
        Optional<ResCatalogNode> fatherNodeOption = allResCatalogNodes.stream().filter(item -> item.getId().equals(node.getFatherId())).findFirst();
        while (fatherNodeOption.isPresent()) {
            ResCatalogNode fatherNode = fatherNodeOption.get();
            // An ancestor that is already present is not added twice, but the walk still continues
            // above it.
            if (!availableNodes.contains(fatherNode)) {
                availableNodes.add(fatherNode);
            }
            fatherNodeOption = allResCatalogNodes.stream().filter(item -> item.getId().equals(fatherNode.getFatherId())).findFirst();
        }
    }

    // Recursively builds the DTO children of rootId from the fatherId index. A missing or empty
    // group yields an empty list, which also ends the recursion.
    private List<ResCatalogNodeDTO> getResCatalogTree(String rootId, Map<String, List<ResCatalogNode>> fatherIdGroup) {
        List<ResCatalogNode> catalogList = fatherIdGroup.get(rootId);
        if (catalogList == null || catalogList.size() == 0) {
            return new ArrayList<>();
        }
        List<ResCatalogNodeDTO> result = new ArrayList<>();
        for (ResCatalogNode item : catalogList) {
            ResCatalogNodeDTO dto = transferToBasicDto(item);
            // Only folders are descended into, so any children filed under a dataset node are
            // never shown. An empty child list leaves children unset rather than set to an empty
            // list.
            if (dto.getNodeType() == ResCatalogNodeTypeEnum.FolderNode.getValue()) {
                List<ResCatalogNodeDTO> children = getResCatalogTree(item.getId(), fatherIdGroup);
                if (children.size() > 0) {
                    dto.setChildren(children);
                }
            }
            result.add(dto);
        }
        // Siblings are sorted by ascending order after conversion, e.g. orders 3, 1, 2 come out as
        // 1, 2, 3, whatever order the rows arrived in.
        result.sort(Comparator.comparingInt(CatalogNodeDTO::getOrder));
        return result;
    }

    // Folder nodes return the basic DTO. Dataset nodes get a full data DTO combining the stored
    // row with the live dataset, its render, fields and parsed JSON configs, then pass through the
    // optional wrapper.
    @Override
    public ResCatalogNodeDTO getNodeDetail(String nodeId) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        if (catalogNode.getNodeType() == ResCatalogNodeTypeEnum.FolderNode.getValue()) {
            return transferToBasicDto(catalogNode);
        } else {
            ResCatalogDataNodeDTO resCatalogNodeDTO = new ResCatalogDataNodeDTO();
            fillNodeProperties(catalogNode, resCatalogNodeDTO);
            String datasetId = catalogNode.getDatasetId();
            // The dataset is read with the WithoutException variant. Its valid flag and message
            // are copied onto the DTO so callers can see a broken dataset link.
            DatasetDTO dataset = this.dataSourceService.getDatasetDetailWithoutException(datasetId);
            resCatalogNodeDTO.setDatasetValid(dataset.getValid());
            resCatalogNodeDTO.setDatasetInvalidMessage(dataset.getInvalidMessage());
            resCatalogNodeDTO.setDataset(dataset);
            // For datum datasets, render presence and phase are taken from the dataset, replacing
            // what fillNodeProperties set from the node row.
            if (catalogNode.getDatasetType() == DatasetTypeEnum.DatumDataset.getValue()) {
                resCatalogNodeDTO.setHasRender(dataset.getRender() != null);
                resCatalogNodeDTO.setNodePhase(dataset.getDataPhase());
            }

            // The dataset render is resolved for the node's chosen styleId. When there is none, an
            // empty render is used so extendRender can still apply the node's zoom and extent
            // settings.
            DatasetRenderDTO nodeRenderDTO = DataNodeRenderUtil.getDataNodeRender(dataset, catalogNode.getStyleId());
            if (nodeRenderDTO == null) {
                nodeRenderDTO = new DatasetRenderDTO();
            }
            //补充分级渲染配置
            extendRender(nodeRenderDTO, catalogNode, dataset);
            resCatalogNodeDTO.setRender(nodeRenderDTO);

            // Field settings stored as JSON in the row are merged with the dataset's field list by
            // DataNodeFieldsUtil.
            List<CatalogDataNodeFieldsDTO> fields = DataNodeFieldsUtil.getDataNodeFields(dataset, catalogNode.getFields());
            resCatalogNodeDTO.setFields(fields);

            // Each JSON config is parsed in its own try block, and a parse failure is only logged.
            // A bad extendConfig or otherConfig therefore leaves just that property unset without
            // failing the whole detail.
            try {
                if (StringUtil.isNotEmpty(catalogNode.getExtendConfig())) {
                    ResDatasetNodeExtendConfig extendConfig = JSONObject.parseObject(catalogNode.getExtendConfig(), ResDatasetNodeExtendConfig.class);
                    resCatalogNodeDTO.setExtendConfig(extendConfig);
                }
            } catch (Exception e) {
                log.error(catalogNode.getId() + "节点扩展配置读取失败", e);
            }
            try {
                // otherConfig is the same column that editCatalogNodeFunctionConfig writes as a
                // raw string, so text saved there must parse as ResDatasetNodeOtherConfig to
                // appear here.
                if (StringUtil.isNotEmpty(catalogNode.getOtherConfig())) {
                    ResDatasetNodeOtherConfig customConfig = JSONObject.parseObject(catalogNode.getOtherConfig(), ResDatasetNodeOtherConfig.class);
                    resCatalogNodeDTO.setOtherConfig(customConfig);
                }
            } catch (Exception e) {
                log.error(catalogNode.getId() + "节点应用配置读取失败", e);
            }
            // The wrapper's result replaces the DTO only when it is still a ResCatalogDataNodeDTO;
            // any other return, including null, keeps the original.
            if (this.resCatalogNodeWrapper != null) {
                ResCatalogNodeDTO wrapperNode = this.resCatalogNodeWrapper.wrapCatalogNodeDetail(resCatalogNodeDTO);
                if (wrapperNode instanceof ResCatalogDataNodeDTO) {
                    resCatalogNodeDTO = (ResCatalogDataNodeDTO) wrapperNode;
                }
            }
            return resCatalogNodeDTO;
        }
    }

    // Results keep request order through LinkedHashMap. A failing id maps to null and is logged
    // instead of aborting the batch, and a repeated id keeps only its last result.
    @Override
    public Map<String, ResCatalogNodeDTO> getNodeDetails(List<String> nodeIds) {
        Map<String, ResCatalogNodeDTO> nodeDTOMap = new LinkedHashMap<>();
        for (String nodeId : nodeIds) {
            try {
                nodeDTOMap.put(nodeId, getNodeDetail(nodeId));
            } catch (Exception e) {
                nodeDTOMap.put(nodeId, null);
                log.error(nodeId + "详情获取失败", e);
            }
        }
        return nodeDTOMap;
    }


    // Creates a folder under the given parent, appended after its siblings, and returns the
    // generated snowflake id.
    @Override
    public String addFolderNode(ResCatalogFolderCreateDTO folderCreateDTO) {
        ResCatalogNode resCatalog = new ResCatalogNode();
        // A missing fatherId puts the folder at the top level, -1.
        if (folderCreateDTO.getFatherId() == null) {
            resCatalog.setFatherId("-1");
        } else {
            resCatalog.setFatherId(folderCreateDTO.getFatherId());
        }
        resCatalog.setId(IdUtil.getSnowflakeNextIdStr());
        resCatalog.setNodeName(folderCreateDTO.getName());
        resCatalog.setDes(folderCreateDTO.getDescribe());
        resCatalog.setNodeType(ResCatalogNodeTypeEnum.FolderNode.getValue());
        // The folder is appended after its siblings: with existing orders up to 4 it gets 5, and
        // in an empty folder it gets 1.
        resCatalog.setOrder(getNextOrder(resCatalog.getFatherId()));
        // What counts as an existing node is decided by countByNode on the fully populated entity.
        // On a clash, Assert.state throws IllegalStateException and nothing is inserted.
        Assert.state(notExist(resCatalog), "节点已存在!");
        this.resCatalogNodeDao.insert(resCatalog);
        return resCatalog.getId();

    }

    // Renames a folder and optionally updates its description.
    @Override
    public void editFolderNode(ResCatalogFolderEditDTO editDTO) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(editDTO.getNodeId());
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        // The duplicate check runs only when the name actually changes, so saving a folder under
        // its own name does not clash with itself. A null describe keeps the old description.
        if (!editDTO.getName().equals(catalogNode.getNodeName())) {
            catalogNode.setNodeName(editDTO.getName());
            Assert.state(notExist(catalogNode), "目录节点名称已存在!");
        }
        if (editDTO.getDescribe() != null) {
            catalogNode.setDes(editDTO.getDescribe());
        }
        this.resCatalogNodeDao.updateByPrimaryKey(catalogNode);
    }

    // Adds one dataset node per comma-separated dataset id under fatherId, optionally at a given
    // position, and returns the new node ids.
    @Override
    public List<String> addDatasetNode(ResCatalogDatasetCreateDTO datasetCreateDTO) {
        // Every dataset is looked up with getDatasetDetail and every node is fully prepared before
        // anything is written.
        List<String> datasetIdList = Arrays.asList(datasetCreateDTO.getDatasetIds().split(","));
        List<String> sameNodeName = new ArrayList<>();
        List<ResCatalogNode> resCatalogNodeList = new ArrayList<>();
        datasetIdList.forEach(datasetId -> {
            ResCatalogNode resCatalog = new ResCatalogNode();
            resCatalog.setId(IdUtil.getSnowflakeNextIdStr());
            resCatalog.setFatherId(datasetCreateDTO.getFatherId());
            resCatalog.setNodeType(ResCatalogNodeTypeEnum.DatasetNode.getValue());
            resCatalog.setAutoload(ConstantsValue.FALSE_SHORT);
            resCatalog.setCanQuery(ConstantsValue.TRUE_SHORT);
            resCatalog.setCanChoose(ConstantsValue.TRUE_SHORT);
            DatasetDTO dataset = this.dataSourceService.getDatasetDetail(datasetId);
            resCatalog.setDatasetId(datasetId);
            resCatalog.setDatasetName(dataset.getName());
            // The node shows the dataset alias when it is not blank, otherwise the dataset name.
            // The dataset name is stored separately either way.
            String nodeName = StringUtil.isEmptyOrWhiteSpace(dataset.getAliasName()) ? dataset.getName() : dataset.getAliasName();
            resCatalog.setNodeName(nodeName);
            resCatalog.setDatasetType(dataset.getType());
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(dataset.getType());
            // Type-specific columns are copied from the concrete dataset DTO the type value points
            // to. Types without a case keep only the common fields.
            switch (datasetType) {
                case ServiceDataset:
                    resCatalog.setServiceType(((ServiceDatasetDTO) dataset).getServiceType());
                    resCatalog.setDataPhase(dataset.getDataPhase());
                    // Service nodes start with zoom levels 1 to 22 and the vague flag off;
                    // editGeoDatasetNode can later overwrite these.
                    resCatalog.setServiceZoom(1);
                    resCatalog.setServiceEndZoom(22);
                    resCatalog.setServiceVague(ConstantsValue.FALSE_SHORT);
                    break;
                case DatumDataset:
                    resCatalog.setDatumType(((DatumDatasetDTO) dataset).getDatumType());
                    break;
                case FeatureClass:
                    resCatalog.setFeatureType(((FeatureClassDTO) dataset).getFeatureType());
                    resCatalog.setDataPhase(dataset.getDataPhase());
                    break;
                case TileDataset:
                    resCatalog.setTileType(((TileDatasetDTO) dataset).getTileType());
                    break;
                case MosaicDataset:
                    resCatalog.setDataPhase(dataset.getDataPhase());
                    break;
                case ModelDataset:
                    resCatalog.setDatumType(((ModelDatasetDTO) dataset).getDatumType());
                    resCatalog.setModelType(((ModelDatasetDTO) dataset).getModelType());
                    break;
                case TableView:
                    resCatalog.setFeatureType(((TableViewDTO) dataset).getFeatureType());
                    break;
                default:
                    break;
            }
            // Duplicates are collected rather than thrown one at a time, so a single error lists
            // every clashing name.
            if (!notExist(resCatalog)) {
                sameNodeName.add(nodeName);
            } else {
                resCatalogNodeList.add(resCatalog);
            }
        });
        // All checks finish before the first insert, so one duplicate leaves the catalog
        // unchanged.
        if (sameNodeName.size() > 0) {
            throw new RuntimeException("节点" + String.join(",", sameNodeName) + "已存在");
        }
        int count = resCatalogNodeList.size();
        // Without a requested order, the batch is appended after the last sibling of the shared
        // fatherId.
        int startOrder = getNextOrder(resCatalogNodeList.get(0).getFatherId());
        // With a requested order, siblings after that position move up by the number of requested
        // ids, and the batch takes the freed slots. Example: order 2 with three ids moves siblings
        // 3 and 4 to 6 and 7, and the new nodes get 3, 4 and 5.
        if (datasetCreateDTO.getOrder() != null) {
            List<ResCatalogNode> catalogList = this.resCatalogNodeDao.selectByFatherId(datasetCreateDTO.getFatherId());
            catalogList.forEach(node -> {
                if (node.getOrder() > datasetCreateDTO.getOrder()) {
                    node.setOrder(node.getOrder() + datasetIdList.size());
                    this.resCatalogNodeDao.updateOrderByPrimaryKey(node);
                }
            });
            startOrder = datasetCreateDTO.getOrder() + 1;
        }
        for (int i = 0; i < count; i++) {
            ResCatalogNode node = resCatalogNodeList.get(i);
            node.setOrder(startOrder + i);
            this.resCatalogNodeDao.insert(node);
        }
        // Ids are returned in the same order as the dataset ids were given.
        return resCatalogNodeList.stream().map(ResCatalogNode::getId).collect(Collectors.toList());
    }

    // Updates a dataset node's display flags, zoom range, extent, field settings and JSON configs,
    // then publishes an update event.
    @Override
    public void editGeoDatasetNode(ResDatasetNodeEditDTO editDTO) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(editDTO.getNodeId());
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        // Name, choose, query and autoload change only when supplied, and the name is
        // duplicate-checked only when it differs.
        if (editDTO.getNodeName() != null) {
            if (!editDTO.getNodeName().equals(catalogNode.getNodeName())) {
                catalogNode.setNodeName(editDTO.getNodeName());
                Assert.state(notExist(catalogNode), "目录节点名称已存在!");
            }
        }
        if (editDTO.getCanChoose() != null) {
            catalogNode.setCanChoose(ConstantsValue.shortValue(editDTO.getCanChoose()));
        }
        if (editDTO.getCanQuery() != null) {
            catalogNode.setCanQuery(ConstantsValue.shortValue(editDTO.getCanQuery()));
        }
        if (editDTO.getAutoload() != null) {
            catalogNode.setAutoload(ConstantsValue.shortValue(editDTO.getAutoload()));
        }
        // Zoom range, vague flag and extent are always overwritten from the DTO, so leaving them
        // null in a request clears the stored values. extendRender then falls back to the dataset
        // extent.
        catalogNode.setServiceZoom(editDTO.getMinLevel());
        catalogNode.setServiceEndZoom(editDTO.getMaxLevel());
        catalogNode.setServiceVague(ConstantsValue.shortValue(editDTO.getServiceVague()));
        catalogNode.setServiceMinX(editDTO.getXmin());
        catalogNode.setServiceMinY(editDTO.getYmin());
        catalogNode.setServiceMaxX(editDTO.getXmax());
        catalogNode.setServiceMaxY(editDTO.getYmax());
        // Field settings are stored on the node as JSON. Any alias that differs from the dataset's
        // own field alias is also written back to the dataset, so the rename is shared by
        // everything reading the dataset. Fields the dataset lacks are skipped in that write-back.
        if (editDTO.getFields() != null) {
            catalogNode.setFields(JSONArray.toJSONString(editDTO.getFields()));
            DatasetDTO dataset = this.dataSourceService.getDatasetDetailWithoutPwd(catalogNode.getDatasetId());
            Assert.notNull(dataset, "实体数据不存在！");
            List<FieldDTO> fieldDTOList = DataNodeFieldsUtil.getDatasetFields(dataset);
            FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
            List<FieldDTO> updateFields = new ArrayList<>();
            for (CatalogDataNodeFieldsDTO field : editDTO.getFields()) {
                FieldDTO fieldDTO = ListUtil.find(fieldDTOList, f -> f.getName().equals(field.getName()));
                if (fieldDTO != null && !fieldDTO.getAliasName().equals(field.getAliasName())) {
                    fieldDTO.setAliasName(field.getAliasName());
                    updateFields.add(fieldDTO);
                }
            }
            // The dataset is updated only when at least one alias differs.
            if (updateFields.size() > 0) {
                fieldsEditDTO.setUpdateFields(updateFields);
                this.geoDatabaseService.updateDatasetFields(catalogNode.getDatasetId(),fieldsEditDTO);
            }
        }
        if (editDTO.getExtendConfig() != null) {
            String extendConfig = JSONObject.toJSONString(editDTO.getExtendConfig());
            catalogNode.setExtendConfig(extendConfig);
        }
        if (editDTO.getOtherConfig() != null) {
            String customConfig = JSONObject.toJSONString(editDTO.getOtherConfig());
            catalogNode.setOtherConfig(customConfig);
        }
        this.resCatalogNodeDao.updateByPrimaryKey(catalogNode);
        // The event is published after the row is saved and carries only the node id.
        this.applicationEventPublisher.publishEvent(new ResCatalogNodeUpdateEvent(this, catalogNode.getId()));
    }

    // Deletes the comma-separated nodes with all their descendants, cleans up related metadata,
    // attachments and favorites, and renumbers the surviving siblings.
    @Override
    public void deleteCatalogNode(String nodeIds) {
        // All rows are loaded once to find each selected node's parent and all of its descendants.
        List<String> nodeIdList = Arrays.asList(nodeIds.split(","));
        List<ResCatalogNode> allNodes = this.resCatalogNodeDao.queryAll();
        Map<String, List<ResCatalogNode>> fatherIdGroup = allNodes.stream().collect(Collectors.groupingBy(ResCatalogNode::getFatherId));
        List<String> sortNodeList = new ArrayList<>();
        // Parents of the selected nodes are remembered so their remaining children can be
        // renumbered afterwards.
        for (ResCatalogNode node : allNodes) {
            if (nodeIdList.contains(node.getId())) {
                sortNodeList.add(node.getFatherId());
            }
        }
        // The delete set is every descendant plus the selected ids; a selected id with no row is
        // still included.
        List<String> subNodeIdList = getSubNodeIdList(nodeIdList, fatherIdGroup);
        nodeIdList.forEach(id -> {
            if (!subNodeIdList.contains(id)) {
                subNodeIdList.add(id);
            }
        });
        if (subNodeIdList.size() > 0) {
            // The before-delete event carries only the selected ids, not their descendants, and is
            // published before resNodeDeleteCheck runs.
            this.applicationEventPublisher.publishEvent(new ResCatalogNodeBeforeDeleteEvent(this, nodeIdList));
            // The check runs before any row is removed, so if it throws, nothing has been deleted.
            this.catalogNodeHelper.resNodeDeleteCheck(subNodeIdList);
            // Rows are removed by id in one call; the metadata, attachment and favorite cleanup
            // that follows uses the same full delete set.
            this.resCatalogNodeDao.deleteByIds(subNodeIdList);
            //删除关联的元数据
            this.metaDataService.deleteMetaData(0, ListUtil.convertAll(subNodeIdList, Object::toString));
            //删除关联的附件
            for (String nodeId : subNodeIdList) {
                // Each node's attachments are deleted under two keys. A failure is logged and the
                // loop moves on, so an attachment error never undoes or stops the node delete that
                // already happened.
                try {
                    this.attachmentService.delete("catalog-data", nodeId);
                    this.attachmentService.delete("feature-" + nodeId, null);
                } catch (Exception e) {
                    log.error(nodeId + "关联附件删除失败", e);
                }
            }
            //删除无效收藏
            this.catalogFavoriteNodeHelper.deleteFavoriteNodes(subNodeIdList,true);
            // Rows are reloaded so renumbering sees only the survivors. Each remembered parent
            // that is a folder gets its children renumbered from 1 in list order. Example:
            // children at 1, 2, 3 with 2 deleted become 1, 2.
            List<ResCatalogNode> allResCatalogNodes = this.resCatalogNodeDao.queryAll();
            List<ResCatalogNode> folderNodes = allResCatalogNodes.stream().filter(node -> node.getNodeType() == ResCatalogNodeTypeEnum.FolderNode.getValue()).collect(Collectors.toList());
            fatherIdGroup = allResCatalogNodes.stream().collect(Collectors.groupingBy(ResCatalogNode::getFatherId));
            for (ResCatalogNode node : folderNodes) {
                if (sortNodeList.contains(node.getId())) {
                    List<ResCatalogNode> children = fatherIdGroup.get(node.getId());
                    if (children != null) {
                        sortResCatalogNodes(children);
                    }
                }
            }

            // The after-delete event, like the before-delete one, carries only the selected ids.
            this.applicationEventPublisher.publishEvent(new ResCatalogNodeAfterDeleteEvent(this, nodeIdList));
        }
    }

    // Moves a node to a position in the same folder or under a new parent, then renumbers the
    // siblings involved.
    @Override
    public void moveCatalogNode(MoveCatalogNodeDTO moveCatalogNodeDTO) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(moveCatalogNodeDTO.getNodeId());
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        // For the root id, a folder-typed placeholder with id -1 replaces whatever the lookup
        // returned, so moves to the top level pass the null check.
        ResCatalogNode fatherNode = resCatalogNodeDao.selectByPrimaryKey(moveCatalogNodeDTO.getFatherId());
        if (catalogNodeHelper.isRootNode(moveCatalogNodeDTO.getFatherId())) {
            fatherNode = new ResCatalogNode();
            fatherNode.setId("-1");
            fatherNode.setNodeType(ResCatalogNodeTypeEnum.FolderNode.getValue());
        }
        Assert.notNull(fatherNode, "父节点不存在！");
        // checkMoveNode throws when a non-folder is moved to the root or when the target is a
        // dataset node. It returns false when the target lies inside the moved node's own subtree.
        boolean canMove = checkMoveNode(catalogNode, fatherNode);
        Assert.isTrue(canMove, "该操作将导致目录树异常，禁止移动！");
        // Without an order, the node goes after the target folder's last child.
        if (moveCatalogNodeDTO.getOrder() == null) {
            moveCatalogNodeDTO.setOrder(getNextOrder(moveCatalogNodeDTO.getFatherId()));
        }

        List<ResCatalogNode> catalogList = this.resCatalogNodeDao.selectByFatherId(catalogNode.getFatherId());
        // Same-folder move: only the order changes. The moved node's requested order is stored
        // negated as a marker.
        if (catalogNode.getFatherId().equals(moveCatalogNodeDTO.getFatherId())) {
            catalogList.forEach(node -> {
                if (node.getId().equals(moveCatalogNodeDTO.getNodeId())) {
                    node.setOrder(-moveCatalogNodeDTO.getOrder());
                }
            });
            // Sorts by absolute order. When the marked node and an existing sibling share a value
            // (their sum is 0), the marked one goes second; sortResCatalogNodes then renumbers
            // from 1. Example: A1, B2, C3 with A moved to 2 gives A at -2, sorted B, A, C, stored
            // as B1, A2, C3.
            catalogList.sort((o1, o2) -> {
                if (o1.getOrder() + o2.getOrder() == 0) {
                    return o2.getOrder() - o1.getOrder();
                }
                return Math.abs(o1.getOrder()) - Math.abs(o2.getOrder());
            });
            sortResCatalogNodes(catalogList);
        } else {
            // Cross-folder move: the old folder's list, without the moved node, is renumbered to
            // close the gap.
            catalogList.remove(catalogNode);
            sortResCatalogNodes(catalogList);
            List<ResCatalogNode> resCatalogNodes = resCatalogNodeDao.selectByFatherId(moveCatalogNodeDTO.getFatherId());
            // The node takes its new father and the negated order and is duplicate-checked under
            // the new parent. It is saved with the negative order, which sortResCatalogNodes then
            // overwrites with its final position.
            catalogNode.setFatherId(moveCatalogNodeDTO.getFatherId());
            catalogNode.setOrder(-moveCatalogNodeDTO.getOrder());
            Assert.state(notExist(catalogNode), "已存在相同节点!");
            this.resCatalogNodeDao.updateByPrimaryKey(catalogNode);
            resCatalogNodes.add(catalogNode);
            // Same tie rule as the same-folder case: the moved node lands right after the sibling
            // that already holds its requested order.
            resCatalogNodes.sort((o1, o2) -> {
                if (o1.getOrder() + o2.getOrder() == 0) {
                    return o2.getOrder() - o1.getOrder();
                }
                return Math.abs(o1.getOrder()) - Math.abs(o2.getOrder());
            });
            sortResCatalogNodes(resCatalogNodes);
        }
    }

    // Lists the vector styles available to a data node, with the node's selected style and the
    // default style.
    @Override
    public VectorRenderStyleDTO getVectorRenderStyle(String nodeId) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        // Folders have no dataset, so only data nodes can list styles.
        if (catalogNode.getNodeType() == ResCatalogNodeTypeEnum.FolderNode.getValue()) {
            throw new RuntimeException("当前节点不是数据集节点");
        }
        String datasetId = catalogNode.getDatasetId();
        DatasetDTO dataset = this.dataSourceService.getDatasetDetail(datasetId);
        Assert.notNull(dataset, "实体数据不存在！");
        VectorRenderStyleDTO vectorRenderStyle = new VectorRenderStyleDTO();
        // Datasets other than feature class, datum and table view have no render index. Of those,
        // only vector tile service datasets are accepted, and their styles come from the service
        // itself.
        if (dataset.getType() != DatasetTypeEnum.FeatureClass.getValue() && dataset.getType() != DatasetTypeEnum.DatumDataset.getValue() && dataset.getType() != DatasetTypeEnum.TableView.getValue()) {
            if (dataset.getType() == DatasetTypeEnum.ServiceDataset.getValue() && ((ServiceDatasetDTO) dataset).getServiceType() == ServiceType.VectorTileService.getValue()) {
                Assert.notNull(dataset, "服务已删除！");
                // Under dsKey "service", only the dataset's own styleId is offered, as a one-entry
                // list whose name is also that id. Otherwise the engine lists the styles of the
                // service named by the dataset. In both cases the default and selected style are
                // the dataset's styleId, not any node override.
                if ("service".equals(dataset.getDsKey())) {
                    String styleId = ((ServiceDatasetDTO) dataset).getStyleId();
                    vectorRenderStyle.setStyleId(styleId);
                    vectorRenderStyle.setDefaultStyleId(styleId);
                    List<String> list = new ArrayList<>();
                    list.add(styleId);
                    vectorRenderStyle.setStyleIdList(list);
                    List<VTileServiceStyle> serviceStyles = new ArrayList<>();
                    VTileServiceStyle serviceStyle = new VTileServiceStyle();
                    serviceStyle.setStyleId(styleId);
                    serviceStyle.setName(styleId);
                    serviceStyles.add(serviceStyle);
                    vectorRenderStyle.setStyleList(serviceStyles);
                } else {
                    List<VTileServiceStyle> serviceStyles = this.geoServerEngineService.listVTileServiceStyle(dataset.getDsKey(), dataset.getName());
                    List<String> styleIdList = serviceStyles.stream().map(VTileServiceStyle::getStyleId).collect(Collectors.toList());
                    vectorRenderStyle.setStyleIdList(styleIdList);
                    vectorRenderStyle.setStyleId(((ServiceDatasetDTO) dataset).getStyleId());
                    vectorRenderStyle.setDefaultStyleId(((ServiceDatasetDTO) dataset).getStyleId());
                    vectorRenderStyle.setStyleList(serviceStyles);
                }
                return vectorRenderStyle;
            } else {
                throw new RuntimeException("数据类型错误，无渲染索引样式！");
            }
        }
        // For render-index types a render is required. Its styles are listed from the render's
        // server: the "service" key uses the name part of serviceId, and other keys use
        // serviceName.
        DatasetRenderDTO datasetRenderDTO = dataset.getRender();
        Assert.notNull(datasetRenderDTO, "渲染索引不存在！");
        List<VTileServiceStyle> serviceStyles;
        if ("service".equals(datasetRenderDTO.getServerKey())) {
            String serviceName = new DatasetNameInfo(datasetRenderDTO.getServiceId()).getName();
            serviceStyles = this.geoServerEngineService.listVTileServiceStyle(datasetRenderDTO.getServerKey(), serviceName);
        } else {
            serviceStyles = this.geoServerEngineService.listVTileServiceStyle(datasetRenderDTO.getServerKey(), datasetRenderDTO.getServiceName());

        }
        List<String> styleIdList = serviceStyles.stream().map(VTileServiceStyle::getStyleId).collect(Collectors.toList());
        // The selected style is the node's own styleId, or the render's default when the node's
        // value is blank. chooseVectorRenderStyle stores an empty string to mean the default.
        vectorRenderStyle.setStyleId(catalogNode.getStyleId());
        vectorRenderStyle.setDefaultStyleId(datasetRenderDTO.getStyleId());
        if (StringUtil.isEmptyOrWhiteSpace(catalogNode.getStyleId())) {
            vectorRenderStyle.setStyleId(datasetRenderDTO.getStyleId());
        }
        vectorRenderStyle.setStyleIdList(styleIdList);
        vectorRenderStyle.setStyleList(serviceStyles);
        return vectorRenderStyle;
    }

    // Stores a node's style choice for render-index datasets.
    @Override
    public void chooseVectorRenderStyle(String nodeId, String styleId) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        if (catalogNode.getNodeType() == ResCatalogNodeTypeEnum.FolderNode.getValue()) {
            throw new RuntimeException("当前节点不是数据集节点");
        }
        String datasetId = catalogNode.getDatasetId();
        DatasetDTO dataset = this.dataSourceService.getDatasetDetail(datasetId);
        Assert.notNull(dataset, "实体数据不存在！");
        // Only render-index dataset types accept a choice, unlike getVectorRenderStyle, which also
        // lists vector tile service styles.
        if (dataset.getType() != DatasetTypeEnum.FeatureClass.getValue() && dataset.getType() != DatasetTypeEnum.DatumDataset.getValue() && dataset.getType() != DatasetTypeEnum.TableView.getValue()) {
            throw new RuntimeException("数据类型错误，无渲染索引样式！");
        }
        DatasetRenderDTO datasetRenderDTO = dataset.getRender();
        Assert.notNull(datasetRenderDTO, "渲染索引不存在！");

        // Choosing the render's default stores an empty string rather than the id, so the node
        // keeps following the default if it later changes. Any other id is stored as an override
        // without checking it against the server's list.
        if (styleId.equals(datasetRenderDTO.getStyleId())) {
            catalogNode.setStyleId("");
        } else {
            catalogNode.setStyleId(styleId);
        }
        this.resCatalogNodeDao.updateByPrimaryKey(catalogNode);
    }

    // Builds the effective render for a dataset node, taken from the dataset or its metadata and
    // then overlaid with the node's own settings.
    @Override
    public DatasetRenderDTO getNodeRender(String nodeId) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        // Only dataset nodes have a render; every other node type returns null.
        if (catalogNode.getNodeType() != ResCatalogNodeTypeEnum.DatasetNode.getValue()) {
            return null;
        }
        DatasetRenderDTO datasetRender = new DatasetRenderDTO();
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(catalogNode.getDatasetType());
        DatasetDTO dataset = null;
        // The dataset is fetched only for service datasets or when the node has no stored min X. A
        // fetch failure is logged and leaves dataset null, and the branches below check for that.
        if (catalogNode.getServiceMinX() == null || datasetType == DatasetTypeEnum.ServiceDataset) {
            try {
                dataset = this.dataSourceService.getDatasetDetailWithoutPwd(catalogNode.getDatasetId());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // Service renders come from the dataset. Datum renders come from the datum database
        // metadata. Other types use the dataset when it was fetched, otherwise the datasource
        // manager's metadata. Each path applies the node's styleId.
        switch (datasetType) {
            case ServiceDataset:
                if (dataset != null) {
                    datasetRender = DataNodeRenderUtil.getDataNodeRender(dataset, catalogNode.getStyleId());
                }
                break;
            case DatumDataset:
                DatasetMetaDTO datasetMeta = this.datumDatabaseService.getDatumDatasetMeta(catalogNode.getDatasetId());
                if (datasetMeta != null && datasetMeta.getRender() != null) {
                    datasetRender = datasetMeta.getRender();
                    datasetRender = DataNodeRenderUtil.getDataNodeRender(datasetRender, catalogNode.getStyleId());
                }
                break;
            default:
                if (dataset != null) {
                    datasetRender = DataNodeRenderUtil.getDataNodeRender(dataset, catalogNode.getStyleId());
                } else {
                    DatasetMetaDTO datasetMetaDTO = this.dataSourceManager.getDatasetMeta(catalogNode.getDatasetId());
                    if (datasetMetaDTO != null) {
                        datasetRender = datasetMetaDTO.getRender();
                        datasetRender = DataNodeRenderUtil.getDataNodeRender(datasetRender, catalogNode.getStyleId());
                    }
                }
                break;
        }
        // A null render is replaced by an empty one so extendRender can still fill in zoom and
        // extent.
        if (datasetRender == null) {
            datasetRender = new DatasetRenderDTO();
        }
        // For non-service nodes, the dataset was skipped only when the node has its own min X. In
        // that case extendRender sets xmin from the node and never needs the dataset extent.
        extendRender(datasetRender, catalogNode, dataset);
        return datasetRender;
    }

    @Override
    public List<ResCatalogNode> selectAll() {
        return this.resCatalogNodeDao.queryAll();
    }

    @Override
    public ResCatalogNode selectByNodeId(String nodeId) {
        return this.resCatalogNodeDao.selectByPrimaryKey(nodeId);
    }

    @Override
    public List<ResCatalogNodeDTO> getNodeList(List<String> nodeIds) {
        // Conversion goes through transferToBasicDto, so each datum node causes a metadata lookup
        // and the wrapper applies.
        List<ResCatalogNode> nodeList = this.resCatalogNodeDao.selectByIds(nodeIds);
        return ListUtil.convertAll(nodeList, this::transferToBasicDto);
    }

    @Override
    public List<ResCatalogNode> selectByFatherId(String nodeId) {
        return this.resCatalogNodeDao.selectByFatherId(nodeId);
    }

    // Applies one metadata edit to every node the described search would return.
    @Override
    public void editDatasetNodeMetaData(ResDatasetNodeMetaDataEditDTO editDTO) {
        // Targets are exactly the nodes searchCatalogDataNode returns for the same root, keyword,
        // types and metadata flag. No match is an error rather than a no-op.
        List<ResCatalogNodeDTO> nodeList = searchCatalogDataNode(editDTO.getRootId(), editDTO.getSearchKeyword(), editDTO.getDatasetTypes(), editDTO.getSearchMetaData());
        List<String> targetNodes = ListUtil.convertAll(nodeList, CatalogNodeDTO::getNodeId);
        if (targetNodes == null || targetNodes.size() == 0) {
            throw new RuntimeException("未找到资源目录节点！");
        }
        MultiMetaDataEditDTO multiMetaDataEditDTO = new MultiMetaDataEditDTO();
        // Values, keywords and their overwrite flags are passed through unchanged; how they merge
        // with existing metadata is up to MetaDataService.
        multiMetaDataEditDTO.setRelatedType(0);
        multiMetaDataEditDTO.setRelatedIdList(ListUtil.convertAll(targetNodes, Object::toString));
        multiMetaDataEditDTO.setValues(editDTO.getValues());
        multiMetaDataEditDTO.setKeywords(editDTO.getKeywords());
        multiMetaDataEditDTO.setOverwriteValue(editDTO.getOverwriteValue());
        multiMetaDataEditDTO.setOverwriteKeywords(editDTO.getOverwriteKeywords());
        this.metaDataService.editMetaData(multiMetaDataEditDTO);
    }

    // Streams a resource list file of the catalog's data nodes to the response.
    @Override
    public void exportResCatalogMetaList(ResCatalogMetaListExportDTO exportDTO, HttpServletRequest request,
                                         HttpServletResponse response) {
        try {
            // Only nodes of these six dataset types are exported, so service datasets and table
            // views are left out.
            List<Integer> datasetTypes = new ArrayList<>();
            datasetTypes.add(DatasetTypeEnum.FeatureClass.getValue());
            datasetTypes.add(DatasetTypeEnum.Table.getValue());
            datasetTypes.add(DatasetTypeEnum.MosaicDataset.getValue());
            datasetTypes.add(DatasetTypeEnum.DatumDataset.getValue());
            datasetTypes.add(DatasetTypeEnum.ModelDataset.getValue());
            datasetTypes.add(DatasetTypeEnum.TileDataset.getValue());
            List<ResCatalogNode> resCatalogNodes = this.resCatalogNodeDao.selectByDatasetTypes(datasetTypes);
            // Download headers are set before the output stream is opened, and try-with-resources
            // closes the stream after the helper writes.
            DownloadUtil.setDownloadFileName("资源清单.xlsx", request, response);
            response.setContentType("application/octet-stream");
            response.resetBuffer();
            try (OutputStream outputStream = response.getOutputStream()) {
                this.resourcesCatalogNodeMetaExportHelper.export(exportDTO, resCatalogNodes, outputStream);
            }
        } catch (Exception e) {
            // Any failure, including one while writing, is logged and rethrown as a 500
            // HttpServerErrorException.
            log.error("资源清单下载失败", e);
            throw new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "资源清单下载失败");
        }
    }

    // Returns the raw otherConfig text, the same column getNodeDetail parses into
    // ResDatasetNodeOtherConfig.
    @Override
    public String getCatalogNodeFunctionConfig(String nodeId) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        return catalogNode.getOtherConfig();
    }

    // Stores funcConfig as given, without parsing, then publishes the update event. Text that is
    // not valid JSON only shows up later, as a logged parse error in getNodeDetail.
    @Override
    public void editCatalogNodeFunctionConfig(String nodeId, String funcConfig) {
        ResCatalogNode catalogNode = resCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        catalogNode.setOtherConfig(funcConfig);
        this.resCatalogNodeDao.updateByPrimaryKey(catalogNode);
        this.applicationEventPublisher.publishEvent(new ResCatalogNodeUpdateEvent(this, catalogNode.getId()));
    }

    // Creates or edits a data node that has no dataset attached, and returns its id.
    @Override
    public String saveEmptyDataNode(ResCatalogEmptyDataNodeEditDTO editDTO) {
        // A blank name is rejected before anything else.
        Assert.isTrue(!StringUtil.isEmptyOrWhiteSpace(editDTO.getNodeName()), "节点名称不能为空！");
        ResCatalogNode catalogNode;
        // With no nodeId, a dataset-typed node of Unknown dataset type and no dataset is created,
        // with autoload, query and choose off, appended after its siblings. With a nodeId, the
        // existing node is edited only if it has no dataset.
        if (StringUtil.isEmpty(editDTO.getNodeId())) {
            catalogNode = new ResCatalogNode();
            catalogNode.setId(IdUtil.getSnowflakeNextIdStr());
            catalogNode.setFatherId(editDTO.getFatherId() == null ? "-1" : editDTO.getFatherId());
            catalogNode.setNodeType(ResCatalogNodeTypeEnum.DatasetNode.getValue());
            catalogNode.setDatasetType(DatasetTypeEnum.Unknown.getValue());
            catalogNode.setAutoload(ConstantsValue.FALSE_SHORT);
            catalogNode.setCanQuery(ConstantsValue.FALSE_SHORT);
            catalogNode.setCanChoose(ConstantsValue.FALSE_SHORT);
            catalogNode.setOrder(getNextOrder(catalogNode.getFatherId()));
        } else {
            catalogNode = resCatalogNodeDao.selectByPrimaryKey(editDTO.getNodeId());
            Assert.notNull(catalogNode, "资源目录节点不存在！");
            Assert.isTrue(catalogNode.getDatasetId() == null, "当前节点不是空数据节点！");
        }
        // The comparison is taken before setNodeName overwrites the old value. A new node's name
        // is compared with null, so it is always duplicate-checked; an existing node is checked
        // only when its name changes.
        boolean checkName = !editDTO.getNodeName().equals(catalogNode.getNodeName());
        catalogNode.setNodeName(editDTO.getNodeName());
        // Description and phase are always overwritten, so omitting them clears the stored values.
        catalogNode.setDes(editDTO.getDescribe());
        catalogNode.setDataPhase(editDTO.getDataPhase());
        if (checkName) {
            Assert.state(notExist(catalogNode), "目录节点名称已存在!");
        }
        // Insert or update is chosen by the same nodeId test as above, and only updates publish an
        // event.
        if (StringUtil.isEmpty(editDTO.getNodeId())) {
            this.resCatalogNodeDao.insert(catalogNode);
        } else {
            this.resCatalogNodeDao.updateByPrimaryKey(catalogNode);
            this.applicationEventPublisher.publishEvent(new ResCatalogNodeUpdateEvent(this, catalogNode.getId()));
        }
        return catalogNode.getId();
    }

    @Override
    public Boolean checkDatasetUsed(String datasetId) {
        // Scans every row in memory and returns true if any node references datasetId.
        return ListUtil.exist(this.resCatalogNodeDao.queryAll(), node -> datasetId.equals(node.getDatasetId()));
    }

    // A null maximum is treated as 0, so the first child gets 1; otherwise the result is the
    // maximum plus one, e.g. a maximum of 7 gives 8.
    private int getNextOrder(String fatherId) {
        Integer order = this.resCatalogNodeDao.queryMaxOrder(fatherId);
        if (order == null) {
            order = 0;
        }
        return order + 1;
    }

    // Dataset-typed nodes become ResCatalogDataNodeDTO so the casts here and in callers work; all
    // other nodes become plain DTOs. A non-null wrapper result replaces the DTO.
    private ResCatalogNodeDTO transferToBasicDto(ResCatalogNode catalogNode) {
        ResCatalogNodeDTO result;
        if (catalogNode.getNodeType() == ResCatalogNodeTypeEnum.DatasetNode.getValue()) {
            result = new ResCatalogDataNodeDTO();
        } else {
            result = new ResCatalogNodeDTO();
        }
        fillNodeProperties(catalogNode, result);
        // Integer.valueOf(...).equals handles a null datasetType without unboxing. Datum nodes
        // have hasRender and phase replaced from the datum database, giving false and null when
        // the metadata is missing.
        if (Integer.valueOf(DatasetTypeEnum.DatumDataset.getValue()).equals(catalogNode.getDatasetType())) {
            ResCatalogDataNodeDTO dataNodeDTO = (ResCatalogDataNodeDTO) result;
            DatasetMetaDTO datasetMeta = this.datumDatabaseService.getDatumDatasetMeta(catalogNode.getDatasetId());
            dataNodeDTO.setHasRender(datasetMeta != null && datasetMeta.getRender() != null);
            dataNodeDTO.setNodePhase(datasetMeta == null ? null : datasetMeta.getDataPhase());
        }
        if (this.resCatalogNodeWrapper != null) {
            ResCatalogNodeDTO wrapperNode = this.resCatalogNodeWrapper.wrapCatalogNode(result);
            if (wrapperNode != null) {
                result = wrapperNode;
            }
        }
        return result;
    }

    private void fillNodeProperties(ResCatalogNode catalogNode, ResCatalogNodeDTO catalogNodeDTO) {
        // Same-named properties are copied first, then fields whose names differ are mapped
        // explicitly. For dataset nodes the caller must pass a data DTO, or the cast below fails.
        BeanUtils.copyProperties(catalogNode, catalogNodeDTO);
        catalogNodeDTO.setDescribe(catalogNode.getDes());
        catalogNodeDTO.setNodeId(catalogNode.getId());
        catalogNodeDTO.setNodeName(catalogNode.getNodeName());
        if (catalogNode.getNodeType() == ResCatalogNodeTypeEnum.DatasetNode.getValue()) {
            ResCatalogDataNodeDTO dataNodeDTO = (ResCatalogDataNodeDTO) catalogNodeDTO;
            dataNodeDTO.setNodePhase(catalogNode.getDataPhase());
            // hasRender follows whether the row's render column is non-empty, and service datasets
            // always report true.
            dataNodeDTO.setHasRender(StringUtil.isNotEmpty(catalogNode.getRender()));
            // Stored short flags are converted to booleans through ConstantsValue.
            dataNodeDTO.setAutoload(ConstantsValue.boolValue(catalogNode.getAutoload()));
            dataNodeDTO.setCanChoose(ConstantsValue.boolValue(catalogNode.getCanChoose()));
            dataNodeDTO.setCanQuery(ConstantsValue.boolValue(catalogNode.getCanQuery()));
            if (catalogNode.getDatasetType() == DatasetTypeEnum.ServiceDataset.getValue()) {
                dataNodeDTO.setHasRender(true);
                dataNodeDTO.setServiceFormat(catalogNode.getServiceFormat());
                // A missing service format is inferred: raster tile services get WMTS, 3D tiles
                // services get Model3DTile, and other service types stay null.
                if (dataNodeDTO.getServiceFormat() == null) {
                    if (catalogNode.getServiceType() == ServiceType.RasterTileService.getValue()) {
                        dataNodeDTO.setServiceFormat(ServiceFormatEnum.WMTS.getValue());
                    } else if (catalogNode.getServiceType() == ServiceType.Tiles3dService.getValue()) {
                        dataNodeDTO.setServiceFormat(ServiceFormatEnum.Model3DTile.getValue());
                    }
                }
            }
        }
    }

    // Validates a move target, throwing for forbidden targets and returning false when the move
    // would create a cycle.
    private boolean checkMoveNode(ResCatalogNode catalogNode, ResCatalogNode fatherNode) {
        boolean canMove = true;
        // Only nodes matching AppCatalogNodeTypeEnum's folder value may sit directly under the
        // root.
        if (catalogNodeHelper.isRootNode(fatherNode.getId())) {
            if (catalogNode.getNodeType() != AppCatalogNodeTypeEnum.FolderNode.getValue()) {
                throw new RuntimeException("当前节点节点不允许移动到根节点下！");
            }
        }
        // A dataset node can never become a parent.
        if (fatherNode.getNodeType() == ResCatalogNodeTypeEnum.DatasetNode.getValue()) {
            throw new RuntimeException("不允许移动到数据节点下！");
        }
        // Same-parent moves skip the cycle check. Otherwise the moved node and all its descendants
        // are collected from a fresh full load, and a target among them is refused. Example:
        // moving A into its grandchild C collects B, C and A, which includes C.
        if (!catalogNode.getFatherId().equals(fatherNode.getId())) {
            //判断目录树层级关系
            List<String> nodeIds = new ArrayList<>();
            nodeIds.add(catalogNode.getId());
            List<ResCatalogNode> allNodes = this.resCatalogNodeDao.queryAll();
            Map<String, List<ResCatalogNode>> fatherIdGroup = allNodes.stream().collect(Collectors.groupingBy(ResCatalogNode::getFatherId));
            List<String> sub = getSubNodeIdList(nodeIds, fatherIdGroup);
            sub.add(catalogNode.getId());
            if (sub.contains(fatherNode.getId())) {
                canMove = false;
            }
        }
        return canMove;
    }

    private boolean notExist(ResCatalogNode resCatalogNode) {
        // True when countByNode finds no matching row; the matching criteria live in the DAO.
        return this.resCatalogNodeDao.countByNode(resCatalogNode) <= 0;
    }

    // Collects descendant ids of each start id from the fatherId index, without the start ids
    // themselves. Start ids with no children are skipped, and each level's children are added
    // before their descendants.
    private List<String> getSubNodeIdList(List<String> nodeIds, Map<String, List<ResCatalogNode>> fatherIdGroup) {
        List<String> result = new ArrayList<>();
        for (String nodeId : nodeIds) {
            List<ResCatalogNode> childList = fatherIdGroup.get(nodeId);
            if (childList == null) {
                continue;
            }
            List<String> childIdList = new ArrayList<>();
            childList.forEach(child -> {
                if (!result.contains(child.getId())) {
                    result.add(child.getId());
                }
                childIdList.add(child.getId());
            });
            result.addAll(getSubNodeIdList(childIdList, fatherIdGroup));
        }
        return result;
    }

    private List<ResCatalogNode> getSubDataNodeList(List<String> nodeIds, Map<String, List<ResCatalogNode>> fatherIdGroup) {
        // The top call loads and groups all rows once, and recursive calls reuse the same index.
        // Dataset nodes are collected and not descended into; every other child is descended into.
        if (fatherIdGroup == null) {
            List<ResCatalogNode> allNodes = this.resCatalogNodeDao.queryAll();
            fatherIdGroup = allNodes.stream().collect(Collectors.groupingBy(ResCatalogNode::getFatherId));
        }
        List<ResCatalogNode> result = new ArrayList<>();
        for (String nodeId : nodeIds) {
            List<ResCatalogNode> children = fatherIdGroup.get(nodeId);
            if (children == null) {
                continue;
            }
            List<String> childIdList = new ArrayList<>();
            for (ResCatalogNode child : children) {
                // A dataset node already in the result goes to the descend list instead, where it
                // is only looked up as a parent.
                if (!result.contains(child) && child.getNodeType() == ResCatalogNodeTypeEnum.DatasetNode.getValue()) {
                    result.add(child);
                } else {
                    childIdList.add(child.getId());
                }
            }
            result.addAll(getSubDataNodeList(childIdList, fatherIdGroup));
        }
        return result;
    }

    private void sortResCatalogNodes(List<ResCatalogNode> children) {
        // Renumbers in current list order starting at 1, writing each order with its own update
        // and changing the entities in memory too. Example: orders 2, 5, 9 become 1, 2, 3.
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ResCatalogNode child = children.get(i);
            child.setOrder(i + 1);
            this.resCatalogNodeDao.updateOrderByPrimaryKey(child);
        }
    }

    private void extendRender(DatasetRenderDTO nodeRenderDTO, ResCatalogNode catalogNode, DatasetDTO dataset) {
        // Node-level zoom, vague flag and extent override the render's values one by one; a null
        // node value keeps what the render already had.
        if (catalogNode.getServiceZoom() != null) {
            nodeRenderDTO.setMinLevel(catalogNode.getServiceZoom());
        }
        if (catalogNode.getServiceEndZoom() != null) {
            nodeRenderDTO.setMaxLevel(catalogNode.getServiceEndZoom());
        }
        if (catalogNode.getServiceVague() != null) {
            nodeRenderDTO.setServiceVague(ConstantsValue.boolValue(catalogNode.getServiceVague()));
        }
        if (catalogNode.getServiceMaxX() != null) {
            nodeRenderDTO.setXmax(catalogNode.getServiceMaxX());
        }
        if (catalogNode.getServiceMaxY() != null) {
            nodeRenderDTO.setYmax(catalogNode.getServiceMaxY());
        }
        if (catalogNode.getServiceMinX() != null) {
            nodeRenderDTO.setXmin(catalogNode.getServiceMinX());
        }
        if (catalogNode.getServiceMinY() != null) {
            nodeRenderDTO.setYmin(catalogNode.getServiceMinY());
        }
        // The dataset extent is used only when no min X exists after the overlay, and then all
        // four bounds are replaced, including any max values the node set. Example: a node with
        // only max X 120 ends up with the dataset's full extent.
        if (nodeRenderDTO.getXmin() == null) {
            ExtentDTO extent = DatasetUtil.getDatasetExtent(dataset);
            if (extent != null) {
                nodeRenderDTO.setXmax(extent.getXmax());
                nodeRenderDTO.setYmax(extent.getYmax());
                nodeRenderDTO.setXmin(extent.getXmin());
                nodeRenderDTO.setYmin(extent.getYmin());
            }
        }
    }
}
