/*
 * Exposes read endpoints for application catalogs and their node trees under /appcatalog, plus one
 * write endpoint that marks a catalog as default or not. Calls at the catalog level go to the
 * catalog service, and calls on nodes and trees go to the node service. Each endpoint passes its
 * request parameters straight through and wraps the result in an ok Response. Optional Boolean
 * flags fall back to false when omitted, so the services receive a value for them.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/appcatalog")
@Api(tags = "03-应用目录")
public class AppCatalogController {

    @Resource
    private AppCatalogService appCatalogService;
    @Resource
    private AppCatalogNodeService appCatalogNodeService;

    @ApiOperation(value = "01-获取应用目录列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字"),
            @ApiImplicitParam(name = "needResCatalog", value = "是否获取资源目录", example = "false")
    })
    @GetMapping("/list")
    public Response<List<AppCatalogDTO>> getAppCatalogList(@RequestParam(required = false) String keyword,
                                                           @RequestParam(required = false, defaultValue = "false") Boolean needResCatalog) {
        // needResCatalog becomes false when it is absent or empty, and keyword is passed as null
        // when it is absent.
        return Response.ok(appCatalogService.getAppCatalogList(keyword, needResCatalog));
    }

    @ApiOperation(value = "02-获取应用目录详情")
    @GetMapping("/detail")
    public Response<AppCatalogDTO> getCatalogDetail(@RequestParam(required = false) String id,
                                                    @RequestParam(required = false) String name){
        // At least one of id and name must carry text that is not whitespace; if both are missing
        // or blank, an IllegalArgumentException is thrown before any service call.
        if (StringUtil.isEmptyOrWhiteSpace(id) && StringUtil.isEmptyOrWhiteSpace(name)) {
            throw new IllegalArgumentException("参数不正确");
        }
        // id wins when both are given: with id "a1" and name "x", only the lookup by id runs and
        // name is ignored; the lookups by id and by name go to different service methods.
        if (!StringUtil.isEmptyOrWhiteSpace(id)) {
            return Response.ok(appCatalogService.getAppCatalogDetail(id));
        } else {
            return Response.ok(appCatalogService.getAppCatalog(name));
        }
    }

    @ApiOperation(value = "03-获取应用目录树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "rootId", value = "根节点标识"),
            @ApiImplicitParam(name = "keyword", value = "关键字"),
            @ApiImplicitParam(name = "datasetTypes", value = "数据集类型（多个用逗号隔开）"),
            @ApiImplicitParam(name = "onlyLayerNode", value = "仅查找图层节点", defaultValue = "false"),
            @ApiImplicitParam(name = "showCompositeChild", value = "树结构上是否渲染组合节点的子节点", defaultValue = "false"),
            @ApiImplicitParam(name = "withLevelOnePic", value = "是否获取一级目录节点的图片配置", defaultValue = "false")
    })
    @GetMapping("/tree")
    public Response<AppCatalogNodeDTO> getAppCatalogList(@RequestParam String appCatalogId,
                                                         @RequestParam(required = false) String rootId,
                                                         @RequestParam(required = false) String keyword,
                                                         @RequestParam(required = false) String datasetTypes,
                                                         @RequestParam(required = false, defaultValue = "false") Boolean onlyLayerNode,
                                                         @RequestParam(required = false, defaultValue = "false") Boolean showCompositeChild,
                                                         @RequestParam(required = false, defaultValue = "false") Boolean withLevelOnePic){
        // This method reuses the list method's name but maps a different path. All seven
        // parameters go to the service in their declared order, and datasetTypes stays one
        // comma-separated string such as "a,b", left unsplit here.
        return Response.ok(appCatalogNodeService.getCatalogTree(appCatalogId, rootId, keyword, datasetTypes,
                onlyLayerNode, showCompositeChild, withLevelOnePic));
    }

    @ApiOperation(value = "04-获取一级应用目录树")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/tree/lv1")
    public Response<AppCatalogNodeDTO> getAppCatalogLevelOne(@RequestParam String appCatalogId,
                                                             @RequestParam(required = false) String keyword){
        // Takes the same appCatalogId and keyword as the full tree but calls the level-one
        // variant, with no root, type or flag filters.
        return Response.ok(appCatalogNodeService.getCatalogTreeLevelOne(appCatalogId, keyword));
    }

    @ApiOperation(value = "05-获取目录节点图片")
    @GetMapping("/folder/image/{id}")
    public Response<String> getFolderImage(@PathVariable String id){
        // id comes from the URL path, so a request that reaches this method always carries one;
        // the image is returned as a String.
        return Response.ok(appCatalogNodeService.getFolderImg(id));
    }

    @ApiOperation(value = "06-获取应用目录节点详情")
    @GetMapping("/node/detail")
    public Response<AppCatalogNodeDTO> getNodeDetail(@RequestParam String nodeId){
        // nodeId is required, so Spring rejects a request without it before this method runs.
        return Response.ok(appCatalogNodeService.getNodeDetail(nodeId));
    }

    @ApiOperation(value = "07-获取应用目录节点渲染索引")
    @GetMapping("/node/render")
    public Response<DatasetRenderDTO> getNodeRender(@RequestParam String nodeId){
        // Uses the same required nodeId as the detail endpoint but returns the dataset render
        // index for that node.
        return Response.ok(appCatalogNodeService.getNodeRender(nodeId));
    }

    @ApiOperation(value = "08-获取所有应用目录树")
    @GetMapping("/tree/all")
    public Response<List<AppCatalogNodeDTO>> getAppCatalogTreeList(@RequestParam(required = false, defaultValue = "false") Boolean needResCatalog){
        // Needs no catalog id; only needResCatalog, which defaults to false, is forwarded.
        return Response.ok(appCatalogNodeService.getCatalogTreeList(needResCatalog));
    }

    @ApiOperation(value = "09-获取图层节点列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "appCatalogId", value = "应用目录标识", required = true),
            @ApiImplicitParam(name = "pNodeId", value = "父节点id"),
            @ApiImplicitParam(name = "keyword", value = "关键字")
    })
    @GetMapping("/layers")
    public Response<List<AppCatalogNodeDTO>> getLayerNodeList(@RequestParam String appCatalogId,
                                                                  @RequestParam(required = false) String pNodeId,
                                                                  @RequestParam(required = false) String keyword){
        // pNodeId and keyword are optional and are forwarded as null when absent; only
        // appCatalogId is required.
        return Response.ok(appCatalogNodeService.getLayerNodeList(appCatalogId, pNodeId, keyword));
    }

    @ApiOperation(value = "10-设置默认应用目录")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "目录标识", required = true),
            @ApiImplicitParam(name = "isDefault", value = "是否为默认", required = true, dataType = "Boolean"),
    })
    @PostMapping("/default")
    public Response setDefaultCatalog(@RequestParam String id,
                                      @RequestParam Boolean isDefault) {
        // The argument order is reversed here: the flag goes first and the id second, unlike the
        // order of the request parameters.
        appCatalogService.setDefaultCatalog(isDefault, id);
        // Returns an ok Response with no data, so callers learn only that no exception was thrown.
        return Response.ok();
    }
}
