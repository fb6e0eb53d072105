/*
 * Maintains each user's favorites tree, where type-0 rows are folders and type-1 rows point at a
 * resource or application catalog node, and pid "-1" marks the top level. Every public method
 * first resolves the current user through the helper and scopes all DAO queries to that user.
 * Siblings are ordered by an integer order. Additions go after the current maximum in the target
 * parent, and moves renumber the target parent's children 1..n. Adding and moving require the
 * target parent to be an existing folder, and a move also refuses a target inside the node's own
 * subtree, which the recursive id collector finds from one in-memory snapshot of the user's rows.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.garralin.adf.dms.catalog.component.CatalogFavoriteNodeHelper;
import com.garralin.adf.dms.catalog.dao.CatalogFavoriteNodeDao;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.entity.CatalogFavoriteNode;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.FavoriteNodeService;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class FavoriteNodeServiceImpl implements FavoriteNodeService {
    @Resource
    private ResCatalogNodeService resCatalogNodeService;
    @Resource
    private AppCatalogNodeService appCatalogNodeService;
    @Resource
    private CatalogFavoriteNodeHelper catalogFavoriteNodeHelper;
    @Resource
    private CatalogFavoriteNodeDao catalogFavoriteNodeDao;

    /**
     * Stored as the string "-10000" in catalogId for every resource-node favorite, while
     * application-node favorites take the catalog id from the node detail.
     */
    public final Integer resCatalogId = -10000;

    @Override
    public String addFavoriteFolder(String name, String pid) {
        String userId = catalogFavoriteNodeHelper.getUserId();
        if (userId == null) {
            throw new RuntimeException("用户信息获取失败！");
        }
        if (StringUtil.isEmpty(pid) || "-1".equals(pid)) {
            pid = "-1";
        } else {
            List<CatalogFavoriteNode> pNodes = catalogFavoriteNodeDao.selectByNodeId(userId, pid);
            if (pNodes == null || pNodes.size() == 0) {
                throw new RuntimeException("收藏文件夹不存在！");
            }
            CatalogFavoriteNode pNode = pNodes.get(0);
            if (pNode.getType() != 0) {
                throw new RuntimeException("父节点只能是文件夹！");
            }
        }
        List<CatalogFavoriteNode> sameNameNodes = catalogFavoriteNodeDao.selectByName(userId, pid, name);
        if (sameNameNodes != null && sameNameNodes.size() > 0) {
            throw new RuntimeException("[" + name + "]已存在");
        }
        CatalogFavoriteNode favoriteNode = new CatalogFavoriteNode();
        favoriteNode.setUserId(userId);
        favoriteNode.setName(name);
        favoriteNode.setNodeId(UUID.randomUUID().toString().replace("-", ""));
        favoriteNode.setType(0);
        favoriteNode.setPid(pid);
        // The new entry goes last: with a current maximum of 7 it gets order 8, and an empty
        // parent (null maximum) yields order 1.
        Integer order = catalogFavoriteNodeDao.queryMaxOrder(userId, pid);
        if (order == null) {
            order = 0;
        }
        // Past 10000, sortNodes renumbers all of this user's rows 0..n-1 and returns n, so the new
        // entry gets n+1; with 5 rows it gets order 6.
        if (order > 10000) {
            order = sortNodes(userId);
        }
        favoriteNode.setOrder(order + 1);
        catalogFavoriteNodeDao.insert(favoriteNode);
        return favoriteNode.getNodeId();
    }

    @Override
    public void editFavoriteFolder(String nodeId, String name) {
        String userId = catalogFavoriteNodeHelper.getUserId();
        if (userId == null) {
            throw new RuntimeException("用户信息获取失败！");
        }
        List<CatalogFavoriteNode> favoriteNodes = catalogFavoriteNodeDao.selectByNodeId(userId, nodeId);
        if (favoriteNodes == null || favoriteNodes.size() == 0) {
            throw new RuntimeException("目标文件夹不存在！");
        }
        CatalogFavoriteNode favoriteNode = favoriteNodes.get(0);
        if (!name.equals(favoriteNode.getName())) {
            List<CatalogFavoriteNode> sameNameNodes = catalogFavoriteNodeDao.selectByName(userId, favoriteNode.getPid(), name);
            if (sameNameNodes != null && sameNameNodes.size() > 0) {
                throw new RuntimeException("[" + name + "]已存在");
            }
            favoriteNode.setName(name);
            catalogFavoriteNodeDao.update(favoriteNode);
        }
    }

    @Override
    public void addFavoriteNode(String nodeId, String pid) {
        String userId = catalogFavoriteNodeHelper.getUserId();
        if (userId == null) {
            throw new RuntimeException("用户信息获取失败！");
        }
        if (StringUtil.isEmpty(pid) || "-1".equals(pid)) {
            pid = "-1";
        } else {
            List<CatalogFavoriteNode> pNodes = catalogFavoriteNodeDao.selectByNodeId(userId, pid);
            if (pNodes == null || pNodes.size() == 0) {
                throw new RuntimeException("收藏文件夹不存在！");
            }
            CatalogFavoriteNode pNode = pNodes.get(0);
            if (pNode.getType() != 0) {
                throw new RuntimeException("父节点只能是文件夹！");
            }
        }
        List<CatalogFavoriteNode> favoriteNodes = catalogFavoriteNodeDao.selectByNodeId(userId, nodeId);
        if (favoriteNodes != null && favoriteNodes.size() > 0) {
            throw new RuntimeException("该节点已收藏，不可重复收藏！");
        }
        String catalogId = "";
        boolean isResNode = false;
        // A leading "-" marks a resource catalog node; its detail is fetched with the dash
        // trimmed, while the stored nodeId keeps it.
        if (nodeId.startsWith("-")) { //资源目录节点
            String resNodeId = StringUtil.trimStart(nodeId, "-");
            resCatalogNodeService.getNodeDetail(resNodeId);
            catalogId = resCatalogId.toString();
            isResNode = true;
        } else {  //应用目录节点
            AppCatalogNodeDTO catalogNode = appCatalogNodeService.getNodeDetail(nodeId);
            catalogId = catalogNode.getAppCatalogId();
        }
        CatalogFavoriteNode favoriteNode = new CatalogFavoriteNode();
        favoriteNode.setUserId(userId);
        favoriteNode.setNodeId(nodeId);
        favoriteNode.setCatalogId(catalogId);
        // catalogType 0 marks a resource-catalog favorite and 1 an application-catalog one, while
        // type 1 separates an entry from a folder.
        favoriteNode.setCatalogType(isResNode ? 0 : 1);
        favoriteNode.setType(1);
        favoriteNode.setPid(pid);
        Integer order = catalogFavoriteNodeDao.queryMaxOrder(userId, pid);
        if (order == null) {
            order = 0;
        }
        if (order > 10000) {
            order = sortNodes(userId);
        }
        favoriteNode.setOrder(order + 1);
        catalogFavoriteNodeDao.insert(favoriteNode);
    }

    @Override
    public Integer deleteFavoriteFolder(String nodeId) {
        String userId = catalogFavoriteNodeHelper.getUserId();
        if (userId == null) {
            throw new RuntimeException("用户信息获取失败！");
        }
        List<CatalogFavoriteNode> allFavoriteNodes = catalogFavoriteNodeDao.selectByUser(userId);
        List<String> subNodeIdList = getSubNodeIdList(allFavoriteNodes, nodeId);
        subNodeIdList.add(nodeId);
        return catalogFavoriteNodeDao.cancelFavoriteNodes(userId, subNodeIdList);
    }

    @Override
    public void moveFavoriteNode(String nodeId, String pid, Integer order) {
        if (nodeId == null || order == null) {
            throw new RuntimeException("参数错误");
        }
        if (StringUtil.equals(nodeId, pid)) {
            throw new RuntimeException("不允许移动到节点本身下");
        }
        //判断用户
        String userId = catalogFavoriteNodeHelper.getUserId();
        if (userId == null) {
            throw new RuntimeException("用户信息获取失败！");
        }

        List<CatalogFavoriteNode> favoriteNodes = catalogFavoriteNodeDao.selectByNodeId(userId, nodeId);
        if (favoriteNodes == null || favoriteNodes.size() == 0) {
            throw new RuntimeException("节点不存在，此次移动无效");
        }
        CatalogFavoriteNode favoriteNode = favoriteNodes.get(0);
        if (StringUtil.isEmptyOrWhiteSpace(pid)) {
            pid = "-1";
        }
        List<CatalogFavoriteNode> children;
        if (!StringUtil.equals(favoriteNode.getPid(), pid)) {
            List<CatalogFavoriteNode> allFavoriteNodes = catalogFavoriteNodeDao.selectByUser(userId);
            List<String> subNodeIdList = getSubNodeIdList(allFavoriteNodes, favoriteNode.getNodeId());
            if (subNodeIdList.contains(pid)) {
                throw new RuntimeException("不允许移动到子节点下");
            }
            if (!"-1".equals(pid)) {
                List<CatalogFavoriteNode> pNodes = catalogFavoriteNodeDao.selectByNodeId(userId, pid);
                if (pNodes == null || pNodes.size() == 0) {
                    throw new RuntimeException("收藏文件夹不存在！");
                }
                if (pNodes.get(0).getType() != 0) {
                    throw new RuntimeException("父节点只能是文件夹！");
                }
            }
            //移动前如果和父节点不同,需要更新parentId
            favoriteNode.setPid(pid);
            // Order -1 is a placeholder written together with the new pid; the renumbering loop
            // below always replaces it, because every position there gets a positive order.
            favoriteNode.setOrder(-1);
            catalogFavoriteNodeDao.update(favoriteNode);
            String finalPid = pid;
            children = ListUtil.findAll(allFavoriteNodes, f -> StringUtil.equals(f.getPid(), finalPid));
        } else {
            //同级移动不需要更新parentId
            String finalPid = pid;
            children = ListUtil.findAll(catalogFavoriteNodeDao.selectByUser(userId), f -> StringUtil.equals(f.getPid(), finalPid));
            // Within the same parent, the fresh list still contains the moving node, so it is
            // removed before being reinserted at its new position.
            children.removeIf(f -> StringUtil.equals(f.getNodeId(), nodeId));
        }

        //根据order获取目标位置索引
        int preIndex = -1;
        // preIndex is the sibling after which the node goes: for siblings A, B, C with orders 1,
        // 2, 3 and order 2, preIndex is 1 and the result is A, B, X, C.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getOrder().equals(order)) {
                preIndex = i;
                break;
            }
        }
        // With no sibling at that order, a positive order is used as an index and clamped to the
        // last position, and zero or negative order stays -1, which inserts at the head; an empty
        // sibling list clamps to -1 as well.
        if (preIndex == -1 && order > 0) {
            preIndex = order;
        }
        if (preIndex >= children.size()) {
            preIndex = (children.size() - 1);
        }
        //新增默认插入到第一
        children.add(preIndex + 1, favoriteNode);
        // Only changed orders are written: in the A, B, X, C example X is written as 3 and C moves
        // from 3 to 4, while A and B keep theirs.
        for (int i = 0; i < children.size(); i++) {
            CatalogFavoriteNode child = children.get(i);
            if (child.getOrder() != i + 1) {
                child.setOrder(i + 1);
                catalogFavoriteNodeDao.updateOrder(userId, child.getNodeId(), child.getOrder());
            }
        }
    }

    /**
     * Collects descendant ids in depth-first pre-order by filtering the same in-memory list at
     * each level, so no query is issued per level; a leaf yields an empty mutable list that
     * callers append to.
     */
    private List<String> getSubNodeIdList(List<CatalogFavoriteNode> allFavoriteNodes, String id) {
        List<CatalogFavoriteNode> children = ListUtil.findAll(allFavoriteNodes, f -> id.equals(f.getPid()));
        List<String> result = new ArrayList<>();
        children.forEach(child -> {
            result.add(child.getNodeId());
            result.addAll(getSubNodeIdList(allFavoriteNodes, child.getNodeId()));
        });
        return result;
    }

    /**
     * Renumbers every row of the user, not just one parent, starting at 0 in the order
     * selectByUser returns them, and returns the row count so that callers can append after it.
     */
    private Integer sortNodes(String userId) {
        List<CatalogFavoriteNode> allNodes = catalogFavoriteNodeDao.selectByUser(userId);
        for (int order = 0; order < allNodes.size(); order++) {
            CatalogFavoriteNode node = allNodes.get(order);
            catalogFavoriteNodeDao.updateOrder(node.getUserId(), node.getNodeId(), order);
        }
        return allNodes.size();
    }
}
