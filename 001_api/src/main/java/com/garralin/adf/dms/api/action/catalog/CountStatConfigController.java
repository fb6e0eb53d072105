/*
 * Exposes REST endpoints under /config/stat for managing statistic result classes and indicators
 * and for querying their computed data. Each handler passes its request parameters or JSON body
 * straight to the injected CountStatConfigService and wraps what it returns in Response.ok.
 * Handlers hold no state of their own, so any validation, ordering logic or query behaviour lives
 * in the service.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.catalog.dto.stat.CountStatClassDTO;
import com.garralin.adf.dms.catalog.dto.stat.CountStatIndicatorDTO;
import com.garralin.adf.dms.catalog.dto.stat.edit.CountStatClassEditDTO;
import com.garralin.adf.dms.catalog.service.CountStatConfigService;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 综合统计配置
 *
 */
@RestController
@RequestMapping("/config/stat")
@Api(tags = "04.06-配置管理-统计成果配置")
public class CountStatConfigController{

    /**
     * Injected by the container, and the only collaborator; every handler below delegates to it,
     * so the controller cannot work until it is set.
     */
    @Resource
    private CountStatConfigService countStatConfigService;

    @ApiOperation("01-获取统计成果配置列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/list")
    public Response<List<CountStatClassDTO>> list(@RequestParam(required = false) String keyword) {
        // The keyword is optional, so null reaches the service when the parameter is omitted, and
        // the service decides whether that means no filtering.
        return Response.ok(countStatConfigService.list(keyword));
    }

    @ApiOperation("02-获取统计成果配置详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "统计成果标识", required = true)
    })
    @GetMapping("/indicator")
    public Response<CountStatIndicatorDTO> getDetail(@RequestParam Long id) {
        return Response.ok(countStatConfigService.getDetail(id));
    }

    @ApiOperation("03-添加成果分类")
    @PostMapping("/class")
    public Response<Long> addStatClass(@RequestBody CountStatClassEditDTO addDTO) {
        // The service's returned Long is sent back as the response payload, so the caller gets the
        // identifier of the class it just created.
        return Response.ok(countStatConfigService.addStatClass(addDTO));
    }

    @ApiOperation("04-修改成果分类")
    @PutMapping("/class")
    public Response updateStatClass(@RequestBody CountStatClassEditDTO editDTO){
        countStatConfigService.updateStatClass(editDTO);
        // Updates return Response.ok() with no payload, so callers must fetch the list or detail
        // again to see the result.
        return Response.ok();
    }

    @ApiOperation("05-删除成果分类")
    @DeleteMapping("/class")
    public Response deleteStatConfig(@RequestParam Long id) {
        countStatConfigService.deleteStatConfig(id);
        return Response.ok();
    }

    @ApiOperation("06-添加统计成果")
    @PostMapping("/indicator")
    public Response<Long> addStatIndicator(@RequestBody CountStatIndicatorDTO addDTO) {
        return Response.ok(countStatConfigService.addStatIndicator(addDTO));
    }

    @ApiOperation("07-修改统计成果")
    @PutMapping("/indicator")
    public Response updateStatIndicator(@RequestBody CountStatIndicatorDTO editDTO){
        countStatConfigService.updateStatIndicator(editDTO);
        return Response.ok();
    }

    @ApiOperation("08-删除统计成果")
    @ApiImplicitParam(name = "id", value = "统计成果标识", required = true)
    @DeleteMapping("/indicator")
    public Response deleteStatConfigIndicator(@RequestParam Long id) {
        countStatConfigService.deleteStatConfig(id);
        return Response.ok();
    }

    @ApiOperation("09-调整统计分类顺序")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "fatherId", value = "统计分类的fatherId"),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    })
    @PutMapping("/order")
    public Response moveConfigOrder(@RequestParam Long id, @RequestParam(required = false) Long fatherId, @RequestParam Integer order){
        // The order is the 1-based position of the sibling that will sit just before the node
        // after the move. For example, to put a node first under its parent, send order=0; to
        // place it after the third sibling, send order=3. fatherId may be null when omitted.
        countStatConfigService.moveConfigOrder(id,fatherId,order);
        return Response.ok();
    }

    @ApiOperation("10-查询统计结果")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "统计成果标识", required = true),
            @ApiImplicitParam(name = "time", value = "时相"),
            @ApiImplicitParam(name = "districtName", value = "区域名称"),
            @ApiImplicitParam(name = "districtCode", value = "区域代码")
    })
    @GetMapping("/data")
    public Response<DataQueryResult> getDetail(@RequestParam Long id, @RequestParam(required = false) String time, @RequestParam(required = false) String districtName, @RequestParam(required = false) String districtCode) {
        // This method has the same Java name as the /indicator detail handler but a different
        // parameter list, so it compiles as an overload, and Spring routes to it by the /data
        // path. The time, districtName and districtCode parameters arrive as null when they are
        // not sent.
        return Response.ok(countStatConfigService.queryStatResult(id,time,districtName,districtCode));
    }
}
