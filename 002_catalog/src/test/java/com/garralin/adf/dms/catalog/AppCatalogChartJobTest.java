/*
 * Checks, as user u1, that a chart scene and a statistic indicator added to a folder node of a new
 * catalog are listed under that node. It also checks that adding the scene leaves scene groups
 * behind for the node and for the catalog. The catalog is created first and then a folder in it.
 * The folder's node id is what the scene and the indicator both attach to, and what every lookup
 * afterwards is keyed on.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeChartSceneDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeStatIndicatorDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeChartService;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeManageSerivce;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.dto.IndicatorFieldDTO;
import com.garralin.adf.dms.charts.dto.StatDataTypeEnum;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.service.ChartSceneService;

import java.util.Collections;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * Chart scenes and indicators attached to catalog nodes: they go into groups named after the
 * catalog and the node.
 */
class AppCatalogChartJobTest extends CatalogTestBase {

    @Resource
    private AppCatalogService appCatalogService;
    @Resource
    private AppCatalogNodeManageSerivce manageService;
    @Resource
    private AppCatalogNodeChartService nodeChartService;
    @Resource
    private ChartSceneService chartSceneService;

    @Test
    void scenesAndIndicatorsOfANode() {
        login("u1");
        AppCatalogDTO catalog = new AppCatalogDTO();
        catalog.setName(unique("catalog"));
        String catalogId = appCatalogService.addOrUpdateAppCatalog(catalog);
        AppCatalogFolderCreateDTO folder = new AppCatalogFolderCreateDTO();
        folder.setAppCatalogId(catalogId);
        folder.setNodeName("roads");
        // The returned node id is the only link between the folder and the scene and indicator
        // added below.
        String nodeId = manageService.addFolderNode(folder);

        AppCatalogNodeChartSceneDTO scene = new AppCatalogNodeChartSceneDTO();
        scene.setNodeId(nodeId);
        scene.setName("traffic");
        scene.setType(ChartTypeEnum.Full.getValue());
        // The scene is given only its node, name and the Full chart type, and its id is kept to
        // check the listing that follows.
        String sceneId = nodeChartService.addNodeChartScene(scene);
        assertThat(nodeChartService.listNodeChartScene(nodeId)).extracting(ChartSceneDTO::getId).containsExactly(sceneId);
        assertThat(nodeChartService.isNodeHasChartScene(nodeId)).isTrue();
        // The catalog is new and has one node, so exactly that node is expected among those
        // holding scenes.
        assertThat(nodeChartService.getHasChartSceneNodeIds(catalogId)).containsExactly(nodeId);
        // Looking up a group by the node id gives one named after the folder, "roads". The next
        // line looks one up by the catalog id and expects the fixed prefix followed by the
        // catalog's name.
        assertThat(chartSceneService.getDetail(nodeId).getName()).isEqualTo("roads");
        assertThat(chartSceneService.getDetail(catalogId).getName()).isEqualTo("应用目录-" + catalog.getName());

        IndicatorFieldDTO field = new IndicatorFieldDTO();
        field.setName("count");
        AppCatalogNodeStatIndicatorDTO indicator = new AppCatalogNodeStatIndicatorDTO();
        indicator.setNodeId(nodeId);
        indicator.setName("vehicles");
        indicator.setDataType(StatDataTypeEnum.Table.getValue());
        // The indicator carries the table data type and a single field named count.
        indicator.setIndicatorFields(Collections.singletonList(field));
        String indicatorId = nodeChartService.addNodeStatIndicator(indicator);
        // The pid of each listed indicator is the node id, so indicators hang directly under the
        // node they were added to.
        assertThat(nodeChartService.listNodeStatIndicator(nodeId)).extracting(StatIndicatorDTO::getPid).containsExactly(nodeId);
        assertThat(nodeChartService.listNodeStatIndicator(nodeId)).extracting(StatIndicatorDTO::getId).containsExactly(indicatorId);
    }
}
