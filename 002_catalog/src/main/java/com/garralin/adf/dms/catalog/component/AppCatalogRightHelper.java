/*
 * Decides which catalogs and catalog nodes a role may see, and stores those grants as rows that
 * each carry a role id, a target id and an isNode flag (1 means node, anything else means
 * catalog). Checks and writes go through AppCatalogRightDao. The two lookups by role id are cached
 * in AppCatalogRightCache, and every method that writes rights clears that whole cache. When the
 * catalog-right switch in UserRightProperties is off, or the role is the configured admin role,
 * the code grants everything instead of checking rows. The two filter methods find the current
 * user through getCurrentUser and keep only the items that any of the user's roles has been
 * granted.
 */
package com.garralin.adf.dms.catalog.component;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.catalog.dao.AppCatalogRightDao;
import com.garralin.adf.dms.catalog.dto.right.AppCatalogRightValidDTO;
import com.garralin.adf.dms.catalog.dto.right.CatalogRightResult;
import com.garralin.adf.dms.catalog.entity.AppCatalog;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.entity.AppCatalogRight;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class AppCatalogRightHelper {
    private static final Logger log = LoggerFactory.getLogger(AppCatalogRightHelper.class);

    @Resource
    private UserRightProperties userRightProperties;
    @Resource
    private AppCatalogRightDao appCatalogRightDao;
    @Resource
    private LoginUserService loginUserService;

    /**
     * Result is cached under a key from customKeyGenerator. The switch is checked before roleId,
     * so a blank roleId is accepted while the switch is off. Rows are split by isNode: only the
     * value 1 counts as a node, and any other value is treated as a catalog id.
     */
    @Cacheable(value = "AppCatalogRightCache", keyGenerator = "customKeyGenerator")
    public CatalogRightResult getCatalogRight(String roleId){
        if(!userRightProperties.getCatalogEnable())
            return adminRight();

        if(StringUtil.isEmptyOrWhiteSpace(roleId)){
            throw new RuntimeException("请设置roleId");
        }

        // The admin role gets the sentinel result from adminRight rather than a real id list.
        if(roleId.equals(userRightProperties.getAdminRoleId())){
            return adminRight();
        }

        List<String> roleIdList = new ArrayList<>();
        roleIdList.add(roleId);
        List<AppCatalogRight> rights =  appCatalogRightDao.selectByRoleIds(roleIdList);

        CatalogRightResult result = new CatalogRightResult();
        Set<String> nodeIds = new HashSet<>();
        Set<String> catalogIds = new HashSet<>();
        for(AppCatalogRight right : rights){
            if(right.getIsNode() == 1){
                nodeIds.add(right.getCatalogId());
            } else {
                catalogIds.add(right.getCatalogId());
            }
        }

        result.setCatalogIds(catalogIds);
        result.setNodeIds(nodeIds);
        return result;
    }

    /**
     * Cached the same way as getCatalogRight. Grants only when one row matches both the id and the
     * kind: with isNode true, a row (catalogId "n1", isNode 0) does not grant node "n1".
     */
    @Cacheable(value = "AppCatalogRightCache", keyGenerator = "customKeyGenerator")
    public Boolean hasCatalogRight(String roleId, String nodeId, Boolean isNode){
        if(!userRightProperties.getCatalogEnable())
            return true;

        if(StringUtil.isEmptyOrWhiteSpace(roleId)){
            throw new RuntimeException("请设置roleId");
        }

        if(roleId.equals(userRightProperties.getAdminRoleId())){
            return true;
        }

        List<String> roleIdList = new ArrayList<>();
        roleIdList.add(roleId);
        List<AppCatalogRight> rights =  appCatalogRightDao.selectByRoleIds(roleIdList);
        // Unboxes isNode, so the caller must pass a non-null value.
        Integer isNodeInt = isNode?1:0;
        for(AppCatalogRight right : rights){
            if(right.getCatalogId().equals(nodeId) && right.getIsNode().equals(isNodeInt)){
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces a role's grants: every existing row for the role is deleted, then a fresh row is
     * inserted for each id. Unlike the readers, it rejects a blank roleId even when the switch is
     * off. Passing empty id strings clears the role's grants.
     */
    @CacheEvict(value = "AppCatalogRightCache", allEntries = true)
    public void setRight(String roleId, String catalogIds, String nodeIds){
        if(StringUtil.isEmptyOrWhiteSpace(roleId)){
            throw new RuntimeException("请设置roleId");
        }

        if(!userRightProperties.getCatalogEnable())
            return;

        if(roleId.equals(userRightProperties.getAdminRoleId())){
            return;
        }

        // The delete must come first, or the role's old grants would stay alongside the new ones.
        appCatalogRightDao.deleteByRole(roleId);
        List<AppCatalogRight> rights = createAppCatalogRightList(roleId, catalogIds, nodeIds);
        appCatalogRightDao.batchInsert(rights);
    }

    /**
     * Appends grants to every role of the current user and deletes nothing. Example: roles
     * "r1,r2", catalogIds "c1", nodeIds "n1,n2" give 3 rows per role, 6 in total, sent in one
     * batch. The admin role is skipped.
     */
    @CacheEvict(value = "AppCatalogRightCache", allEntries = true)
    public void addToCurrentRoles(String catalogIds, String nodeIds){
        if(!userRightProperties.getCatalogEnable())
            return;

        LoginUserInfo userInfo = getCurrentUser();
        if(userInfo == null || StringUtil.isEmptyOrWhiteSpace(userInfo.getRoleId())){
            log.error("当前用户信息不正确");
            return;
        }

        String [] roleList = userInfo.getRoleId().split(",");

        List<AppCatalogRight> rights = new ArrayList<>();
        for(String roleId : roleList){
            if(!roleId.equals(userRightProperties.getAdminRoleId())){
                rights.addAll(createAppCatalogRightList(roleId, catalogIds, nodeIds));
            }
        }

        // Skips the insert when every role was the admin role or both id strings were empty.
        if(rights.size() > 0){
            appCatalogRightDao.batchInsert(rights);
        }
    }

    /**
     * The validity period of every right of the role.
     */
    public List<AppCatalogRightValidDTO> getCatalogRightValidList(String roleId){
        if(StringUtil.isEmptyOrWhiteSpace(roleId)){
            throw new RuntimeException("请设置roleId");
        }
        List<AppCatalogRight> rights = appCatalogRightDao.selectByRoleIds(Collections.singletonList(roleId));
        return ListUtil.convertAll(rights, right -> {
            AppCatalogRightValidDTO dto = new AppCatalogRightValidDTO();
            dto.setRoleId(right.getRoleId());
            dto.setCatalogId(right.getCatalogId());
            dto.setIsNode(right.getIsNode() == 1);
            dto.setValidStartTime(right.getValidStartTime());
            dto.setValidEndTime(right.getValidEndTime());
            return dto;
        });
    }

    /**
     * Sets the validity period on the matching rights (role, id and kind); rights not listed are
     * left as they are.
     */
    @CacheEvict(value = "AppCatalogRightCache", allEntries = true)
    public void setCatalogRightValidList(List<AppCatalogRightValidDTO> rightDTOs){
        for(AppCatalogRightValidDTO dto : rightDTOs){
            AppCatalogRight right = new AppCatalogRight();
            right.setRoleId(dto.getRoleId());
            right.setCatalogId(dto.getCatalogId());
            right.setIsNode(Boolean.TRUE.equals(dto.getIsNode())?1:0);
            right.setValidStartTime(dto.getValidStartTime());
            right.setValidEndTime(dto.getValidEndTime());
            appCatalogRightDao.updateValidTime(right);
        }
    }

    /**
     * Prefers the user stored in the thread-local holder. Otherwise it resolves the user from the
     * current HTTP request. Outside a web request, Assert.notNull throws IllegalArgumentException.
     */
    public LoginUserInfo getCurrentUser(){
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        if(userInfo == null){
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            Assert.notNull(servletRequestAttributes, "非web上下文, 获取请求信息失败!");
            HttpServletRequest request = servletRequestAttributes.getRequest();
            userInfo = loginUserService.getUserInfo(request);
        }
        return userInfo;
    }


    /**
     * 按照当前用户权限，过滤目录
     */
    public List<AppCatalog> filterByCurrentUser(List<AppCatalog> appCatalogList){
        if(!userRightProperties.getCatalogEnable())
            return appCatalogList;
        if(appCatalogList == null || appCatalogList.isEmpty()){
            return appCatalogList;
        }

        LoginUserInfo userInfo = getCurrentUser();

        if(userInfo == null || StringUtil.isEmptyOrWhiteSpace(userInfo.getRoleId())){
            log.error("当前用户信息不正确");
            return new ArrayList<>();
        }

        List<String> roleIdList = Arrays.asList(userInfo.getRoleId().split(","));
        //对管理员角色不做过滤
        if(roleIdList.contains(userRightProperties.getAdminRoleId()) || Boolean.TRUE.equals(userInfo.getTenantAdmin())){
            return appCatalogList;
        }

        List<AppCatalogRight> rights =  appCatalogRightDao.selectByRoleIds(roleIdList);
        List<String> catalogRights  = new ArrayList<>();
        for(AppCatalogRight right : rights){
            // Node grants are ignored here; only catalog-level rows decide which catalogs stay.
            if(right.getIsNode() == 1){
                continue;
            } else {
                catalogRights.add(right.getCatalogId());
            }
        }

        return ListUtil.findAll(appCatalogList, item->catalogRights.contains(item.getId()));
    }

    /**
     * 按照当前用户权限，过滤目录节点
     */
    public List<AppCatalogNode> filterNodesByCurrentUser(List<AppCatalogNode> data) {
        if(!userRightProperties.getCatalogEnable())
            return data;
        if(data == null || data.isEmpty()){
            return data;
        }

        LoginUserInfo userInfo = getCurrentUser();

        if(userInfo == null || StringUtil.isEmptyOrWhiteSpace(userInfo.getRoleId())){
            log.error("当前用户信息不正确");
            return new ArrayList<>();
        }

        List<String> roleIdList = Arrays.asList(userInfo.getRoleId().split(","));
        //对管理员角色不做过滤
        if(roleIdList.contains(userRightProperties.getAdminRoleId()) || Boolean.TRUE.equals(userInfo.getTenantAdmin())){
            return data;
        }

        List<AppCatalogRight> rights =  appCatalogRightDao.selectByRoleIds(roleIdList);
        List<String> nodeRights  = new ArrayList<>();
        for(AppCatalogRight right : rights){
            if(right.getIsNode() == 1){
                nodeRights.add(right.getCatalogId());
            }
        }

        return ListUtil.findAll(data, item->nodeRights.contains(item.getId()));
    }

    /**
     * Puts a single "-1" in both sets instead of listing every id; how that marker is read is up
     * to the caller.
     */
    private CatalogRightResult adminRight(){
        CatalogRightResult result = new CatalogRightResult();
        result.setCatalogIds(Collections.singleton("-1"));
        result.setNodeIds(Collections.singleton("-1"));
        return result;
    }

    /**
     * Ids are split on commas with no trimming, so "c1, c2" yields the id " c2". Catalog rows come
     * before node rows, and a null or empty string adds no rows.
     */
    private List<AppCatalogRight> createAppCatalogRightList(String roleId, String catalogIds, String nodeIds){
        List<AppCatalogRight> rights = new ArrayList<>();
        if(StringUtil.isNotEmpty(catalogIds)){
            String [] catalogIdArray = catalogIds.split(",");
            for(String catalogId : catalogIdArray){
                AppCatalogRight appCatalogRight = createAppCatalogRight(roleId, catalogId, false);
                rights.add(appCatalogRight);
            }
        }

        if(StringUtil.isNotEmpty(nodeIds)){
            String [] nodeIdArray = nodeIds.split(",");
            for(String nodeId : nodeIdArray){
                AppCatalogRight appCatalogRight = createAppCatalogRight(roleId, nodeId, true);
                rights.add(appCatalogRight);
            }
        }

        return rights;
    }

    /**
     * The primary key is a snowflake id from Hutool. The validity times are left unset; they are
     * set later through setCatalogRightValidList.
     */
    private AppCatalogRight createAppCatalogRight(String roleId, String catalogId, Boolean isNode){
        AppCatalogRight appCatalogRight = new AppCatalogRight();
        appCatalogRight.setId(IdUtil.getSnowflakeNextId());
        appCatalogRight.setCatalogId(catalogId);
        appCatalogRight.setRoleId(roleId);
        appCatalogRight.setIsNode(isNode?1:0);
        return appCatalogRight;
    }
}
