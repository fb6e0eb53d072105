/*
 * Declares the operations for creating and updating raster datasets from request DTOs, and for
 * computing statistic values for an existing dataset.
 */
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;

/**
 * @Description 栅格数据集创建相关Service
 */
public interface MosaicDatasetService {
    /**
     * 创建栅格数据集
     */
    String createMosaicDataset(MosaicDatasetCreateDTO createDTO);

    /**
     * 更新栅格数据集
     */
    void updateMosaicDataset(MosaicDatasetEditDTO editDTO);

    /**
     * Computes statistic values for the dataset with the given id and returns nothing.
     */
    void calculateStatisticValue(String datasetId);
}
