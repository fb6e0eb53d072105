package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.create.FeatureClassCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassEditDTO;

/**
 * @Description 要素类创建相关Service
 */
public interface FeatureClassService {

    /**
     * 创建要素类
     */
    String createFeatureClass(FeatureClassCreateDTO createDTO);

    /**
     * 更新要素类
     */
    void updateFeatureClass(FeatureClassEditDTO editDTO);

    /**
     * 创建要素类空间索引
     */
    void createSpatialIndex(String featureClassId);

    /**
     * 删除要素类空间索引
     */
    void dropSpatialIndex(String featureClassId);
}
