/*
 * Checks a user's map scenes, where type 0 is a group and type 1 a scene. A group, a subgroup and
 * a scene with a picture are saved, then the tree, the scene count, the picture and a name search
 * are checked before the group is deleted with everything below it. A second test covers the
 * refusals for a scene outside any group, a duplicate name in a group and an unknown type.
 */
package com.garralin.adf.dms.catalog;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.catalog.dto.mapscene.MapSceneDTO;
import com.garralin.adf.dms.catalog.entity.CmMapScene;
import com.garralin.adf.dms.catalog.service.MapSceneService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Map (data) scenes: groups and scenes of a user, with their picture and scene counts.
 */
class MapSceneJobTest extends CatalogTestBase {

    @Resource
    private MapSceneService mapSceneService;

    /**
     * Builds an unsaved scene. type 0 makes a group and 1 a scene, and pid names the parent group,
     * with null for the top.
     */
    private CmMapScene scene(String name, Integer type, String pid) {
        CmMapScene scene = new CmMapScene();
        scene.setName(name);
        scene.setType(type);
        scene.setPid(pid);
        return scene;
    }

    @Test
    void groupsScenesAndCounts() {
        login(unique("user"));
        String group = mapSceneService.saveScene(scene(unique("group"), 0, null), null, false);
        String sub = mapSceneService.saveScene(scene("sub", 0, group), null, false);
        // The picture has no content type, so the jpeg type expected below comes from the .jpg
        // name.
        String scene = mapSceneService.saveScene(scene("river", 1, sub),
                new MockMultipartFile("picture", "river.jpg", null, "JPG".getBytes()), false);

        // The user is new, so the first root is the group just made. Its count of 1 includes the
        // scene two levels down.
        MapSceneDTO root = mapSceneService.tree(true, null).get(0);
        assertThat(root.getSceneCount()).isEqualTo(1);
        assertThat(root.getChildren().get(0).getChildren().get(0).getPictureBase64()).isEqualTo("data:image/jpeg;base64,SlBH");
        // Searching the group for "riv" finds the scene although it sits in the subgroup.
        assertThat(mapSceneService.listScene(group, "riv")).extracting(MapSceneDTO::getId).containsExactly(scene);

        mapSceneService.deleteScene(group);
        // Deleting the top group removes the subgroup and the scene too, leaving an empty tree.
        assertThat(mapSceneService.tree(false, null)).isEmpty();
    }

    @Test
    void sceneRules() {
        login(unique("user"));
        String group = mapSceneService.saveScene(scene(unique("group"), 0, null), null, false);
        mapSceneService.saveScene(scene("river", 1, group), null, false);
        // A scene cannot be saved at the top without a group.
        assertThatThrownBy(() -> mapSceneService.saveScene(scene("loose", 1, null), null, false)).hasMessage("请先添加分组！");
        assertThatThrownBy(() -> mapSceneService.saveScene(scene("river", 1, group), null, false)).hasMessage("同组下：river已存在！");
        // Type 2 is neither group nor scene and is refused.
        assertThatThrownBy(() -> mapSceneService.saveScene(scene("x", 2, group), null, false)).hasMessage("请设置正确的场景类型！");
    }
}
