package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryConfigDTO;
import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryExportDTO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源清单服务
 */
public interface ResDataInventoryService {

    ResDataInventoryConfigDTO getResMetaInventoryConfig();

    void saveResMetaInventoryConfig(ResDataInventoryConfigDTO config);

    /**
     * Counts size and rows of every dataset of the resource catalog; without forceRecalculate only
     * datasets not yet counted.
     */
    void calculateResCatalogStorage(Boolean forceRecalculate);

    void exportResCatalogMetaList(ResDataInventoryExportDTO exportDTO, HttpServletRequest request, HttpServletResponse response);
}
