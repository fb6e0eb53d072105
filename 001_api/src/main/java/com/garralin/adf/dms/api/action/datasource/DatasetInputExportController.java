/*
 * Exposes HTTP endpoints under /datasource/task for queuing dataset import and export tasks,
 * listing and counting them, deleting one and downloading an export. Each handler passes its bound
 * parameters straight to DatasetInputExportService and wraps the result in Response or
 * ResponsePage, holding no state of its own. Any order of calls or validation comes from the
 * service, not this class.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.datasource.dto.input.AtlasDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.DataInputExportTaskResultDTO;
import com.garralin.adf.dms.datasource.dto.input.DataInputParams;
import com.garralin.adf.dms.datasource.dto.input.RasterDataInputParams;
import com.garralin.adf.dms.datasource.dto.output.AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.Data2AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.DataExportParams;
import com.garralin.adf.dms.datasource.service.DatasetInputExportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/datasource/task")
@Api(tags = "01.13-数据集导入导出")
public class DatasetInputExportController {
    /**
     * Injected by name through the javax Resource annotation; every endpoint delegates to this
     * single service instance.
     */
    @Resource
    private DatasetInputExportService datasetInputExportService;

    /**
     * Vector import binds the whole JSON body to DataInputParams and returns the service's String
     * result, which the client gets inside Response.ok.
     */
    @PostMapping("/input")
    @ApiOperation(value = "01-矢量数据导入", notes = "添加矢量数据导入任务")
    public Response<String> dataInput(@RequestBody DataInputParams inputParam) {
        return Response.ok(datasetInputExportService.dataInput(inputParam));
    }

    /**
     * Same pattern as vector import but with RasterDataInputParams, so a mosaic import gets its
     * own service entry point.
     */
    @PostMapping("/input/raster")
    @ApiOperation(value = "02-镶嵌数据集导入", notes = "添加镶嵌数据集导入任务")
    public Response<String> rasterInput(@RequestBody RasterDataInputParams inputParam) {
        return Response.ok(datasetInputExportService.rasterInput(inputParam));
    }

    /**
     * Export of feature classes or tables; the returned String is whatever identifier or message
     * the service produces for the queued task.
     */
    @PostMapping("/export")
    @ApiOperation(value = "03-数据导出（要素类/表格）", notes = "添加数据导出任务")
    public Response<String> dataExport(@RequestBody DataExportParams exportParam) {
        return Response.ok(datasetInputExportService.dataExport(exportParam));
    }

    @PostMapping("/export/atlas")
    @ApiOperation(value = "04-大数据资源池数据导出", notes = "添加数据导出任务")
    public Response<String> atlasExport(@RequestBody AtlasExportParams exportParam) {
        return Response.ok(datasetInputExportService.atlasExport(exportParam));
    }

    /**
     * Unlike the JSON endpoints above, this parameter has no RequestBody, so Spring fills
     * Data2AtlasExportParams from query or form fields and ignores a JSON body.
     */
    @PostMapping("/export2atlas")
    @ApiOperation("05-空间库数据导出到大数据资源池")
    public Response uploadGeoDatabaseData(Data2AtlasExportParams exportParam) {
        return Response.ok(datasetInputExportService.dataExport2Atlas(exportParam));
    }

    /**
     * Also bound from query or form fields rather than JSON, since AtlasDataInputParams carries no
     * RequestBody annotation.
     */
    @PostMapping("/input2atlas")
    @ApiOperation("06-上传文件数据到大数据资源池")
    public Response uploadFileData(AtlasDataInputParams inputParam) {
        return Response.ok(datasetInputExportService.dataInput2Atlas(inputParam));
    }

    @ApiOperation(value = "07-获取导入导出任务列表", notes = "获取导入导出任务列表")
    @GetMapping(value = "/list")
    @ApiImplicitParams({
            // Omitted paging values fall back to page 0 with 10 rows; omitted keyword, taskType,
            // status and dbKey arrive at the service as null.
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", defaultValue = "10"),
            @ApiImplicitParam(name = "keyword", value = "关键词（任务名称过滤）"),
            @ApiImplicitParam(name = "taskType", value = "任务类型（导入/导出）"),
            @ApiImplicitParam(name = "status", value = "任务状态，多个用逗号隔开"),
            @ApiImplicitParam(name = "dbKey", value = "数据库标识"),
    })
    public ResponsePage<DataInputExportTaskResultDTO> getAllTask(@RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                                 @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                                 @RequestParam(required = false) String keyword,
                                                                 @RequestParam(required = false) String taskType,
                                                                 @RequestParam(required = false) String status,
                                                                 @RequestParam(required = false) String dbKey) {
        // status is passed on as one raw string, so a value like "a,b" reaches the service
        // unsplit.
        return ResponsePage.ok(datasetInputExportService.getAllTask(pageIndex, rows, keyword, taskType, status, dbKey));
    }

    @ApiOperation(value = "08-获取正在执行的任务个数")
    @GetMapping(value = "/running/count")
    public Response<Integer> getRunningTaskCount() {
        // The count comes straight from the service and is not cached here.
        return Response.ok(datasetInputExportService.getRunningTaskCount());
    }

    @DeleteMapping("")
    @ApiOperation("09-删除导入导出任务")
    @ApiImplicitParam(name = "id", value = "任务id", paramType = "query", required = true)
    public Response deleteTask(@RequestParam String id) {
        // Response.ok is reached only if deleteTask returns normally; an exception from the
        // service skips it.
        datasetInputExportService.deleteTask(id);
        return Response.ok();
    }

    @GetMapping("/download")
    @ApiOperation("10-下载导出的数据")
    @ApiImplicitParam(name = "id", value = "任务id", paramType = "query", required = true)
    public void downloadData(@RequestParam String id) {
        // The handler returns void and only hands the task id to the service, so the controller
        // itself adds no download body.
        datasetInputExportService.downloadExportData(id);
    }

}
