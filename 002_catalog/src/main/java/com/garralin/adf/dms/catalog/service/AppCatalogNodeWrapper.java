package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;

/**
 * 制图服务目录封装
 */
public interface AppCatalogNodeWrapper {

    /**
     * 封装制图服务目录
     * @param node
     * @return
     */
    AppCatalogNodeDTO wrapCatalogNode(AppCatalogNodeDTO node);

    /**
     * 获取制图服务目录详情
     * @param dto
     * @return
     */
    AppCatalogNodeDTO wrapCatalogNodeDetail(AppCatalogNodeDTO dto);
}
