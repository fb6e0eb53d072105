/*
 * Manages the nodes of an application catalog tree: it creates folder, composite, timing and
 * dataset nodes, copies single nodes or whole catalogs, moves and deletes nodes, exports the tree,
 * and maintains layer order, autoload flags and vector render styles. Nodes are rows read and
 * written through appCatalogNodeDao. Each node's fatherId links it to its parent, with "-1" used
 * for the top level; order numbers a node among its siblings, while layerOrder ranks it across the
 * whole catalog. Every creation path that starts from the resource catalog goes through
 * addFromResCatalogNode, which copies the resource node's properties. New nodes get a snowflake
 * id, are appended after their siblings via getNextOrder, pass the notExist duplicate check, and
 * have their id handed to rightHelper once inserted.
 */
package com.garralin.adf.dms.catalog.service.impl;

import cn.hutool.core.util.IdUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.catalog.component.AppCatalogRightHelper;
import com.garralin.adf.dms.catalog.component.CatalogFavoriteNodeHelper;
import com.garralin.adf.dms.catalog.component.CatalogNodeHelper;
import com.garralin.adf.dms.catalog.constant.AppCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.constant.ResCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.dto.MoveCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.StartLocationEditDTO;
import com.garralin.adf.dms.catalog.dto.VectorRenderStyleDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppTimingNodeDTO;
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
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogVectorDatasetEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogVectorServiceDatasetEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppDatasetNodeSummaryDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.LayerNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.LayerNodeListEditDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.entity.ResCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeManageSerivce;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;


/**
 * Holds no state apart from its injected collaborators; all tree state lives in the database and
 * is read again at the start of each operation.
 */
@Service
public class AppCatalogNodeManageSerivceImpl implements AppCatalogNodeManageSerivce {
    private static final Logger log = LoggerFactory.getLogger(AppCatalogNodeManageSerivceImpl.class);

    /**
     * Every read and write of node rows in this class goes through this DAO.
     */
    @Resource
    private AppCatalogNodeDao appCatalogNodeDao;
    @Resource
    private CatalogNodeHelper catalogNodeHelper;

    @Resource
    private ResCatalogNodeService resCatalogNodeService;

    @Resource
    private AppCatalogService appCatalogService;

    @Resource
    private DataSourceService dataSourceService;

    @Resource
    private GeoServerEngineService geoServerEngineService;

    @Resource
    private AggregationQueryService aggregationQueryService;

    /**
     * Receives the id of each node this class inserts, through addToCurrentRoles with a null first
     * argument.
     */
    @Resource
    private AppCatalogRightHelper rightHelper;
    @Resource
    private AppCatalogNodeService appCatalogNodeService;
    /**
     * Used to drop favorite entries for node ids deleted here, in deleteCatalogNode and
     * editTimingChildNode.
     */
    @Resource
    private CatalogFavoriteNodeHelper catalogFavoriteNodeHelper;

    /**
     * Imports one or more resource-catalog subtrees under fatherId of the target app catalog. It
     * is transactional with rollback on any exception, so a duplicate-name failure deep in one
     * subtree undoes every node already inserted in the same call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addFromResCatalog(AppCatalogAddDTO addDTO) {
        // A missing father means the top level, written as "-1". The DTO itself is updated, so the
        // loop below reads the same value.
        if(addDTO.getFatherId() ==null){
            addDTO.setFatherId("-1");
        }
        // Ids are processed in the given order. A later subtree can merge into folders created by
        // an earlier one, because addResCatalogTree reuses existing children it matches by name.
        String[] nodeIdList = addDTO.getResNodeIds().split(",");
        for (String nodeId : nodeIdList) {
            ResCatalogNode resCatalogNode = resCatalogNodeService.selectByNodeId(nodeId);
            addResCatalogTree(resCatalogNode, addDTO.getAppCatalogId(), addDTO.getFatherId());
        }
    }

    /**
     * Creates a folder node after its parent's existing children and returns the new id. Order,
     * duplicate check and picture conversion all run before the insert, so a rejected request
     * writes nothing.
     */
    @Override
    public String addFolderNode(AppCatalogFolderCreateDTO createDTO) {
        if(createDTO.getFatherId() ==null){
            createDTO.setFatherId("-1");
        }
        AppCatalogNode appCatalogNode=new AppCatalogNode();
        appCatalogNode.setId(IdUtil.getSnowflakeNextIdStr());
        appCatalogNode.setAppCatalogId(createDTO.getAppCatalogId());
        appCatalogNode.setNodeName(createDTO.getNodeName());
        appCatalogNode.setNodeType(AppCatalogNodeTypeEnum.FolderNode.getValue());
        appCatalogNode.setFatherId(createDTO.getFatherId());
        // getNextOrder returns the highest sibling order plus one. For example, siblings numbered
        // 1..3 give 4, and an empty parent gives 1.
        appCatalogNode.setOrder(getNextOrder(createDTO.getAppCatalogId(), createDTO.getFatherId()));
        appCatalogNode.setDes(createDTO.getDescribe());
        // Fails with IllegalStateException when notExist reports a matching node.
        Assert.state(notExist(appCatalogNode),"节点已存在!");
        // 处理图片
        MultipartFile picture = createDTO.getPicture();
        if(picture!=null){
            String base64Code = getBase64Image(picture);
            // The picture is stored as the UTF-8 bytes of a data URI string such as
            // "data:image/png;base64,...", not as the raw image bytes.
            appCatalogNode.setPicture(base64Code.getBytes(StandardCharsets.UTF_8));
        }
        appCatalogNodeDao.insert(appCatalogNode);
        rightHelper.addToCurrentRoles(null,appCatalogNode.getId());
        return appCatalogNode.getId();
    }

    /**
     * Updates name, description, picture and extension of an existing node in one full-row update.
     * It is used for folders directly and also as the first step of editEmptyDataNode.
     */
    @Override
    public void editFolderNode(AppCatalogFolderEditDTO editDTO) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(editDTO.getNodeId());
        Assert.notNull(catalogNode, "目录节点不存在！");

        // The duplicate check runs only when the name actually changes, so resubmitting the same
        // name skips it.
        if(!editDTO.getNodeName().equals(catalogNode.getNodeName())) {
            catalogNode.setNodeName(editDTO.getNodeName());
            Assert.state(notExist(catalogNode), "目录节点名称已存在!");
        }

        // 描述
        if(editDTO.getDescribe()!=null){
            // A null description keeps the stored text, while an empty string replaces it.
            catalogNode.setDes(editDTO.getDescribe());
        }

        // 处理图片
        MultipartFile picture = editDTO.getPicture();
        // Deletion takes precedence: when deletePicture is true, an uploaded file in the same
        // request is ignored.
        if(editDTO.getDeletePicture()){
            catalogNode.setPicture(null);
        }else if(picture!=null){
            String base64Code = getBase64Image(picture);
            catalogNode.setPicture(base64Code.getBytes(StandardCharsets.UTF_8));
        }
        // Unlike the description, the extension is copied even when null, so omitting it clears
        // the stored value.
        catalogNode.setExtension(editDTO.getExtension());
        appCatalogNodeDao.updateByPrimaryKey(catalogNode);
    }

    /**
     * Creates a composite or timing container node. Any other type in the request throws before
     * anything is written.
     */
    @Override
    public String addCompositeNode(AppCatalogComplexCreateDTO createDTO) {
        AppCatalogNode catalogNode=new AppCatalogNode();

        AppCatalogNodeTypeEnum type = AppCatalogNodeTypeEnum.getByValue(createDTO.getNodeType());
        switch (type) {
            case CompositeNode: {
                catalogNode.setNodeType(createDTO.getNodeType());
                catalogNode.setNodePhase(createDTO.getNodePhase());
                // New composite nodes start with autoload off. It can be turned on later through
                // editCompositeNode or updateLayerNodeList.
                catalogNode.setAutoload(ConstantsValue.FALSE_SHORT);
                break;
            }
            case TimingNode: {
                catalogNode.setNodeType(createDTO.getNodeType());
                // Only an explicit TRUE turns the timeline on; null and false both store
                // FALSE_SHORT.
                catalogNode.setShowTimeLine(Boolean.TRUE.equals(createDTO.getShowTimeLine()) ? ConstantsValue.TRUE_SHORT : ConstantsValue.FALSE_SHORT);
                break;
            }
            default:
                throw new RuntimeException("不支持的节点类型");
        }
        if(createDTO.getFatherId() ==null){
            catalogNode.setFatherId("-1");
        }else {
            catalogNode.setFatherId(createDTO.getFatherId());
        }

        catalogNode.setId(IdUtil.getSnowflakeNextIdStr());
        catalogNode.setNodeName(createDTO.getNodeName());
        catalogNode.setAppCatalogId(createDTO.getAppCatalogId());

        // 处理图片
        MultipartFile picture = createDTO.getPicture();
        if(picture!=null){
            String base64Code = getBase64Image(picture);
            catalogNode.setPicture(base64Code.getBytes(StandardCharsets.UTF_8));
        }
        // Order is taken after fatherId is resolved, so a null father counts the siblings under
        // "-1".
        catalogNode.setOrder(getNextOrder(createDTO.getAppCatalogId(), catalogNode.getFatherId()));
        Assert.state(notExist(catalogNode),"节点已存在!");
        appCatalogNodeDao.insert(catalogNode);
        rightHelper.addToCurrentRoles(null,catalogNode.getId());
        return catalogNode.getId();
    }

    /**
     * Edits a composite or timing node. The type comes from the stored row, not from the request,
     * so a request cannot change the node's kind.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void editCompositeNode(AppCatalogComplexEditDTO editDTO) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(editDTO.getNodeId());
        Assert.notNull(catalogNode, "目录节点不存在！");
        if(!editDTO.getNodeName().equals(catalogNode.getNodeName())) {
            catalogNode.setNodeName(editDTO.getNodeName());
            Assert.state(notExist(catalogNode), "目录节点名称已存在!");
        }

        // 处理图片
        MultipartFile picture = editDTO.getPicture();
        if(editDTO.getDeletePicture()){
            catalogNode.setPicture(null);
        }else if(picture!=null){
            String base64Code = getBase64Image(picture);
            catalogNode.setPicture(base64Code.getBytes(StandardCharsets.UTF_8));
        }

        // Stays empty for timing nodes, which skips the style step after saving.
        String styleId="";
        AppCatalogNodeTypeEnum type = AppCatalogNodeTypeEnum.getByValue(catalogNode.getNodeType());
        switch (type) {
            case CompositeNode: {
                // Phase and autoload change only when sent. Service id, zoom levels, envelope and
                // the vague flag are copied as given, so omitting them clears them.
                if (editDTO.getNodePhase() != null) {
                    catalogNode.setNodePhase(editDTO.getNodePhase());
                }
                if (editDTO.getAutoload() != null) {
                    catalogNode.setAutoload(ConstantsValue.shortValue(editDTO.getAutoload()));
                }
                catalogNode.setDatasetId(editDTO.getServiceId());

                // 缩放级别、包络线、地图服务偏移
                styleId = editDTO.getStyleId();
                catalogNode.setMinLevel(editDTO.getMinLevel());
                catalogNode.setMaxLevel(editDTO.getMaxLevel());
                catalogNode.setXmin(editDTO.getXmin());
                catalogNode.setYmin(editDTO.getYmin());
                catalogNode.setXmax(editDTO.getXmax());
                catalogNode.setYmax(editDTO.getYmax());
                // Three states: null stays null, and true and false map to TRUE_SHORT and
                // FALSE_SHORT.
                catalogNode.setServiceVague(editDTO.getServiceVague() == null ? null : editDTO.getServiceVague() ? ConstantsValue.TRUE_SHORT : ConstantsValue.FALSE_SHORT);
                catalogNode.setExtension(editDTO.getExtension());
                break;
            }
            case TimingNode: {
                if(editDTO.getShowTimeLine()!=null) {
                    catalogNode.setShowTimeLine(Boolean.TRUE.equals(editDTO.getShowTimeLine()) ? ConstantsValue.TRUE_SHORT : ConstantsValue.FALSE_SHORT);
                }
                break;
            }
            default:
                throw new RuntimeException("不支持的节点类型");
        }
        // Set again after the switch so that timing nodes also receive the extension.
        catalogNode.setExtension(editDTO.getExtension());
        appCatalogNodeDao.updateByPrimaryKey(catalogNode);

        // 选择样式
        if(StringUtil.isNotEmpty(styleId)) {
            // chooseVectorRenderStyle reloads the row by id and saves it again with the new
            // render. It therefore runs only after this method's own save, so that save does not
            // replace the new render.
            DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(catalogNode.getDatasetId());
            // Datasets whose name info has the dsKey "service" keep their render unchanged here.
            if (!"service".equals(nameInfo.getDsKey())) {
                chooseVectorRenderStyle(editDTO.getNodeId(), styleId);
            }
        }
    }

    /**
     * Adds resource-catalog dataset nodes under an existing app node and returns the new ids in
     * request order. The child type follows the parent: composite parents get composite children,
     * timing parents get timing children, and any other parent gets plain dataset nodes.
     */
    @Override
    public List<String> addDatasetNodes(AppCatalogDatasetsCreateDTO createDTO) {
        // Dataset nodes need a parent node, so the top level is refused before any lookup.
        if (catalogNodeHelper.isRootNode(createDTO.getFatherId())) {
            throw new RuntimeException("数据节点不允许直接添加到根节点！");
        }

        AppCatalogNode fatherNode = appCatalogNodeDao.selectByPrimaryKey(createDTO.getFatherId());
        Assert.notNull(fatherNode, "父目录节点不存在！");
        List<ResCatalogNode> resNodeList=new ArrayList<>();
        for (AppDatasetNodeSummaryDTO item : createDTO.getChildren()) {
            ResCatalogNode resCatalogNode = resCatalogNodeService.selectByNodeId(item.getResNodeId());
            // Resource nodes that are not datasets are skipped without error. The requested
            // display name overwrites the name on the loaded resource entity, which this method
            // never saves, and is later passed on as the app node's name.
            if (resCatalogNode.getNodeType() == ResCatalogNodeTypeEnum.DatasetNode.getValue()) {
                resCatalogNode.setNodeName(item.getNodeName());
                resNodeList.add(resCatalogNode);
            }
        }

        String appCatalogId = fatherNode.getAppCatalogId();
        Integer nodeType;
        AppCatalogNodeTypeEnum fatherType = AppCatalogNodeTypeEnum.getByValue(fatherNode.getNodeType());
        switch (fatherType) {
            case CompositeNode:
                nodeType = AppCatalogNodeTypeEnum.CompositeChildNode.getValue();
                break;
            // checkTimingNode runs here, before any insert, so a duplicate fails the whole request
            // without leaving partial children.
            case TimingNode: {
                nodeType = AppCatalogNodeTypeEnum.TimingChildNode.getValue();
                // 避免添加相同数据节点
                checkTimingNode(fatherNode, resNodeList);
                break;
            }
            default:
                nodeType = AppCatalogNodeTypeEnum.DatasetNode.getValue();
                break;
        }

        List<AppCatalogNode> appCatalogNodeList=new ArrayList<>();
        for (ResCatalogNode resCatalogNode : resNodeList) {
            // layerOrder is null, so each new node gets the catalog's next layer order at its own
            // insert. For example, a catalog maximum of 7 gives 8 to the first node and 9 to the
            // second.
            appCatalogNodeList.add(addFromResCatalogNode(resCatalogNode, appCatalogId, createDTO.getFatherId(), resCatalogNode.getNodeName(), null, nodeType));
        }

        // 设置默认子节点、排序
        if(fatherType == AppCatalogNodeTypeEnum.TimingNode){
            // Under a timing parent, all children are given one shared layer order, and a default
            // child is chosen if none exists yet.
            AppCatalogNode defaultNode = appCatalogNodeDao.selectDefaultNode(fatherNode.getId());
            // Read after the inserts so that the new children are included.
            List<AppCatalogNode> children = appCatalogNodeDao.selectByFatherId(fatherNode.getAppCatalogId(), fatherNode.getId());
            if(children.size()==0){
                return ListUtil.convertAll(appCatalogNodeList,AppCatalogNode::getId);
            }else {
                if (defaultNode == null) {
                    // With no default yet, the first child returned by selectByFatherId becomes
                    // the default, and every child moves to a fresh layer order above all others
                    // in the catalog.
                    appCatalogNodeDao.setDefaultNode(children.get(0).getId());
                    Integer layerOrder = getNextLayerOrder(fatherNode.getAppCatalogId());
                    children.forEach(item -> appCatalogNodeDao.updateLayerOrderByPrimaryKey(item.getId(), layerOrder));
                } else {
                    // Otherwise every child, new ones included, takes the layer order of the
                    // existing default.
                    children.forEach(item -> appCatalogNodeDao.updateLayerOrderByPrimaryKey(item.getId(), defaultNode.getLayerOrder()));
                }
            }
        }
        return ListUtil.convertAll(appCatalogNodeList,AppCatalogNode::getId);
    }

    /**
     * Edits a dataset node. The concrete DTO subtype decides what else is applied: filter,
     * aggregation and style for a vector dataset, or only the style for a vector service dataset.
     * It runs in one transaction, so the sibling autoload update at the end rolls back together
     * with the node edit.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void editGeoDatasetNode(AppCatalogDatasetEditDTO editDTO) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(editDTO.getNodeId());
        Assert.notNull(catalogNode, "目录节点不存在！");
        if(!editDTO.getNodeName().equals(catalogNode.getNodeName())) {
            catalogNode.setNodeName(editDTO.getNodeName());
            Assert.state(notExist(catalogNode), "目录节点名称已存在!");
        }
        // 描述
        if(editDTO.getDescribe()!=null){
            catalogNode.setDes(editDTO.getDescribe());
        }
        // The three flags change only when sent; ConstantsValue.shortValue turns them into the
        // stored short form.
        if(editDTO.getCanChoose()!=null) {
            catalogNode.setCanChoose(ConstantsValue.shortValue(editDTO.getCanChoose()));
        }
        if(editDTO.getCanQuery()!=null) {
            catalogNode.setCanQuery(ConstantsValue.shortValue(editDTO.getCanQuery()));
        }
        if(editDTO.getAutoload()!=null) {
            catalogNode.setAutoload(ConstantsValue.shortValue(editDTO.getAutoload()));
        }
        // 处理图片
        MultipartFile picture = editDTO.getPicture();
        if(editDTO.getDeletePicture()){
            catalogNode.setPicture(null);
        }else if(picture!=null){
            String base64Code = getBase64Image(picture);
            catalogNode.setPicture(base64Code.getBytes(StandardCharsets.UTF_8));
        }

        // 关联样式、过滤条件、聚合设置(矢量数据集)
        if(editDTO instanceof AppCatalogVectorDatasetEditDTO){
            AppCatalogVectorDatasetEditDTO vectorDatasetEditDTO = (AppCatalogVectorDatasetEditDTO) editDTO;
            // For vector datasets the filter comes from the subtype DTO; for other datasets it
            // comes from the base DTO in the final branch.
            catalogNode.setDefineQueryString(vectorDatasetEditDTO.getDefineQueryString());
            if(StringUtil.isNotEmpty(vectorDatasetEditDTO.getStyleId())) {
                // The style id is trimmed before it is written into the render JSON.
                chooseVectorRenderStyle(editDTO.getNodeId(), vectorDatasetEditDTO.getStyleId().trim());
            }
            // Aggregation is shown only for an explicit TRUE.
            catalogNode.setShowAggregation(Boolean.TRUE.equals(vectorDatasetEditDTO.getShowAggregation()) ? ConstantsValue.TRUE_SHORT : ConstantsValue.FALSE_SHORT);
            if(vectorDatasetEditDTO.getAggregationSetting()!=null) {
                catalogNode.setAggregationSetting(vectorDatasetEditDTO.getAggregationSetting());
            }else{
                catalogNode.setAggregationSetting(null);
            }
            // aggregationQueryService receives the in-memory node, already holding the new
            // aggregation fields, before the row is saved below.
            aggregationQueryService.aggregation(catalogNode);
        }else if(editDTO instanceof AppCatalogVectorServiceDatasetEditDTO){ // 矢量服务数据集样式
            String styleId = ((AppCatalogVectorServiceDatasetEditDTO) editDTO).getStyleId();
            if(StringUtil.isNotEmpty(styleId)) {
                DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(catalogNode.getDatasetId());
                if (!"service".equals(nameInfo.getDsKey())) {
                    chooseVectorRenderStyle(editDTO.getNodeId(), styleId);
                }
            }
        }else{
            catalogNode.setDefineQueryString(editDTO.getDefineQueryString());
        }

        // 缩放级别、包络线
        catalogNode.setMinLevel(editDTO.getMinLevel());
        // Zoom range, envelope, the vague flag and the extension are copied for every subtype,
        // null values included.
        catalogNode.setMaxLevel(editDTO.getMaxLevel());
        catalogNode.setXmin(editDTO.getXmin());
        catalogNode.setYmin(editDTO.getYmin());
        catalogNode.setXmax(editDTO.getXmax());
        catalogNode.setYmax(editDTO.getYmax());
        catalogNode.setServiceVague(editDTO.getServiceVague() == null ? null : editDTO.getServiceVague() ? ConstantsValue.TRUE_SHORT : ConstantsValue.FALSE_SHORT);
        catalogNode.setExtension(editDTO.getExtension());
        appCatalogNodeDao.updateByPrimaryKey(catalogNode);

        // 设置兄弟节点的autoload
        if(editDTO.getAutoload()!=null){
            // Sibling autoload rules apply only when this request set autoload, and only to timing
            // or composite children; other node types leave their siblings alone.
            AppCatalogNodeTypeEnum type = AppCatalogNodeTypeEnum.getByValue(catalogNode.getNodeType());
            switch (type){
                case TimingChildNode:{
                    // Turning one timing child on passes FALSE_SHORT and this node's id to
                    // updateAutoloadByFatherId, so the others under the same father are switched
                    // off. Turning it off leaves the siblings unchanged.
                    if(editDTO.getAutoload()){
                        // 同一父节点下只能有一个自动加载
                        appCatalogNodeDao.updateAutoloadByFatherId(catalogNode.getFatherId(), ConstantsValue.FALSE_SHORT,catalogNode.getId());
                    }
                    break;
                }
                // Composite children share one autoload value: whatever this node now holds is
                // passed for the whole father, with no id in the third argument.
                case CompositeChildNode:{
                    // 更新组合子节点的兄弟节点
                    appCatalogNodeDao.updateAutoloadByFatherId(catalogNode.getFatherId(), catalogNode.getAutoload(),null);
                    break;
                }
            }
        }
    }

    /**
     * Marks one timing child as its parent's default. The child and its parent must both exist.
     */
    @Override
    public void setDefaultTimingNode(String nodeId) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "时序子节点不存在！");
        AppCatalogNode fatherNode = appCatalogNodeDao.selectByPrimaryKey(catalogNode.getFatherId());
        Assert.notNull(fatherNode, "时序节点不存在！");
        // The father's existing default is cleared before the new one is set, so the previous
        // default is not left marked.
        appCatalogNodeDao.cancelDefaultNode(catalogNode.getFatherId());
        appCatalogNodeDao.setDefaultNode(nodeId);
    }

    /**
     * Copies a node and its whole subtree under a new parent, possibly in another catalog. The
     * tree is read through getCatalogTree, and addAppCatalogTree then re-reads and re-inserts each
     * node with a fresh id.
     */
    @Override
    public void copyAppCatalogNode(AppCatalogNodeCopyDTO copyDTO) {
        AppCatalogNode sourceNode=appCatalogNodeDao.selectByPrimaryKey(copyDTO.getRootId());
        Assert.notNull(sourceNode, "目录节点不存在！");
        // The tree is fetched starting at the source node, so the copy includes that node itself
        // as its root.
        AppCatalogNodeDTO appCatalogNodeTree = appCatalogNodeService.getCatalogTree(sourceNode.getAppCatalogId(), sourceNode.getId(), "", null, false, true, false);
        AppCatalogNode fatherNode = appCatalogNodeDao.selectByPrimaryKey(copyDTO.getFatherId());
        // When no row is found for the father id, the check is skipped and any node type may be
        // pasted. Under an existing parent that is not a folder, only dataset nodes may be pasted.
        if (fatherNode != null
                && appCatalogNodeTree.getNodeType()!=AppCatalogNodeTypeEnum.DatasetNode.getValue()
                && fatherNode.getNodeType()!=AppCatalogNodeTypeEnum.FolderNode.getValue()){
            throw new RuntimeException("非数据集节点只能粘贴在分类节点下！");
        }
        addAppCatalogTree(appCatalogNodeTree, copyDTO.getAppCatalogId(), copyDTO.getFatherId());

    }

    /**
     * Duplicates a catalog record and all of its nodes under a unique name.
     */
    @Override
    public void copyAppCatalog(String catalogId) {
        AppCatalogDTO catalogDTO = appCatalogService.getAppCatalogDetail(catalogId);
        Assert.notNull(catalogDTO, "目录不存在！");
        // Name search example: for "Roads", "Roads-副本" is tried first, then "Roads-副本(1)",
        // "Roads-副本(2)" and so on, until getAppCatalog finds no catalog with that name.
        String name=catalogDTO.getName()+"-副本";
        int index=0;
        while (appCatalogService.getAppCatalog(name) !=null){
            index++;
            name=String.format("%s-副本(%d)",catalogDTO.getName(),index);
        }
        catalogDTO.setName(name);
        // The id is cleared before addOrUpdateAppCatalog, and the id it returns is used as the
        // catalog of every copied node.
        catalogDTO.setId(null);
        String id = appCatalogService.addOrUpdateAppCatalog(catalogDTO);

        // The tree is read from the source catalog's "-1" level. Each top-level child is copied,
        // with its subtree, under "-1" of the new catalog.
        AppCatalogNodeDTO appCatalogNodeTree = appCatalogNodeService.getCatalogTree(catalogId, "-1", "", null, false, true, false);
        List<AppCatalogNodeDTO> children = appCatalogNodeTree.getChildren();
        if(children!=null && children.size()>0){
            for (AppCatalogNodeDTO item : children) {
                addAppCatalogTree(item, id, "-1");
            }
        }
    }

    /**
     * Moves a node within its parent or to another parent, and renumbers orders so that each
     * affected sibling list reads 1..n. checkMoveNode throws for forbidden container moves and
     * returns false when the target is the node itself or one of its descendants.
     */
    @Override
    public void moveCatalogNode(MoveCatalogNodeDTO moveCatalogNodeDTO) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(moveCatalogNodeDTO.getNodeId());
        Assert.notNull(catalogNode, "资源目录节点不存在！");
        boolean canMove=checkMoveNode(catalogNode, moveCatalogNodeDTO.getFatherId());

        Assert.isTrue(canMove,"该操作将导致目录树异常，禁止移动！");
        // Without a requested order, the node goes last: the maximum order under the target parent
        // plus one.
        if(moveCatalogNodeDTO.getOrder()==null){
            moveCatalogNodeDTO.setOrder(getNextOrder(catalogNode.getAppCatalogId(),moveCatalogNodeDTO.getFatherId()));
        }

        // 变更排序
        List<AppCatalogNode> catalogList = appCatalogNodeDao.selectByFatherId(catalogNode.getAppCatalogId(),catalogNode.getFatherId());
        // The list holds the siblings under the node's current parent, including the moved node
        // itself.
        if(catalogNode.getFatherId().equals(moveCatalogNodeDTO.getFatherId())){
            // 重新排序
            catalogList.forEach(node->{
                if(node.getId().equals(moveCatalogNodeDTO.getNodeId())){
                    // order<0 表示序号是新的位置
                    node.setOrder(-moveCatalogNodeDTO.getOrder());
                }
            });
            // Entries sort by absolute order. When the moved node's negated order meets the
            // sibling holding the same positive number, their sum is zero and the positive one
            // sorts first. Example: orders 1,2,3,4 with node 4 moved to 2 give 1,2,-2,3, so after
            // renumbering the node is third, directly after the sibling that held 2. With a null
            // requested order, the negated maximum plus one puts the node last.
            catalogList.sort((o1, o2) -> {
                if (o1.getOrder() + o2.getOrder() == 0) {
                    return o2.getOrder() - o1.getOrder();
                } else {
                    return Math.abs(o1.getOrder()) - Math.abs(o2.getOrder());
                }
            });
            // Writes only the entries whose order differs from their new 1-based position.
            sortCatalogNodes(catalogList);
        }else{
            // 从原排序中移除
            catalogList.remove(catalogNode);
            // With the moved node taken out, the old siblings are renumbered to close the gap. The
            // remove relies on AppCatalogNode equality to match the freshly loaded row.
            sortCatalogNodes(catalogList);

            // 记录新排序
            List<AppCatalogNode> resCatalogNodes = appCatalogNodeDao.selectByFatherId(catalogNode.getAppCatalogId(),moveCatalogNodeDTO.getFatherId());
            catalogNode.setFatherId(moveCatalogNodeDTO.getFatherId());
            // The negated order is written to the row by the update below. sortCatalogNodes then
            // replaces it with a positive position, since a negative value never equals i + 1.
            catalogNode.setOrder(-moveCatalogNodeDTO.getOrder());
            // The duplicate check runs with the new father, so a matching node under the target
            // parent (as countByNode judges it) blocks the move.
            Assert.state(notExist(catalogNode),"已存在相同节点!");
            appCatalogNodeDao.updateByPrimaryKey(catalogNode);
            resCatalogNodes.add(catalogNode);
            resCatalogNodes.sort((o1, o2) -> {
                if (o1.getOrder() + o2.getOrder() == 0) {
                    return o2.getOrder() - o1.getOrder();
                } else {
                    return Math.abs(o1.getOrder()) - Math.abs(o2.getOrder());
                }
            });
            sortCatalogNodes(resCatalogNodes);
        }
    }

    /**
     * Deletes the given comma-separated nodes together with all their descendants, then removes
     * favorite links for every deleted id.
     */
    @Override
    public void deleteCatalogNode(String nodeIds) {
        List<String> nodeIdList = Arrays.asList(nodeIds.split(","));
        // The catalog id comes from the first listed node that exists, and the descendant search
        // uses that one catalog for all listed ids. If none exists, "-1" is passed on.
        String appCatalogId ="-1";
        for (String nodeId : nodeIdList) {
            AppCatalogNode tempNode=appCatalogNodeDao.selectByPrimaryKey(nodeId);
            if(tempNode!=null && tempNode.getAppCatalogId()!=null){
                appCatalogId=tempNode.getAppCatalogId();
                break;
            }
        }
        List<String> subIdList = appCatalogNodeService.getSubNodeIdList(appCatalogId,nodeIdList);

        // Requested ids are merged in without duplicates, so ids that have no row still reach
        // deleteByIds.
        nodeIdList.forEach(id->{
            if(!subIdList.contains(id)){
                subIdList.add(id);
            }
        });
        if(subIdList.size()>0){
            appCatalogNodeDao.deleteByIds(subIdList);

            // 删除收藏夹关联
            catalogFavoriteNodeHelper.deleteFavoriteNodes(subIdList,false);
        }
    }

    /**
     * Saves a start view: the flag, center X/Y and scale. Composite and timing nodes pass it to
     * their direct children and leave their own row unchanged; other nodes store it on themselves.
     * Example: a timing node with three children gets three updates and no change to itself.
     */
    @Override
    public void editStartPosition(StartLocationEditDTO startLocation) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(startLocation.getId());
        Assert.notNull(catalogNode, "目录节点不存在！");
        AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(catalogNode.getNodeType());

        List<AppCatalogNode> updateNodes = new ArrayList<>();
        switch (nodeType) {
            case CompositeNode:
            case TimingNode: {
                List<AppCatalogNode> catalogNodes = appCatalogNodeDao.selectByFatherId(catalogNode.getAppCatalogId(), catalogNode.getId());
                updateNodes = new ArrayList<>(catalogNodes);
                break;
            }
            default:
                updateNodes.add(catalogNode);
                break;
        }

        for (AppCatalogNode node : updateNodes) {
            node.setUseStartLocation(ConstantsValue.shortValue(startLocation.getUseStartLocation()));
            node.setStartCenterX(startLocation.getStartCenterX());
            node.setStartCenterY(startLocation.getStartCenterY());
            node.setStartScale(startLocation.getStartScale());
            appCatalogNodeDao.updateByPrimaryKey(node);
        }
    }

    /**
     * Flattens the layer list so that each timing node is represented by its default child,
     * renamed in memory with the timing node's name. Timing nodes without a default, or whose
     * default is not among their children, are left out. Composite nodes and every other type are
     * returned unchanged.
     */
    @Override
    public List<AppCatalogNodeDTO> getSortLayerNodeList(String appCatalogId,String keyword) {
        List<AppCatalogNodeDTO> allLayerNode = appCatalogNodeService.getLayerNodeList(appCatalogId,keyword);

        List<AppCatalogNodeDTO> result=new ArrayList<>();
        for (AppCatalogNodeDTO node : allLayerNode) {
            AppCatalogNodeTypeEnum nodeType = AppCatalogNodeTypeEnum.getByValue(node.getNodeType());
            switch (nodeType){
                case CompositeNode:
                    result.add(node);
                    break;
                case TimingNode:{
                    AppTimingNodeDTO timingNodeDTO=(AppTimingNodeDTO) node;
                    if(timingNodeDTO.getDefaultNodeId()!=null && timingNodeDTO.getTimingNodes()!=null){
                        AppCatalogNodeDTO finalNode = node;
                        AppCatalogNodeDTO defaultNode = ListUtil.find(timingNodeDTO.getTimingNodes(), n -> n.getNodeId().equals(timingNodeDTO.getDefaultNodeId()));
                        if(defaultNode!=null) {
                            defaultNode.setNodeName(finalNode.getNodeName());
                            result.add(defaultNode);
                        }
                    }
                    break;
                }
                default:
                    result.add(node);
            }
        }
        return result;
    }

    /**
     * Recomputes layer orders for the whole catalog, by geometry and dataset kind, then returns
     * the freshly read list.
     */
    @Override
    public List<AppCatalogNodeDTO> sortLayerNodeList(String appCatalogId) {
        List<AppCatalogNodeDTO> nodeList=getSortLayerNodeList(appCatalogId,"");
        // The first pass orders by the code of each name's first character. List.sort is stable,
        // so the second pass by getLayerSortOrder keeps this name order inside each rank. Example:
        // polygons "B" and "A" and point "C" end up as C, A, B.
        nodeList.sort((o1, o2) -> {
            if (StringUtil.isEmpty(o1.getNodeName()) || StringUtil.isEmpty(o2.getNodeName())) {
                return 0;
            } else {
                return o1.getNodeName().charAt(0) - o2.getNodeName().charAt(0);
            }
        });
        nodeList.sort(Comparator.comparingInt(this::getLayerSortOrder));

        int count = nodeList.size();
        for (int i = 0; i < count; i++) {
            AppCatalogNodeDTO node = nodeList.get(i);
            // List positions become 1-based layer orders. A timing node's default child stands in
            // for it, and all children of that timing node receive the same order.
            appCatalogNodeDao.updateLayerOrderByPrimaryKey(node.getNodeId(),i+1);
            // Reloads the child row to find its timing parent, then passes that parent to
            // updateLayerOrderByFatherId with the same order.
            if(AppCatalogNodeTypeEnum.getByValue(node.getNodeType()) == AppCatalogNodeTypeEnum.TimingChildNode){
                appCatalogNodeDao.updateLayerOrderByFatherId(appCatalogNodeDao.selectByPrimaryKey(node.getNodeId()).getFatherId(),i+1);
            }
        }
        // Read again with a null keyword, so the result reflects the orders just written.
        return getSortLayerNodeList(appCatalogId,null);
    }

    /**
     * Applies a list of layer edits (choose, query, autoload and, optionally, layer order by list
     * position) and propagates them to related nodes. Only dataset, composite, composite child and
     * timing child nodes of the first entry's catalog are matched; other ids in the list are
     * ignored.
     */
    @Override
    public void updateLayerNodeList(LayerNodeListEditDTO ListEditDTO) {
        List<LayerNodeEditDTO> layerList = ListEditDTO.getLayerNodeList();
        if(layerList==null || layerList.size()==0) {
            return;
        }

        // The catalog is taken from the first entry alone.
        AppCatalogNode firstNode = appCatalogNodeDao.selectByPrimaryKey(layerList.get(0).getNodeId());
        List<Integer> nodeTypes = new ArrayList<>();
        nodeTypes.add(AppCatalogNodeTypeEnum.DatasetNode.getValue());
        nodeTypes.add(AppCatalogNodeTypeEnum.CompositeNode.getValue());
        nodeTypes.add(AppCatalogNodeTypeEnum.CompositeChildNode.getValue());
        nodeTypes.add(AppCatalogNodeTypeEnum.TimingChildNode.getValue());
        List<AppCatalogNode> allLayerNode = appCatalogNodeDao.selectByNodeTypes(firstNode.getAppCatalogId(), nodeTypes);
        if(allLayerNode==null || allLayerNode.size()==0){
            return;
        }

        // Keeps the first autoload value seen for each composite parent, in encounter order, for
        // the batch update after the loop.
        Map<String,Short> compositeChildNodeAutoloadMap =new LinkedHashMap<>();

        int count = layerList.size();
        for(int i=0; i<count; i++){
            LayerNodeEditDTO editDTO = layerList.get(i);
            AppCatalogNode node = ListUtil.find(allLayerNode, f -> f.getId().equals(editDTO.getNodeId()));
            if(node!=null){
                node.setCanChoose(ConstantsValue.shortValue(editDTO.getCanChoose()));
                node.setCanQuery(ConstantsValue.shortValue(editDTO.getCanQuery()));
                if(ListEditDTO.getUpdateLayerOrder()!=null && ListEditDTO.getUpdateLayerOrder()){
                    // Layer order follows list position, so the third entry gets 3, and this
                    // happens only when updateLayerOrder is TRUE.
                    node.setLayerOrder(i+1);
                }

                AppCatalogNodeTypeEnum type = AppCatalogNodeTypeEnum.getByValue(node.getNodeType());
                Short autoload = ConstantsValue.shortValue(editDTO.getAutoload());
                switch (type){
                    case CompositeNode:{
                        // 更新组合节点
                        node.setAutoload(autoload);
                        appCatalogNodeDao.updateByPrimaryKey(node);
                        // 更新组合节点的子节点
                        List<AppCatalogNode> compChildren = appCatalogNodeDao.selectByFatherId(node.getAppCatalogId(), node.getId());
                        // Children inherit choose, query, autoload and layer order from the
                        // composite node just saved.
                        for (AppCatalogNode item : compChildren) {
                            item.setCanChoose(node.getCanChoose());
                            item.setCanQuery(node.getCanQuery());
                            item.setAutoload(node.getAutoload());
                            item.setLayerOrder(node.getLayerOrder());
                            appCatalogNodeDao.updateByPrimaryKey(item);
                        }
                        break;
                    }
                    // Timing children share choose, query and layer order with all their siblings.
                    // Autoload is matched by data phase: siblings with the same phase take this
                    // node's value, and when this edit turns autoload on, siblings of other phases
                    // are switched off. Example: with phases P1 and P2, enabling a P2 child sets
                    // P2 on and P1 off, while disabling it leaves P1 as it was. The edited node is
                    // not saved directly; its row is among the siblings loaded here and is written
                    // from there.
                    case TimingChildNode:{
                        // 更新时序子节点
                        node.setAutoload(autoload);
                        // 更新同一时序节点下的子节点
                        List<AppCatalogNode> children = appCatalogNodeDao.selectByFatherId(node.getAppCatalogId(), node.getFatherId());
                        for (AppCatalogNode item : children) {
                            item.setCanChoose(node.getCanChoose());
                            item.setCanQuery(node.getCanQuery());

                            if(StringUtil.equals(item.getDataPhase(),node.getDataPhase())) {
                                item.setAutoload(node.getAutoload());
                            }else if(editDTO.getAutoload()){
                                item.setAutoload(ConstantsValue.FALSE_SHORT);
                            }
                            item.setLayerOrder(node.getLayerOrder());
                            appCatalogNodeDao.updateByPrimaryKey(item);
                        }
                        break;
                    }
                    // Only the first entry for each composite parent counts; later entries for
                    // children of the same parent do not change the value written after the loop.
                    case CompositeChildNode:
                        // 更新组合子节点
                        if(!compositeChildNodeAutoloadMap.containsKey(node.getFatherId())){
                            compositeChildNodeAutoloadMap.put(node.getFatherId(),autoload);
                        }
                        // The node's own autoload is not set here; it is written together with its
                        // siblings after the loop.
                        appCatalogNodeDao.updateByPrimaryKey(node);
                        break;
                    case DatasetNode:
                        // 更新数据节点
                        node.setAutoload(autoload);
                        appCatalogNodeDao.updateByPrimaryKey(node);
                        break;
                }
            }
        }
        // 更新组合子节点的兄弟节点
        for (String fatherId : compositeChildNodeAutoloadMap.keySet()) {
            // Runs after every entry is saved, so this shared value replaces the autoload written
            // per row above.
            appCatalogNodeDao.updateAutoloadByFatherId(fatherId, compositeChildNodeAutoloadMap.get(fatherId),null);
        }
    }

    /**
     * Builds the style choices for a node's vector tile rendering. Ids recognised as
     * resource-catalog nodes go straight to the resource service. App nodes use their render JSON
     * when it is present, and otherwise their linked resource node.
     */
    @Override
    public VectorRenderStyleDTO getVectorRenderStyle(String nodeId) {
        if (catalogNodeHelper.isResCatalogNode(nodeId)) {
            String resNodeId = catalogNodeHelper.getResNodeId(nodeId);
            return resCatalogNodeService.getVectorRenderStyle(resNodeId);
        }

        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "目录节点不存在！");
        if(StringUtil.isNotEmpty(catalogNode.getRender())){
            VectorRenderStyleDTO result = new VectorRenderStyleDTO();
            // The render column holds a DatasetRenderDTO as JSON, the same form that
            // chooseVectorRenderStyle writes.
            DatasetRenderDTO datasetRenderDTO = JSON.parseObject(catalogNode.getRender(), DatasetRenderDTO.class);
            // With no server key in the render, a node linked to a resource node reuses the
            // resource style list and only replaces the selected style id. An unlinked node
            // instead derives server key, service id and service name from its dataset id.
            if (StringUtil.isEmptyOrWhiteSpace(datasetRenderDTO.getServerKey())) {
                if(catalogNode.getResNodeId()!=null){
                    result = resCatalogNodeService.getVectorRenderStyle(catalogNode.getResNodeId());
                    result.setStyleId(datasetRenderDTO.getStyleId());
                    return result;
                }else{
                    if(StringUtil.isNotEmpty(catalogNode.getDatasetId())){
                        DatasetNameInfo serviceNameInfo = new DatasetNameInfo(catalogNode.getDatasetId());
                        datasetRenderDTO.setServiceId(catalogNode.getDatasetId());
                        datasetRenderDTO.setServerKey(serviceNameInfo.getDsKey());
                        datasetRenderDTO.setServiceName(serviceNameInfo.getName());
                    }
                }
            }

            List<VTileServiceStyle> serviceStyles;
            // For the "service" key, the service name is taken from the name part of the service
            // id; otherwise the stored service name is used.
            if ("service".equals(datasetRenderDTO.getServerKey())) {
                String serviceName = new DatasetNameInfo(datasetRenderDTO.getServiceId()).getName();
                serviceStyles = geoServerEngineService.listVTileServiceStyle(datasetRenderDTO.getServerKey(), serviceName);
            } else {
                serviceStyles = geoServerEngineService.listVTileServiceStyle(datasetRenderDTO.getServerKey(), datasetRenderDTO.getServiceName());
            }

            // Both the bare id list and the full style objects are returned.
            List<String> styleIdList = serviceStyles.stream().map(VTileServiceStyle::getStyleId).collect(Collectors.toList());
            DataSourceDTO geoServer = dataSourceService.getDataSourceDetail(datasetRenderDTO.getServerKey());
            // The default style comes from the vector tile service's dataset detail, on the server
            // identified by the render's server key.
            ServiceDatasetDTO serviceDataset = geoServerEngineService.getDatasetDetail(geoServer, ServiceType.VectorTileService, datasetRenderDTO.getServiceName());

            result.setDefaultStyleId(serviceDataset.getStyleId());
            result.setStyleId(datasetRenderDTO.getStyleId());
            result.setStyleIdList(styleIdList);
            result.setStyleList(serviceStyles);
            return result;
        }else {
            return resCatalogNodeService.getVectorRenderStyle(catalogNode.getResNodeId());
        }
    }

    /**
     * Stores the chosen style id in the node's render JSON, starting from an empty render when
     * none exists, and rewrites the styleId parameter of a stored URL. Example: a URL ending
     * "&styleId=s1", with old style s1 and new style s2, becomes "&styleId=s2".
     */
    @Override
    public void chooseVectorRenderStyle(String nodeId, String styleId) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "目录节点不存在！");

        DatasetRenderDTO datasetRenderDTO;
        if (StringUtil.isNotEmpty(catalogNode.getRender())) {
            datasetRenderDTO = JSON.parseObject(catalogNode.getRender(), DatasetRenderDTO.class);
        } else {
            datasetRenderDTO = new DatasetRenderDTO();
        }
        if (datasetRenderDTO.getUrl() != null && datasetRenderDTO.getUrl().length() > 0) {
            // 替换url中的styleId参数
            datasetRenderDTO.setUrl(datasetRenderDTO.getUrl().replace("styleId=" + datasetRenderDTO.getStyleId(), "styleId=" + styleId));
        }
        // The new id is stored even when there is no URL, and the whole render is serialised back
        // to JSON.
        datasetRenderDTO.setStyleId(styleId);
        catalogNode.setRender(JSON.toJSONString(datasetRenderDTO));
        appCatalogNodeDao.updateByPrimaryKey(catalogNode);
    }

    /**
     * Edits an empty data node as a folder first, then reloads it so the folder changes just saved
     * are kept. Both the node phase and the data phase are set to the requested node phase.
     */
    @Override
    public void editEmptyDataNode(AppCatalogEmptyDataNodeEditDTO editDTO) {
        editFolderNode(editDTO);
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(editDTO.getNodeId());
        catalogNode.setNodePhase(editDTO.getNodePhase());
        catalogNode.setDataPhase(editDTO.getNodePhase());
        appCatalogNodeDao.updateByPrimaryKey(catalogNode);
    }

    /**
     * Makes a timing node's children match the submitted list. Children whose resource node is not
     * listed are deleted; missing ones are created; every listed one is renamed if needed,
     * renumbered by list position and flagged default or not. A null list counts as empty and
     * deletes every child. The transaction rolls back partial changes when a rename collides or a
     * resource node is missing.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void editTimingChildNode(AppCatalogTimingNodeEditDTO editDTO) {
        AppCatalogNode timingNode = appCatalogNodeDao.selectByPrimaryKey(editDTO.getAppNodeId());
        Assert.notNull(timingNode, "时序节点不存在！");
        Assert.isTrue(timingNode.getNodeType() == AppCatalogNodeTypeEnum.TimingNode.getValue(), "当前节点不是时序节点！");
        List<AppDatasetNodeSummaryDTO> timingNodes = editDTO.getTimingNodes() == null ? new ArrayList<>() : editDTO.getTimingNodes();
        List<String> resNodeIds = ListUtil.convertAll(timingNodes, AppDatasetNodeSummaryDTO::getResNodeId);
        List<AppCatalogNode> children = appCatalogNodeDao.selectByFatherId(timingNode.getAppCatalogId(), timingNode.getId());
        // 删除不在数组中的子节点
        List<String> removeIds = children.stream().filter(c -> !resNodeIds.contains(c.getResNodeId()))
                .map(AppCatalogNode::getId).collect(Collectors.toList());
        // Favorites of the removed children are dropped along with the rows.
        if (removeIds.size() > 0) {
            appCatalogNodeDao.deleteByIds(removeIds);
            catalogFavoriteNodeHelper.deleteFavoriteNodes(removeIds, false);
        }
        // New children join the group's existing layer order, read from the first child loaded
        // before the delete. A timing node with no children gets the catalog's next layer order.
        Integer layerOrder = children.isEmpty() ? getNextLayerOrder(timingNode.getAppCatalogId()) : children.get(0).getLayerOrder();
        for (int i = 0; i < timingNodes.size(); i++) {
            AppDatasetNodeSummaryDTO item = timingNodes.get(i);
            // Matching is by resource node id, against the rows loaded at the start of the method.
            AppCatalogNode child = ListUtil.find(children, c -> item.getResNodeId().equals(c.getResNodeId()));
            if (child == null) {
                ResCatalogNode resCatalogNode = resCatalogNodeService.selectByNodeId(item.getResNodeId());
                Assert.notNull(resCatalogNode, "资源目录节点不存在！");
                child = addFromResCatalogNode(resCatalogNode, timingNode.getAppCatalogId(), timingNode.getId(), item.getNodeName(),
                        layerOrder, AppCatalogNodeTypeEnum.TimingChildNode.getValue());
            } else if (StringUtil.isNotEmpty(item.getNodeName()) && !item.getNodeName().equals(child.getNodeName())) {
                child.setNodeName(item.getNodeName());
                Assert.state(notExist(child), "目录节点名称已存在!");
            }
            // Example: list [r2, r5] with default r5 gives r2 order 1, not default, and r5 order
            // 2, default. Any child whose resource id differs from the default gets FALSE_SHORT.
            child.setOrder(i + 1);
            child.setIsDefault(item.getResNodeId().equals(editDTO.getDefaultResNodeId()) ? ConstantsValue.TRUE_SHORT : ConstantsValue.FALSE_SHORT);
            appCatalogNodeDao.updateByPrimaryKey(child);
        }
        timingNode.setExtension(editDTO.getExtension());
        appCatalogNodeDao.updateByPrimaryKey(timingNode);
    }

    /**
     * Writes every node of a catalog to an Excel sheet in tree order: one row per node with its
     * path, name, type description, dataset name and dataset id.
     */
    @Override
    public void exportAppCatalogTree(String catalogId, HttpServletRequest request, HttpServletResponse response) {
        AppCatalogDTO catalog = appCatalogService.getAppCatalogDetail(catalogId);
        Assert.notNull(catalog, "目录不存在！");
        List<AppCatalogNode> nodes = appCatalogNodeDao.selectByCatalogId(catalogId);
        List<List<Object>> rows = new ArrayList<>();
        // Rows start from the top level "-1", with the catalog name as the root of each path.
        addExportRows(nodes, "-1", catalog.getName(), rows);
        List<List<String>> head = new ArrayList<>();
        // Each title is a one-element list because EasyExcel takes the head as a list of columns,
        // each column being a list of header rows.
        for (String title : new String[]{"节点路径", "节点名称", "节点类型", "数据集名称", "数据集标识"}) {
            head.add(Arrays.asList(title));
        }
        try {
            // The download file name is the catalog name followed by "节点清单.xlsx".
            DownloadUtil.setDownloadFileName(catalog.getName() + "节点清单.xlsx", request, response);
            response.setContentType("application/octet-stream");
            EasyExcel.write(response.getOutputStream()).head(head).sheet("节点清单").doWrite(rows);
        } catch (Exception e) {
            // Any failure while writing the sheet is logged and turned into an HTTP 500 error.
            log.error("应用目录节点清单导出失败", e);
            throw new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "应用目录节点清单导出失败");
        }
    }

    /**
     * Returns the stored chart URL; a missing node fails the assertion.
     */
    @Override
    public String getChartConfiguration(String nodeId) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "目录节点不存在！");
        return catalogNode.getChartUrl();
    }

    /**
     * Overwrites the chart URL and the autoload-chart flag, so a null chartUrl clears the stored
     * one.
     */
    @Override
    public void updateChartConfiguration(String nodeId, String chartUrl, Boolean autoloadChart) {
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        Assert.notNull(catalogNode, "目录节点不存在！");
        catalogNode.setChartUrl(chartUrl);
        catalogNode.setAutoloadChart(ConstantsValue.shortValue(autoloadChart));
        appCatalogNodeDao.updateByPrimaryKey(catalogNode);
    }

    /**
     * Adds the children of fatherId, each followed by its own subtree, in sibling order.
     */
    private void addExportRows(List<AppCatalogNode> nodes, String fatherId, String path, List<List<Object>> rows) {
        // Children are filtered from the full catalog list, so each call scans every node.
        List<AppCatalogNode> children = ListUtil.findAll(nodes, n -> fatherId.equals(n.getFatherId()));
        // Sibling order is ascending, with nodes that have no order placed last.
        children.sort(Comparator.comparing(AppCatalogNode::getOrder, Comparator.nullsLast(Comparator.naturalOrder())));
        for (AppCatalogNode node : children) {
            // Example: a catalog "Base" with folder "Roads" holding layer "Main" gives the paths
            // "Base>Roads" and "Base>Roads>Main".
            String nodePath = path + ">" + node.getNodeName();
            AppCatalogNodeTypeEnum type = AppCatalogNodeTypeEnum.getByValue(node.getNodeType());
            // A node type value that getByValue does not map leaves the type column empty.
            rows.add(Arrays.asList(nodePath, node.getNodeName(), type == null ? null : type.getDesc(), node.getDatasetName(), node.getDatasetId()));
            addExportRows(nodes, node.getId(), nodePath, rows);
        }
    }

    /**
     * Copies a resource node and its descendants into the app catalog, reusing an existing app
     * child instead of inserting a duplicate. Nodes that are not datasets match an existing child
     * by name; dataset nodes match by linked resource node id. The matched or new node then
     * becomes the parent for the resource node's children, so repeated imports merge into the same
     * folders.
     */
    private void addResCatalogTree(ResCatalogNode resCatalogNode, String appCatalogId, String fatherId) {
        List<AppCatalogNode> originalNodes = appCatalogNodeDao.selectByFatherId(appCatalogId, fatherId);
        Optional<AppCatalogNode> optional = originalNodes.stream().filter(node -> node.getNodeName().equals(resCatalogNode.getNodeName())).findFirst();
        if(resCatalogNode.getNodeType().intValue()==ResCatalogNodeTypeEnum.DatasetNode.getValue()){
            optional= originalNodes.stream().filter(node -> node.getResNodeId()!=null && node.getResNodeId().equals(resCatalogNode.getId())).findFirst();
        }
        if(optional.isPresent()){
            fatherId=optional.get().getId();
        }else {
            // A new node keeps the node type copied from the resource node, unless it is a
            // dataset, in which case it becomes an app DatasetNode.
            AppCatalogNode appCatalogNode =addFromResCatalogNode(resCatalogNode, appCatalogId, fatherId, null, null, AppCatalogNodeTypeEnum.DatasetNode.getValue());
            fatherId = appCatalogNode.getId();
        }

        List<ResCatalogNode> children = resCatalogNodeService.selectByFatherId(resCatalogNode.getId());
        if(children!=null && children.size()>0){
            for (ResCatalogNode item : children) {
                addResCatalogTree(item, appCatalogId, fatherId);
            }
        }
    }

    /**
     * Re-inserts a copied subtree depth-first. Each node row is loaded by its old id, moved to the
     * target catalog and parent, appended last, renamed until unique, given a new id and inserted.
     * Its children then use that new id as their parent.
     */
    private void addAppCatalogTree(AppCatalogNodeDTO appCatalogNodeDTO, String appCatalogId, String fatherId){
        AppCatalogNode catalogNode = appCatalogNodeDao.selectByPrimaryKey(appCatalogNodeDTO.getNodeId());
        catalogNode.setAppCatalogId(appCatalogId);
        catalogNode.setFatherId(fatherId);
        catalogNode.setOrder(getNextOrder(appCatalogId,fatherId));
        renameNode(catalogNode);
        catalogNode.setId(IdUtil.getSnowflakeNextIdStr());
        appCatalogNodeDao.insert(catalogNode);
        rightHelper.addToCurrentRoles(null,catalogNode.getId());

        fatherId=catalogNode.getId();

        List<AppCatalogNodeDTO> children = appCatalogNodeDTO.getChildren();
        if(children!=null && children.size()>0){
            for (AppCatalogNodeDTO item : children) {
                addAppCatalogTree(item, appCatalogId, fatherId);
            }
        }
    }

    /**
     * Inserts one app node built from a resource node and returns it with its new id. nodeName
     * replaces the copied name only when non-empty. layerOrder is used only for dataset resource
     * nodes, falling back to the catalog's next layer order when null.
     */
    private AppCatalogNode addFromResCatalogNode(ResCatalogNode resCatalogNode, String appCatalogId, String fatherId,String nodeName, Integer layerOrder,Integer nodeType) {
        AppCatalogNode appCatalogNode = transferToAppCatalogNode(resCatalogNode);
        appCatalogNode.setId(IdUtil.getSnowflakeNextIdStr());
        appCatalogNode.setAppCatalogId(appCatalogId);
        if(nodeName!=null && nodeName.length()>0) {
            appCatalogNode.setNodeName(nodeName);
        }
        appCatalogNode.setFatherId(fatherId);
        appCatalogNode.setRender(null);
        appCatalogNode.setIsDefault(ConstantsValue.FALSE_SHORT);
        appCatalogNode.setOrder(getNextOrder(appCatalogId, fatherId));
        if (resCatalogNode.getNodeType() == ResCatalogNodeTypeEnum.DatasetNode.getValue()) {
            appCatalogNode.setNodeType(nodeType);
            appCatalogNode.setLayerOrder(layerOrder == null ? getNextLayerOrder(appCatalogId) : layerOrder);
        } else {
            // Resource nodes that are not datasets keep no link back to the resource catalog.
            appCatalogNode.setResNodeId(null);
        }
        // A failure here, inside a transactional caller, rolls back the nodes already inserted in
        // that call.
        Assert.state(notExist(appCatalogNode),"节点名称重复："+appCatalogNode.getNodeName());

        appCatalogNodeDao.insert(appCatalogNode);
        rightHelper.addToCurrentRoles(null,appCatalogNode.getId());
        return appCatalogNode;
    }

    /**
     * Copies each property with a matching name from the resource node via Spring BeanUtils, then
     * clears id and render and links back through resNodeId.
     */
    private AppCatalogNode transferToAppCatalogNode(ResCatalogNode catalogNode) {
        AppCatalogNode result = new AppCatalogNode();
        BeanUtils.copyProperties(catalogNode, result);
        result.setId(null);
        result.setRender(null);
        result.setResNodeId(catalogNode.getId());
        return result;
    }

    /**
     * Renumbers the list as 1..n in its current order and writes only the entries whose order
     * changed. For example, orders 1,3,4 become 1,2,3 with two updates.
     */
    private void sortCatalogNodes(List<AppCatalogNode> children) {
        int count = children.size();
        for (int i = 0; i < count; i++) {
            AppCatalogNode child = children.get(i);
            if (child.getOrder() == null || child.getOrder() != i + 1) {
                child.setOrder(i+1);
                appCatalogNodeDao.updateOrderByPrimaryKey(child);
            }
        }
    }

    /**
     * Throws for moves that break container rules, and returns false only when the target parent
     * is the node itself or one of its descendants. Moves within the same parent skip every check
     * after the top-level rules.
     */
    private boolean checkMoveNode(AppCatalogNode catalogNode,String fatherId) {
        boolean canMove=true;
        if(fatherId == null){
            throw new RuntimeException("不允许拖出根节点！");
        }
        // Only folder nodes may sit at the top level.
        if(catalogNodeHelper.isRootNode(fatherId) && catalogNode.getNodeType()!=AppCatalogNodeTypeEnum.FolderNode.getValue()){
            throw new RuntimeException("当前节点节点不允许移动到根节点下！");
        }

        // 同一父节点内移动不做检查
        if (!catalogNode.getFatherId().equals(fatherId)) {
            AppCatalogNode originalFatherNode = appCatalogNodeDao.selectByPrimaryKey(catalogNode.getFatherId());
            // The top level is treated as a folder here, whatever the lookup returned.
            if(catalogNodeHelper.isRootNode(catalogNode.getFatherId())){
                originalFatherNode=new AppCatalogNode();
                originalFatherNode.setNodeType(AppCatalogNodeTypeEnum.FolderNode.getValue());
            }
            Assert.notNull(originalFatherNode, "目录节点不存在！");

            // Children of composite and timing nodes cannot leave their container.
            if (originalFatherNode.getNodeType()==AppCatalogNodeTypeEnum.CompositeNode.getValue()) {
                throw new RuntimeException("不允许移出组合节点！");
            }
            if (originalFatherNode.getNodeType()==AppCatalogNodeTypeEnum.TimingNode.getValue()) {
                throw new RuntimeException("不允许移出时序节点！");
            }

            AppCatalogNode fatherNode = appCatalogNodeDao.selectByPrimaryKey(fatherId);
            if(catalogNodeHelper.isRootNode(fatherId)){
                fatherNode=new AppCatalogNode();
                fatherNode.setNodeType(AppCatalogNodeTypeEnum.FolderNode.getValue());
            }
            Assert.notNull(fatherNode, "目录节点不存在！");

            AppCatalogNodeTypeEnum fatherNodeType = AppCatalogNodeTypeEnum.getByValue(fatherNode.getNodeType());
            // Folder parents match no case and pass through to the descendant check.
            switch (fatherNodeType) {
                case CompositeNode:
                    throw new RuntimeException("不允许移入组合节点！");
                case TimingNode:
                    throw new RuntimeException("不允许移入时序节点！");
                case TimingChildNode:
                case CompositeChildNode:
                case DatasetNode:
                    throw new RuntimeException("不允许移动到数据节点下！");
            }

            // 目标父节点不能是自身或其子节点
            List<String> nodeIds=new ArrayList<>();
            nodeIds.add(catalogNode.getId());
            // getSubNodeIdList supplies the descendants, and adding the node itself also rejects a
            // move onto itself.
            List<String> sub = appCatalogNodeService.getSubNodeIdList(catalogNode.getAppCatalogId(),nodeIds);
            sub.add(catalogNode.getId());
            if (sub.contains(fatherId)) {
                canMove = false;
            }
        }
        return canMove;
    }

    private int getNextOrder(String appCatalogId, String fatherId) {
        Integer order = appCatalogNodeDao.queryMaxOrder(appCatalogId, fatherId);
        if (order == null) {
            order = 0;
        }
        return order + 1;
    }

    /**
     * Layer order is counted across the whole catalog, not per parent; an empty catalog yields 1.
     */
    private int getNextLayerOrder(String appCatalogId) {
        Integer order = appCatalogNodeDao.queryMaxLayerOrder(appCatalogId);
        if (order == null) {
            order = 0;
        }
        return order + 1;
    }

    /**
     * Returns true when countByNode finds no match. The 500-character name limit is checked first
     * and throws instead of returning false.
     */
    private boolean notExist(AppCatalogNode appCatalogNode) {
        if(appCatalogNode.getNodeName().length()>500){
            throw new RuntimeException("名称："+appCatalogNode.getNodeName()+" 长度超过限制500");
        }
        int count = appCatalogNodeDao.countByNode(appCatalogNode);
        return count <= 0;
    }

    /**
     * Turns an uploaded PNG or SVG of at most 200 KB (204800 bytes) into a data URI. The extension
     * check ignores case because the name is upper-cased first, and the MIME type follows the
     * extension, so "logo.svg" gives "data:image/svg+xml;base64,...". Other extensions, larger
     * files and read failures throw RuntimeException.
     */
    private String getBase64Image(MultipartFile file){
        String fileName = file.getOriginalFilename();
        Assert.notNull(fileName, "未识别到图片的格式！");
        fileName = fileName.toUpperCase(Locale.ROOT);
        if (fileName.endsWith(".PNG") || fileName.endsWith(".SVG")) {
            if (file.getSize() <= (200 * 1024)) {
                try {
                    String picture = Base64.getEncoder().encodeToString(file.getBytes());
                    String format="image/png";
                    if(fileName.endsWith(".PNG")){
                        format="image/png";
                    }else if(fileName.endsWith(".SVG")){
                        format="image/svg+xml";
                    }
                    picture = "data:" + format + ";base64," + picture;
                    return picture;
                } catch (Exception e) {
                    throw new RuntimeException("目录图片保存失败！", e);
                }
            } else {
                throw new RuntimeException("图片大小限制：最大200kb");
            }
        } else {
            throw new RuntimeException("图片格式支持：png、svg");
        }
    }

    /**
     * Appends a copy suffix until notExist accepts the name: "Roads" becomes "Roads-副本", then
     * "Roads-副本(1)", "Roads-副本(2)" and so on.
     */
    private void renameNode(AppCatalogNode catalogNode) {
        String originalName=catalogNode.getNodeName();
        String name=originalName;
        int index=0;
        while (!notExist(catalogNode)){
            if(name.equals(originalName)){
                name=originalName+"-副本";
            }else{
                index++;
                name=String.format("%s-副本(%d)",originalName,index);
            }
            catalogNode.setNodeName(name);
        }
    }

    /**
     * Rejects a batch that adds a resource node already under the timing node, or that repeats one
     * inside the batch, since each checked id is appended to the known list. Example: existing
     * [r1] with batch [r2, r2] fails on the second r2.
     */
    private void checkTimingNode(AppCatalogNode fatherNode, List<ResCatalogNode> resNodeList) {
        List<AppCatalogNode> existNodeList = appCatalogNodeDao.selectByFatherId(fatherNode.getAppCatalogId(), fatherNode.getId());
        List<String> existDataNodeId = existNodeList.stream().map(AppCatalogNode::getResNodeId).collect(Collectors.toList());
        for (ResCatalogNode resCatalogNode : resNodeList) {
            if (existDataNodeId.contains(resCatalogNode.getId())) {
                throw new RuntimeException(String.format("添加[%s]失败，数据节点已存在！",resCatalogNode.getNodeName()));
            }
            existDataNodeId.add(resCatalogNode.getId());
        }
    }

    private Integer getLayerSortOrder(AppCatalogNodeDTO node) {
        if(node instanceof AppCatalogDataNodeDTO){
            AppCatalogDataNodeDTO dataNodeDTO=(AppCatalogDataNodeDTO) node;
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(dataNodeDTO.getDatasetType());
            switch (datasetType){
                case FeatureClass:{
                    FeatureType featureType = FeatureType.getByValue(dataNodeDTO.getFeatureType());
                    switch (featureType){
                        case Point:
                            return 0;
                        case Polyline:
                            return 1;
                        case Polygon:
                            return 2;
                        case Unknown:
                            return 3;
                        default:
                            return 9;
                    }
                }
                case MosaicDataset:
                case RasterDataset:
                    return 4;
                case TileDataset:
                    return 5;
                case ServiceDataset:
                    return 6;
                default:
                    return 9;
            }
        }else if(node instanceof AppTimingNodeDTO){
            AppTimingNodeDTO timingNodeDTO=(AppTimingNodeDTO) node;
            if(timingNodeDTO.getDefaultNodeId()!=null && timingNodeDTO.getTimingNodes().size()>0){
                Optional<AppCatalogDataNodeDTO> defaultNodeOptional = timingNodeDTO.getTimingNodes().stream().filter(f -> f.getNodeId().equals(timingNodeDTO.getDefaultNodeId())).findFirst();
                if(defaultNodeOptional.isPresent()){
                    return getLayerSortOrder(defaultNodeOptional.get());
                }
            }
        }
        return 10;
    }
}
