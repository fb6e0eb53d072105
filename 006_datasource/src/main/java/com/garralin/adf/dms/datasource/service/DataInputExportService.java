/*
 * Declares the import and export operations on vector, raster, file and atlas data sources, each
 * taking its own parameter object and returning a String. A paged task query filters by keyword,
 * task type, status and database key. Other members count running tasks, delete a task by id and
 * download the export files of a task by id.
 */
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.input.AtlasDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.DataInputExportTaskResultDTO;
import com.garralin.adf.dms.datasource.dto.input.DataInputParams;
import com.garralin.adf.dms.datasource.dto.input.FileDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.RasterDataInputParams;
import com.garralin.adf.dms.datasource.dto.output.AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.Data2AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.DataExportParams;
import com.garralin.adf.gis.basic.PageList;

/**
 * 导入导出业务类
 */
public interface DataInputExportService {

    /**
     * 矢量数据源录入
     */
    String dataInput(DataInputParams params);

    /**
     * 栅格库录入
     */
    String rasterInput(RasterDataInputParams params);

    /**
     * 矢量文件数据源管理录入
     */
    String fileInput(FileDataInputParams params);

    /**
     * 矢量数据源导出
     */
    String dataExport(DataExportParams params);

    /**
     * 数据源导出图集
     */
    String atlasExport(AtlasExportParams params);

    /**
     * 数据源导入图集
     */
    String dataExport2Atlas(Data2AtlasExportParams params);

    /**
     * 图集数据源导入数据源
     */
    String dataInput2Atlas(AtlasDataInputParams params);

    /**
     * 查询所有有效的任务
     */
    PageList<DataInputExportTaskResultDTO> getAllTask(int pageNum, int pageSize, String keyword, String taskType, String status, String dbKey);

    /**
     * Counts tasks that are running; the boxed Integer return type does not exclude null.
     */
    Integer getRunningTaskCount();

    /**
     * Removes the task with this id; it returns nothing, so callers learn of a failure only
     * through an exception.
     */
    void deleteTask(String taskId);

    /**
     * 导出数据文件
     */
    void downloadExportData(String taskId);
}
