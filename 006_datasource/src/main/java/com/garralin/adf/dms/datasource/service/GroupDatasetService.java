package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.create.GroupDatasetCreateDTO;

/**
 * @Description 组数据集相关Service
 */
public interface GroupDatasetService {

    /**
     * 创建组数据集
     */
    String createGroupDataset(GroupDatasetCreateDTO createDTO);
}
