/*
 * Exposes REST endpoints under /catalog/browse to list, read, group, create, update, delete and
 * reorder display schemes (bookmarks). Each handler hands its request parameters to the injected
 * ViewSchemaService and wraps the result, or nothing, in Response.ok. Create and update share one
 * path: both copy form fields into a fresh ViewSchemaCreateDTO and call addOrUpdateViewSchema.
 * Update also sets schemaId and forwards the client's deletePicture flag, while create leaves
 * schemaId unset and passes false. The only state is the service reference, so handlers need no
 * call order.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaCreateDTO;
import com.garralin.adf.dms.catalog.dto.view.ViewSchemaDTO;
import com.garralin.adf.dms.catalog.service.ViewSchemaService;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/catalog/browse")
@Api(tags = "03.04-应用目录-显示方案(书签)")
public class MapViewSchemaController {

    @Resource
    private ViewSchemaService viewSchemaService;

    @ApiOperation(value = "01-获取显示方案列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键词"),
            @ApiImplicitParam(name = "containsExtType", defaultValue = "false", value = "是否包含扩展类型"),
            @ApiImplicitParam(name = "extType", value = "扩展类型"),
            @ApiImplicitParam(name = "withPicture", value = "是否包含图片"),
            @ApiImplicitParam(name = "sortByOrder", value = "是否按顺序排序", defaultValue = "false")
    })
    @GetMapping(value = "/view/schemas")
    public Response<List<ViewSchemaDTO>> getViewSchemaList(@RequestParam(required = false) String keyword,
                                                           @RequestParam(required = false, defaultValue = "false") Boolean withPicture,
                                                           @RequestParam(required = false, defaultValue = "false") Boolean containsExtType,
                                                           @RequestParam(required = false) String extType,
                                                           @RequestParam(required = false) Boolean sortByOrder) {
        // Arguments go to the service in its own order (keyword, withPicture, containsExtType,
        // extType, sortByOrder), which differs from the handler's parameter order, so check that
        // order when editing either side.
        return Response.ok(this.viewSchemaService.listViewSchema(keyword, withPicture, containsExtType, extType, sortByOrder));
    }

    @ApiOperation(value = "02-获取显示方案详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "schemaId", value = "显示方案标识", required = true)
    })
    @GetMapping(value = "/view/schema")
    public Response<ViewSchemaDTO> getViewSchemaDetail(@RequestParam Long schemaId) {
        return Response.ok(this.viewSchemaService.getViewSchemaDetail(schemaId));
    }

    @ApiOperation(value = "03-获取显示方案分组")
    @GetMapping(value = "/view/schema/groups")
    public Response<List<String>> getViewSchemaGroupList() {
        // Takes no input and returns the group-name strings the service supplies, for example to
        // fill a group picker.
        return Response.ok(this.viewSchemaService.groupList());
    }

    @ApiOperation(value = "04-新增显示方案")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "name", value = "名称"),
            @ApiImplicitParam(name = "catalogModel", required = true, value = "方案类型(1-一般模式，2-演示模式)"),
            @ApiImplicitParam(name = "appCatalogId", required = true, value = "应用目录标识"),
            @ApiImplicitParam(name = "cardId", value = "演示模式的一级目录ID"),
            @ApiImplicitParam(name = "groupName", value = "分组名称"),
            @ApiImplicitParam(name = "layerInfo", value = "图层信息"),
            @ApiImplicitParam(name = "location", value = "位置信息"),
            @ApiImplicitParam(name = "chartUrl", value = "统计面板Url"),
            @ApiImplicitParam(name = "isPublic", value = "是否为公有"),
            @ApiImplicitParam(name = "desc", value = "描述信息"),
            @ApiImplicitParam(name = "extType", value = "扩展类型"),
            @ApiImplicitParam(name = "hotkey", value = "快捷键"),
            @ApiImplicitParam(name = "picture", dataTypeClass = MultipartFile.class, value = "上传图片")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PostMapping(value = "/view/schema")
    public Response addViewSchema(@RequestParam String name,
                                  @RequestParam Short catalogModel,
                                  @RequestParam String appCatalogId,
                                  @RequestParam(required = false) String groupName,
                                  @RequestParam(required = false) String cardId,
                                  @RequestParam(required = false) String layerInfo,
                                  @RequestParam(required = false) String location,
                                  @RequestParam(required = false) String chartUrl,
                                  @RequestParam(required = false) Boolean isPublic,
                                  @RequestParam(required = false) String desc,
                                  @RequestParam(required = false) String extType,
                                  @RequestParam(required = false) String hotkey,
                                  @RequestPart(required = false) MultipartFile picture) {
        // schemaId is left unset, which is what separates this call from the update handler, which
        // sets it on the same DTO type.
        ViewSchemaCreateDTO createDTO = new ViewSchemaCreateDTO();
        createDTO.setName(name);
        createDTO.setGroupName(groupName);
        createDTO.setCatalogModel(catalogModel);
        createDTO.setAppCatalogId(appCatalogId);
        // cardId is optional. The Swagger text ties it to catalogModel 2 (demo mode), but nothing
        // here checks that the two agree.
        createDTO.setCardId(cardId);
        createDTO.setLayerInfo(layerInfo);
        createDTO.setLocation(location);
        createDTO.setChartUrl(chartUrl);
        // picture is null when the multipart request has no "picture" part, because the part is
        // declared not required.
        createDTO.setPicture(picture);
        createDTO.setIsPublic(isPublic);
        createDTO.setDesc(desc);
        createDTO.setExtType(extType);
        createDTO.setHotkey(hotkey);
        // The second argument is fixed at false here. The update handler passes the client's
        // deletePicture value in the same position.
        this.viewSchemaService.addOrUpdateViewSchema(createDTO, false);
        return Response.ok();
    }

    /**
     * schemaId is a required Long here even though the Swagger entry leaves it unmarked, so an
     * update without it fails at binding.
     */
    @ApiOperation(value = "05-更新显示方案")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "schemaId", value = "方案id"),
            @ApiImplicitParam(name = "name", value = "名称"),
            @ApiImplicitParam(name = "catalogModel", required = true, value = "方案类型(1-一般模式，2-演示模式)"),
            @ApiImplicitParam(name = "appCatalogId", required = true, value = "应用目录标识"),
            @ApiImplicitParam(name = "cardId", value = "演示模式的一级目录ID"),
            @ApiImplicitParam(name = "groupName", value = "分组名称"),
            @ApiImplicitParam(name = "layerInfo", value = "图层信息"),
            @ApiImplicitParam(name = "location", value = "位置信息"),
            @ApiImplicitParam(name = "chartUrl", value = "统计面板Url"),
            @ApiImplicitParam(name = "isPublic", value = "是否为公有"),
            @ApiImplicitParam(name = "desc", value = "描述信息"),
            @ApiImplicitParam(name = "extType", value = "扩展类型"),
            @ApiImplicitParam(name = "hotkey", value = "快捷键"),
            @ApiImplicitParam(name = "picture", dataTypeClass = MultipartFile.class, value = "上传图片")
    })
    @UploadFileCheck(supportedSuffixes = {".png", ".jpg", ".svg"})
    @PutMapping(value = "/view/schema")
    public Response updateViewSchema(@RequestParam Long schemaId,
                                     @RequestParam String name,
                                     @RequestParam Short catalogModel,
                                     @RequestParam String appCatalogId,
                                     @RequestParam(required = false) String cardId,
                                     @RequestParam(required = false) String groupName,
                                     @RequestParam(required = false) String layerInfo,
                                     @RequestParam(required = false) String location,
                                     @RequestParam(required = false) String chartUrl,
                                     @RequestParam(required = false) Boolean isPublic,
                                     @RequestParam(required = false) String desc,
                                     @RequestParam(required = false) String extType,
                                     @RequestParam(required = false) String hotkey,
                                     @RequestPart(required = false) MultipartFile picture,
                                     @RequestParam(required = false, defaultValue = "false") Boolean deletePicture) {
        // Copies the same fields as the create handler, plus schemaId. A new field added to the
        // DTO must be mapped in both handlers or it is lost on one path.
        ViewSchemaCreateDTO schemaDTO = new ViewSchemaCreateDTO();
        schemaDTO.setSchemaId(schemaId);
        schemaDTO.setName(name);
        schemaDTO.setGroupName(groupName);
        schemaDTO.setCatalogModel(catalogModel);
        schemaDTO.setAppCatalogId(appCatalogId);
        schemaDTO.setCardId(cardId);
        schemaDTO.setLayerInfo(layerInfo);
        schemaDTO.setLocation(location);
        schemaDTO.setChartUrl(chartUrl);
        // A null picture, meaning no part was uploaded, is forwarded as is. Whether the stored
        // image is kept or dropped depends on the service and on deletePicture.
        schemaDTO.setPicture(picture);
        schemaDTO.setIsPublic(isPublic);
        schemaDTO.setDesc(desc);
        schemaDTO.setExtType(extType);
        schemaDTO.setHotkey(hotkey);
        // deletePicture is false when the client omits it, so an update without that flag sends
        // false, as create does.
        this.viewSchemaService.addOrUpdateViewSchema(schemaDTO, deletePicture);
        return Response.ok();
    }

    @ApiOperation(value = "06-删除显示方案")
    @DeleteMapping(value = "/view/schema/{id}")
    public Response deleteViewSchema(@PathVariable Long id) {
        // The id comes from the URL path segment rather than a query parameter, unlike the detail
        // endpoint's schemaId.
        this.viewSchemaService.deleteViewSchema(id);
        return Response.ok();
    }
    /**
     * operate codes follow the Swagger text: 0 moves to top, 1 to bottom, 2 up one place, 3 down
     * one place.
     */
    @ApiOperation(value = "07-调整顺序")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "方案id"),
            @ApiImplicitParam(name = "operate", value = "操作 0-置顶 1-置底 2-上移 3-下移", allowableValues = "0,1,2,3"),
            @ApiImplicitParam(name = "extType", value = "扩展类型")
    })
    @PostMapping(value = "/view/schema/sort")
    public Response sort(Long id, Integer operate, @RequestParam(required = false) String extType) {
        // No range check on operate happens here, so a value such as 7 reaches the service
        // unchanged, and any validation must happen there.
        this.viewSchemaService.sort(id, operate, extType);
        return Response.ok();
    }
}
