/*
 * Serves the statistic-indicator API under /chart/stat: a tree of indicator classes, the
 * indicators inside them, their editing and ordering, enabling, running scheduled statistics, and
 * querying result data. Each handler calls the one injected StatIndicatorService. SQL text arrives
 * Base64-encoded and is decoded here before it reaches the service, on add, save, the SQL query
 * and the SQL field lookup. Deleting a class and deleting an indicator both call the same service
 * method, and two handlers share the name enableStatConfigIndicator, told apart by their parameter
 * lists and paths.
 */
package com.garralin.adf.dms.api.action.charts;

import com.garralin.adf.dms.charts.dto.StatDataResult;
import com.garralin.adf.dms.charts.dto.StatIndicatorClassEditDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorSimpleDTO;
import com.garralin.adf.dms.charts.service.StatIndicatorService;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/chart/stat")
@Api(tags = "01-数据指标")
public class StatIndicatorController {

    /**
     * The single service behind every endpoint here; the field name differs from its type but it
     * is the StatIndicatorService.
     */
    @Resource
    private StatIndicatorService countStatConfigService;

    @ApiOperation("01-获取统计指标列表树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "withIndicator", value = "是否返回指标"),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/tree")
    public Response<List<StatIndicatorSimpleDTO>> tree(@RequestParam(defaultValue = "false") Boolean withIndicator,
                                                       @RequestParam(required = false) String keyword) {
        // withIndicator defaults to false when the parameter is absent; keyword may be null.
        return Response.ok(countStatConfigService.tree(withIndicator, keyword));
    }

    @ApiOperation("02-获取分类节点下所有指标")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pid", value = "父分类id"),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/indicator/list")
    public Response<List<StatIndicatorDTO>> list(@RequestParam(required = false) String pid,
                                                 @RequestParam(required = false) String keyword) {
        // Both filters are optional; with no pid, null goes to the service unchanged.
        return Response.ok(countStatConfigService.listIndicator(pid, keyword));
    }

    @ApiOperation("03-获取统计指标详情")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "id", value = "统计指标标识", required = true)
    )
    @GetMapping("/indicator")
    public Response<StatIndicatorDTO> getDetail(@RequestParam String id) {
        StatIndicatorDTO statIndicatorDTO = countStatConfigService.getIndicatorDetail(id);
        // Unlike the template controller, a missing indicator is reported by throwing
        // RuntimeException instead of through Assert.
        if (statIndicatorDTO == null) {
            throw new RuntimeException("统计指标不存在！");
        }
        return Response.ok(statIndicatorDTO);
    }

    @ApiOperation("04-添加指标分类")
    @PostMapping("/class/add")
    public Response<String> addStatClass(@RequestBody StatIndicatorClassEditDTO addDTO) {
        // The id is cleared before adding, so an id sent in the body never reaches the service;
        // the id comes from the service's return value.
        addDTO.setId(null);
        return Response.ok(countStatConfigService.addIndicatorClass(addDTO));
    }

    @ApiOperation("05-修改指标分类")
    @PostMapping("/class/save")
    public Response updateStatClass(@RequestBody StatIndicatorClassEditDTO editDTO) {
        countStatConfigService.updateIndicatorClass(editDTO);
        return Response.ok();
    }

    @ApiOperation("06-删除指标分类")
    @PostMapping("/class/del")
    public Response deleteStatConfig(@RequestParam String id) {
        countStatConfigService.deleteStatIndicator(id);
        return Response.ok();
    }

    @ApiOperation("07-添加(粘贴)统计指标")
    @PostMapping("/indicator/add")
    public Response<String> addStatIndicator(@RequestBody StatIndicatorDTO addDTO) {
        // Only a non-null dataSql is decoded from Base64; a null stays null, so a body without SQL
        // is passed on unchanged.
        if (addDTO.getDataSql() != null) {
            addDTO.setDataSql(StringUtil.base64Decode(addDTO.getDataSql()));
        }
        return Response.ok(countStatConfigService.addStatIndicator(addDTO));
    }

    @ApiOperation("08-修改统计指标")
    @PostMapping("/indicator/save")
    public Response updateStatIndicator(@RequestBody StatIndicatorDTO editDTO) {
        // Same decoding as when adding: non-null SQL is turned back into plain text before the
        // update.
        if (editDTO.getDataSql() != null) {
            editDTO.setDataSql(StringUtil.base64Decode(editDTO.getDataSql()));
        }
        countStatConfigService.updateStatIndicator(editDTO);
        return Response.ok();
    }

    @ApiOperation("09-删除统计指标")
    @ApiImplicitParam(name = "id", value = "统计成果标识", required = true)
    @PostMapping("/indicator/del")
    public Response deleteStatConfigIndicator(@RequestParam String id) {
        // Same service call as deleting a class; the service receives only the id.
        countStatConfigService.deleteStatIndicator(id);
        return Response.ok();
    }

    @ApiOperation("10-调整统计分类顺序")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "移动后的pid", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true),
    })
    @PostMapping("/order")
    public Response moveConfigOrder(@RequestParam String id,
                              @RequestParam(required = false) String pid,
                              @RequestParam Integer order) {
        // order is the position of the previous sibling after the move, counted from 1. Moving a
        // node to the front of its parent sends 0, and placing it after the third sibling sends 3.
        // pid may be null.
        countStatConfigService.moveIndicatorOrder(id, pid, order);
        return Response.ok();
    }

    @ApiOperation("11-查询指标数据")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "id", value = "统计成果标识", required = true)
    )
    @GetMapping("/data")
    public Response<StatDataResult> queryStatResult(@RequestParam String id) {
        // Computes the result for one stored indicator, looked up by its id.
        return Response.ok(countStatConfigService.queryStatResult(id));
    }

    @ApiOperation("12-查询数据集指标数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datasetId", value = "数据集id", required = true),
            @ApiImplicitParam(name = "filter", value = "过滤条件", required = true)
    })
    @PostMapping("/data/bydataset")
    public Response<StatDataResult> queryStatResultByDataset(@RequestParam String datasetId, @RequestParam String filter) {
        // The filter is forwarded as a raw string for the service to interpret against the
        // dataset.
        return Response.ok(countStatConfigService.queryStatResultByDataset(datasetId, filter));
    }

    @ApiOperation("13-查询sql统计结果")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源key", required = true),
            @ApiImplicitParam(name = "dataSql", value = "查询语句", required = true)
    })
    @PostMapping("/data/bysql")
    public Response<StatDataResult> queryStatResultBySql(String dsKey, String dataSql) {
        // These parameters lack @RequestParam, so Spring binds them by name as optional values;
        // dataSql is decoded unconditionally, unlike the add and save handlers.
        dataSql = StringUtil.base64Decode(dataSql);
        return Response.ok(countStatConfigService.queryStatResultBySql(dsKey, dataSql));
    }

    @ApiOperation("14-查询sql统计结果字段")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源key", required = true),
            @ApiImplicitParam(name = "dataSql", value = "查询语句", required = true)
    })
    @PostMapping("/fieldsbysql")
    public Response<List<FieldDTO>> getFieldsBySql(String dsKey, String dataSql) {
        // Decodes the SQL the same way as the query above, but returns only the field descriptions
        // of the result.
        dataSql = StringUtil.base64Decode(dataSql);
        return Response.ok(countStatConfigService.getFieldsBySql(dsKey, dataSql));
    }

    @ApiOperation("15-启用/停用指标项")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "指标项标识", required = true),
            @ApiImplicitParam(name = "enable", value = "是否启用", required = true)
    })
    @PostMapping("/indicator/enable")
    public Response enableStatConfigIndicator(@RequestParam String id, @RequestParam Boolean enable) {
        // Both parameters are required; the flag is forwarded as is to switch the indicator on or
        // off.
        countStatConfigService.enableStatConfigIndicator(id, enable);
        return Response.ok();
    }

    @ApiOperation("16-立即执行在线统计任务")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "指标项标识", required = true)
    })
    @PostMapping("/execute")
    public Response enableStatConfigIndicator(@RequestParam String id) {
        // Despite the shared method name, this overload mapped to /execute asks the service to run
        // the indicator's statistic schedule now.
        countStatConfigService.excuteStatSchedule(id);
        return Response.ok();
    }
}
