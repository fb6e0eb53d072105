package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.entity.ChartSnapshot;
import com.github.pagehelper.PageInfo;

public interface ChartSceneSnapshotService {


    /**
     * pageNum and pageSize are primitive ints, so both are always supplied.
     */
    PageInfo<ChartSnapshot> list(int pageNum, int pageSize, String sceneId, String name);

    ChartSnapshot getChartSnapshot(String sceneId, String id);
    String getSceneShot(String sceneId, String id);

    String getMapShot(String sceneId, String id);

    void saveSceneSnapshot(ChartSnapshot snapshot);

    void deleteSceneSnapshot(String id);
}
