/*
 * Checks how the snapshot service stores snapshots by scene and key. Saving twice under one scene
 * and key keeps the last shot, and a null key is an entry of its own. Lookups by scene and key
 * return the scene shot, the map shot or the whole record, and the paged list filters by key. The
 * helper sets the map shot to the scene shot prefixed with map:, so the two getters' results can
 * be told apart.
 */
package com.garralin.adf.dms.charts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.charts.entity.ChartSnapshot;
import com.garralin.adf.dms.charts.service.ChartSceneSnapshotService;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

/**
 * Scene snapshots: one snapshot per scene and key, its shots read back as text.
 */
class ChartSnapshotJobTest extends ChartsTestBase {

    @Resource
    private ChartSceneSnapshotService chartSceneSnapshotService;

    private ChartSnapshot snapshot(String sceneId, String key, String shot) {
        ChartSnapshot snapshot = new ChartSnapshot();
        snapshot.setSceneId(sceneId);
        snapshot.setSnapshotKey(key);
        snapshot.setName("snap " + key);
        snapshot.setSceneShot(shot);
        snapshot.setMapShot("map:" + shot);
        return snapshot;
    }

    @Test
    void saveReadListAndDeleteSnapshots() {
        // The scene id is only a unique string, not a saved scene, and no login is made before the
        // saves.
        String sceneId = unique("scene");
        chartSceneSnapshotService.saveSceneSnapshot(snapshot(sceneId, "k1", "data:image/png;base64,AAA"));
        chartSceneSnapshotService.saveSceneSnapshot(snapshot(sceneId, "k1", "data:image/png;base64,BBB"));
        chartSceneSnapshotService.saveSceneSnapshot(snapshot(sceneId, null, "plain"));

        // a second save under the same key replaces the first; a null key is the empty key
        assertThat(chartSceneSnapshotService.getSceneShot(sceneId, "k1")).isEqualTo("data:image/png;base64,BBB");
        assertThat(chartSceneSnapshotService.getMapShot(sceneId, null)).isEqualTo("map:plain");
        assertThat(chartSceneSnapshotService.getChartSnapshot(sceneId, "k1").getSceneShot()).isEqualTo("data:image/png;base64,BBB");
        // Two entries, not three: the second k1 save replaced the first, and the null-key entry is
        // the other; page 0 of size 10 holds both.
        assertThat(chartSceneSnapshotService.list(0, 10, sceneId, null).getList()).hasSize(2);
        assertThat(chartSceneSnapshotService.list(0, 10, sceneId, "k1").getList()).extracting(ChartSnapshot::getSnapshotKey).containsExactly("k1");

        Long id = chartSceneSnapshotService.getChartSnapshot(sceneId, "k1").getId();
        // Deletion takes the numeric record id as a string, after which the k1 shot reads as null.
        chartSceneSnapshotService.deleteSceneSnapshot(id.toString());
        assertThat(chartSceneSnapshotService.getSceneShot(sceneId, "k1")).isNull();
        // A scene id of a single space is refused just like an empty one.
        assertThatThrownBy(() -> chartSceneSnapshotService.saveSceneSnapshot(snapshot(" ", "k", "x"))).hasMessage("场景标识为空");
    }
}
