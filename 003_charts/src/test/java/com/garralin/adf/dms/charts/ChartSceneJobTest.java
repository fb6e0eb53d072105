/*
 * Integration tests of ChartSceneService, run as logged-in users on the ChartsTestBase setup. One
 * helper saves groups straight away; the other builds unsaved scenes of the full type. The tests
 * cover saving and versioning, the tree with per-group scene counts, the flattened scene list,
 * moves, and cascading delete. They also check the validation messages, copy naming, the owner
 * check on delete, and name uniqueness after a move.
 */
package com.garralin.adf.dms.charts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.service.ChartSceneService;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * Authoring chart scenes: groups, scenes, versions, tree, moves and deletes, with the rules
 * on parents, names and owners.
 */
class ChartSceneJobTest extends ChartsTestBase {

    @Resource
    private ChartSceneService chartSceneService;

    /**
     * Saves a group with the given parent and returns its new id.
     */
    private String group(String name, String pid) {
        ChartSceneDTO group = new ChartSceneDTO();
        group.setName(name);
        group.setPid(pid);
        return chartSceneService.addSceneGroup(group, false);
    }

    /**
     * Builds an unsaved scene of the full type. Callers set an id on it when they want an edit
     * rather than an insert.
     */
    private ChartScene scene(String name, String pid, String config) {
        ChartScene scene = new ChartScene();
        scene.setName(name);
        scene.setPid(pid);
        scene.setType(ChartTypeEnum.Full.getValue());
        scene.setConfig(config);
        return scene;
    }

    @Test
    void authorScenesInGroups() {
        login("u1");
        String root = group(unique("root"), null);
        String groupA = group("A", root);
        String groupB = group("B", root);
        String sceneId = chartSceneService.saveScene(scene("sales", groupA, "{\"components\":[]}"));

        // a changed config is kept as a second version, an unchanged one is not
        ChartScene edit = scene("sales", null, "{\"components\":[{\"type\":\"bar\"}]}");
        edit.setId(sceneId);
        chartSceneService.saveScene(edit);
        // The repeated save has an unchanged config, so there are two versions: one from the first
        // save and one from the changed config.
        chartSceneService.saveScene(edit);
        assertThat(chartSceneService.listChartSceneVersion(sceneId)).hasSize(2);
        assertThat(chartSceneService.getDetail(sceneId).getConfig()).contains("bar");

        List<ChartSceneDTO> tree = chartSceneService.tree(true, null);
        ChartSceneDTO rootNode = tree.stream().filter(n -> n.getId().equals(root)).findFirst().orElseThrow();
        // The count covers scenes at any depth, here the single scene inside A.
        assertThat(rootNode.getSceneCount()).isEqualTo(1);
        assertThat(rootNode.getChildren()).extracting(ChartSceneDTO::getName).containsExactly("A", "B");
        // listScene reaches the scene in A from root, so the list is flattened through sub groups.
        assertThat(chartSceneService.listScene(root, null)).extracting(ChartSceneDTO::getId).containsExactly(sceneId);

        // moved into the other group, then the group with everything below it deleted
        chartSceneService.moveChartScene(sceneId, groupB, 0);
        assertThat(chartSceneService.listScene(groupB, null)).extracting(ChartSceneDTO::getId).containsExactly(sceneId);
        // Deleting the root removes the sub groups and the scene below it.
        chartSceneService.deleteScene(root);
        assertThat(chartSceneService.getDetail(sceneId)).isNull();
        assertThat(chartSceneService.getDetail(groupA)).isNull();
    }

    @Test
    void sceneRulesOnParentsNamesAndOwners() {
        login("u1");
        String root = group(unique("root"), null);
        String sceneId = chartSceneService.saveScene(scene("s", root, "{}"));

        // A scene without a parent is refused, while groups may sit at the root.
        assertThatThrownBy(() -> chartSceneService.saveScene(scene("orphan", null, "{}"))).hasMessage("未指定场景分组");
        assertThatThrownBy(() -> chartSceneService.saveScene(scene("s", root, "{}"))).hasMessage("[s]名称已存在！");
        // A scene id given as the parent fails the group check.
        assertThatThrownBy(() -> chartSceneService.saveScene(scene("child", sceneId, "{}"))).hasMessage("图表场景只能存在分类下！");
        String child = group("child", root);
        // child lies below root, so moving root into it would form a loop.
        assertThatThrownBy(() -> chartSceneService.moveChartScene(root, child, 0)).hasMessage("不允许移动到子节点下");

        // a copy gets the next free name in its group
        assertThat(chartSceneService.getDetail(chartSceneService.copyScene(sceneId, root, "s")).getName()).isEqualTo("s-(2)");

        // Switching to u2 makes the scene belong to another user, so the delete is refused with
        // the owner message.
        login("u2");
        assertThatThrownBy(() -> chartSceneService.deleteScene(sceneId)).hasMessage("场景不属于当前用户！");
    }

    /**
     * Scenes named s may sit in different groups, but moving one into a group that already holds
     * an s is refused, because the name check runs against the target group.
     */
    @Test
    void aSceneMovedIntoAnotherGroupKeepsNamesUniqueThere() {
        login("u1");
        String root = group(unique("root"), null);
        String groupA = group("A", root);
        String groupB = group("B", root);
        String sceneId = chartSceneService.saveScene(scene("s", groupA, "{}"));
        chartSceneService.saveScene(scene("s", groupB, "{}"));
        assertThatThrownBy(() -> chartSceneService.moveChartScene(sceneId, groupB, 0)).hasMessage("[s]名称已存在！");
    }
}
