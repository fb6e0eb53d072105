/*
 * Manages a tree of chart scenes and scene groups. Scenes can be listed by parent, by keyword or
 * by id, and a single scene can be fetched with its details. Callers can save, copy or delete a
 * scene, create one from a template, add a group, and move a node under a new parent at a given
 * index. Saved scene versions can be listed per scene and fetched one at a time by version id.
 */
package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.entity.ChartSceneVersion;

import java.util.List;

public interface ChartSceneService {

    List<ChartSceneDTO> tree(Boolean includeScenes, String keyword);

    List<ChartSceneDTO> listScene(String parentId, String keyword);

    List<ChartSceneDTO> listSceneByIds(List<String> ids);

    ChartSceneDTO getDetail(String id);

    String saveScene(ChartScene scene);

    String copyScene(String id, String groupId, String name);

    String createSceneFromTemplate(String templateId, String groupId, String name);

    String addSceneGroup(ChartScene group, boolean allowNameDuplicate);

    void deleteScene(String id);

    void moveChartScene(String id, String targetParentId, Integer index);

    List<ChartSceneVersion> listChartSceneVersion(String sceneId);

    ChartSceneVersion getChartSceneVersion(String versionId);
}
