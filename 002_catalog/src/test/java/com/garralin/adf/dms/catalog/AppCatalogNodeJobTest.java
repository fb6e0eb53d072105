/*
 * Builds an application catalog tree as user u1 and checks it through node lookups and an Excel
 * export. Top-level folders hang under "-1", a timing node with a picture goes below one of them,
 * and then a second folder gets a chart configuration, is renamed with a phase, and is moved under
 * the first. The export, read back with EasyExcel, lists each node as a path from the catalog
 * name. A second test checks the refusals for a duplicate folder, a move under the node's own
 * child, a timing child read through the licence check, and a non-timing node.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.excel.EasyExcel;
import com.garralin.adf.dms.catalog.constant.AppCatalogNodeTypeEnum;
import com.garralin.adf.dms.catalog.dto.MoveCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogComplexCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.create.AppCatalogFolderCreateDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogEmptyDataNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogTimingNodeEditDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppDatasetNodeSummaryDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeManageSerivce;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.AppCatalogService;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Building an application catalog tree with its chart configuration and node list
 * export.
 */
class AppCatalogNodeJobTest extends CatalogTestBase {

    @Resource
    private AppCatalogService appCatalogService;
    @Resource
    private AppCatalogNodeManageSerivce manageService;
    @Resource
    private AppCatalogNodeService nodeService;

    /**
     * Adds a folder under the given father and returns the node id. fatherId "-1" places it at the
     * top of the catalog, as the export paths show.
     */
    private String folder(String catalogId, String fatherId, String name) {
        AppCatalogFolderCreateDTO folder = new AppCatalogFolderCreateDTO();
        folder.setAppCatalogId(catalogId);
        folder.setFatherId(fatherId);
        folder.setNodeName(name);
        return manageService.addFolderNode(folder);
    }

    /**
     * Each call makes a catalog with a fresh name, so the trees of different tests never meet.
     */
    private String catalog() {
        AppCatalogDTO catalog = new AppCatalogDTO();
        catalog.setName(unique("catalog"));
        return appCatalogService.addOrUpdateAppCatalog(catalog);
    }

    @Test
    void buildEditMoveExportAndDeleteNodes() {
        login("u1");
        String catalogId = catalog();
        String maps = folder(catalogId, "-1", "maps");
        String roads = folder(catalogId, "-1", "roads");
        AppCatalogComplexCreateDTO timing = new AppCatalogComplexCreateDTO();
        timing.setAppCatalogId(catalogId);
        timing.setFatherId(maps);
        timing.setNodeName("by year");
        timing.setNodeType(AppCatalogNodeTypeEnum.TimingNode.getValue());
        // The upload has no content type, so the image/png in the expected value can only come
        // from the .png file name.
        timing.setPicture(new MockMultipartFile("picture", "icon.png", null, "PNG".getBytes()));
        String timingId = manageService.addCompositeNode(timing);
        // The picture is read back as bytes holding a data URL whose body is the three uploaded
        // bytes in base64.
        assertThat(new String((byte[]) nodeService.selectByNodeId(timingId).getPicture())).isEqualTo("data:image/png;base64,UE5H");

        // chart configuration and an empty node's phase
        manageService.updateChartConfiguration(roads, "/chart/a,/chart/b", false);
        assertThat(manageService.getChartConfiguration(roads)).isEqualTo("/chart/a,/chart/b");
        // Passing false as the last argument is stored as an autoload value of 0.
        assertThat(nodeService.selectByNodeId(roads).getAutoloadChart()).isEqualTo((short) 0);
        AppCatalogEmptyDataNodeEditDTO empty = new AppCatalogEmptyDataNodeEditDTO();
        empty.setNodeId(roads);
        empty.setNodeName("roads 2024");
        empty.setNodePhase("2024");
        empty.setDeletePicture(false);
        // deletePicture false leaves any picture alone while the name and phase change.
        manageService.editEmptyDataNode(empty);
        assertThat(nodeService.selectByNodeId(roads).getNodePhase()).isEqualTo("2024");

        MoveCatalogNodeDTO move = new MoveCatalogNodeDTO();
        move.setNodeId(roads);
        move.setFatherId(maps);
        move.setOrder(0);
        // Order 0 puts roads ahead of the timing node already under maps, which fixes the export
        // order checked below.
        manageService.moveCatalogNode(move);
        // Only the direct children of maps are compared, in any order.
        assertThat(nodeService.getSubNodeIdList(catalogId, Collections.singletonList(maps))).containsExactlyInAnyOrder(roads, timingId);

        MockHttpServletResponse export = new MockHttpServletResponse();
        manageService.exportAppCatalogTree(catalogId, new MockHttpServletRequest(), export);
        // Each row is a map from column index to text, and column 0 holds the node's path.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(export.getContentAsByteArray())).sheet().doReadSync();
        String catalogName = appCatalogService.getAppCatalogDetail(catalogId).getName();
        // Paths join the names from the catalog down with ">". roads shows its new name under
        // maps, first because of the move at order 0.
        assertThat(rows).extracting(r -> r.get(0)).containsExactly(catalogName + ">maps", catalogName + ">maps>roads 2024",
                catalogName + ">maps>by year");

        manageService.deleteCatalogNode(maps);
        // Deleting maps also removes the timing node below it.
        assertThat(nodeService.selectByNodeId(timingId)).isNull();
    }

    @Test
    void nodeRules() {
        login("u1");
        String catalogId = catalog();
        String maps = folder(catalogId, "-1", "maps");
        String inner = folder(catalogId, maps, "inner");
        // A second top-level folder named maps in the same catalog is refused.
        assertThatThrownBy(() -> folder(catalogId, "-1", "maps")).hasMessage("节点已存在!");
        MoveCatalogNodeDTO move = new MoveCatalogNodeDTO();
        move.setNodeId(maps);
        move.setFatherId(inner);
        // Moving maps under its own child inner would make a cycle, so it is refused.
        assertThatThrownBy(() -> manageService.moveCatalogNode(move)).hasMessage("该操作将导致目录树异常，禁止移动！");

        // new timing children are read from the resource catalog, behind its licence check
        AppCatalogComplexCreateDTO timing = new AppCatalogComplexCreateDTO();
        timing.setAppCatalogId(catalogId);
        timing.setFatherId(maps);
        timing.setNodeName("by year");
        timing.setNodeType(AppCatalogNodeTypeEnum.TimingNode.getValue());
        AppCatalogTimingNodeEditDTO children = new AppCatalogTimingNodeEditDTO();
        children.setAppNodeId(manageService.addCompositeNode(timing));
        AppDatasetNodeSummaryDTO child = new AppDatasetNodeSummaryDTO();
        child.setResNodeId("res-1");
        child.setNodeName("2024");
        children.setTimingNodes(Collections.singletonList(child));
        // The new child refers to resource node res-1, and reading it stops at the licence check.
        assertThatThrownBy(() -> manageService.editTimingChildNode(children)).hasMessageStartingWith("License check");
        children.setAppNodeId(maps);
        // With a folder id the type check fails first, so the resource catalog is never reached.
        assertThatThrownBy(() -> manageService.editTimingChildNode(children)).hasMessage("当前节点不是时序节点！");
    }
}
