package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.view.ViewSchemaCreateDTO;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaDTO;

import java.util.List;

/**
 * View schema service. Details and deletion take a Long id, while listViewSchema takes a String
 * id, so callers must convert between the two.
 */
public interface ViewSchemaService {

    /**
     * 查询视角方案列表
     * @param id
     * @param flag
     * @return
     */
    List<ViewSchemaDTO> listViewSchema(String id, Boolean flag);

    /**
     * 查询视角方案详情
     * @param id
     * @return
     */
    ViewSchemaDTO getViewSchemaDetail(Long id);

    /**
     * 添加和修改视角方案
     * @param dto
     * @param userCatalog
     */
    void addOrUpdateViewSchema(ViewSchemaCreateDTO dto, Boolean userCatalog);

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
}
