package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.baselayermap.BaseMapCategoryDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapGroupDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapSchemeDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapServiceDTO;

import java.util.List;

/**
 * @ClassName BaseLayerMapService
 */
public interface BaseLayerMapService {
    /**
     * 获取底图方案列表
     * @return
     */
    List<BaseMapSchemeDTO> listScheme();

    /**
     * 根据底图方案ID获取底图方案信息
     * @param id 底图方案ID
     * @param  schemeCode 底图方案编码
     * @param onlyEnabled 是否只获取已启用的节点
     * @return
     */
    BaseMapSchemeDTO getBaseMapScheme(String id, String schemeCode,Boolean onlyEnabled);

    /**
     * 根据底图目录ID获取底图目录信息
     * @param id
     * @return
     */
    BaseMapCategoryDTO getBaseMapCategory(String id);

    /**
     * 保存底图方案
     * @param scheme
     * @return
     */
    String saveBaseMapScheme(BaseMapSchemeDTO scheme);

    /**
     * 保存底图目录
     * @param category
     * @return
     */
    String saveBaseMapCategory(BaseMapCategoryDTO category);

    /**
     * 保存底图分组
     * @param group
     * @return
     */
    String saveBaseMapGroup(BaseMapGroupDTO group);

    /**
     * 保存底图
     * @param service
     * @return
     */
    String saveBaseMapService(BaseMapServiceDTO service);

    /**
     * 删除底图方案/目录/分组/底图
     * @param id
     */
    void delete(String id);

    /**
     * 设置默认底图
     * @param id
     */
    void setDefault(String id,Boolean isDefault);

    /**
     * 设置顺序
     * @param id 节点ID
     * @param pid 父节点ID
     * @param order 顺序
     */
    void updateOrder(String id,String pid,Integer order);

    /**
     * 获取地图范围
     * @param id
     * @param schemeCode 底图方案编码
     * @return
     */
    String getBaseMapExtentJson(String id,String schemeCode);

    /**
     * 修改地图范围
     * @param id 节点ID
     * @param extentJson
     */
    void updateBaseMapExtent(String id,String extentJson);

}
