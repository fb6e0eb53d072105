/*
 * Serves application catalogs: lists those the current user has rights to (optionally filtered by
 * keyword and led by a fixed "data catalog" entry that is not stored), and creates, updates, moves
 * and deletes catalogs. Catalog order values are renumbered to run 1..n after each move or delete.
 * Each user's default catalog is kept as a catalog favorite row, which setDefaultCatalog replaces
 * and getUserDefaultCatalog reads back to set the isDefault flag on returned DTOs.
 */
package com.garralin.adf.dms.catalog.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.catalog.component.AppCatalogRightHelper;
import com.garralin.adf.dms.catalog.dao.AppCatalogDao;
import com.garralin.adf.dms.catalog.dao.CatalogFavoriteNodeDao;
import com.garralin.adf.dms.catalog.dto.StartLocationDTO;
import com.garralin.adf.dms.catalog.dto.StartLocationEditDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogMoveDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalog;
import com.garralin.adf.dms.catalog.entity.CatalogFavoriteNode;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Every public method runs in one transaction that rolls back on any exception, so a failing write
 * in a multi-step delete or renumbering undoes the earlier writes.
 */
@Transactional(rollbackFor = Exception.class)
@Service
public class AppCatalogServiceImpl implements AppCatalogService {
  private final static Logger log = LoggerFactory.getLogger(AppCatalogServiceImpl.class);

  @Resource
  private AppCatalogDao appCatalogDao;

  /**
   * Id of the synthetic catalog built by getResCatalog; it has no table row, so detail lookup and
   * default setting branch on this id before touching the DAO.
   */
  public String resCatalogId = "-10000";

  @Resource
  private AppCatalogRightHelper rightHelper;

  @Resource
  private CatalogFavoriteNodeDao catalogFavoriteNodeDao;

  @Override
  public List<AppCatalogDTO> getAppCatalogList(String keyword, Boolean needResCatalog) {
    List<AppCatalog> appCatalogList = appCatalogDao.selectAll();

    //筛选用户拥有权限的端目录
    appCatalogList = rightHelper.filterByCurrentUser(appCatalogList);

    List<AppCatalogDTO> result = new ArrayList<>();
    for (AppCatalog item :appCatalogList) {
      // An empty keyword keeps every permitted catalog; otherwise the name must contain it as a
      // case-sensitive substring.
      if(StringUtil.isNotEmpty(keyword) && !item.getName().contains(keyword)){
        continue;
      }
      AppCatalogDTO dto = convertDTO(item);
      result.add(dto);
    }

    if(needResCatalog){
      // The synthetic entry is put first and is not subject to the keyword filter.
      result.add(0, this.getResCatalog());
    }

    // Only the first matching entry is flagged; the synthetic entry can be the one flagged when
    // the user's default is "-10000".
    String defaultId = this.getUserDefaultCatalog();
    if(defaultId != null) {
      for(AppCatalogDTO item : result) {
        if(item.getId().equals(defaultId)) {
          item.setIsDefault(true);
          break;
        }
      }
    }

    return result;
  }

  @Override
  public void editStartPosition(StartLocationEditDTO startLocation) {
    Assert.notNull(startLocation.getId(), "目录不存在！");

    AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(startLocation.getId());

    Assert.notNull(appCatalog, "目录不存在！");

    // The request's boolean flag is stored as a short; updateByPrimaryKey then writes back the
    // whole loaded row.
    appCatalog.setUseStartLocation(ConstantsValue.shortValue(startLocation.getUseStartLocation()));
    appCatalog.setStartCenterX(startLocation.getStartCenterX());
    appCatalog.setStartCenterY(startLocation.getStartCenterY());
    appCatalog.setStartScale(startLocation.getStartScale());
    this.appCatalogDao.updateByPrimaryKey(appCatalog);
  }

  @Override
  public String addOrUpdateAppCatalog(AppCatalogDTO appCatalogDTO){
    AppCatalog catalog = new AppCatalog();
    // Spring BeanUtils skips properties whose types are not assignable, which is why the boolean
    // DTO flags are converted to shorts explicitly below.
    BeanUtils.copyProperties(appCatalogDTO, catalog);

    // A null or empty alias falls back to the name.
    if(catalog.getAliasName() == null || catalog.getAliasName().length() == 0) {
      catalog.setAliasName(catalog.getName());
    }

    // A null id means create: a snowflake id, order one past the current maximum, non-default,
    // with base map loading on.
    if(catalog.getId() == null){
      catalog.setIsDefault(ConstantsValue.FALSE_SHORT);
      this.checkAppCatalog(appCatalogDTO);

      catalog.setId(IdUtil.getSnowflakeNextIdStr());
      catalog.setOrder(this.getNextOrder());

      catalog.setLoadBaseMap(ConstantsValue.TRUE_SHORT);

      this.appCatalogDao.insert(catalog);
      //关联当前用户角色
      rightHelper.addToCurrentRoles(catalog.getId(), null);
    }else{
      if(appCatalogDTO.getName() != null){
        // On update the name is validated only when one is supplied.
        this.checkAppCatalog(appCatalogDTO);
      }

      if(appCatalogDTO.getLayerSortByOrder() != null) {
        catalog.setLayerSortByOrder(ConstantsValue.shortValue(appCatalogDTO.getLayerSortByOrder()));
      }

      if(appCatalogDTO.getLoadBaseMap() != null) {
        catalog.setLoadBaseMap(ConstantsValue.shortValue(appCatalogDTO.getLoadBaseMap()));
      }

      appCatalogDao.updateByPrimaryKeySelective(catalog);
    }

    return catalog.getId();
  }

  @Override
  public void moveCatalog(AppCatalogMoveDTO moveDTO) {

    List<AppCatalog> appCatalogList = appCatalogDao.selectAll();

    // Each catalog first gets its position in selectAll order, and the moved one gets the negated
    // target order. Example: A,B,C,D with A moved to 3 gives A=-3, B=2, C=3, D=4.
    int i=1;
    for (AppCatalog catalog : appCatalogList) {
      catalog.setOrder(i++);
      if(catalog.getId().equals(moveDTO.getId())){
        catalog.setOrder(-moveDTO.getOrder());
      }
    }
    // Sorting by absolute value places the moved entry next to the one holding the same order; for
    // that pair, whose sum is zero, the positive one sorts first. In the example this yields B, C,
    // A, D.
    appCatalogList.sort((o1, o2) -> {
      if(o1.getOrder() + o2.getOrder() ==0){
        return o2.getOrder() - o1.getOrder();
      }else{
        return Math.abs(o1.getOrder()) - Math.abs(o2.getOrder());
      }
    });
    // Renumbering writes the sorted positions back, so B=1, C=2, A=3, D=4.
    sortResCatalogs(appCatalogList);
  }

  @Override
  public void deleteAppCatalog(String id) {
    AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(id);

    Assert.notNull(appCatalog, "目录不存在！");

    this.appCatalogDao.deleteByPrimaryKey(id);

    // Removes the catalog's nodes along with the catalog itself.
    this.appCatalogDao.deleteCatalogNodeByCatalogId(id);

    List<AppCatalog> appCatalogList = this.appCatalogDao.selectAll();
    // Renumbers the remaining catalogs so no gap is left at the deleted position.
    sortResCatalogs(appCatalogList);
  }

  @Override
  public AppCatalogDTO getAppCatalogDetail(String id) {
    if(id.equals(resCatalogId)){
      AppCatalogDTO resCatalog = getResCatalog();
      // Built fresh on every call, so it is only flagged default when the user's favorite points
      // at "-10000".
      resCatalog.setIsDefault(resCatalogId.equals(this.getUserDefaultCatalog()));
      return resCatalog;
    }

    AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(id);
    if(appCatalog == null) {
      return null;
    }

    AppCatalogDTO appCatalogDTO = convertDTO(appCatalog);

    String defaultId = this.getUserDefaultCatalog();
    if(appCatalogDTO.getId().equals(defaultId)) {
      appCatalogDTO.setIsDefault(true);
    }

    return appCatalogDTO;
  }

  @Override
  public AppCatalogDTO getAppCatalog(String name) {
    List<AppCatalog> appCatalogList = appCatalogDao.queryByName(name);
    if(appCatalogList != null && appCatalogList.size() > 0) {
      // Only the first catalog returned for the name is used.
      AppCatalog appCatalog = appCatalogList.get(0);
      AppCatalogDTO appCatalogDTO = convertDTO(appCatalog);

      String defaultId = this.getUserDefaultCatalog();
      if(appCatalogDTO.getId().equals(defaultId)) {
        appCatalogDTO.setIsDefault(true);
      }

      return appCatalogDTO;
    }
    return null;
  }

  @Override
  public void setDefaultCatalog(Boolean isDefault, String id) {

    String name;
    if(resCatalogId.equals(id)) {
      name= "数据目录";
    } else {
      AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(id);
      Assert.notNull(appCatalog, "目录不存在！");
      name = appCatalog.getName();
    }

    LoginUserInfo userInfo= rightHelper.getCurrentUser();

    // Clears the user's current default first, so passing isDefault false only clears it and true
    // replaces it.
    catalogFavoriteNodeDao.deleteFavoriteCatalg(userInfo.getUserId());

    if(isDefault){
      CatalogFavoriteNode catalogFavorite = new CatalogFavoriteNode();
      catalogFavorite.setCatalogId(id);
      catalogFavorite.setType(-1);
      catalogFavorite.setNodeId("-1");
      catalogFavorite.setName(name);
      // catalogType is 0 for the synthetic catalog and 1 for a stored one.
      catalogFavorite.setCatalogType(resCatalogId.equals(id) ? 0 :1);

      catalogFavorite.setUserId(userInfo.getUserId());
      catalogFavoriteNodeDao.insert(catalogFavorite);
    }
  }

  /**
   * Name and description are limited to 500 characters. Name clashes: a new catalog fails on any
   * existing catalog with that name; an existing one fails only when its name changes to one
   * already in use.
   */
  private void checkAppCatalog(AppCatalogDTO appCatalogDTO){
    if(appCatalogDTO.getName().length() > 500){
      throw new RuntimeException("名称："+appCatalogDTO.getName()+" 长度超过限制500");
    }
    if(appCatalogDTO.getDes() !=null && appCatalogDTO.getDes().length() > 500){
      throw new RuntimeException("描述："+appCatalogDTO.getDes()+" 长度超过限制500");
    }

    List<AppCatalog> appCatalogList = appCatalogDao.queryByName(appCatalogDTO.getName());

    if(appCatalogDTO.getId() == null){
      if(appCatalogList !=null&&appCatalogList.size()>0){
        throw new RuntimeException(appCatalogDTO.getName() + "已存在");
      }
    }else{
      AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(appCatalogDTO.getId());
      if(!appCatalog.getName().equals(appCatalogDTO.getName())){
        if(appCatalogList !=null&&appCatalogList.size()>0){
          throw new RuntimeException(appCatalogDTO.getName() + "已存在");
        }
      }
    }
  }

  /**
   * An empty table (null maximum) yields order 1.
   */
  private int getNextOrder(){
    Integer order = this.appCatalogDao.queryMaxOrder();
    if(order == null){
      order= 0;
    }
    return order+1;
  }

  /**
   * Assigns orders 1..n in list order and issues one order update per catalog.
   */
  private void sortResCatalogs(List<AppCatalog> catalogList){
    int count= catalogList.size();
    for(int i=0; i<count; i++){
      AppCatalog catalog= catalogList.get(i);
      catalog.setOrder(i+1);
      this.appCatalogDao.updateOrderByPrimaryKey(catalog);
    }
  }

  /**
   * Order 0 puts the synthetic entry ahead of stored catalogs, whose orders start at 1.
   */
  private AppCatalogDTO getResCatalog(){
    AppCatalogDTO resCatalog = new AppCatalogDTO();
    resCatalog.setId(resCatalogId);
    resCatalog.setName("数据目录");
    resCatalog.setOrder(0);
    resCatalog.setIsDefault(false);
    resCatalog.setDes("");
    resCatalog.setUseStartLocation(false);
    resCatalog.setLayerSortByOrder(false);
    resCatalog.setLoadBaseMap(true);
    return resCatalog;
  }

  /**
   * The short flags become booleans, and a StartLocationDTO is attached only when the start
   * location flag is set.
   */
  private AppCatalogDTO convertDTO(AppCatalog catalog){
    AppCatalogDTO result = new AppCatalogDTO();
    BeanUtils.copyProperties(catalog, result);
    result.setIsDefault(false);
    result.setUseStartLocation(ConstantsValue.boolValue(catalog.getUseStartLocation()));
    result.setLayerSortByOrder(ConstantsValue.boolValue(catalog.getLayerSortByOrder()));
    result.setLoadBaseMap(ConstantsValue.boolValue(catalog.getLoadBaseMap()));
    if(result.getUseStartLocation()){
      StartLocationDTO startLocationDTO = new StartLocationDTO();
      startLocationDTO.setStartCenterY(catalog.getStartCenterY());
      startLocationDTO.setStartCenterX(catalog.getStartCenterX());
      startLocationDTO.setStartScale(catalog.getStartScale());
      result.setStartLocation(startLocationDTO);
    }
    return result;
  }

  /**
   * Returns null when there is no servlet request bound to the thread, when the user has no
   * catalog favorite, or when any step throws (the error is logged); otherwise the first
   * favorite's catalog id.
   */
  private String getUserDefaultCatalog() {
    try {
      ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
      if(servletRequestAttributes == null){
        return null;
      }

      LoginUserInfo userInfo = rightHelper.getCurrentUser();

      List<CatalogFavoriteNode> favorites = catalogFavoriteNodeDao.selectFavoriteCatalog(userInfo.getUserId());

      if(favorites.size() <= 0) {
        return null;
      }

      return favorites.get(0).getCatalogId();
    }catch (Exception e) {
      log.error("获取用户默认目录失败", e);
      return null;
    }
  }
}
