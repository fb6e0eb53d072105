package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.StartLocationEditDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogMoveDTO;

import java.util.List;

/**
 * 图件目录相关服务
 */
public interface AppCatalogService {

    /**
     * 查询目录列表
     *
     * @return
     */
    List<AppCatalogDTO> getAppCatalogList(String keyword, Boolean needResCatalog);

    /**
     * 编辑目录起始点位
     *
     * @param catalogStartPositionEditDTO
     */
    void editStartPosition(StartLocationEditDTO catalogStartPositionEditDTO);

    /**
     * 添加和更新图纸目录
     *
     * @param appCatalog
     * @return
     */
    String addOrUpdateAppCatalog(AppCatalogDTO appCatalog);

    /**
     * 移动图纸目录
     *
     * @param dto
     */
    void moveCatalog(AppCatalogMoveDTO dto);

    /**
     * 删除图纸目录
     *
     * @param catalogId
     */
    void deleteAppCatalog(String catalogId);

    /**
     * 获取目录详情
     *
     * @param catalogId
     * @return
     */
    AppCatalogDTO getAppCatalogDetail(String catalogId);

    /**
     * 获取图件目录
     *
     * @param name 目录名称
     * @return
     */
    AppCatalogDTO getAppCatalog(String name);

    /**
     * 设置默认目录
     *
     * @param isDefault
     * @param catalogId
     */
    void setDefaultCatalog(Boolean isDefault, String catalogId);


}
