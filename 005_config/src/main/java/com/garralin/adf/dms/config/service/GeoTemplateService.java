package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDatasetDTO;

import java.util.List;

/**
 * @ClassName GeoTemplateService
 */

public interface GeoTemplateService {
    /**
     * 获取地形图模板列表
     * @param keyword 关键字
     * @return
     */
    List<GeoTemplateDTO> listTemplate(String keyword);

    /**
     * 获取地形图模板列表
     * @param keyword 关键字
     * @param category 分类
     * @return
     */
    List<GeoTemplateDTO> listTemplate(String keyword,String category);


    /**
     * 获取地形图模板详情
     *
     * @param id        地形图模板ID
     * @param code      地形图模板编码
     * @return
     */
    GeoTemplateDTO getGeoTemplate(String id, String code);

    /**
     * 保存模板信息，如果是新增则新增一个模板，如果是更新则更新模板
     *
     * @param geoTemplateDTO 地形图模板DTO对象，包含模板基本信息
     * @return 保存后的地形图模板ID
     */
    String saveGeoTemplate(GeoTemplateDTO geoTemplateDTO);

    /**
     * 根据ID删除地形图模板
     *
     * @param id 需要删除的地形图模板ID
     */
    void deleteGeoTemplate(String id);

    /**
     * 保存数据集信息
     *
     * @param geoTemplateDatasetDTO 地形图模板数据集DTO对象
     */
    void saveDataset(GeoTemplateDatasetDTO geoTemplateDatasetDTO);

    /**
     * 删除数据集
     *
     * @param geoTemplateId 地形图模板ID
     * @param datasetName   数据集名称
     */
    void deleteDataset(String geoTemplateId, String datasetName);

    /**
     * 导出指定ID的GeoTemplate模板
     *
     * @param id 地形图模板ID
     */
    void exportGeoTemplate(String id);
}
