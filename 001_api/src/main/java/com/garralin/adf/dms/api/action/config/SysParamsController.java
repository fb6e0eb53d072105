/*
 * Exposes REST endpoints under /config/sys/param for system parameters organised into groups. Each
 * handler passes its request values straight to the injected SysParamsService and wraps the result
 * in a Response. The detail lookups turn a null service result into an error Response whose
 * message names the missing key or group. Write handlers return an empty ok Response once the
 * service call returns. Export and import move a group's parameters through the service, with
 * import taking an uploaded .json file.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.sysparam.SysParamDTO;
import com.garralin.adf.dms.config.dto.sysparam.SysParamGroupDTO;
import com.garralin.adf.dms.config.service.SysParamsService;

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
@RequestMapping("/config/sys/param")
@Api(tags = "04.07-配置管理-系统参数")
public class SysParamsController {

    /**
     * Injected by the container; every handler delegates to it, so the controller keeps no state
     * of its own.
     */
    @Resource
    private SysParamsService sysParamsService;
    @ApiOperation("01-获取系统参数列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "keyword", value = "关键词")})
    @GetMapping("/list")
    public Response<List<SysParamGroupDTO>> list(@RequestParam(required = false) String keyword){
        // keyword is optional and may arrive as null; filtering on it is left to listGroupParams,
        // and the list it returns is wrapped as is.
        return Response.ok(sysParamsService.listGroupParams(keyword));
    }

    @ApiOperation("02-获取系统参数详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "groupKey", value = "分组标识"),
            @ApiImplicitParam(name = "key", value = "参数标识", required = true),
    })
    @GetMapping("/detail")
    public Response<SysParamDTO> getDetail(@RequestParam(required = false) String groupKey,
                                           @RequestParam String key) {
        // groupKey may be null or empty while key is required; a null result is the not-found
        // signal handled below.
        SysParamDTO sysParamDTO = sysParamsService.getDetail(groupKey, key);
        if(sysParamDTO != null){
            return Response.ok(sysParamDTO);
        }
        else{
            String msg;
            // The message depends on whether a group was given: key "a" alone yields 系统参数[a]不存在,
            // while group "g" with key "a" yields 系统参数[g]->[a]不存在.
            if(StringUtil.isEmpty(groupKey)){
                msg =String.format("系统参数[%s]不存在",key);
            }
            else {
                msg = String.format("系统参数[%s]->[%s]不存在", groupKey, key);
            }
            return Response.error(msg);
        }
    }

    @ApiOperation("03-获取分组下的所有参数")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "groupKey", value = "分组标识")
    })
    @GetMapping("/group/detail")
    public Response<SysParamGroupDTO> getGroupDetail(@RequestParam(required = false) String groupKey){
        // If groupKey is omitted, null is passed on, and if this lookup then returns null, the
        // message below prints it as [null].
        SysParamGroupDTO sysParamGroupDTO = sysParamsService.getGroupDetail(groupKey);
        if(sysParamGroupDTO!=null){
            return Response.ok(sysParamGroupDTO);
        }
        else{
            return Response.error(String.format("系统参数分组[%s]不存在",groupKey));
        }
    }

    @ApiOperation("04-添加分组")
    @PostMapping("/group")
    public Response<Long> addBaseMapGroup(@RequestBody SysParamGroupDTO groupDTO) {
        // The Long returned by addParamGroup becomes the response body.
        return Response.ok(sysParamsService.addParamGroup(groupDTO));
    }

    @ApiOperation("05-编辑分组")
    @PutMapping("/group")
    public Response updateBaseMapGroup(@RequestBody SysParamGroupDTO groupDTO) {
        // No result is read from the update; the ok response is sent only if the call returns
        // without throwing.
        sysParamsService.updateParamGroup(groupDTO);
        return Response.ok();
    }

    @ApiOperation("06-添加系统参数")
    @PostMapping("")
    public Response<Long> addBaseMapService(@RequestBody SysParamDTO paramDTO) {
        return Response.ok(sysParamsService.addSysParam(paramDTO));
    }

    @ApiOperation("07-修改系统参数")
    @PutMapping("")
    public Response updateBaseMapService(@RequestBody SysParamDTO paramDTO) {
        sysParamsService.updateSysParam(paramDTO);
        return Response.ok();
    }

    @ApiOperation("08-删除分组或系统参数")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
    })
    @DeleteMapping("")
    public Response deleteBaseMap(@RequestParam Long id) {
        // This single-id delete and the batch delete below share the Java name deleteBaseMap as
        // overloads; Spring tells them apart by HTTP method and path, DELETE on the base path
        // versus POST to /batch/delete.
        sysParamsService.deleteSysParam(id);
        return Response.ok();
    }

    @ApiOperation("09-批量删除分组或系统参数")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "ids", value = "多个标识用逗号隔开", required = true),
    })
    @PostMapping("/batch/delete")
    public Response deleteBaseMap(@RequestParam String ids) {
        // ids is passed on as the raw comma-separated string, for example "3,7,9"; splitting and
        // parsing it are left to batchDeleteSysParam.
        sysParamsService.batchDeleteSysParam(ids);
        return Response.ok();
    }



    @ApiOperation("10-导出")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "groupKey", value = "分组标识")
    })
    @GetMapping("/group/export")
    public void exportGroupParam(@RequestParam(required = false) String groupKey){
        // The handler returns void and takes no response object, so whatever the client receives
        // is left to the service call.
        sysParamsService.exportGroupParam(groupKey);
    }

    @ApiOperation("11-导入")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "json文件", required = true, dataTypeClass = MultipartFile.class),
    })
    @UploadFileCheck(supportedSuffixes = {".json"})
    @PostMapping("/group/import/json")
    public Response<Boolean> importScheme(@RequestPart MultipartFile file){
        // The @UploadFileCheck annotation above declares .json as the only supported suffix for
        // this upload; the Boolean from importGroupParam becomes the body.
        return Response.ok(sysParamsService.importGroupParam(file));
    }

}
