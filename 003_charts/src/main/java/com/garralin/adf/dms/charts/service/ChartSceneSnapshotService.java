/*
 * Declares the chart scene snapshot operations: paged search by scene and keyword, lookups by
 * scene and snapshot key, saving, and deletion.
 */
package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.entity.ChartSnapshot;
import com.github.pagehelper.PageInfo;

public interface ChartSceneSnapshotService {


    /**
     * Results come back as a PageHelper PageInfo, which carries the page's rows along with paging
     * totals.
     */
    PageInfo<ChartSnapshot> list(int pageNum, int pageSize, String sceneId, String keyword);

    ChartSnapshot getChartSnapshot(String sceneId, String snapshotKey);
    String getSceneShot(String sceneId, String snapshotKey);

    String getMapShot(String sceneId, String snapshotKey);

    void saveSceneSnapshot(ChartSnapshot snapshot);

    /**
     * The ids arrive as one String, not a list.
     */
    void deleteSceneSnapshot(String ids);
}
