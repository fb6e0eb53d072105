/*
 * Keeps the inventory configuration as one JSON text value, triggers dataset statistics for
 * catalog nodes, and hands exports to the catalog node service. Reading returns a blank DTO when
 * nothing is stored. Saving replaces the stored text inside a transaction. The statistics run is
 * not transactional, and each dataset is handled on its own.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.catalog.dao.ResDataInventoryConfigDao;
import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryConfigDTO;
import com.garralin.adf.dms.catalog.dto.res.inventory.ResDataInventoryExportDTO;
import com.garralin.adf.dms.catalog.entity.ResCatalogNode;
import com.garralin.adf.dms.catalog.service.ResCatalogNodeService;
import com.garralin.adf.dms.catalog.service.ResDataInventoryService;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.service.DataSourceStatisticService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 资源清单：清单配置、数据量统计和清单导出（导出与资源目录服务的导出相同）。
 */
@Service
public class ResDataInventoryServiceImpl implements ResDataInventoryService {
    private static final Logger log = LoggerFactory.getLogger(ResDataInventoryServiceImpl.class);

    @Resource
    private ResDataInventoryConfigDao resDataInventoryConfigDao;
    @Resource
    private ResCatalogNodeService resCatalogNodeService;
    @Resource
    private DataSourceStatisticService dataSourceStatisticService;

    @Override
    public ResDataInventoryConfigDTO getResMetaInventoryConfig() {
        String config = resDataInventoryConfigDao.selectConfig();
        // When no text is stored, the caller gets a DTO with default fields instead of null.
        return StringUtil.isEmpty(config) ? new ResDataInventoryConfigDTO() : JSON.parseObject(config, ResDataInventoryConfigDTO.class);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveResMetaInventoryConfig(ResDataInventoryConfigDTO config) {
        // Delete and insert share one transaction, so a failed insert rolls back the delete and
        // the previous configuration stays.
        resDataInventoryConfigDao.deleteConfig();
        resDataInventoryConfigDao.insertConfig(JSON.toJSONString(config));
    }

    @Override
    public void calculateResCatalogStorage(Boolean forceRecalculate) {
        for (ResCatalogNode node : resCatalogNodeService.selectAll()) {
            // Nodes without a dataset have nothing to measure.
            if (StringUtil.isEmpty(node.getDatasetId())) {
                continue;
            }
            try {
                // A null or false flag computes only datasets that have no statistic yet; TRUE
                // recomputes every dataset.
                if (Boolean.TRUE.equals(forceRecalculate) || dataSourceStatisticService.getDataStatistic(node.getDatasetId()) == null) {
                    dataSourceStatisticService.datasetStatistic(node.getDatasetId());
                }
            } catch (Exception e) {
                // The failure is logged and the loop moves on, so one broken dataset does not stop
                // the others.
                log.error(node.getDatasetId() + "统计失败", e);
            }
        }
    }

    @Override
    public void exportResCatalogMetaList(ResDataInventoryExportDTO exportDTO, HttpServletRequest request, HttpServletResponse response) {
        resCatalogNodeService.exportResCatalogMetaList(exportDTO, request, response);
    }
}
