/*
 * Serves base-map configuration over HTTP under /config/basemap, covering schemes, base maps,
 * groups and services. Lists, details and saves each go to their own endpoint, while delete,
 * set-default and reorder take a single id whatever kind of node it names. Every handler passes
 * its request parameters or validated JSON body to the injected BaseLayerMapService. It then wraps
 * the service's result, or an empty body for void calls, in Response.ok. The controller holds no
 * state of its own beyond that service reference.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapCategoryDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapGroupDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapSchemeDTO;
import com.garralin.adf.dms.config.dto.baselayermap.BaseMapServiceDTO;
import com.garralin.adf.dms.config.service.BaseLayerMapService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config/basemap")
@Api(tags = "04.08-配置管理-底图配置2")
public class BaseLayerMapController {


    @Resource
    private BaseLayerMapService baseLayerMapService;

    @ApiOperation("01-获取底图方案列表")
    @GetMapping("/listScheme")
    public Response<List<BaseMapSchemeDTO>> listScheme() {
        return Response.ok(baseLayerMapService.listScheme());
    }

    @ApiOperation("02-获取底图方案详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "schemeId", value = "底图方案id"),
            @ApiImplicitParam(name = "schemeCode", value = "底图方案编码"),
            @ApiImplicitParam(name = "onlyEnabled", value = "是否只返回启用的底图")
    })
    @GetMapping("/detail/scheme")
    public Response<BaseMapSchemeDTO> getBaseMapScheme(@RequestParam(required = false) String schemeId
            , @RequestParam(required = false) String schemeCode
            , @RequestParam(required = false, defaultValue = "true") Boolean onlyEnabled) {
        return Response.ok(baseLayerMapService.getBaseMapScheme(schemeId, schemeCode, onlyEnabled));
    }

    @ApiOperation("03-获取底图详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "底图id")
    })
    @GetMapping("/detail")
    public Response<BaseMapCategoryDTO> getDetail(String id) {
        return Response.ok(baseLayerMapService.getBaseMapCategory(id));
    }

    @ApiOperation("04-保存底图方案")
    @PostMapping("/save/scheme")
    public Response<String> saveBaseMapCategory(@Valid @RequestBody BaseMapSchemeDTO schemeDTO) {
        return Response.ok(baseLayerMapService.saveBaseMapScheme(schemeDTO));
    }

    @ApiOperation("05-保存底图")
    @PostMapping("/save/map")
    public Response<String> addBaseMapGroup(@Valid @RequestBody BaseMapCategoryDTO categoryDTO) {
        return Response.ok(baseLayerMapService.saveBaseMapCategory(categoryDTO));
    }

    @ApiOperation("06-保存分组")
    @PostMapping("/save/group")
    public Response<String> saveBaseMapGroup(@Valid @RequestBody BaseMapGroupDTO groupDTO) {
        return Response.ok(baseLayerMapService.saveBaseMapGroup(groupDTO));
    }

    @ApiOperation("07-保存底图服务")
    @PostMapping("/save/service")
    public Response<String> saveBaseMapService(@Valid @RequestBody BaseMapServiceDTO serviceDTO) {
        return Response.ok(baseLayerMapService.saveBaseMapService(serviceDTO));
    }

    @ApiOperation("08-删除")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true)
    })
    @PostMapping("/del")
    public Response deleteBaseMap(@RequestParam String id) {
        baseLayerMapService.delete(id);
        return Response.ok();
    }

    @ApiOperation("09-设置默认")
    @PostMapping("/default")
    public Response setDefault(@RequestParam String id, @RequestParam Boolean isDefault) {
        baseLayerMapService.setDefault(id, isDefault);
        return Response.ok();
    }

    @ApiOperation("10-调整顺序")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "父标识", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个节点的顺序", required = true)
    })
    @PostMapping("/order")
    public Response updateServiceOrder(@RequestParam String id, @RequestParam(required = false) String pid,
                                       @RequestParam Integer order) {
        baseLayerMapService.updateOrder(id, pid, order);
        return Response.ok();
    }

    @ApiOperation("11-获取底图的初始位置")
    @GetMapping("/extent")
    public Response<String> getBaseMapExtentJson(@RequestParam(required = false) String schemeId
            , @RequestParam(required = false) String schemeCode) {
        return Response.ok(baseLayerMapService.getBaseMapExtentJson(schemeId, schemeCode));
    }

    @ApiOperation("12-编辑底图的初始位置")
    @PostMapping("/extent")
    public Response updateBaseMapExtentJson(@RequestParam(required = false) String schemeId
            , String extentJson) {
        baseLayerMapService.updateBaseMapExtent(schemeId, extentJson);
        return Response.ok();
    }
}
