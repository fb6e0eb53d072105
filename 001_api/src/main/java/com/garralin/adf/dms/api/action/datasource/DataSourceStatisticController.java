/*
 * Triggers and reads storage statistics for data sources and datasets under /datasource/stat.
 * Data-source statistics run either through the service's synchronous method or its async method;
 * both take an optional dsKey that is null when omitted. /listrunnings returns the service's list
 * of data sources whose statistics are running. Dataset statistics are computed on request by
 * /dataset/do, which returns the resulting DsStatistic, and read back by /statinfo.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.entity.DsStatistic;
import com.garralin.adf.dms.datasource.service.DataSourceStatisticService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/datasource/stat")
@Api(tags = "01.11-数据存储统计")
public class DataSourceStatisticController {

    @Resource
    private DataSourceStatisticService dataSourceStatisticService;

    @ApiOperation(value = "01-执行数据源存储统计")
    @PostMapping("/do")
    public Response dataSourceStatistic(@RequestParam(required = false) String dsKey) {
        // Waits for the service call to return, so an OK response means the statistic run
        // completed without throwing.
        dataSourceStatisticService.dataSourceStatistic(dsKey);
        return Response.ok();
    }

    @ApiOperation(value = "02-执行数据源存储统计(异步)")
    @PostMapping("/do/async")
    public Response dataSourceStatisticAsync(@RequestParam(required = false) String dsKey) {
        // Returns OK as soon as dataSourceStatisticAsync returns, so the response says nothing
        // about whether the statistics have finished.
        dataSourceStatisticService.dataSourceStatisticAsync(dsKey);
        return Response.ok();
    }

    @ApiOperation(value = "03-获取正在执行统计的数据源")
    @GetMapping("/listrunnings")
    public Response<List<String>> listRunningDataSource() {
        return Response.ok(dataSourceStatisticService.listRunningDataSource());
    }

    @ApiOperation(value = "04-获取数据源存储统计信息")
    @GetMapping("/list")
    public Response<List<DsStatistic>> listStatistic(@RequestParam(required = false) String dsKey) {
        // dsKey is optional; when it is omitted, the service receives null.
        return Response.ok(dataSourceStatisticService.listStatistic(dsKey));
    }

    @ApiOperation(value = "05-执行数据集存储统计")
    @PostMapping("/dataset/do")
    public Response<DsStatistic> datasetStatistic(@RequestParam String datasetId) {
        // Unlike the data-source run, this returns the DsStatistic the service produces for the
        // dataset.
        return Response.ok(dataSourceStatisticService.datasetStatistic(datasetId));
    }


    @ApiOperation(value = "06-获取数据集存储统计信息")
    @GetMapping("/statinfo")
    public Response<DsStatistic> getDataStatistic(@RequestParam String datasetId) {
        return Response.ok(dataSourceStatisticService.getDataStatistic(datasetId));
    }
}
