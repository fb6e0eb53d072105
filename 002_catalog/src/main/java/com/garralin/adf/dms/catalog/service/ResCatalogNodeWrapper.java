package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.res.ResCatalogNodeDTO;

/**
 * 服务目录封装
 */
public interface ResCatalogNodeWrapper {

    /**
     * 封装服务目录
     * @param node
     * @return
     */
    ResCatalogNodeDTO wrapCatalogNode(ResCatalogNodeDTO node);

    /**
     * 获取服务目录详情
     * @param dto
     * @return
     */
    ResCatalogNodeDTO wrapCatalogNodeDetail(ResCatalogNodeDTO dto);
}
