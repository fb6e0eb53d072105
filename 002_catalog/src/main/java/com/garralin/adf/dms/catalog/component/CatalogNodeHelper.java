/*
 * Maps resource-catalog nodes into the application-catalog id space, and builds readable paths for
 * application-catalog nodes. A resource node id becomes an application node id by prefixing "-".
 * Ids starting with "-" are therefore treated as resource-derived, and stripping the prefix gives
 * back the resource id. The deletion check finds application nodes that reference the given
 * resource nodes, renders each path by walking father links, and throws if any reference exists.
 * Tree conversion recurses through resource DTO children and gives each data node a layer order
 * that stays fixed per resource node id for the life of this bean.
 */
package com.garralin.adf.dms.catalog.component;

import com.garralin.adf.dms.catalog.dao.AppCatalogDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.dao.ResCatalogNodeDao;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppGeoDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppServiceDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.path.AppCatalogNodePathDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalog;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.entity.ResCatalogNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeWrapper;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class CatalogNodeHelper {
    @Resource
    private AppCatalogDao appCatalogDao;
    @Resource
    private AppCatalogNodeDao appCatalogNodeDao;
    @Resource
    private ResCatalogNodeDao resCatalogNodeDao;

    /**
     * Father id marking a top-level node; isRootNode also treats an empty father id as top level.
     */
    public  final String rootNodeFatherId = "-1";
    public  final String resCatalogId = "-10000";      //特殊的应用目录id，对应资源目录
    public  final String resCatalogName = "数据目录";

    /**
     * Counter shared by all conversions; it advances only when a resource node id is seen for the
     * first time.
     */
    private AtomicInteger resLayerOrder = new AtomicInteger();

    /**
     * Caches the layer order per resource node id, so converting the same node again returns the
     * same number. Entries are never removed. computeIfAbsent on a ConcurrentHashMap runs the
     * increment once per id, even when conversions run concurrently.
     */
    private Map<String, Integer> resCatalogNodeOrderMap = new ConcurrentHashMap<>();

    /**
     * Returns normally when no application node references any of the ids. Otherwise it throws one
     * RuntimeException with a message per referenced resource node, joined by spaces. Each message
     * holds the node name and its application paths joined by ";". For example, "Roads" used at
     * "Plan>A>Roads" and "Plan>Roads" gives "Roads 在应用目录[Plan>A>Roads;Plan>Roads]使用，不允许删除!".
     */
    public void resNodeDeleteCheck(List<String> nodeIdList){
        //资源节点链接检查
        List<AppCatalogNodePathDTO> appNodePath = getResNodePathByResNodeId(nodeIdList);
        if(appNodePath.size() == 0){
            return;
        }
        List<ResCatalogNode> resCatalogNodeList = resCatalogNodeDao.selectByIds(nodeIdList);
        Map<String,List<AppCatalogNodePathDTO>> resNodeGroup = appNodePath.stream().collect(Collectors.groupingBy(AppCatalogNodePathDTO::getResNodeId));

        List<String> msgList = new ArrayList<>();
        for (String resNodeId : resNodeGroup.keySet()){
            ResCatalogNode node = ListUtil.find(resCatalogNodeList, f -> f.getId().equals(resNodeId));
            List<String> paths = ListUtil.convertAll(resNodeGroup.get(resNodeId), AppCatalogNodePathDTO::getNodePath);
            String msg = String.format("%s 在应用目录[%s]使用，不允许删除!", node.getNodeName(), String.join(";", paths));
            msgList.add(msg);
        }

        String msg = String.join(" ", msgList);
        throw new RuntimeException(msg);
    }

    //根据资源目录节点查询所有应用目录使用记录
    public List<AppCatalogNodePathDTO> getResNodePathByResNodeId(List<String> resNodeIds){
        List<AppCatalogNode> appCatalogNodeList = appCatalogNodeDao.selectByResNodeId(resNodeIds);

        List<AppCatalogNodePathDTO> result = new ArrayList<>();
        for (AppCatalogNode node : appCatalogNodeList){
            AppCatalogNodePathDTO nodePathDTO = new AppCatalogNodePathDTO();
            nodePathDTO.setNodeId(node.getId());
            nodePathDTO.setResNodeId(node.getResNodeId());
            nodePathDTO.setNodePath(getAppNodePath(node));
            result.add(nodePathDTO);
        }
        return result;
    }

    /**
     * Collects names from the node upward, appends the catalog name, then reverses the list. For
     * example, node C with father B, B with father A, and A with father "-1" in catalog "Plan"
     * gives [C,B,A,Plan], which becomes "Plan>A>B>C". Each step costs one lookup.
     */
    public String getAppNodePath( AppCatalogNode appCatalogNode){
        List<String> nameList = new ArrayList<>();
        nameList.add(appCatalogNode.getNodeName());
        //不断向上查找，直到根节点
        String fatherId = appCatalogNode.getFatherId();
        while (!isRootNode(fatherId)){
            AppCatalogNode node = appCatalogNodeDao.selectByPrimaryKey(fatherId);
            // Stopping on a missing parent or a self-referencing row keeps the walk from looping
            // forever.
            if (node == null || node.getId().equals(node.getFatherId())) {
                break;
            }
            nameList.add(node.getNodeName());
            fatherId = node.getFatherId();
        }
        AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(appCatalogNode.getAppCatalogId());
        nameList.add(appCatalog.getName());
        Collections.reverse(nameList);
        return String.join(">", nameList);
    }

    public boolean isRootNode(String fatherId){
        return StringUtil.isEmpty(fatherId) || rootNodeFatherId.equals(fatherId);
    }

    //是否是资源目录内的节点
    public boolean isResCatalogNode(String id){
        return id.startsWith("-");
    }

    //根据应用目录节点id获取资源目录Id
    //因为应用目录的每个节点单独对应资源目录，所以属于资源目录的应用目录节点id前面加“-”
    public String getResNodeId(String appNodeId){
        // Inverse of getAppNodeIdFromRes, so "-42" gives "42".
        return StringUtil.trimStart(appNodeId, "-");
    }

    //根据资源目录id获取应用目录id
    public String getAppNodeIdFromRes(String resNodeId){
        return "-" + resNodeId;
    }

    //资源目录节点转换为应用目录节点dto
    public AppCatalogNodeDTO convertResCatalogTree(ResCatalogNodeDTO resNode, AppCatalogNodeWrapper appCatalogNodeWrapper, List<String> favoriteNodeIds){
        AppCatalogNodeDTO appNode = convertResCatalogDTO(resNode, appCatalogNodeWrapper);
        if(appNode instanceof AppCatalogDataNodeDTO){
            ((AppCatalogDataNodeDTO) appNode).setFavorite(favoriteNodeIds.contains(appNode.getNodeId()));
        }

        // Resets the children list, because the node returned by the wrapper may carry its own
        // children.
        appNode.setChildren(new ArrayList<>());
        if (resNode.getChildren() != null){
            for (ResCatalogNodeDTO child : resNode.getChildren()){
                appNode.getChildren().add(convertResCatalogTree(child, appCatalogNodeWrapper, favoriteNodeIds));
            }
        }

        return appNode;
    }

    //资源目录节点转换为应用目录节点
    public AppCatalogNodeDTO convertResCatalogDTO(ResCatalogNodeDTO resNode, AppCatalogNodeWrapper appCatalogNodeWrapper){
        AppCatalogNodeDTO appNode;
        if (resNode instanceof ResCatalogDataNodeDTO){
            if (((ResCatalogDataNodeDTO) resNode).getDatasetType() == DatasetTypeEnum.ServiceDataset.getValue()){
                appNode = new AppServiceDataNodeDTO();
            }else {
                appNode = new AppGeoDataNodeDTO();
            }
            ((AppCatalogDataNodeDTO) appNode).setLayerOrder(resCatalogNodeOrderMap.computeIfAbsent(resNode.getNodeId(), id -> resLayerOrder.incrementAndGet()));
            ((AppCatalogDataNodeDTO) appNode).setResNodeId(resNode.getNodeId());
        }else {
            appNode = new AppCatalogNodeDTO();
        }
        // Runs after layerOrder and resNodeId are set, so any same-named properties on the
        // resource DTO would overwrite them.
        BeanUtils.copyProperties(resNode, appNode);

        String appNodeId = getAppNodeIdFromRes(resNode.getNodeId());
        appNode.setNodeId(appNodeId);
        if (!this.isRootNode(resNode.getFatherId())){
            appNode.setFatherId(getAppNodeIdFromRes(resNode.getFatherId()));
        }
        appNode.setAppCatalogId(resCatalogId);
        appNode.setChildren(new ArrayList<>());

        //处理特殊节点
        if(appCatalogNodeWrapper != null){
            // The wrapper may return a different instance, which then replaces the converted node.
            appNode = appCatalogNodeWrapper.wrapCatalogNode( appNode);
        }
        return appNode;

    }

    //资源目录节点转换为应用目录节点
    public AppCatalogNode convertResCatalogNode(ResCatalogNode resNode){
        String appNodeId = getAppNodeIdFromRes(resNode.getId());
        AppCatalogNode appNode = new AppCatalogNode();
        BeanUtils.copyProperties(resNode, appNode);
        appNode.setResNodeId(resNode.getId());
        appNode.setId(appNodeId);
        if (!this.isRootNode(resNode.getFatherId())){
            appNode.setFatherId(getAppNodeIdFromRes(resNode.getFatherId()));
        }
        appNode.setAppCatalogId(resCatalogId);
        return appNode;
    }
}
