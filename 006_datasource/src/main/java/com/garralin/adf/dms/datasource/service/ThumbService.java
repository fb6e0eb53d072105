package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.ThumbCreateDTO;

import java.util.List;

/**
 * @description: 缩略图服务接口
 **/
public interface ThumbService {
    /**
     * 插入缩略图数据
     * @param dto 缩略图数据传输类
     * @return 插入缩略图ID
     */
    String insertThumb(ThumbCreateDTO dto);

    /**
     * 查询缩略图数据
     * @param resourceId 资源ID
     * @param size 缩略图尺寸
     * @return 缩略图数据
     */
    ThumbDTO queryThumb(String resourceId, Integer size);

    /**
     * 批量查询缩略图数据
     * @param resourceIds 资源ID列表
     * @param size 缩略图尺寸
     * @return 缩略图数据
     */
    List<ThumbDTO> queryThumbs(List<String> resourceIds, Integer size);

    /**
     * 查询缩略图数据
     * @param customKey 自定义查询KEY
     * @return 缩略图数据
     */
    ThumbDTO queryThumb(String customKey);

    /**
     * 根据缩略图key删除数据
     * @param customKey 自定义查询KEY
     */
    void deleteThumbByCustomKey(String customKey);

    /**
     * 通过数据集ID删除数据
     * @param resourceIds 数据集ID列表
     */
    void deleteThumbByDataIds(List<String> resourceIds);

    /**
     * 通过数据集ID删除数据
     * @param resourceId 数据集ID
     */
    void deleteByDatasetId(String resourceId);
}
