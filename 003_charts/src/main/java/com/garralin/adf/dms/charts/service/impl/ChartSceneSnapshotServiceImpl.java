/*
 * Serves chart snapshots stored per scene and snapshot key, passing all storage work to the
 * injected DAO. Callers can page through snapshots, fetch one by key, or read the stored scene and
 * map shots as UTF-8 text, while saving replaces any snapshot with the same scene and key. A null
 * key is treated as the empty string throughout, so null and "" address the same snapshot.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.garralin.adf.dms.charts.dao.ChartSnapshotDao;
import com.garralin.adf.dms.charts.entity.ChartSnapshot;
import com.garralin.adf.dms.charts.service.ChartSceneSnapshotService;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ChartSceneSnapshotServiceImpl implements ChartSceneSnapshotService {

    @Resource
    private ChartSnapshotDao chartSnapshotDao;

    @Override
    public PageInfo<ChartSnapshot> list(int page, int rows, String sceneId, String keyword) {
        // Callers pass a zero-based page while PageHelper counts from one, so page 0 asks for the
        // first page; the paging applies to the select that follows.
        PageHelper.startPage(page + 1, rows);

        return new PageInfo<>(chartSnapshotDao.select(sceneId, keyword));
    }

    @Override
    public ChartSnapshot getChartSnapshot(String sceneId, String snapshotKey) {
        if (snapshotKey == null) {
            snapshotKey = "";
        }
        return chartSnapshotDao.selectBySnapshotKey(sceneId, snapshotKey);
    }

    @Override
    public String getSceneShot(String sceneId, String snapshotKey) {
        if (snapshotKey == null) {
            snapshotKey = "";
        }
        // The DAO result is cast to bytes; when it is null, null is returned rather than an empty
        // string.
        byte[] data = (byte[]) chartSnapshotDao.selectSceneShot(sceneId, snapshotKey);
        if (data != null) {
            return new String(data, StandardCharsets.UTF_8);
        }
        return null;
    }

    @Override
    public String getMapShot(String sceneId, String snapshotKey) {
        if (snapshotKey == null) {
            snapshotKey = "";
        }
        byte[] data = (byte[]) chartSnapshotDao.selectMapShot(sceneId, snapshotKey);
        if (data != null) {
            return new String(data, StandardCharsets.UTF_8);
        }
        return null;
    }

    @Override
    public void saveSceneSnapshot(ChartSnapshot chartSnapshot) {
        // No snapshot is written without a non-blank scene id.
        if (StringUtil.isEmptyOrWhiteSpace(chartSnapshot.getSceneId())) {
            throw new RuntimeException("场景标识为空");
        }
        if (chartSnapshot.getSnapshotKey() == null) {
            chartSnapshot.setSnapshotKey("");
        }
        chartSnapshot.setCreateTime(new Date());
        // Deleting first leaves at most one stored snapshot per scene and key.
        chartSnapshotDao.deleteBySnapshotKey(chartSnapshot.getSceneId(), chartSnapshot.getSnapshotKey());
        chartSnapshotDao.insert(chartSnapshot);
    }

    @Override
    public void deleteSceneSnapshot(String ids) {
        // For example "3,7" becomes [3, 7]; a non-numeric entry makes parseLong throw before
        // anything is deleted.
        List<Long> list = ListUtil.convertAll(ids.split(","), Long::parseLong);
        chartSnapshotDao.deleteByIds(list);
    }
}
