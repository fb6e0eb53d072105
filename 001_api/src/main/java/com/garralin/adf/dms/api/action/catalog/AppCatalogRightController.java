/*
 * Serves role-based catalog permission endpoints under /appcatalog/right and delegates every read
 * and write to a single injected helper. Reads and checks accept an optional role id. The set
 * endpoint writes first and then reads the role's rights back, so its response shows what the
 * helper stored.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.catalog.component.AppCatalogRightHelper;
import com.garralin.adf.dms.catalog.dto.right.AppCatalogRightValidDTO;
import com.garralin.adf.dms.catalog.dto.right.CatalogRightResult;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 目录权限
 **/
@RestController
@RequestMapping("/appcatalog/right")
@Api(tags = "03.03-应用目录-节点权限")
public class AppCatalogRightController {
    /**
     * The controller's only collaborator; the controller holds no other state.
     */
    @Resource
    private AppCatalogRightHelper rightHelper;

    /**
     * When roleId is omitted, null is passed to the helper.
     */
    @ApiOperation(value = "01-获取目录权限")
    @GetMapping
    public Response<CatalogRightResult> getRight(@RequestParam(required = false) String roleId) {
        return Response.ok(rightHelper.getCatalogRight(roleId));
    }

    /**
     * isNode is a primitive boolean marked optional, so Spring supplies false when the parameter
     * is missing.
     */
    @ApiOperation(value = "02-检查目录权限")
    @GetMapping(value = "check")
    public Response<Boolean> hasRight(@RequestParam(required = false) String roleId,
                                      @RequestParam String nodeId,
                                      @RequestParam(required = false) boolean isNode) {
        return Response.ok(rightHelper.hasCatalogRight(roleId, nodeId, isNode));
    }

    /**
     * catalogIds and nodeIds default to empty strings, so the helper receives "" rather than null
     * when either one is omitted.
     */
    @ApiOperation(value = "03-设置角色权限")
    @PostMapping
    public Response<CatalogRightResult> setRight(@RequestParam String roleId,
                                                 @RequestParam(required = false, defaultValue = "") String catalogIds,
                                                 @RequestParam(required = false, defaultValue = "") String nodeIds) {
        rightHelper.setRight(roleId, catalogIds, nodeIds);
        // Reads the rights back after the write, so the response reflects the helper's stored
        // result rather than the raw input.
        return Response.ok(rightHelper.getCatalogRight(roleId));
    }

    /**
     * roleId is required here, unlike on the get and check endpoints.
     */
    @ApiOperation(value = "04-获取目录的有效信息")
    @GetMapping("/catalogValid")
    public Response<List<AppCatalogRightValidDTO>> getCatalogRightValid(@RequestParam String roleId) {
        return Response.ok(rightHelper.getCatalogRightValidList(roleId));
    }

    /**
     * Takes the whole list in a JSON body and returns an empty success response.
     */
    @ApiOperation(value = "05-设置目录的有效信息")
    @PostMapping("/catalogValid")
    public Response setCatalogRightValid(@RequestBody List<AppCatalogRightValidDTO> rightDTOs) {
        rightHelper.setCatalogRightValidList(rightDTOs);
        return Response.ok();
    }
}
