package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictDatasetDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictRecordDTO;

import java.util.List;

/**
 * Each highlight area is a named record whose geometry is the union of the vector-dataset features
 * that match a district field and its comma-separated values.
 */
public interface HotDistrictService {

    /**
     * 获取高亮区域列表
     * @return 高亮区域列表
     */
    List<HotDistrictRecordDTO> list(String keyword);

    /**
     * 添加高亮区域
     * @param addDTO 高亮区域
     * @return 要素ID
     */
    Integer add(HotDistrictRecordDTO addDTO);

    /**
     * 修改高亮区域
     * @param editDTO 高亮区域
     */
    void update(HotDistrictRecordDTO editDTO);

    /**
     * 删除高亮区域
     * @param id 要素ID
     */
    void delete(Integer id);

    /**
     * 获取高亮区域要素数据集
     * @return 数据集
     */
    HotDistrictDatasetDTO getHotDistrictDataset();

    /**
     * 获取高亮区域范围
     * @param id 记录ID
     */
    ExtentDTO getHotDistrictExtent(Integer id);
}
