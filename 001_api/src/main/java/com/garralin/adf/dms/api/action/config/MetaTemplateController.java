/*
 * Maps metadata-template management onto REST calls under /config/meta/template. These cover
 * template create, read, update and delete, a field tree with groups, single and batch field
 * edits, field reordering, and reading template values from a spreadsheet path. Every handler
 * forwards its input directly to MetaTemplateService and wraps the result in Response.ok. Template
 * add, update and batch delete share the base path and differ only by HTTP method (POST, PUT,
 * DELETE).
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateCreateDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateEditDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateFieldGroupEditDTO;
import com.garralin.adf.dms.config.service.MetaTemplateService;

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

@Api(tags = "04.13-配置管理-元数据模板")
@RestController
@RequestMapping("/config/meta/template")
public class MetaTemplateController {

    @Resource
    private MetaTemplateService metaTemplateService;

    @ApiOperation("01-获取元数据模板列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键词"),
    })
    @GetMapping("/list")
    public Response<List<MetaTemplateDTO>> list(@RequestParam(required = false) String keyword, @RequestParam(required = false) String category) {
        return Response.ok(metaTemplateService.list(keyword, category));
    }


    @ApiOperation("02-获取元数据模板详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "元数据模板标识"),
    })
    @GetMapping("/detail")
    public Response<MetaTemplateDTO> getMetaTemplateDetail( @RequestParam Long id,@RequestParam(required = false, defaultValue = "true") Boolean withFields) {
        return Response.ok(metaTemplateService.getMetaTemplateDetail(id, withFields));
    }

    @ApiOperation("03-添加元数据模板")
    @PostMapping
    public Response<Long> addMetaTemplate(@RequestBody MetaTemplateCreateDTO createDTO) {
        return Response.ok(metaTemplateService.addMetaTemplate(createDTO));
    }

    @ApiOperation("04-修改元数据模板")
    @PutMapping
    public Response updateMetaTemplate(@RequestBody MetaTemplateEditDTO editDTO) {
        metaTemplateService.updateMetaTemplate(editDTO);
        return Response.ok();
    }


    @ApiOperation("05-批量删除元数据模板")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "ids", value = "元数据模板标识，多个用逗号隔开"),
    })
    @DeleteMapping
    public Response deleteMetaTemplate(@RequestParam String ids) {
        metaTemplateService.deleteMetaTemplate(ids);
        return Response.ok();
    }


    @ApiOperation("06-获取模板字段树状结构")
    @GetMapping(value = "/field/tree")
    public Response editMetaTemplateField(Long templateId) {
        return Response.ok(metaTemplateService.getMetaMetaTemplateFieldTree(templateId));
    }

    @ApiOperation("07-保存模板字段分组")
    @PostMapping(value = "/field/group")
    public Response<Long> addMetaTemplateField(@RequestBody MetaTemplateFieldGroupEditDTO group) {
        return Response.ok(metaTemplateService.saveMetaTemplateFieldGroup(group));
    }


    @ApiOperation("08-添加模板字段")
    @PostMapping(value = "/field/add")
    public Response<Long> addMetaTemplateField(@RequestBody MetaTemplateFieldDTO field) {
        return Response.ok(metaTemplateService.addMetaTemplateField(field));
    }

    @ApiOperation("09-批量添加模板字段")
    @PostMapping(value = "/field/batch")
    public Response batchAddMetaTemplateField(@RequestBody List<MetaTemplateFieldDTO> fields) {
        metaTemplateService.batchAddMetaTemplateField(fields);
        return Response.ok();
    }


    @ApiOperation("10-修改模板字段")
    @PostMapping(value = "/field/edit")
    public Response editMetaTemplateField(@RequestBody MetaTemplateFieldDTO field) {
        metaTemplateService.editMetaTemplateField(field);
        return Response.ok();
    }

    @ApiOperation("11-删除模板字段")
    @PostMapping(value = "/field/del")
    public Response deleteMetaTemplateField(String id) {
        metaTemplateService.deleteMetaTemplateField(id);
        return Response.ok();
    }


    @ApiOperation("12-调整模板字段顺序")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "字段id", required = true),
            @ApiImplicitParam(name = "groupId", value = "移动后的分组id", required = false),
            @ApiImplicitParam(name = "frontId", value = "同级的前面的id", required = false),
    })
    @PostMapping(value = "/field/move")
    public Response moveMetaTemplateField(Long id, @RequestParam(required = false) Long groupId, @RequestParam(required = false) Long frontId) {
        metaTemplateService.moveMetaTemplateField(id, groupId, frontId);
        return Response.ok();
    }


    @ApiOperation("13-从文件读取元数据模板(xls、xlsx)")
    @GetMapping(value = "/read")
    public Response<List<MetaDataValueDTO>> readMetaData(@RequestParam String path) {
        return Response.ok(metaTemplateService.readMetaData(path));
    }
}
