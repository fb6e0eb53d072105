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
     * @param uploaderSource 上传者来源
     * @param overwrite      是否覆盖同名的数据集
     * @param isAuto         是否自动处理（上传）
     * @return
     */
    List<InputDataResultDTO> uploadDataInput(MultipartFile file, Integer uploaderSource, Boolean overwrite, Boolean isAuto);

    /**
     * 矢量数据入库
     * @param file
     * @param uploaderSource 上传者来源
     * @param overwrite      是否覆盖同名的数据集
     * @param isAuto         是否自动处理（上传）
     * @param datasourceId   指定数据源
     * @return
     */
    List<InputDataResultDTO> uploadDataInput(MultipartFile file, Integer uploaderSource, Boolean overwrite, Boolean isAuto, String datasourceId);

    /**
     * 矢量数据入库（异步模式）
     * @param file           上传文件
     * @param uploaderSource 上传者来源
     * @param overwrite      是否覆盖同名的数据集
     * @param isAuto         是否自动处理（上传）
     * @return
     */
    String uploadDataInputAsync(MultipartFile file, Integer uploaderSource, Boolean overwrite, Boolean isAuto);

    /**
     * 矢量数据入库（异步模式）
     * @param file           上传文件
     * @param uploaderSource 上传者来源
     * @param overwrite      是否覆盖同名的数据集
     * @param isAuto         是否自动处理（上传）
     * @param datasourceId   指定数据源
     * @return
     */
    String uploadDataInputAsync(MultipartFile file, Integer uploaderSource, Boolean overwrite, Boolean isAuto, String datasourceId);
    
    /**
     * 获取数据入库结果
     * @param taskId
     * @return
     */
    InputResultDTO getDataInputResult(String taskId);

}
