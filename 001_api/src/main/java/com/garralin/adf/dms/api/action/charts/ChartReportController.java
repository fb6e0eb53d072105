/*
 * Exposes HTTP endpoints under /chart/report for managing chart reports: reading a report's raw
 * config, browsing reports as a tree or by category, reading detail, saving, deleting and
 * reordering. Each handler passes its request parameters straight to the injected
 * ChartReportService. Every handler except the config endpoint wraps the result in Response.ok.
 * The controller keeps no state of its own beyond the service reference.
 */
package com.garralin.adf.dms.api.action.charts;

import com.garralin.adf.dms.charts.dto.ChartReportDTO;
import com.garralin.adf.dms.charts.entity.ChartReport;
import com.garralin.adf.dms.charts.service.ChartReportService;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/chart/report")
@Api(tags = "07.03-图表配置-报表管理")
public class ChartReportController {

    @Resource
    private ChartReportService chartReportService;

    @ApiOperation("00-报表配置信息")
    @GetMapping("/{id}")
    public String getChartConfig(@PathVariable String id){
        // Uses the same lookup as /detail but returns only the config string, without the Response
        // wrapper.
        return chartReportService.getDetail(id).getConfig();
    }

    @ApiOperation("01-获取报表列表树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "withDataReport", value = "是否返回数据报表"),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/tree")
    public Response<List<ChartReportDTO>> tree(@RequestParam(defaultValue = "false") Boolean withDataReport,
                                               @RequestParam(required = false) String keyword){
        // withDataReport is false when the parameter is omitted, and keyword may be null; both go
        // to the service unchanged.
        return Response.ok(chartReportService.tree(withDataReport, keyword));
    }

    @ApiOperation("02-获取分类节点下所有报表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pid", value = "父分类id"),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/list")
    public Response<List<ChartReportDTO>> list(@RequestParam(required = false) String pid,
                                               @RequestParam(required = false) String keyword){
        // With pid omitted, null is passed to the service as the parent category.
        return Response.ok(chartReportService.listReport(pid, keyword));
    }

    @ApiOperation("03-获取报表详情")
    @GetMapping("/detail")
    public Response<ChartReportDTO> getDetail(@RequestParam String id){
        return Response.ok(chartReportService.getDetail(id));
    }

    @ApiOperation("04-保存报表")
    @PostMapping("/save")
    public Response<String> saveChart(@RequestBody ChartReport chartReport){
        // The request body is bound directly to the entity and the service's string result is
        // returned as is.
        return Response.ok(chartReportService.saveReport(chartReport));
    }

    @ApiOperation("05-删除报表")
    @PostMapping("/del")
    public Response deleteStatConfig(@RequestParam String id){
        // The response carries no data, only the ok status.
        chartReportService.deleteReport(id);
        return Response.ok();
    }

    @ApiOperation("06-移动报表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id",value = "标识",required = true),
            @ApiImplicitParam(name = "pid",value = "报表父id",required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    })
    @PostMapping(value = "/move")
    public Response moveConfigOrder(@RequestParam String id,
                                       @RequestParam(required = false)String pid,
                                       @RequestParam Integer order){
        // order is the 1-based position of the sibling the report should follow after the move; 0
        // puts it first, and 2 places it right after the second sibling.
        chartReportService.moveChartReport(id, pid, order);
        return Response.ok();
    }






}
