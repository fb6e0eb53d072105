/*
 * Serves endpoints under /config/base/map that manage base-map configuration made of groups and
 * base-map services, along with the map's initial extent stored as a JSON string. Every handler
 * delegates straight to CmBaseMapService. Create calls return the string the service produces, and
 * update or delete calls return an empty success response. Groups and services share one delete
 * endpoint keyed by id. Ordering, default-group and group-picture changes each have their own
 * endpoint.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.basemap.BaseMapDTO;
import com.garralin.adf.dms.config.dto.basemap.BaseMapServiceDTO;
import com.garralin.adf.dms.config.service.CmBaseMapService;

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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/config/base/map")
@Api(tags = "04.08-配置管理-底图配置")
public class BaseMapController {

    /**
     * Single injected service used by every handler below.
     */
    @Resource
    private CmBaseMapService baseMapService;

    @ApiOperation("01-获取底图配置列表")
    @ApiImplicitParams({
            // types is a comma-separated list whose documented values come from
            // BaseMapItemTypeEnum, for example two types joined by a comma.
            @ApiImplicitParam(name = "types", value = "类型，多个用逗号隔开",
                    allowableValues = "com.garralin.adf.dms.config.dto.basemap.BaseMapItemTypeEnum"),
    })
    @GetMapping("/list")
    public Response<List<BaseMapDTO>> list(@RequestParam(required = false) String types) {
        return Response.ok(this.baseMapService.list(types));
    }

    @ApiOperation("02-获取底图配置详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
    })
    @GetMapping("/detail")
    public Response<BaseMapDTO> getDetail(@RequestParam String id) {
        return Response.ok(this.baseMapService.getDetail(id));
    }

    @ApiOperation("03-添加分组")
    @PostMapping("/group")
    public Response<String> addBaseMapGroup(@RequestBody BaseMapDTO groupDTO) {
        return Response.ok(this.baseMapService.addBaseMapGroup(groupDTO));
    }

    @ApiOperation("04-编辑分组")
    @PutMapping("/group")
    public Response updateBaseMapGroup(@RequestBody BaseMapDTO groupDTO) {
        this.baseMapService.updateBaseMapGroup(groupDTO);
        return Response.ok();
    }

    @ApiOperation("05-添加底图服务")
    @PostMapping("/service")
    public Response<String> addBaseMapService(@RequestBody BaseMapServiceDTO serviceDTO) {
        return Response.ok(this.baseMapService.addBaseMapService(serviceDTO));
    }

    @ApiOperation("06-修改底图服务")
    @PutMapping("/service")
    public Response updateBaseMapService(@RequestBody BaseMapServiceDTO serviceDTO) {
        this.baseMapService.updateBaseMapService(serviceDTO);
        return Response.ok();
    }

    @ApiOperation("07-删除分组或底图服务")
    @ApiImplicitParam(name = "id", value = "标识", required = true)
    @DeleteMapping
    public Response deleteBaseMap(@RequestParam String id) {
        this.baseMapService.deleteBaseMap(id);
        return Response.ok();
    }

    @ApiOperation("8-设置默认分组")
    @PutMapping("/group/default")
    public Response updateBaseMapGroup(@RequestParam String id,@RequestParam Boolean isDefault ) {
        this.baseMapService.setDefaultGroup(id,isDefault);
        return Response.ok();
    }

    @ApiOperation("9-调整底图服务的顺序")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true),
    })
    @PutMapping("/order")
    public Response updateServiceOrder(@RequestParam String id,@RequestParam Integer order ) {
        this.baseMapService.updateServiceOrder(id,order);
        return Response.ok();
    }

    @ApiOperation("10-编辑分组图片")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "deletePicture", value = "是否删除目录图片", dataType = "boolean"),
            @ApiImplicitParam(name = "picture", value = "目录图片",dataTypeClass = MultipartFile.class),
    })
    @PostMapping("/group/picture")
    public Response editGroupPicture(@RequestParam String id,
                                     @RequestParam(required = false,defaultValue = "false") Boolean deletePicture,
                                     @RequestPart(required = false) MultipartFile picture){
        this.baseMapService.editGroupPicture(id,deletePicture,picture);
        return Response.ok();
    }

    @ApiOperation("11-获取底图的初始位置")
    @GetMapping("/extent")
    public Response<String> getBaseMapExtentJson(){
        // The extent is returned as the raw JSON string held by the service, not parsed into an
        // object.
        return Response.ok(this.baseMapService.getBaseMapExtentJson());
    }


    @ApiOperation("12-编辑底图的初始位置")
    @PostMapping("/extent")
    public Response updateBaseMapExtentJson(String extentJson){
        this.baseMapService.updateBaseMapExtentJson(extentJson);
        return Response.ok();
    }
}
