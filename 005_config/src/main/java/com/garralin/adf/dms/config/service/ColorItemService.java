/*
 * Declares operations on colour items that belong to a scheme, looked up by scheme id or by scheme
 * name, with overloads that also take a search label.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.entity.CmColorItem;

import java.util.List;

/**
 * <p/>Description:配色项Service
 */
public interface ColorItemService {

    String saveOrUpdateInfo(CmColorItem cmColorItem);

    List<CmColorItem> queryByScheme(String schemeId);

    List<CmColorItem> queryByScheme(String schemeId, String searchLabel);

    List<CmColorItem> queryBySchemeName(String schemeName);

    List<CmColorItem> queryBySchemeName(String schemeName, String searchLabel);

    Boolean deleteByIds(String ids);

    Boolean deleteByScheme(String schemeId);

    Integer batchAddItems(List<CmColorItem> cmColorItemList);
}
