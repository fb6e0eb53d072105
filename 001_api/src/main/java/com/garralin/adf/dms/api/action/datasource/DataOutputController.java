/*
 * Exposes vector export under /datasource/output in two forms. One is a direct download in a
 * single request. The other is an async export that returns a string; its result can then be
 * queried by task id and downloaded with the same id. All four handlers delegate to
 * DataOutputService.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.output.OutputDataResultDTO;
import com.garralin.adf.dms.datasource.dto.output.OutputParams;
import com.garralin.adf.dms.datasource.service.DataOutputService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "01.15-数据导出")
@RestController
@RequestMapping("/datasource/output")
public class DataOutputController {

    @Resource
    private DataOutputService dataOutputService;

    @ApiOperation(value = "01-导出并下载矢量数据")
    @GetMapping(path = "/downloadvector")
    public Response downloadVectorData(OutputParams outputParams) {
        dataOutputService.downloadVectorData(outputParams);
        // Returns null instead of a Response, so no JSON wrapper is written; whatever the client
        // receives comes from the service call above.
        return null;
    }

    @ApiOperation(value = "02-导出矢量数据(异步)")
    @GetMapping(path = "/exportvector")
    public Response<String> exportVectorData(OutputParams outputParams) {
        return Response.ok(dataOutputService.exportVectorDataAsync(outputParams));
    }

    @ApiOperation(value = "03-获取数据导出结果")
    @ApiImplicitParam(name = "id", value = "任务id", required = true, paramType = "query")
    @GetMapping(path = "/status")
    public Response<OutputDataResultDTO> getOutputResult(@RequestParam String id) {
        return Response.ok(dataOutputService.getExportResult(id));
    }

    @ApiOperation(value = "04-下载导出的数据")
    @ApiImplicitParam(name = "id", value = "任务id", required = true, paramType = "query")
    @GetMapping(path = "/download")
    public Response downloadData(@RequestParam String id) {
        dataOutputService.downloadExportData(id);
        // Like the direct download, this returns null and leaves the response content to
        // downloadExportData.
        return null;
    }
}
