/*
 * Exposes REST endpoints under /appcatalog/chart that list and add the chart scenes and
 * statistical indicators attached to an application catalog node. Each endpoint delegates to the
 * node chart service and wraps its result in an ok Response. Only the indicator add endpoint
 * changes its input: it decodes the Base64-encoded data SQL before passing the DTO on.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeChartSceneDTO;
import com.garralin.adf.dms.catalog.dto.app.edit.AppCatalogNodeStatIndicatorDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeChartService;
import com.garralin.adf.dms.charts.dto.ChartSceneDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/appcatalog/chart")
@Api(tags = "03.07-应用目录-节点图表场景")
public class AppCatalogChartController {

    @Resource
    private AppCatalogNodeChartService appCatalogNodeChartService;

    @ApiOperation(value = "01-获取节点场景列表")
    @GetMapping("/scene/list")
    public Response<List<ChartSceneDTO>> listNodeChartScene(String nodeId) {
        return Response.ok(appCatalogNodeChartService.listNodeChartScene(nodeId));
    }

    @ApiOperation(value = "02-新增节点场景")
    @PostMapping("/scene/add")
    public Response<String> addNodeChartScene(@RequestBody AppCatalogNodeChartSceneDTO nodeChartSceneDTO) {
        return Response.ok(appCatalogNodeChartService.addNodeChartScene(nodeChartSceneDTO));
    }

    @ApiOperation(value = "03-获取节点指标列表")
    @GetMapping("/indicator/list")
    public Response<List<StatIndicatorDTO>> listNodeStatIndicator(String nodeId) {
        // This endpoint reads nodeId the same way, with no required check.
        return Response.ok(appCatalogNodeChartService.listNodeStatIndicator(nodeId));
    }

    @ApiOperation(value = "04-新增节点指标")
    @PostMapping("/indicator/add")
    public Response<String> addNodeStatIndicator(@RequestBody AppCatalogNodeStatIndicatorDTO nodeStatIndicatorDTO) {
        // The SQL arrives Base64-encoded in the request body and is decoded here once, before the
        // service sees it; a null value is left as it is rather than decoded.
        if (nodeStatIndicatorDTO.getDataSql() != null) {
            nodeStatIndicatorDTO.setDataSql(StringUtil.base64Decode(nodeStatIndicatorDTO.getDataSql()));
        }
        return Response.ok(appCatalogNodeChartService.addNodeStatIndicator(nodeStatIndicatorDTO));
    }

}
