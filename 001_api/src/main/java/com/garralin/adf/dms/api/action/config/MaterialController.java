/*
 * Exposes material management as REST endpoints under /material, each handing its request
 * parameters to the injected MaterialService and wrapping what comes back in Response or
 * ResponsePage. The controller keeps no state besides that service reference, so calls to it need
 * no set order. Endpoints that produce file content (view, download, export) return void and let
 * the service write to the servlet response. Comma-separated id lists for delete and move are
 * split into arrays here, while download passes its id string on unparsed.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.config.dto.material.MaterialDTO;
import com.garralin.adf.dms.config.dto.material.MaterialGroupDTO;
import com.garralin.adf.dms.config.service.MaterialService;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description：素材管理
 */
@RestController
@RequestMapping("/material")
@Api(tags = "04.01-素材管理")
public class MaterialController
{

    /**
     * Injected by the container; every handler delegates its work to this single service instance.
     */
    @Resource
    private MaterialService materialService;


    @ApiOperation("01-获取素材分类列表")
    @GetMapping("/types")
    public Response<List<MaterialGroupDTO>> listTypes()
    {
        return Response.ok(materialService.listTypes());
    }

    @ApiOperation("02-获取分组列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "typeId", value = "素材类型Id"),
                        @ApiImplicitParam(name = "withChildren", value = "是否返回分组下素材"),
                        @ApiImplicitParam(name = "childrenCount", value = "分组下素材数量")
                        })
    @GetMapping("/groups")
    public Response<List<MaterialGroupDTO>> listGroups(String typeId,
                                                           @RequestParam(required = false, defaultValue = "false") Boolean withChildren,
                                                           @RequestParam(required = false, defaultValue = "10")Integer childrenCount)
    {
        // When the query omits them, withChildren becomes false and childrenCount becomes 10
        // before reaching the service; typeId is passed through even if absent, as null.
        return Response.ok(materialService.listGroups(typeId, withChildren, childrenCount));
    }

    @ApiOperation("03-获取素材列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "groupId", value = "分组Id"),
                        @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
                        @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query")
                        })
    @GetMapping("/list")
    public ResponsePage<MaterialDTO> listMaterials(String groupId, @RequestParam(required = false) String keyword,
                                          @RequestParam(required = false, defaultValue = "0")Integer pageIndex,
                                          @RequestParam(required = false, defaultValue = "10")Integer rows)
    {
        // Missing paging parameters default to pageIndex 0 and rows 10, and an absent keyword
        // arrives as null; ResponsePage.ok wraps the service's paged result rather than
        // Response.ok.
        return ResponsePage.ok(materialService.listMaterials(groupId, keyword, pageIndex, rows));
    }

    @ApiOperation("04-保存分组")
    @PostMapping("/saveGroup")
    public Response<String> saveGroup(@RequestBody MaterialGroupDTO group)
    {
       // The group arrives as a JSON body, and the String the service returns is sent back as the
       // response data.
       return Response.ok(materialService.saveGroup(group));
    }

    @ApiOperation("05-删除分组")
    @PostMapping("/delGroup")
    public Response delGroup(String id)
    {
        // The service returns nothing, so the reply carries no data, only the success wrapper.
        materialService.deleteGroup(id);
        return Response.ok();
    }

    @ApiOperation("06-素材上传")
    @UploadFileCheck
    @ApiImplicitParams({@ApiImplicitParam(name = "groupId", value = "分组id"),
            @ApiImplicitParam(name = "files", value = "上传的素材文件数组", required = true, allowMultiple = true, dataTypeClass = MultipartFile.class)})
    @PostMapping("/upload")
    public Response<List<String>> uploadMaterial(String groupId, @RequestPart MultipartFile []files)
    {
        // The files array comes from a required multipart part; the service returns one String per
        // entry in its list, which is returned as is.
        return Response.ok(materialService.uploadMaterial(groupId, files));
    }

    @ApiOperation("07-素材重命名")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "素材Id"),
                        @ApiImplicitParam(name = "name", value = "新名称")
            })
    @PostMapping("/rename")
    public Response renameMaterial(String id, String name)
    {
        // Both id and name are plain request parameters and reach the service unchecked here.
        materialService.renameMaterial(id, name);
        return Response.ok();
    }

    @ApiOperation("08-删除素材")
    @PostMapping("/del")
    public Response delete(String ids)
    {
        // ids is a comma-separated string, so "a,b" becomes ["a","b"]; String.split drops trailing
        // empty pieces, so "a,b," also yields two, while "a,,b" keeps an empty middle entry. A
        // request without ids reaches split with null and throws NullPointerException before the
        // service runs.
        materialService.deleteMaterial(ids.split(","));
        return Response.ok();
    }

    @ApiOperation("09-移动素材分组")
    @PostMapping("/move")
    public Response move2Group(String ids, String newGroupId)
    {
        // Same comma splitting as delete, so the service receives an id array plus the target
        // group id unchanged.
        materialService.move2Group(ids.split(","), newGroupId);
        return Response.ok();
    }

    @ApiOperation("10-素材详情")
    @GetMapping("/detail")
    public Response<MaterialDTO> getDetail(String id)
    {
        return Response.ok(materialService.getMaterialDetail(id));
    }

    @ApiOperation("11-素材内容")
    @ApiImplicitParams({@ApiImplicitParam(name = "groupId", value = "分组id"),
            @ApiImplicitParam(name = "sourceName", value = "素材源名称")})
    @GetMapping("/{groupId}/{sourceName}")
    public void getMaterialContent(@PathVariable String groupId, @PathVariable String sourceName,
                                   HttpServletRequest request, HttpServletResponse response)
    {
        // Both values come from the URL path; nothing is returned because the service writes the
        // material content straight into the servlet response.
        materialService.viewMaterial(groupId, sourceName, request, response);
    }

    @ApiOperation("12-下载素材")
    @ApiImplicitParams({@ApiImplicitParam(name = "groupId", value = "分组id", paramType = "query"),
            @ApiImplicitParam(name = "ids", value = "待下载素材id，多个逗号分隔", paramType = "query")
            })
    @GetMapping("/download")
    public void download(String groupId, String ids, HttpServletRequest request, HttpServletResponse response)
    {
        // Unlike delete and move, ids is handed over as the raw comma-separated string, leaving
        // parsing to the service.
        materialService.download(groupId, ids, request, response);
    }

    @ApiOperation("13-导出分组")
    @ApiImplicitParams({@ApiImplicitParam(name = "groupId", value = "分组id", paramType = "query", required = true)
    })
    @GetMapping("/export")
    public void export(@RequestParam String groupId, HttpServletRequest request, HttpServletResponse response)
    {
        // groupId is a required request parameter, so Spring rejects a request without it before
        // this method runs.
        materialService.exportGroup(groupId, request, response);
    }

    @ApiOperation("14-导入分组")
    @ApiImplicitParams({@ApiImplicitParam(name = "typeId", value = "分类id"),
            @ApiImplicitParam(name = "importStrategy", value = "导入时重复处理策略", allowableValues = "com.garralin.adf.dms.config.dto.material.MaterialImportStrategy"),
            @ApiImplicitParam(name = "file", value = "素材文件包", required = true, dataTypeClass = MultipartFile.class)})
    @UploadFileCheck(supportedSuffixes = {".gmt"})
    @PostMapping("/import")
    public Response<String> importGroup(String typeId, Integer importStrategy, @RequestPart MultipartFile file)
    {
        // The upload check here is limited to the ".gmt" suffix; importStrategy may be null when
        // omitted, and the service's String result is returned.
        return Response.ok(materialService.importGroup(typeId, importStrategy, file));
    }
}
