package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.create.FeatureDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureDatasetEditDTO;

/**
 * @Description 要素数据集创建相关Service
 */
public interface FeatureDatasetService {
    /**
     * 创建要素集
     */
    String createFeatureDataset(FeatureDatasetCreateDTO createDTO);

    /**
     * 更新要素集
     */
    void updateFeatureDataset(FeatureDatasetEditDTO editDTO);

}
