/*
 * Lists templates by keyword, returns a template's details or its config, and saves, copies or
 * deletes templates. A template can also be created from a scene id and that scene's config.
 */
package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;

import java.util.List;

public interface ChartSceneTemplateService {

    List<ChartSceneTemplate> listTemplate(String keyword);

    ChartSceneTemplate getTemplateDetail(String id);

    String getTemplateConfig(String id);

    String saveTemplate(ChartSceneTemplate template);

    String copyTemplate(String id, String name);

    String createTemplateFromScene(String sceneId, String sceneConfig, String templateName);

    /**
     * Takes the ids as one string, unlike the single-id methods above.
     */
    void deleteTemplate(String ids);
}
