package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.input.InputDataResultDTO;
import com.garralin.adf.dms.datasource.dto.input.InputResultDTO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p> 文件名称: DataInputService.java</p>
 * <p> 文件描述: 数据导入服务</p>
 */
public interface DataInputService {

    /**
     * 矢量数据入库
     *
     * @param file           上传文件
     * @param srid           目标坐标系
     * @param create         是否强制新建数据集
     * @param publishService 是否发布服务
     * @return
     */
    List<InputDataResultDTO> uploadDataInput(MultipartFile file, Integer srid, Boolean create, Boolean publishService);

    /**
     * 矢量数据入库
     * @param file
     * @param srid           目标坐标系
     * @param create         是否强制新建数据集
     * @param publishService 是否发布服务
     * @param datasourceId   指定数据源
     * @return
     */
    List<InputDataResultDTO> uploadDataInput(MultipartFile file, Integer srid, Boolean create, Boolean publishService, String datasourceId);

    /**
     * 矢量数据入库（异步模式）
     * @param file           上传文件
     * @param srid           目标坐标系
     * @param create         是否强制新建数据集
     * @param publishService 是否发布服务
     * @return
     */
    String uploadDataInputAsync(MultipartFile file, Integer srid, Boolean create, Boolean publishService);

    /**
     * 矢量数据入库（异步模式）
     * @param file           上传文件
     * @param srid           目标坐标系
     * @param create         是否强制新建数据集
     * @param publishService 是否发布服务
     * @param datasourceId   指定数据源
     * @return
     */
    String uploadDataInputAsync(MultipartFile file, Integer srid, Boolean create, Boolean publishService, String datasourceId);
    
    /**
     * 获取数据入库结果
     * @param taskId
     * @return
     */
    InputResultDTO getDataInputResult(String taskId);

}
