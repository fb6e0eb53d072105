/*
 * Serves the HTTP endpoints under /attachment that upload, list, delete, preview and download
 * files tied to an owning record, which is identified by a relatedType/relatedId pair. Each
 * handler forwards its parameters to the one injected AttachmentService. Handlers that return data
 * wrap the service result in Response.ok. The preview and download handlers return void and pass
 * the servlet request and response on, so Spring treats the response as already handled and the
 * service call produces the body.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.attachment.AttachmentDTO;
import com.garralin.adf.dms.config.service.AttachmentService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/attachment")
@Api(tags = "04.03-附件管理")
public class AttachmentController {


    @Resource
    private AttachmentService attachmentService;

    @ApiOperation("01-上传附件")
    @PostMapping("/upload")
    @UploadFileCheck
    @ApiImplicitParams({
            // The relatedType/relatedId pair is the key that ties an attachment to its owner, for
            // example type draw with a plotting-plan id. Neither value is marked required.
            @ApiImplicitParam(name = "relatedType", value = "附件关联类型（比如标绘方案的附件：draw）"),
            @ApiImplicitParam(name = "relatedId", value = "附件关联id（比如标绘方案id）"),
            @ApiImplicitParam(name = "files", value = "上传的文件数组",required = true, allowMultiple = true,dataTypeClass = MultipartFile.class),
    })
    public Response<List<AttachmentDTO>> uploadAttachment(String relatedType, String relatedId,
                                                 @RequestPart MultipartFile[] files,
                                                 HttpServletRequest request, HttpServletResponse response) {
        // The result is the list of DTOs the service returns for the uploaded files, wrapped as a
        // success response.
        return Response.ok(this.attachmentService.upload(relatedType, relatedId, files));

    }

    @ApiOperation("02-附件列表")
    @GetMapping("/list")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "relatedType", value = "附件关联类型（比如标绘方案的附件：draw）"),
            @ApiImplicitParam(name = "relatedId", value = "附件关联id（比如标绘方案id）"),
    })
    public Response<List<AttachmentDTO>> listAttachment(String relatedType, String relatedId,
                                                   HttpServletRequest request, HttpServletResponse response) {
        // Filters by the same relatedType/relatedId pair that upload takes. Either value may be
        // null when the caller omits it.
        return Response.ok(this.attachmentService.list(relatedType,relatedId));
    }

    @ApiOperation("02-附件列表")
    @GetMapping("/list/ids")
    @ApiImplicitParams({
            // ids is one comma-separated string, for example a1,b2,c3, and is handed to the
            // service without being split here.
            @ApiImplicitParam(name = "ids", value = "附件id，多个逗号分隔"),
    })
    public Response<List<AttachmentDTO>> getAttachments(String ids) {
        return Response.ok(this.attachmentService.getAttachments(ids));
    }

    @ApiOperation("03-删除附件")
    @PostMapping("/del")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "附件id"),
    })
    public Response deleteAttachment(String id) {
        this.attachmentService.delete(id);
        return Response.ok();
    }

    @ApiOperation("04-批量删除附件")
    @PostMapping("/batchDel")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "relatedType", value = "附件关联类型（比如标绘方案的附件：draw）"),
            @ApiImplicitParam(name = "relatedId", value = "附件关联id（比如标绘方案id）"),
    })
    public Response deleteAttachment(String relatedType, String relatedId) {
        // Removes by owner pair rather than by id, so one call can affect every attachment under
        // that owner.
        this.attachmentService.delete(relatedType,relatedId);
        return Response.ok();
    }


    @ApiOperation("05-预览附件")
    @GetMapping("/view/{relatedType}/{relatedId}/{fileName}")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "relatedType", value = "附件关联类型（比如标绘方案的附件：draw）"),
            @ApiImplicitParam(name = "relatedId", value = "附件关联id（比如标绘方案id）"),
            @ApiImplicitParam(name = "fileName", value = "文件名"),
    })
    public void viewAttachment(@PathVariable String relatedType, @PathVariable String relatedId,
                               @PathVariable String fileName, HttpServletRequest request, HttpServletResponse response) {
        this.attachmentService.view(relatedType,relatedId,fileName,request,response);
    }

    @ApiOperation("05-下载附件")
    @GetMapping("/download")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "附件id"),
    })
    public void download(String id, HttpServletRequest request, HttpServletResponse response) {
        this.attachmentService.download(id, request,response);
    }
}
