/*
 * Exposes data import and export tasks over HTTP under /datasource/task. Each handler forwards its
 * bound request object or query parameters unchanged to DataInputExportService, and wraps what
 * comes back in Response or ResponsePage. The service holds all task state, so the controller
 * keeps nothing between calls and needs no particular call order.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.datasource.dto.input.AtlasDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.DataInputExportTaskResultDTO;
import com.garralin.adf.dms.datasource.dto.input.DataInputParams;
import com.garralin.adf.dms.datasource.dto.input.FileDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.RasterDataInputParams;
import com.garralin.adf.dms.datasource.dto.output.AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.Data2AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.DataExportParams;
import com.garralin.adf.dms.datasource.service.DataInputExportService;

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
@Api(tags = "01.10-数据源-数据导入导出")
public class DataInputExportController {
    @Resource
    private DataInputExportService dataInputExportService;

    @ApiOperation(value = "01-矢量数据导入", notes = "添加矢量数据导入任务")
    @PostMapping("/input")
    public Response<String> dataInput(@RequestBody DataInputParams inputParam) {
        // The String returned by the service is passed to the client inside Response.ok as is.
        return Response.ok(dataInputExportService.dataInput(inputParam));
    }

    @ApiOperation(value = "02-镶嵌数据集导入", notes = "添加镶嵌数据集导入任务")
    @PostMapping("/input/raster")
    public Response<String> rasterInput(@RequestBody RasterDataInputParams inputParam) {
        return Response.ok(dataInputExportService.rasterInput(inputParam));
    }

    @ApiOperation(value = "03-文件数据导入", notes = "添加文件数据导入任务")
    @PostMapping("/input/file")
    public Response<String> fileInput(@RequestBody FileDataInputParams inputParam) {
        return Response.ok(dataInputExportService.fileInput(inputParam));
    }

    @ApiOperation(value = "04-数据导出（要素类/表格）", notes = "添加数据导出任务")
    @PostMapping("/export")
    public Response<String> dataExport(@RequestBody DataExportParams exportParam) {
        return Response.ok(dataInputExportService.dataExport(exportParam));
    }

    @ApiOperation(value = "05-大数据资源池数据导出", notes = "添加数据导出任务")
    @PostMapping("/export/atlas")
    public Response<String> atlasExport(@RequestBody AtlasExportParams exportParam) {
        return Response.ok(dataInputExportService.atlasExport(exportParam));
    }

    @ApiOperation("06-空间库数据导出到大数据资源池")
    @PostMapping("/export2atlas")
    public Response uploadGeoDatabaseData(Data2AtlasExportParams exportParam) {
        return Response.ok(dataInputExportService.dataExport2Atlas(exportParam));
    }

    @ApiOperation("07-上传文件数据到大数据资源池")
    @PostMapping("/input2atlas")
    public Response uploadFileData(AtlasDataInputParams inputParam) {
        return Response.ok(dataInputExportService.dataInput2Atlas(inputParam));
    }

    @ApiOperation(value = "08-获取导入导出任务列表", notes = "获取导入导出任务列表")
    @ApiImplicitParams({
            // These documented defaults repeat the @RequestParam defaults below, so change both
            // together or the API docs will disagree with the real behaviour.
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", defaultValue = "0"),
            @ApiImplicitParam(name = "rows", value = "每页数量", defaultValue = "10"),
            @ApiImplicitParam(name = "keyword", value = "关键词（任务名称过滤）"),
            @ApiImplicitParam(name = "taskType", value = "任务类型（导入/导出）"),
            @ApiImplicitParam(name = "status", value = "任务状态，多个用逗号隔开"),
            @ApiImplicitParam(name = "dbKey", value = "数据库标识")
    })
    @GetMapping("/list")
    public ResponsePage<DataInputExportTaskResultDTO> getAllTask(@RequestParam(required = false, defaultValue = "0") Integer pageIndex,
                                                               @RequestParam(required = false, defaultValue = "10") Integer rows,
                                                               @RequestParam(required = false) String keyword,
                                                               @RequestParam(required = false) String taskType,
                                                               @RequestParam(required = false) String status,
                                                               @RequestParam(required = false) String dbKey) {
        // Absent filters reach the service as null, and status is passed as one raw string (for
        // example "1,2") without being split here. A request with no parameters becomes
        // getAllTask(0, 10, null, null, null, null).
        return ResponsePage.ok(dataInputExportService.getAllTask(pageIndex, rows, keyword, taskType, status, dbKey));
    }

    @ApiOperation(value = "09-获取正在执行的任务个数")
    @GetMapping("/running/count")
    public Response<Integer> getRunningTaskCount() {
        return Response.ok(dataInputExportService.getRunningTaskCount());
    }

    @ApiOperation(value = "10-删除导入导出任务")
    @ApiImplicitParam(name = "id", value = "任务id", required = true, paramType = "query")
    @DeleteMapping("")
    public Response deleteTask(@RequestParam String id) {
        // A missing id is rejected by Spring before this call. If the service throws, the empty ok
        // response on the next line is never sent.
        dataInputExportService.deleteTask(id);
        return Response.ok();
    }

    @ApiOperation(value = "11-下载导出的数据")
    @ApiImplicitParam(name = "id", value = "任务id", required = true, paramType = "query")
    @GetMapping("/download")
    public void downloadData(@RequestParam String id) {
        // The handler returns void and wraps nothing, so any download body the client gets must be
        // produced inside downloadExportData.
        dataInputExportService.downloadExportData(id);
    }
}
