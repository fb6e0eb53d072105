/*
 * Attaches chart scenes and statistic indicators to application catalog nodes and lists them back.
 * Both add methods follow the same order. First they ensure a root group whose id is the catalog
 * id, then a child group whose id is the node id. They then save the new item under the node group
 * and insert a link row tying node, catalog and item id. The list methods read the link table for
 * the node's item ids and fetch details from the chart or indicator service. All methods run in a
 * transaction that rolls back on any exception, checked ones included.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.garralin.adf.dms.catalog.dao.AppCatalogDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeChartDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeIndicatorDao;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeChartSceneDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeStatIndicatorDTO;
import com.garralin.adf.dms.catalog.entity.AppCatalog;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.catalog.entity.AppCatalogNodeChart;
import com.garralin.adf.dms.catalog.entity.AppCatalogNodeIndicator;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeChartService;
import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.dto.StatIndicatorClassEditDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.service.ChartSceneService;
import com.garralin.adf.dms.charts.service.StatIndicatorService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional(rollbackFor = Exception.class)
public class AppCatalogNodeChartServiceImpl implements AppCatalogNodeChartService {

    @Resource
    private AppCatalogNodeChartDao appCatalogNodeChartDao;

    @Resource
    private AppCatalogNodeIndicatorDao appCatalogNodeIndicatorDao;

    @Resource
    private AppCatalogNodeDao appCatalogNodeDao;

    @Resource
    private AppCatalogDao appCatalogDao;

    @Resource
    private ChartSceneService chartSceneService;

    @Resource
    private StatIndicatorService statisticIndicatorService;

    @Override
    public List<ChartSceneDTO> listNodeChartScene(String nodeId) {
        // The service is not called for a null or empty id list, so a node with no links gets a
        // new empty list rather than null.
        List<String> chartSceneIds = appCatalogNodeChartDao.selectByNodeId(nodeId);
        if (chartSceneIds!=null && chartSceneIds.size()>0){
            return chartSceneService.listSceneByIds(chartSceneIds);
        }else{
            return new ArrayList<>();
        }
    }

    @Override
    public List<String> getHasChartSceneNodeIds(String catalogId) {
        // Node ids of the catalog that have chart links, read straight from the link table.
        return appCatalogNodeChartDao.selectNodeIdsByCatalogId(catalogId);
    }

    @Override
    public boolean isNodeHasChartScene(String nodeId) {
        // A node counts as having charts when at least one link row exists; the scenes themselves
        // are not looked up.
        List<String> chartSceneIds = appCatalogNodeChartDao.selectByNodeId(nodeId);
        if(chartSceneIds != null && chartSceneIds.size()>0){
            return true;
        }
        return false;
    }

    @Override
    public String addNodeChartScene(AppCatalogNodeChartSceneDTO nodeChartSceneDTO) {
        // A missing node id, or one that is not found, fails with IllegalArgumentException before
        // anything is written.
        Assert.notNull(nodeChartSceneDTO.getNodeId(), "节点id不能为空");
        AppCatalogNode appCatalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeChartSceneDTO.getNodeId());
        Assert.notNull(appCatalogNode, "节点不存在");
        // Scene groups reuse entity ids: the root group's id is the catalog id and the node
        // group's id is the node id. Each group is created only when its getDetail lookup returns
        // null.
        ChartSceneDTO rootGroup = chartSceneService.getDetail(appCatalogNode.getAppCatalogId());
        if(rootGroup == null){
            AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(appCatalogNode.getAppCatalogId());
            rootGroup = new ChartSceneDTO();
            rootGroup.setId(appCatalog.getId());
            rootGroup.setName("应用目录-" + appCatalog.getName());
            rootGroup.setType(ChartTypeEnum.Group.getValue());
            chartSceneService.addSceneGroup(rootGroup,true);
        }

        ChartSceneDTO nodeGroup = chartSceneService.getDetail(appCatalogNode.getId());
        if(nodeGroup == null) {
            nodeGroup = new ChartSceneDTO();
            nodeGroup.setId(appCatalogNode.getId());
            // The node group hangs under the root group, giving the tree catalog group, then node
            // group, then scenes.
            nodeGroup.setPid(rootGroup.getId());
            nodeGroup.setName(appCatalogNode.getNodeName());
            nodeGroup.setType(ChartTypeEnum.Group.getValue());
            chartSceneService.addSceneGroup(nodeGroup,true);
        }
        // The caller's DTO is changed in place so the scene is saved under the node group.
        nodeChartSceneDTO.setPid(appCatalogNode.getId());
        String chartSceneId = chartSceneService.saveScene(nodeChartSceneDTO);
        AppCatalogNodeChart record = new AppCatalogNodeChart();
        record.setNodeId(appCatalogNode.getId());
        record.setCatalogId(appCatalogNode.getAppCatalogId());
        record.setChartSceneId(chartSceneId);
        // listNodeChartScene and isNodeHasChartScene read this link row. If the insert fails, the
        // transaction rolls back.
        appCatalogNodeChartDao.insert(record);
        return chartSceneId;
    }

    @Override
    public List<StatIndicatorDTO> listNodeStatIndicator(String nodeId) {
        List<String> indicatorIds = appCatalogNodeIndicatorDao.selectByNodeId(nodeId);
        // Same empty-list short cut as listNodeChartScene, here for indicator ids.
        if (indicatorIds!=null && indicatorIds.size()>0){
            return statisticIndicatorService.listIndicatorByIds(indicatorIds);
        }else{
            return new ArrayList<>();
        }
    }

    @Override
    public String addNodeStatIndicator(AppCatalogNodeStatIndicatorDTO nodeStatIndicatorDTO) {
        Assert.notNull(nodeStatIndicatorDTO.getNodeId(), "节点id不能为空");
        AppCatalogNode appCatalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeStatIndicatorDTO.getNodeId());
        Assert.notNull(appCatalogNode, "节点不存在");
        // Indicator classes follow the same id scheme as scene groups: the catalog id for the root
        // class and the node id for the node class. Each is created only when getIndicatorDetail
        // returns null.
        StatIndicatorDTO rootGroup = statisticIndicatorService.getIndicatorDetail(appCatalogNode.getAppCatalogId());
        if(rootGroup == null){
            AppCatalog appCatalog = appCatalogDao.selectByPrimaryKey(appCatalogNode.getAppCatalogId());
            StatIndicatorClassEditDTO editGroup = new StatIndicatorClassEditDTO();
            editGroup.setId(appCatalog.getId());
            editGroup.setName("应用目录-" + appCatalog.getName());
            editGroup.setAllowNameDuplicate(true);
            statisticIndicatorService.addIndicatorClass(editGroup);
        }

        StatIndicatorDTO nodeGroup = statisticIndicatorService.getIndicatorDetail(appCatalogNode.getId());
        if(nodeGroup == null) {
            StatIndicatorClassEditDTO editGroup = new StatIndicatorClassEditDTO();
            editGroup.setId(appCatalogNode.getId());
            // The father id is the catalog id, which is also the root class's id, so the node
            // class sits beneath it.
            editGroup.setFatherId(appCatalogNode.getAppCatalogId());
            editGroup.setName(appCatalogNode.getNodeName());
            editGroup.setAllowNameDuplicate(true);
            statisticIndicatorService.addIndicatorClass(editGroup);
        }
        // The caller's DTO gets the node id as its parent before the indicator is added, so it
        // lands in the node's class.
        nodeStatIndicatorDTO.setPid(appCatalogNode.getId());
        String indicatorId = statisticIndicatorService.addStatIndicator(nodeStatIndicatorDTO);
        AppCatalogNodeIndicator record = new AppCatalogNodeIndicator();
        record.setNodeId(appCatalogNode.getId());
        record.setCatalogId(appCatalogNode.getAppCatalogId());
        record.setIndicatorId(indicatorId);
        // This link row is what listNodeStatIndicator reads; the new indicator id is then returned
        // to the caller.
        appCatalogNodeIndicatorDao.insert(record);
        return indicatorId;
    }
}
