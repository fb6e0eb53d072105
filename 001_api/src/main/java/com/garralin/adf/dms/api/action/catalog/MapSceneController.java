/*
 * Exposes HTTP endpoints under /config/map/scene for listing, reading, adding, updating and
 * deleting data scenes, each a thin adapter that copies request parameters into a CmMapScene or
 * passes them straight to MapSceneService, then wraps the result with Response.ok. Add and update
 * share the single service method saveScene: add leaves the id unset and passes false as the last
 * argument, while update sets the id and forwards the client's deletePicture flag.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.catalog.dto.mapscene.MapSceneDTO;
import com.garralin.adf.dms.catalog.entity.CmMapScene;
import com.garralin.adf.dms.catalog.service.MapSceneService;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 类功能描述：数据场景服务接口类
 *
 */
@RestController
@RequestMapping("/config/map")
@Api(tags = "03.05-应用目录-数据场景")
public class MapSceneController {

    /**
     * Every endpoint delegates to this service; the controller keeps no state of its own.
     */
    @Resource
    private MapSceneService mapSceneService;

    @ApiOperation("01-获取数据场景树")
    @GetMapping("/scene/tree")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键词"),
            @ApiImplicitParam(name = "withPicture", value = "是否返回图片，默认不返回"),
    })
    public Response<List<MapSceneDTO>> tree(@RequestParam(required = false) String keyword,
                                            @RequestParam(required = false, defaultValue = "false") Boolean withPicture) {
        // The service takes withPicture before keyword, the reverse of this method's parameter
        // order. An omitted withPicture arrives as false and an omitted keyword as null.
        return Response.ok(mapSceneService.tree(withPicture, keyword));
    }

    @ApiOperation("02-获取数据场景详情")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "id", value = "场景标识", required = true)
    )
    @GetMapping("/scene")
    public Response<MapSceneDTO> getDetail(@RequestParam String id) {
        return Response.ok(mapSceneService.getDetail(id));
    }

    @ApiOperation("03-新增数据场景")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "type", value = "场景类型0-分组，1-场景")
    )
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".jpeg"})
    @PostMapping("/scene/add")
    public Response<String> addMapScene(@RequestParam String name,
                                        @RequestParam Integer type,
                                        @RequestParam(required = false) String pid,
                                        @RequestParam(required = false) String desc,
                                        @RequestParam(required = false) String layerInfo,
                                        @RequestParam(required = false) String location,
                                        @RequestParam(required = false) String chartUrl,
                                        @RequestPart(required = false) MultipartFile picture) {

        // A fresh entity with no id is filled from the form fields; the API doc gives type 0 for a
        // group and 1 for a scene, and pid stays null when the client omits it. The picture goes
        // to saveScene as its own argument, with false as the third argument, and the String the
        // service returns is sent back to the client.
        CmMapScene mapScene = new CmMapScene();
        mapScene.setName(name);
        mapScene.setPid(pid);
        mapScene.setType(type);
        mapScene.setDesc(desc);
        mapScene.setLayerInfo(layerInfo);
        mapScene.setLocation(location);
        mapScene.setChartUrl(chartUrl);
        return Response.ok(mapSceneService.saveScene(mapScene, picture, false));
    }

    @ApiOperation("04-更新数据场景")
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".jpeg"})
    @PostMapping("/scene/update")
    public Response updateMapScene(@RequestParam String id,
                                   @RequestParam String name,
                                   @RequestParam(required = false) String desc,
                                   @RequestParam(required = false) String layerInfo,
                                   @RequestParam(required = false) String location,
                                   @RequestParam(required = false) String chartUrl,
                                   @RequestPart(required = false) MultipartFile picture,
                                   @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
        // Only id, name and the optional text fields are copied, so type and pid are never set on
        // this entity and reach saveScene at their defaults. deletePicture is false unless the
        // client sends true, and the caller gets an empty success response rather than the value
        // saveScene returns.
        CmMapScene mapScene = new CmMapScene();
        mapScene.setId(id);
        mapScene.setName(name);
        mapScene.setDesc(desc);
        mapScene.setLayerInfo(layerInfo);
        mapScene.setLocation(location);
        mapScene.setChartUrl(chartUrl);
        mapSceneService.saveScene(mapScene, picture, deletePicture);
        return Response.ok();
    }

    @ApiOperation("05-删除数据场景")
    @PostMapping("/scene/del")
    public Response deleteScene(@RequestParam String id) {
        // Deletion takes only the scene id, and the response carries no data.
        mapSceneService.deleteScene(id);
        return Response.ok();
    }
}
