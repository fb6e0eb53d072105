/*
 * Serves endpoints under /config/color/manage for color schemes and for the color items that
 * belong to a scheme. Scheme calls go to ColorSchemeService and item calls to ColorItemService.
 * The save-or-update handlers bind entity fields from request parameters, not from a JSON body.
 * The item list needs a scheme id or a scheme name and prefers the id. A whole scheme can also be
 * exported, or imported from an uploaded JSON file.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.entity.CmColorItem;
import com.garralin.adf.dms.config.entity.CmColorScheme;
import com.garralin.adf.dms.config.service.ColorItemService;
import com.garralin.adf.dms.config.service.ColorSchemeService;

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

@RestController
@RequestMapping(value = "/config/color/manage")
@Api(tags = "04.09-配置管理-颜色配置")
public class ColorManageController {
    /**
     * Handles color items inside a scheme.
     */
    @Resource
    private ColorItemService colorItemService;
    /**
     * Handles schemes, including export and import.
     */
    @Resource
    private ColorSchemeService colorSchemeService;

    @ApiOperation("01-颜色方案-保存或更新")
    @PostMapping(value = "/scheme")
    public Response<String> schemeSaveOrUpdate(CmColorScheme colorScheme){
        return Response.ok(this.colorSchemeService.saveOrUpdateInfo(colorScheme));
    }

    @ApiOperation("02-颜色方案-查询列表")
    @GetMapping(value = "/scheme/list")
    public Response<List<CmColorScheme>> schemeList(){
        return Response.ok(this.colorSchemeService.queryList());
    }


    @ApiOperation("03-颜色方案-删除方案")
    @PostMapping(value = "/scheme/delete")
    public Response<Boolean> schemeDelete(@RequestParam String id){
        // The Boolean in the response is the value returned by the service's delete.
        return Response.ok(this.colorSchemeService.deleteById(id));
    }


    @ApiOperation("04-颜色配置-保存或更新")
    @PostMapping(value = "/item")
    public Response<String> itemSaveOrUpdate(CmColorItem colorItem){
        return Response.ok(this.colorItemService.saveOrUpdateInfo(colorItem));
    }

    @ApiOperation("05-颜色配置-根据方案查询列表")
    @GetMapping(value = "/item/list")
    public Response<List<CmColorItem>> itemList(@RequestParam(required = false) String schemeId,
                                                @RequestParam(required = false) String schemeName,
                                                @RequestParam(required = false) String keyword){
        // Rejects a request in which both identifiers are missing or blank. For example, schemeId
        // set to a space with no schemeName throws IllegalArgumentException before any query runs.
        if(StringUtil.isEmptyOrWhiteSpace(schemeId) && StringUtil.isEmptyOrWhiteSpace(schemeName)) {
            throw new IllegalArgumentException("参数不正确");
        }
        // When schemeId passes the isNotEmpty check it takes precedence, and schemeName is ignored
        // even if present. keyword is forwarded in both branches and may be null.
        if(StringUtil.isNotEmpty(schemeId)) {
            return Response.ok(this.colorItemService.queryByScheme(schemeId, keyword));
        }
        return Response.ok(this.colorItemService.queryBySchemeName(schemeName, keyword));
    }


    @ApiOperation("06-颜色配置-删除颜色")
    @PostMapping(value = "/item/delete")
    public Response<Boolean> itemDelete(@RequestParam("ids") String ids){
        return Response.ok(this.colorItemService.deleteByIds(ids));
    }


    @ApiOperation("07-颜色配置-导出")
    @GetMapping("/scheme/export")
    public void exportScheme(@RequestParam("schemeId") String schemeId) {
        this.colorSchemeService.exportScheme(schemeId);
    }

    @ApiOperation("08-颜色配置-导入")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "schemeId", value = "方案标识"),
            @ApiImplicitParam(name = "file", value = "json文件", required = true, dataTypeClass = MultipartFile.class),
    })
    @UploadFileCheck(supportedSuffixes = ".json")
    @PostMapping(value = "/scheme/import/json")
    public Response<Boolean>  importScheme( @RequestPart MultipartFile file,
                                           @RequestParam(required = false) String schemeId) {
        return Response.ok(this.colorSchemeService.importScheme(file,schemeId));
    }

}
