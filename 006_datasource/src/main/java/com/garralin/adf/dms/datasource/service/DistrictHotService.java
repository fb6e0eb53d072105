package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictDatasetDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictRecordDTO;

import java.util.List;

/**
 * <p> 文件名称: DistrictHotService.java</p>
 * <p> 文件描述: 常用行政区服务</p>
 */
public interface DistrictHotService {

    /**
     * 获取常用行政区
     *
     * @param keyword 模糊查询关键字
     * @return
     */
    List<HotDistrictRecordDTO> list(String keyword);

    /**
     * 添加常用区
     *
     * @param record
     * @return
     */
    Integer add(HotDistrictRecordDTO record);


    /**
     * 更新
     *
     * @param record
     */
    void update(HotDistrictRecordDTO record);

    /**
     * 删除
     *
     * @param id
     */
    void delete(Integer id);


    /**
     * 获取行政区数据源
     *
     * @return
     */
    HotDistrictDatasetDTO getHotDistrictDataset();


    /**
     * 获取常用行政区范围
     *
     * @param id
     * @return
     */
    ExtentDTO getHotDistrictExtent(Integer id);

}
