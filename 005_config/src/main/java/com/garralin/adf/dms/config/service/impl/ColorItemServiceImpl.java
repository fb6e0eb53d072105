/*
 * Maintains color items that belong to a color scheme through colorId and keeps item names unique
 * within one scheme. saveOrUpdateInfo calls checkSameName on insert and on rename. The query
 * methods read by scheme id or by scheme name, and the deletes work by id list or by scheme.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmColorItemDao;
import com.garralin.adf.dms.config.dao.CmColorSchemeDao;
import com.garralin.adf.dms.config.entity.CmColorItem;
import com.garralin.adf.dms.config.entity.CmColorScheme;
import com.garralin.adf.dms.config.service.ColorItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ColorItemServiceImpl implements ColorItemService {

    private static final Logger log = LoggerFactory.getLogger(ColorItemServiceImpl.class);

    @Resource
    private CmColorSchemeDao cmColorSchemeDao;
    @Resource
    private CmColorItemDao cmColorItemDao;

    /**
     * Inserts with a new snowflake id when the id is empty and updates otherwise, returning the id
     * either way. Throws on a blank name or an unknown id.
     */
    @Override
    public String saveOrUpdateInfo(CmColorItem colorItem) {

        if (StringUtil.isEmptyOrWhiteSpace(colorItem.getName())) {
            throw new RuntimeException("名称不能为空");
        }
        if (StringUtil.isNotEmpty(colorItem.getId())) {  // 编辑
            CmColorItem updateOne = cmColorItemDao.selectByPrimaryKey(colorItem.getId());
            if (updateOne == null) {
                throw new RuntimeException("目标不存在");
            }
            // 是否存在重名
            if (!colorItem.getName().equals(updateOne.getName())) {
                // The duplicate check runs only when the name changes and uses the incoming
                // colorId, so an edit that keeps the name skips it.
                this.checkSameName(colorItem.getName(), colorItem.getColorId());
            }
            // 更新数据
            cmColorItemDao.updateByPrimaryKey(colorItem);
        } else {  // 新增
            // 是否存在重名
            this.checkSameName(colorItem.getName(), colorItem.getColorId());
            // 保存数据
            colorItem.setId(IdUtil.getSnowflakeNextIdStr());
            cmColorItemDao.insert(colorItem);
        }
        return colorItem.getId();
    }

    @Override
    public List<CmColorItem> queryByScheme(String schemeId) {
        return queryByScheme(schemeId, null);
    }

    @Override
    public List<CmColorItem> queryByScheme(String schemeId, String keyword) {
        return cmColorItemDao.selectByColorId(schemeId, keyword);
    }

    @Override
    public List<CmColorItem> queryBySchemeName(String schemeName) {
        return queryBySchemeName(schemeName, null);
    }

    /**
     * Only the first scheme the DAO returns for the name is used; no match gives an empty list
     * rather than null.
     */
    @Override
    public List<CmColorItem> queryBySchemeName(String schemeName, String keyword) {
        List<CmColorScheme> schemes = cmColorSchemeDao.selectByName(schemeName);
        if (schemes.size() == 0) {
            return new ArrayList<>();
        }
        return this.queryByScheme(schemes.get(0).getId(), keyword);
    }

    /**
     * Takes comma-separated ids; returns false only for empty input and true otherwise, whether or
     * not any row matched.
     */
    @Override
    public Boolean deleteByIds(String ids) {
        if (StringUtil.isNotEmpty(ids)) {
            List<String> idList = Arrays.asList(ids.split(","));
            cmColorItemDao.batchDeleteByIds(idList);
            return true;
        }
        return false;
    }

    @Override
    public Boolean deleteByScheme(String schemeId) {
        cmColorItemDao.deleteByColorId(schemeId);
        return true;
    }

    @Override
    public Integer batchAddItems(List<CmColorItem> itemList) {
        return cmColorItemDao.batchInsert(itemList);
    }

    /**
     * Throws when any item with this name already exists under the given colorId; it is public but
     * is called here only before an insert or a rename.
     */
    public void checkSameName(String name, String colorId) {
        CmColorItem one = null;
        List<CmColorItem> sameNameItems = cmColorItemDao.selectByName(name, colorId);
        if (sameNameItems != null && sameNameItems.size() > 0) {
            one = sameNameItems.get(0);
        }
        if (one != null) {
            throw new RuntimeException("同一级目录下名称不能重复，名称【" + name + "】已存在!");
        }
    }
}
