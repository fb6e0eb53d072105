/*
 * MyBatis mapper contract for chart snapshots, keyed by a Long id where the other chart mappers
 * use String keys. Besides the id-based operations, rows are addressed by the pair sceneId and
 * snapshotKey for lookup, deletion and two content reads.
 */
package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartSnapshot;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartSnapshotDao {
    int deleteByPrimaryKey(Long id);

    int insert(ChartSnapshot record);

    int insertSelective(ChartSnapshot record);

    ChartSnapshot selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(ChartSnapshot record);

    int updateByPrimaryKey(ChartSnapshot record);

    int batchInsert(@Param("list") List<ChartSnapshot> list);

    List<ChartSnapshot> select(@Param("sceneId") String sceneId, @Param("keyword") String keyword);

    ChartSnapshot selectBySnapshotKey(@Param("sceneId") String sceneId, @Param("snapshotKey") String snapshotKey);

    /**
     * Returns a bare Object, so callers must cast to whatever type the mapped column yields.
     */
    Object selectSceneShot(@Param("sceneId") String sceneId, @Param("snapshotKey") String snapshotKey);

    Object selectMapShot(@Param("sceneId") String sceneId, @Param("snapshotKey") String snapshotKey);

    void deleteBySnapshotKey(@Param("sceneId") String sceneId, @Param("snapshotKey") String snapshotKey);

    void deleteByIds(@Param("ids") List<Long> ids);
}
