/*
 * Exposes HTTP endpoints under /chart/scene/template for managing scene templates, each handler
 * forwarding its request parameters to one of two injected services. Listing, detail, raw
 * configuration, save, delete, copy and creating from a scene go through
 * ChartSceneTemplateService, while export and import go through ChartScenePackageService. The
 * controller keeps no state of its own between calls, and every result except the raw
 * configuration and the export is wrapped in Response.ok.
 */
package com.garralin.adf.dms.api.action.charts;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;
import com.garralin.adf.dms.charts.service.ChartScenePackageService;
import com.garralin.adf.dms.charts.service.ChartSceneTemplateService;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/chart/scene/template")
@Api(tags = "04-场景模板")
public class ChartSceneTemplateController {

    /**
     * Injected by the container; handles everything except file export and import.
     */
    @Resource
    private ChartSceneTemplateService chartSceneTemplateService;
    /**
     * Injected by the container; handles only the export and import endpoints, which deal with
     * packaged files.
     */
    @Resource
    private ChartScenePackageService chartScenePackageService;

    @ApiOperation("00-场景模板配置信息")
    @GetMapping("/{id}")
    public String getTemplateConfig(@PathVariable String id) {
        // The service's string is returned as is, not wrapped in Response like the other
        // endpoints, so callers get the bare configuration text.
        return chartSceneTemplateService.getTemplateConfig(id);
    }

    @ApiOperation("01-获取场景模板列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/list")
    public Response<List<ChartSceneTemplate>> list(@RequestParam(required = false) String keyword) {
        // keyword is optional, so null is forwarded when the parameter is missing and the service
        // decides what an absent filter means.
        return Response.ok(chartSceneTemplateService.listTemplate(keyword));
    }

    @ApiOperation("02-获取场景模板详情")
    @GetMapping("/detail")
    public Response<ChartSceneTemplate> getDetail(@RequestParam String id) {
        ChartSceneTemplate template = chartSceneTemplateService.getTemplateDetail(id);
        // A missing template makes Assert.notNull throw IllegalArgumentException with this
        // message, so the caller never gets an ok response with a null body.
        Assert.notNull(template, "场景模板不存在！");
        return Response.ok(template);
    }

    @ApiOperation("03-保存场景模板")
    @PostMapping("/save")
    public Response<String> save(@RequestBody ChartSceneTemplate template) {
        // The whole template is bound from the JSON body, and the service's string result becomes
        // the response payload.
        return Response.ok(chartSceneTemplateService.saveTemplate(template));
    }

    @ApiOperation("04-删除场景模板")
    @PostMapping("/del")
    public Response delete(@RequestParam String id) {
        // Nothing comes back from the service, so success is reported as an empty ok response.
        chartSceneTemplateService.deleteTemplate(id);
        return Response.ok();
    }

    @ApiOperation("05-导出场景模板")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "场景模板id", required = true),
            @ApiImplicitParam(name = "exportType", value = "导出格式，package-带素材场景包，json-场景配置")
    })
    @GetMapping("/export")
    public void exportTemplate(@RequestParam String id, @RequestParam(required = false) String exportType,
                               HttpServletRequest request, HttpServletResponse response) {
        // The method returns void because the service gets the raw request and response and writes
        // the download itself; exportType is null when omitted.
        chartScenePackageService.exportTemplate(id, exportType, request, response);
    }

    @ApiOperation("06-导入场景模板")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "templateId", value = "场景模板id，不传则新建"),
            @ApiImplicitParam(name = "name", value = "场景模板名称"),
            @ApiImplicitParam(name = "file", value = "场景模板包文件", required = true, dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {".gscene", ".json"})
    @PostMapping("/import")
    public Response<String> importTemplate(@RequestParam(required = false) String templateId, @RequestParam(required = false) String name, @RequestPart MultipartFile file) {
        // templateId and name may both be null and are forwarded unchanged with the uploaded part;
        // the annotation above lists .gscene and .json as the accepted suffixes.
        return Response.ok(chartScenePackageService.importTemplate(templateId, name, file));
    }

    @ApiOperation("07-复制场景模板")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "源场景模板id", required = true),
            @ApiImplicitParam(name = "name", value = "新场景模板名称")
    })
    @PostMapping("/copy")
    public Response<String> copyTemplate(@RequestParam String id, @RequestParam(required = false) String name) {
        // name is optional, so null reaches the service when no new name is given.
        return Response.ok(chartSceneTemplateService.copyTemplate(id, name));
    }

    @ApiOperation("08-从场景创建模板")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "sceneId", value = "源场景id", required = true),
            @ApiImplicitParam(name = "sceneConfig", value = "场景配置JSON，由外部指定", required = true),
            @ApiImplicitParam(name = "name", value = "新模板名称，不传则使用场景名称")
    })
    @PostMapping("/createFromScene")
    public Response<String> createTemplateFromScene(@RequestParam String sceneId, @RequestParam String sceneConfig, @RequestParam(required = false) String name) {
        // The scene configuration is taken from the sceneConfig parameter as sent and is not
        // loaded here by sceneId.
        return Response.ok(chartSceneTemplateService.createTemplateFromScene(sceneId, sceneConfig, name));
    }
}
