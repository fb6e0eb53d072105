/*
 * Exposes HTTP endpoints under /config/geotemplate for listing, reading, saving, deleting and
 * exporting spatial data templates and their dataset layers. Each handler hands its request
 * parameters or JSON body to the injected GeoTemplateService unchanged, then wraps any result in
 * Response.ok. The controller keeps no state of its own besides that service reference, and it
 * imposes no order on the calls.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDatasetDTO;
import com.garralin.adf.dms.config.service.GeoTemplateService;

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

@Api(tags = "04.14-配置管理-空间数据模板")
@RestController
@RequestMapping("/config/geotemplate")
public class GeoTemplateController {

    /**
     * Spring fills this in at startup, and every handler delegates to it.
     */
    @Resource
    private GeoTemplateService geoTemplateService;

    @ApiOperation("01-获取数据模板列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键词"),
    })
    @GetMapping("/list")
    public Response<List<GeoTemplateDTO>> list(@RequestParam(required = false) String keyword, @RequestParam(required = false) String category) {
        return Response.ok(geoTemplateService.listTemplate(keyword, category));
    }

    @ApiOperation("02-获取数据模板")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "模板id"),
            @ApiImplicitParam(name = "code", value = "模板编码（如果id为空则根据编码获取）"),
    })
    @GetMapping("/detail")
    public Response<GeoTemplateDTO> getTemplate(@RequestParam(required = false) String id, @RequestParam(required = false) String code) {
        return Response.ok(geoTemplateService.getGeoTemplate(id, code));
    }

    @ApiOperation("03-保存数据模板")
    @PostMapping("/save")
    public Response<String> saveTemplate(@RequestBody GeoTemplateDTO template) {
        return Response.ok(geoTemplateService.saveGeoTemplate(template));
    }

    @ApiOperation("04-删除数据模板")
    @PostMapping("/del")
    public Response deleteTemplate(String id) {
        geoTemplateService.deleteGeoTemplate(id);
        return Response.ok();
    }

    @ApiOperation("05-保存数据集图层")
    @PostMapping("/savedataset")
    public Response saveDataset(@RequestBody GeoTemplateDatasetDTO templateDataset) {
        geoTemplateService.saveDataset(templateDataset);
        return Response.ok();
    }

    @ApiOperation("06-删除数据集图层")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "templateId", value = "模板id"),
            @ApiImplicitParam(name = "datasetName", value = "数据集图层名称")
    })
    @PostMapping("/deldataset")
    public Response deleteDataset(String templateId, String datasetName) {
        geoTemplateService.deleteDataset(templateId, datasetName);
        return Response.ok();
    }

    @ApiOperation("07-导出数据模板")
    @GetMapping("/export")
    public void exportGeoTemplate(String id) {
        geoTemplateService.exportGeoTemplate(id);
    }
}
