package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;

import java.util.List;

import lombok.Data;

/**
 * meta.json of a scene package: the scene or the template, and the materials packed beside it.
 */
@Data
public class ChartScenePackageDTO {
    private ChartScene scene;
    private ChartSceneTemplate template;
    private List<MaterialItem> sceneMaterials;
    private List<MaterialItem> libraryMaterials;

    @Data
    public static class MaterialItem {
        private String id;
        private String name;
        private String type;
        /** path of the material file inside the package */
        private String entryName;
    }
}
