/*
 * Serves draw-scheme configuration under /drawScheme: listing, detail, saving groups and schemes,
 * and deleting either one. Each handler forwards to the injected DrawSchemeService and wraps the
 * result in Response.ok. Groups and schemes share the DrawSchemeEditDTO body type, and the
 * endpoint path decides which save method handles it.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.drawscheme.DrawSchemeDTO;
import com.garralin.adf.dms.config.dto.drawscheme.DrawSchemeEditDTO;
import com.garralin.adf.dms.config.service.DrawSchemeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/drawScheme")
@Api(tags = "04.04-标绘方案管理")
public class DrawSchemeController {

    @Resource
    private DrawSchemeService drawSchemeService;

    @ApiOperation("01-获取标绘方案列表")
    @GetMapping("/list")
    public Response<List<DrawSchemeDTO>> list(@RequestParam(required = false, defaultValue = "false") Boolean withDetail) {
        return Response.ok(drawSchemeService.list(withDetail));
    }

    @ApiOperation("02-获取标绘方案详情")
    @GetMapping("/detail")
    public Response<DrawSchemeDTO> getScheme(String id) {
        return Response.ok(drawSchemeService.getDetail(id));
    }

    @ApiOperation("03-保存标绘方案分组")
    @PostMapping("/saveGroup")
    public Response<String> saveGroup(@RequestBody DrawSchemeEditDTO group) {
        return Response.ok(drawSchemeService.saveGroup(group));
    }

    @ApiOperation("04-保存标绘方案")
    @PostMapping("/saveScheme")
    public Response<String> saveScheme(@RequestBody DrawSchemeEditDTO scheme) {
        return Response.ok(drawSchemeService.saveScheme(scheme));
    }

    @ApiOperation(value = "05-删除标绘方案或分组", hidden = true)
    @DeleteMapping("/del")
    public Response delete(String id) {
        drawSchemeService.delete(id);
        return Response.ok();
    }

    @ApiOperation(value = "05-删除标绘方案或分组")
    @PostMapping("/del")
    public Response delete2(String id) {
        drawSchemeService.delete(id);
        return Response.ok();
    }

}
