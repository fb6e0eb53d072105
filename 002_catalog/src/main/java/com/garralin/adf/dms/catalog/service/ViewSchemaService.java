package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.view.ViewSchemaCreateDTO;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaDTO;

import java.util.List;

/**
 * View schema service. Details and deletion take a Long id, while listViewSchema takes a String
 * keyword.
 */
public interface ViewSchemaService {

    /**
     * 查询视角方案列表
     * @param keyword 关键词
     * @param withPicture 是否包含图片
     * @return
     */
    List<ViewSchemaDTO> listViewSchema(String keyword, Boolean withPicture);

    /**
     * 查询视角方案列表
     * @param keyword
     * @param withPicture 是否包含图片
     * @param containsExtType 未指定扩展类型时，是否包含有扩展类型的方案
     * @param extType 扩展类型，指定时只查询该类型的方案
     * @param sortByOrder 是否按顺序排序
     * @return
     */
    List<ViewSchemaDTO> listViewSchema(String keyword, Boolean withPicture, Boolean containsExtType, String extType, Boolean sortByOrder);

    /**
     * 查询视角方案详情
     * @param id
     * @return
     */
    ViewSchemaDTO getViewSchemaDetail(Long id);

    /**
     * 添加和修改视角方案
     * @param dto
     * @param deletePicture 是否删除图片
     */
    void addOrUpdateViewSchema(ViewSchemaCreateDTO dto, Boolean deletePicture);

    /**
     * 删除视角方案
     * @param id
     */
    void deleteViewSchema(Long id);

    /**
     * 获取全部分组
     * @return
     */
    List<String> groupList();

    /**
     * 调整方案顺序（在同一扩展类型的方案中）
     * @param id
     * @param operate 0-置顶 1-置底 2-上移 3-下移
     * @param extType
     */
    void sort(Long id, Integer operate, String extType);
}
