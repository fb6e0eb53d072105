/*
 * Provides the management endpoints for chart scenes under the same /chart/scene prefix as
 * ChartSceneController. It covers the category tree and scene listing, scene CRUD and ordering,
 * the version history, uploaded materials, package import and export, and copying or creating
 * scenes from templates. Each handler passes its parameters to one of three injected services and
 * adds no state of its own. Most results are wrapped in Response. viewMaterial and exportScene
 * return nothing because their services write straight to the HttpServletResponse.
 */
package com.garralin.adf.dms.api.action.charts;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.ChartSceneMaterialDTO;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.entity.ChartSceneVersion;
import com.garralin.adf.dms.charts.service.ChartSceneMaterialService;
import com.garralin.adf.dms.charts.service.ChartScenePackageService;
import com.garralin.adf.dms.charts.service.ChartSceneService;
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

/**
 * 图表场景管理
 **/
@RestController
@RequestMapping("/chart/scene")
@Api(tags = "03-场景管理")
public class ChartSceneManageController {

    /**
     * Handles the tree, CRUD, move, version, copy and template operations.
     */
    @Resource
    private ChartSceneService chartSceneService;
    /**
     * Handles only export and import of scene packages.
     */
    @Resource
    private ChartScenePackageService chartScenePackageService;
    /**
     * Handles upload, viewing and deletion of material files.
     */
    @Resource
    private ChartSceneMaterialService chartSceneMaterialService;

    /**
     * withDataScene defaults to false when omitted; keyword is optional and passed as null.
     */
    @ApiOperation("01-获取图表场景列表树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "withDataScene", value = "是否返回数据图表"),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping({"/tree"})
    public Response<List<ChartSceneDTO>> tree(@RequestParam(defaultValue = "false") Boolean withDataScene, @RequestParam(required = false) String keyword) {
        // Whether data charts are included and how keyword matches are both decided by
        // ChartSceneService.tree.
        return Response.ok(chartSceneService.tree(withDataScene, keyword));
    }

    /**
     * Overloads the name list with the versions handler below; the two are told apart by their
     * mappings, not by their Java signatures.
     */
    @ApiOperation("02-获取分类节点下所有图表场景")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "pid", value = "父分类id"),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping({"/list"})
    public Response<List<ChartSceneDTO>> list(@RequestParam(required = false) String pid, @RequestParam(required = false) String keyword) {
        // A null pid or keyword is passed through unchanged.
        return Response.ok(chartSceneService.listScene(pid, keyword));
    }

    @ApiOperation("03-获取图表场景详情")
    @GetMapping({"/detail"})
    public Response<ChartSceneDTO> getDetail(@RequestParam String id) {
        ChartSceneDTO chartSceneDTO = chartSceneService.getDetail(id);
        // A missing scene becomes an IllegalArgumentException carrying the message.
        Assert.notNull(chartSceneDTO, "图表场景不存在！");
        return Response.ok(chartSceneDTO);
    }

    @ApiOperation("04-保存图表场景")
    @PostMapping("/save")
    public Response<String> saveChart(@RequestBody ChartScene chartScene) {
        return Response.ok(chartSceneService.saveScene(chartScene));
    }

    @ApiOperation("05-删除图表场景")
    @PostMapping("/del")
    public Response deleteStatConfig(@RequestParam String id) {
        chartSceneService.deleteScene(id);
        return Response.ok();
    }

    /**
     * order is the 1-based position of the sibling the scene should follow after the move. For
     * example, order=2 places it right after the second sibling of pid, and order=0 makes it the
     * first child.
     */
    @ApiOperation("06-移动图表场景")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "图表父id", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    })
    @PostMapping("/move")
    public Response moveConfigOrder(@RequestParam String id,
                                    @RequestParam(required = false) String pid,
                                    @RequestParam Integer order) {
        // pid is optional, so the move can stay under the current parent or change parent; which
        // one happens is decided by moveChartScene.
        chartSceneService.moveChartScene(id, pid, order);
        return Response.ok();
    }

    @ApiOperation("07-获取场景历史版本列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "sceneId", value = "场景id")
    })
    @GetMapping({"/versions"})
    public Response<List<ChartSceneVersion>> list(@RequestParam(required = false) String sceneId) {
        return Response.ok(chartSceneService.listChartSceneVersion(sceneId));
    }

    @ApiOperation("08-获取场景历史版本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "versionId", value = "场景版本id")
    })
    @GetMapping({"/version"})
    public Response<ChartSceneVersion> getSceneVersion(@RequestParam(required = false) String versionId) {
        // Returns one stored ChartSceneVersion by its own id, not by scene id.
        return Response.ok(chartSceneService.getChartSceneVersion(versionId));
    }

    // ==================== 场景素材 ====================
    @ApiOperation("09-上传图表场景素材")
    @ApiImplicitParams({
            // ownerType 1 marks a scene and 2 a template; ownerId names the owning object of that
            // type.
            @ApiImplicitParam(name = "ownerType", value = "归属类型，1-场景，2-模板", required = true),
            @ApiImplicitParam(name = "ownerId", value = "归属对象id", required = true),
            @ApiImplicitParam(name = "file", value = "上传文件", required = true, dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {
            ".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp", ".svg",
            ".mp4", ".mov", ".avi", ".wmv", ".mkv", ".webm"
    })
    @PostMapping("/material/upload")
    public Response<ChartSceneMaterialDTO> uploadMaterial(@RequestParam Integer ownerType,
                                                          @RequestParam String ownerId,
                                                          @RequestPart MultipartFile file) {
        // The service's DTO for the stored material is returned in Response.
        return Response.ok(chartSceneMaterialService.upload(ownerType, ownerId, file));
    }

    @ApiOperation("10-访问图表场景素材")
    @GetMapping("/material/{id}/{name}")
    public void viewMaterial(@PathVariable String id,
                             @PathVariable String name,
                             HttpServletRequest request,
                             HttpServletResponse response) {
        chartSceneMaterialService.view(id, name, request, response);
    }

    @ApiOperation("11-删除图表场景关联的所有素材")
    @PostMapping("/material/del/{sceneId}")
    public Response deleteMaterial(@PathVariable String sceneId) {
        chartSceneMaterialService.deleteByOwner(sceneId);
        return Response.ok();
    }

    // ==================== 场景导入导出 ====================
    @ApiOperation("12-导出图表场景")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "场景id", required = true),
            @ApiImplicitParam(name = "exportType", value = "导出格式，package-带素材场景包，json-场景配置")
    })
    @GetMapping("/export")
    public void exportScene(@RequestParam String id,
                            @RequestParam(required = false) String exportType,
                            HttpServletRequest request,
                            HttpServletResponse response) {
        // The file goes straight into the servlet response, so nothing is returned here.
        chartScenePackageService.exportScene(id, exportType, request, response);
    }

    /**
     * Without sceneId a new scene is created, and pid must then be given; with sceneId the
     * existing scene is the target.
     */
    @ApiOperation("13-导入图表场景")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "sceneId", value = "场景id，不传则新建"),
            @ApiImplicitParam(name = "pid", value = "分组id，新建场景时必填"),
            @ApiImplicitParam(name = "name", value = "场景名称"),
            @ApiImplicitParam(name = "file", value = "场景包文件", required = true, dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck(supportedSuffixes = {".gscene", ".json"})
    @PostMapping("/import")
    public Response<String> importScene(@RequestParam(required = false) String sceneId,
                                        @RequestParam(required = false) String pid,
                                        @RequestParam(required = false) String name,
                                        @RequestPart MultipartFile file) {
        // Returns the service's string result in Response.
        return Response.ok(chartScenePackageService.importScene(sceneId, pid, name, file));
    }

    // ==================== 场景复制与模板 ====================
    @ApiOperation("14-复制图表场景")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "源场景id", required = true),
            @ApiImplicitParam(name = "pid", value = "分组id", required = true),
            @ApiImplicitParam(name = "name", value = "新场景名称")
    })
    @PostMapping("/copy")
    public Response<String> copyScene(@RequestParam String id,
                                      @RequestParam String pid,
                                      @RequestParam(required = false) String name) {
        // name is optional; the new scene goes under the required pid, and its string result is
        // returned.
        return Response.ok(chartSceneService.copyScene(id, pid, name));
    }

    @ApiOperation("15-从场景模板创建场景")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "templateId", value = "源场景模板id", required = true),
            @ApiImplicitParam(name = "pid", value = "分组id", required = true),
            @ApiImplicitParam(name = "name", value = "新场景名称，不传则使用模板名称")
    })
    @PostMapping("/createFromTemplate")
    public Response<String> createSceneFromTemplate(@RequestParam String templateId,
                                                     @RequestParam String pid,
                                                     @RequestParam(required = false) String name) {
        // Without name the template's name is used for the new scene, which goes under pid.
        return Response.ok(chartSceneService.createSceneFromTemplate(templateId, pid, name));
    }
}
