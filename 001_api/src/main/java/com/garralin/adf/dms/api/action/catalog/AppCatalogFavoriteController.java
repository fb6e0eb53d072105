/*
 * Exposes endpoints for a favorites tree. The tree is read through the catalog node service, while
 * favorite folders and favorited catalog nodes are created, renamed, deleted and moved through the
 * favorite node service. The class maps the root path, so each method carries its full path, split
 * between /appcatalog/node/favorite, /catalog/browse/favorite and /catalog/browse/node. The
 * request bodies share one DTO, and each endpoint reads only the fields it needs.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.favorite.FavoriteNodeDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.service.FavoriteNodeService;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
@Api(tags = "03.06-应用目录-节点收藏")
public class AppCatalogFavoriteController {

    @Resource
    private AppCatalogNodeService appCatalogNodeService;
    @Resource
    private FavoriteNodeService favoriteNodeService;

    @ApiOperation(value = "01-获取收藏节点树")
    @GetMapping(path = "/appcatalog/node/favorite/tree")
    public Response<AppCatalogNodeDTO> getFavoriteNodeTree(@RequestParam(required = false) String appCatalogId,
                                                           @RequestParam(required = false) String keyword) {
        // Both parameters are optional and are forwarded as null when absent.
        return Response.ok(appCatalogNodeService.getFavoriteNodeTree(appCatalogId, keyword));
    }

    @ApiOperation(value = "02-添加文件夹节点")
    @PostMapping(path = "/catalog/browse/favorite/folder/add")
    public Response<String> addFavoriteFolder(@RequestBody FavoriteNodeDTO addDTO) {
        // Reads only name and pid from the body, and sends back the String the service returns as
        // the response data.
        return Response.ok(favoriteNodeService.addFavoriteFolder(addDTO.getName(), addDTO.getPid()));
    }

    @ApiOperation(value = "03-编辑文件夹节点")
    @PostMapping(path = "/catalog/browse/favorite/folder/edit")
    public Response editFavoriteFolder(@RequestBody FavoriteNodeDTO editDTO) {
        // Reads only nodeId and name; a pid in the body is ignored by this endpoint.
        favoriteNodeService.editFavoriteFolder(editDTO.getNodeId(), editDTO.getName());
        return Response.ok();
    }

    @ApiOperation(value = "04-删除文件夹节点、取消收藏目录节点")
    @PostMapping(path = "/catalog/browse/favorite/folder/del")
    public Response<Integer> deleteFavoriteFolder(@RequestParam String nodeId) {
        // The same service call handles deleting a folder and unfavoriting a node, as the endpoint
        // description says, and its Integer result is returned as data.
        return Response.ok(favoriteNodeService.deleteFavoriteFolder(nodeId));
    }

    @ApiOperation(value = "05-收藏目录节点")
    @PostMapping(path = "/catalog/browse/node/favorite")
    public Response setFavoriteNode(@RequestBody FavoriteNodeDTO addDTO) {
        // Reads nodeId and pid, placing the favorited catalog node under the given parent.
        favoriteNodeService.addFavoriteNode(addDTO.getNodeId(), addDTO.getPid());
        return Response.ok();
    }

    @ApiOperation(value = "06-移动节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "标识", required = true),
            @ApiImplicitParam(name = "pid", value = "节点父id", required = false),
            @ApiImplicitParam(name = "order", value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    })
    @PostMapping("/catalog/browse/favorite/move")
    public Response moveNodeOrder(@RequestParam String nodeId,
                                  @RequestParam(required = false) String pid,
                                  @RequestParam Integer order) {
        // order is the 1-based position of the sibling the node lands after, and 0 means there is
        // no previous sibling; e.g. order=2 places the node right after the second child of pid,
        // which may be null.
        favoriteNodeService.moveFavoriteNode(nodeId, pid, order);
        return Response.ok();
    }

}
