/*
 * Reads and changes the current user's favorite catalog nodes through CatalogFavoriteNodeDao. Each
 * method that depends on the user first finds the user id from the current HTTP request through
 * getUserId. Outside a request, those methods quietly return an empty list or false, or do
 * nothing. deleteFavoriteNodes is the one exception: it does not look up the user and deletes by
 * id alone.
 */
package com.garralin.adf.dms.catalog.component;

import com.garralin.adf.dms.catalog.dao.CatalogFavoriteNodeDao;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.entity.CatalogFavoriteNode;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.LoginUserService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class CatalogFavoriteNodeHelper {
    private static final Logger log = LoggerFactory.getLogger(CatalogFavoriteNodeHelper.class);

    @Resource
    private CatalogFavoriteNodeDao catalogFavoriteNodeDao;
    @Resource
    private LoginUserService loginUserService;

    /**
     * Returns null only when no request is bound to the thread; callers take null to mean "no
     * user".
     */
    public String getUserId(){
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if(servletRequestAttributes == null)
                return null;
        HttpServletRequest request = servletRequestAttributes.getRequest();
        LoginUserInfo userInfo = loginUserService.getUserInfo(request);
        return userInfo.getUserId();
    }

    public List<String> getFavoriteNodeIdList(String catalogId){
        String userId = getUserId();
        if (userId == null)
            return new ArrayList<>();
        return catalogFavoriteNodeDao.selectFavoriteNodeIds(userId, catalogId);
    }

    public List<CatalogFavoriteNode> getAllFavoriteNode(String appCatalogId) {
        String userId = getUserId();
        if (userId == null)
            return new ArrayList<>();
        // A blank catalog id returns all of the user's favorites; otherwise only those of that
        // catalog are returned.
        return StringUtil.isEmptyOrWhiteSpace(appCatalogId)
                ? catalogFavoriteNodeDao.selectByUser(userId)
                : catalogFavoriteNodeDao.selectByCatalogId(userId, appCatalogId);
    }

    public void cancelFavoriteNode(String nodeId){
        String userId = getUserId();
        if (userId == null)
            return;

        catalogFavoriteNodeDao.cancelFavoriteNode(userId, nodeId);
    }

    /**
     * Favorite rows for resource nodes store the node id with a leading "-", so "42" becomes "-42"
     * before deletion. These deletes are not limited to the current user.
     */
    public void deleteFavoriteNodes(List<String> nodeIds, Boolean isResNode){
        if(Boolean.TRUE.equals(isResNode)){
            nodeIds = ListUtil.convertAll(nodeIds, f->"-"+f);
        }
        catalogFavoriteNodeDao.deleteByIds(nodeIds);
    }


    /**
     * Reads favorites only for the catalog of the first node, so all nodes passed in are expected
     * to belong to one catalog. Each node is marked with the TRUE or FALSE constant depending on
     * whether its id is among those favorites.
     */
    public void setFavorite(List<AppCatalogNode> allNodes) {
        if(allNodes == null || allNodes.size() == 0)
            return;

        String userId = getUserId();
        if (userId == null)
            return ;
        List<String> favoriteNodes = catalogFavoriteNodeDao.selectFavoriteNodeIds(userId,allNodes.get(0).getAppCatalogId());
        for(AppCatalogNode node : allNodes){
            node.setFavorite(favoriteNodes.contains(node.getId())?ConstantsValue.TRUE_VALUE:ConstantsValue.FALSE_VALUE);
        }
    }

    /**
     * A node counts as a favorite when at least one row exists for this user and node; null or
     * empty results count as false.
     */
    public Boolean getNodeFavorite(String nodeId) {
        String userId = getUserId();
        if (userId == null)
            return false;

        List<CatalogFavoriteNode> favoriteNode = catalogFavoriteNodeDao.selectByNodeId(userId, nodeId);
        return  favoriteNode != null && favoriteNode.size() > 0;
    }
}
