/*
 * Stores alias names for graph labels and relationship types for each data source, through
 * DsGraphLabelDao. The graph database service reads them with list. tryAddLabel checks its input
 * and then inserts a row keyed by data source, name and label type, or updates the alias of a row
 * that already exists.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dao.DsGraphLabelDao;
import com.garralin.adf.dms.datasource.entity.DsGraphLabel;
import com.garralin.adf.dms.datasource.service.GraphLabelService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GraphLabelServiceImpl implements GraphLabelService {
    private static final Logger log = LoggerFactory.getLogger(GraphLabelServiceImpl.class);

    @Resource
    private DsGraphLabelDao dsGraphLabelDao;

    @Override
    public List<DsGraphLabel> list(String dsKey) {
        return dsGraphLabelDao.selectByDsKey(dsKey);
    }

    @Override
    public Boolean tryAddLabel(DsGraphLabel graphLabel) {
        // Invalid input is reported by returning false and logging an error, not by throwing.
        if (StringUtil.isEmptyOrWhiteSpace(graphLabel.getName())) {
            log.error("标签添加失败：标签名称不能为空！");
            return false;
        }
        if (StringUtil.isEmptyOrWhiteSpace(graphLabel.getDsKey())) {
            log.error("标签添加失败：数据源标识不能为空！");
            return false;
        }
        DsGraphLabel dsGraphLabel = new DsGraphLabel();
        // A blank alias is stored as an empty string, and a null label type defaults to 0, the
        // node-label kind.
        dsGraphLabel.setAliasName(StringUtil.isEmptyOrWhiteSpace(graphLabel.getAliasName()) ? "" : graphLabel.getAliasName());
        dsGraphLabel.setName(graphLabel.getName());
        dsGraphLabel.setLabelType(graphLabel.getLabelType() == null ? 0 : graphLabel.getLabelType());
        // The id is a random UUID with its hyphens removed, which leaves 32 hex characters.
        dsGraphLabel.setId(UUID.randomUUID().toString().replace("-", ""));
        dsGraphLabel.setDsKey(graphLabel.getDsKey());

        // Only rows with the same data source, name and label type count as duplicates.
        List<DsGraphLabel> sameNameList = dsGraphLabelDao.selectByName(dsGraphLabel.getDsKey(), graphLabel.getName(), dsGraphLabel.getLabelType());
        //如果数据库中不存在此标签才进行添加
        if (sameNameList == null || sameNameList.size() == 0) {
            dsGraphLabelDao.insert(dsGraphLabel);
        }else{
            //如果重复添加时标签别名不一致，更新现有记录的别名
            if(StringUtil.isNotEmpty(graphLabel.getAliasName()) && !sameNameList.get(0).getAliasName().equals(graphLabel.getAliasName())){
                // Only the first matching row is compared and updated. The method returns true
                // whether it inserted, updated or changed nothing.
                DsGraphLabel sameNameLabel = sameNameList.get(0);
                sameNameLabel.setAliasName(graphLabel.getAliasName());
                dsGraphLabelDao.updateByPrimaryKey(sameNameLabel);
            }
        }
        return true;
    }

    @Override
    public void delete(String id) {
        dsGraphLabelDao.deleteByPrimaryKey(id);
    }
}
