/*
 * Exposes metadata maintenance as REST endpoints under /metadata, each delegating to the injected
 * MetaDataService and wrapping the result in Response. Details can be looked up either by metadata
 * id at /mdetail or by a related type and id at /detail. Create, update and delete share the base
 * path and are told apart only by HTTP method (POST, PUT, DELETE). Attachments are managed per
 * metadata value id through two POST endpoints.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.meta.MetaDataDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaDataCreateDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaDataEditDTO;
import com.garralin.adf.dms.config.service.MetaDataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description：元数据管理
 */
@RestController
@RequestMapping("/metadata")
@Api(tags = "05-元数据维护")
public class MetaDataController {
    /**
     * Sole dependency; the controller holds no other state.
     */
    @Resource
    private MetaDataService metaDataService;

    @ApiOperation("01-获取元数据详情")
    @ApiImplicitParams(
            {@ApiImplicitParam(name = "metaId", value = "元数据id"),
                    @ApiImplicitParam(name = "translateFieldValue", value = "是否翻译字段值")
            })
    @GetMapping("/mdetail")
    public Response<MetaDataDTO> getMetaDataDetail(@RequestParam Long metaId,
                                                   @RequestParam(required = false, defaultValue = "false") Boolean translateFieldValue) {
        // metaId is required, so a request without it fails binding; translateFieldValue defaults
        // to false when omitted.
        return Response.ok(metaDataService.getMetaDataDetail(metaId, translateFieldValue));
    }

    @ApiOperation("02-获取关联元数据详情")
    @ApiImplicitParams(
            {@ApiImplicitParam(name = "relatedType", value = "关联类型，0-资源目录"),
                    @ApiImplicitParam(name = "relatedId", value = "关联ID"),
                    @ApiImplicitParam(name = "translateFieldValue", value = "是否翻译字段值")
            })
    @GetMapping("/detail")
    public Response<MetaDataDTO> getMetaDataDetail(@RequestParam Integer relatedType, @RequestParam String relatedId,
                                                   @RequestParam(required = false, defaultValue = "false") Boolean translateFieldValue) {
        // Overloads the method above; Spring routes by path, not by the Java signature, and both
        // relatedType and relatedId are required here.
        return Response.ok(metaDataService.getMetaDataDetail(relatedType, relatedId, translateFieldValue));
    }

    @ApiOperation("03-添加元数据")
    @PostMapping("")
    public Response<Long> addMetaData(@RequestBody MetaDataCreateDTO createDTO) {
        // The service's Long result is returned as the response data.
        return Response.ok(metaDataService.addMetaData(createDTO));
    }

    @ApiOperation("04-修改元数据")
    @PutMapping("")
    public Response updateMetaData(@RequestBody MetaDataEditDTO editDTO) {
        // The whole edit payload comes from the JSON body; nothing is returned beyond the success
        // wrapper.
        metaDataService.updateMetaData(editDTO);
        return Response.ok();
    }

    @ApiOperation("05-删除元数据")
    @DeleteMapping("")
    public Response deleteMetaData(@RequestParam Long id) {
        // The id is taken from a required query parameter, not from the request body.
        metaDataService.deleteMetaData(id);
        return Response.ok();
    }

    @ApiOperation("06-上传元数据附件")
    @ApiImplicitParams(
            {@ApiImplicitParam(name = "metaValueId", value = "元数据值id", required = true),
                    @ApiImplicitParam(name = "files", value = "附件文件", dataTypeClass = MultipartFile.class)
            })
    @PostMapping("/attachment")
    public Response saveMetaFieldAttachment(String metaValueId, MultipartFile[] files) {
        // files is bound from the multipart request without @RequestPart, and both values go to
        // the service unchanged.
        metaDataService.saveMetaFieldAttachment(metaValueId, files);
        return Response.ok();
    }

    @ApiOperation("07-删除元数据附件")
    @ApiImplicitParams(
            {@ApiImplicitParam(name = "metaValueId", value = "元数据值id", required = true),
                    @ApiImplicitParam(name = "attachmentIds", value = "附件id", required = true)
            })
    @PostMapping("/attachment/del")
    public Response deleteMetaFieldAttachment(String metaValueId, String attachmentIds) {
        // attachmentIds is passed on as one string without splitting, so any list parsing happens
        // in the service.
        metaDataService.deleteMetaFieldAttachment(metaValueId, attachmentIds);
        return Response.ok();
    }
}
