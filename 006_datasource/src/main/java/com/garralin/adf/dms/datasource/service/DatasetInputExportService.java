/*
 * Contract for vector, raster and atlas import and export jobs: the start methods each take one
 * parameter object and return a String, and the other methods page through, count, delete and
 * download jobs.
 */
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.input.AtlasDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.DataInputExportTaskResultDTO;
import com.garralin.adf.dms.datasource.dto.input.DataInputParams;
import com.garralin.adf.dms.datasource.dto.input.RasterDataInputParams;
import com.garralin.adf.dms.datasource.dto.output.AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.Data2AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.DataExportParams;
import com.garralin.adf.gis.basic.PageList;

/**
 * <p> 文件名称: DatasetInputExportService.java</p>
 * <p> 文件描述: 数据集输入输出服务</p>
 */
public interface DatasetInputExportService {

    /**
     * 矢量数据输入
     *
     * @param params
     * @return
     */
    String dataInput(DataInputParams params);

    /**
     * 栅格数据输入
     *
     * @param params
     * @return
     */
    String rasterInput(RasterDataInputParams params);

    /**
     * The export start methods mirror the input ones: one parameter object in, one String out.
     */
    String dataExport(DataExportParams exportParams);

    String atlasExport(AtlasExportParams exportParams);

    String dataExport2Atlas(Data2AtlasExportParams exportParams);

    String dataInput2Atlas(AtlasDataInputParams inputParams);

    /**
     * pageIndex and pageSize select the page, while keyword, taskType, status and dbKey are passed
     * as plain strings.
     */
    PageList<DataInputExportTaskResultDTO> getAllTask(int pageIndex, int pageSize, String keyword, String taskType, String status, String dbKey);

    Integer getRunningTaskCount();

    void deleteTask(String taskId);

    /**
     * Addresses a task by the same String taskId that deleteTask takes.
     */
    void downloadExportData(String taskId);

}
