package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.output.OutputDataResultDTO;
import com.garralin.adf.dms.datasource.dto.output.OutputParams;

/**
 * <p> 文件名称: DataOutputService.java</p>
 * <p> 文件描述: 数据导出服务</p>
 */
public interface DataOutputService {

    /**
     * 矢量数据输出
     * @param outputParams 导出参数
     */
    void downloadVectorData(OutputParams outputParams);

    /**
     * 矢量数据导出（异步模式）
     * @param outputParams 导出参数
     * @return 任务标识
     */
    String exportVectorDataAsync(OutputParams outputParams);

    /**
     * 获取导出结果
     * @param taskId 任务标识
     * @return
     */
    OutputDataResultDTO getExportResult(String taskId);

    /**
     * 下载异步导出数据
     * @param taskId
     */
    void downloadExportData(String taskId);

}
