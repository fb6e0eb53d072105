/*
 * Exposes the catalog browsing and query HTTP endpoints under /catalog/browse. Each method binds
 * request data and passes it to one of three injected services without adding logic of its own.
 * Most handlers wrap the service result in Response.ok. The aggregation handler returns the
 * service's list as it is, and the download and preview handlers return void, so any output for
 * those comes from the service call. Handlers marked @RequestBody read a JSON body, while handlers
 * taking an unannotated DTO bind it from request parameters. The controller keeps no state between
 * calls.
 */
package com.garralin.adf.dms.api.action.catalog;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.query.AttributeQueryDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureFieldQueryResultDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.IdentifyQueryExtentFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.IdentifyQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByFieldValueDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByObjectIdDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQuerySingleResultDTO;
import com.garralin.adf.dms.catalog.service.AppCatalogLayerQueryService;
import com.garralin.adf.dms.catalog.service.AppCatalogService;
import com.garralin.adf.dms.catalog.service.impl.AggregationQueryService;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 应用目录浏览controller
 **/
@RestController
@RequestMapping("/catalog/browse")
@Api(tags = "03.01-应用目录-浏览查询")
public class AppCatalogQueryController {
    /**
     * Used here only for the default-catalog flag; every query goes through the layer query
     * service below.
     */
    @Resource
    private AppCatalogService appCatalogService;
    /**
     * Target of all query, export, statistics, download and preview endpoints except aggregation.
     */
    @Resource
    private AppCatalogLayerQueryService queryService;
    /**
     * Used only by the aggregation endpoint.
     */
    @Resource
    private AggregationQueryService aggregationQueryService;

    /**
     * Hidden from the generated API docs but still mapped as PUT /catalog/browse/default.
     */
    @ApiOperation(value = "00-设置默认应用目录", hidden = true)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "目录标识", required = true),
            @ApiImplicitParam(name = "isDefault", value = "是否为默认", required = true, dataType = "Boolean"),})
    @PutMapping(value = "/default")
    public Response setDefaultCatalog(
            @RequestParam String id,
            @RequestParam Boolean isDefault) {
        // The service takes the flag first and the id second, the reverse of the request parameter
        // order.
        this.appCatalogService.setDefaultCatalog(isDefault, id);
        return Response.ok();
    }

    /**
     * Reads the filter from a JSON body; the service's second argument is passed as null here.
     */
    @ApiOperation(value = "01-应用目录图属查询")
    @PostMapping(value = "/query")
    public Response<DataQueryResult> queryData(@RequestBody FeatureQueryFilterDTO queryFilterDTO){
        return Response.ok(queryService.queryData(queryFilterDTO,null));
    }

    /**
     * Shares the queryData name with the POST handler but is a separate GET mapping, and its DTO
     * is filled from query parameters.
     */
    @ApiOperation(value = "02-应用目录属性表查询")
    @GetMapping(value = "/query/attribute")
    public Response<DataQueryResult> queryData(AttributeQueryDTO queryDTO){
        return Response.ok(queryService.queryAttribute(queryDTO));
    }

    /**
     * Accepts both GET and POST, but in either case the filter is bound from request parameters
     * rather than a JSON body, and the service returns a list of results.
     */
    @ApiOperation(value = "03-应用目录i查询")
    @RequestMapping(value = "/query/identify",method = {RequestMethod.GET, RequestMethod.POST})
    public Response<List<DataQueryResult>> identityQueryData(IdentifyQueryFilterDTO queryFilterDTO){
        return Response.ok(queryService.identifyQuery(queryFilterDTO));
    }

    /**
     * Binds QueryByObjectIdDTO from query parameters and returns a single result.
     */
    @ApiOperation(value = "04-应用目录要素查询")
    @GetMapping(value = "/query/feature")
    public Response<DataQueryResult> queryByObjectId(QueryByObjectIdDTO queryByObjectIdDTO){
        return Response.ok(queryService.queryByObjectId(queryByObjectIdDTO));
    }

    /**
     * Searches by field value and returns a list of per-field results.
     */
    @ApiOperation(value = "05-全库查询")
    @GetMapping(value = "/query/value")
    public Response<List<FeatureFieldQueryResultDTO>> queryByFieldValue(QueryByFieldValueDTO queryByFieldValueDTO){
        return Response.ok(queryService.queryByFieldValue(queryByFieldValueDTO));
    }

    /**
     * The result is not wrapped in Response, so the client receives the bare JSON array; x, y and
     * l are required integers and the node id comes from the path.
     */
    @ApiOperation(value = "06-聚合数据查询")
    @GetMapping(value = "/query/aggregation/{nodeId}")
    public List<JSONObject> queryAggregation(@PathVariable String nodeId, @RequestParam Integer x, @RequestParam Integer y, @RequestParam Integer l){
        return aggregationQueryService.query(nodeId, x, y, l);
    }

    /**
     * Takes the same JSON filter as the map query and returns the String that the service
     * produces.
     */
    @ApiOperation(value = "07-结果导出")
    @PostMapping(value = "/query/export")
    public Response<String> exportQueryResult(@RequestBody FeatureQueryFilterDTO queryFilterDTO){
        return Response.ok(queryService.exportQueryResult(queryFilterDTO));
    }

    /**
     * Overloads the export method name under a separate GET mapping; since it returns void,
     * anything that reaches the client must be written by the service.
     */
    @ApiOperation(value = "08-下载导出结果")
    @GetMapping(value = "/query/download")
    public void exportQueryResult(@RequestParam String id){
        queryService.downloadQueryResult(id);
    }

    /**
     * When onlyNumber is omitted it defaults to false, so the service is asked for all fields
     * unless the caller restricts it to numeric ones.
     */
    @ApiOperation(value = "09-获取数据节点字段列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "目录节点标识", required = true),
            @ApiImplicitParam(name = "onlyNumber", value = "仅获取数值型字段"),})
    @GetMapping(value = "/query/fields")
    public Response<List<CatalogDataNodeFieldsDTO>> queryFields(@RequestParam String nodeId, @RequestParam(required = false, defaultValue = "false") Boolean onlyNumber){
        return Response.ok(queryService.queryDataNodeFields(nodeId, onlyNumber));
    }

    /**
     * Returns single-group statistics as a map from a string key to a list of results.
     */
    @ApiOperation(value = "10-节点属性表统计")
    @PostMapping(value = "/query/stat")
    public Response<Map<String, List<StatQuerySingleResultDTO>>> queryStat(@RequestBody StatQueryFilterDTO statDTO){
        return Response.ok(queryService.queryStat(statDTO));
    }

    /**
     * Carries the same docs label as the single-group endpoint; it differs in its notes and its
     * /statMulti path, and it returns a flat list instead of a map.
     */
    @ApiOperation(value = "10-节点属性表统计", notes = "支持多个分组字段")
    @PostMapping(value = "/query/statMulti")
    public Response<List<StatQueryResultDTO>> queryStatMulti(@RequestBody StatQueryFilterDTO statDTO){
        return Response.ok(queryService.queryStatMulti(statDTO));
    }

    /**
     * Takes the same filter body as the query endpoint but returns only a count.
     */
    @ApiOperation(value = "11-数据节点数据数量")
    @PostMapping(value = "/query/count")
    public Response<Long> queryDataCount(@RequestBody FeatureQueryFilterDTO queryFilterDTO){
        return Response.ok(queryService.queryDataCount(queryFilterDTO));
    }

    /**
     * Although mapped as POST, all three inputs are request parameters, not a body; limit defaults
     * to 100 when omitted, and the raw List from the service is returned.
     */
    @ApiOperation(value = "12-数据节点字段唯一值")
    @PostMapping(value = "/query/distinct")
    public Response<List> queryDataUniqValues(@RequestParam String nodeId, @RequestParam String fieldName, @RequestParam(required = false, defaultValue = "100") Integer limit){
        return Response.ok(queryService.queryDataFieldUniqValues(nodeId, fieldName, limit));
    }

    /**
     * Like the identify endpoint, accepts GET or POST with parameters bound into the extent
     * filter, and returns a string-keyed map.
     */
    @ApiOperation(value = "13-查询栅格数据的像素值")
    @RequestMapping(value = "/query/identify/raster",method = {RequestMethod.GET, RequestMethod.POST})
    public Response<Map<String, Object>> queryRasterBandValue(IdentifyQueryExtentFilterDTO extentFilter){
        return Response.ok(queryService.queryRasterBandValue(extentFilter));
    }

    /**
     * Reuses the object-id DTO of the feature query to fetch a file data unit structure.
     */
    @ApiOperation(value = "14-查询文件数据集的数据包文件组织结构")
    @GetMapping(value = "/query/identify/datum")
    public Response<FileDataUnitDTO> getDatumDataCatalog(QueryByObjectIdDTO queryByObjectIdDTO){
        return Response.ok(queryService.getDatumDataCatalog(queryByObjectIdDTO));
    }

    /**
     * fileLocation is optional; when it is omitted, null reaches the service.
     */
    @ApiOperation(value = "15-验证文件数据包是否可以下载")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "目录节点标识", required = true),
            @ApiImplicitParam(name = "objectId", value = "objectId", required = true),
            @ApiImplicitParam(name = "fileLocation", value = "文件（夹）相对路径，唯一标识")
    })
    @GetMapping(value = "/datum/download/check")
    public Response<Boolean> fileDataUnitDownloadCheck(@RequestParam String nodeId, @RequestParam String objectId, @RequestParam(required = false) String fileLocation){
        return Response.ok(queryService.fileDataUnitDownloadCheck(nodeId, objectId, fileLocation));
    }

    /**
     * Takes the same three parameters as the check endpoint; it returns void, so the response body
     * is left to the service.
     */
    @ApiOperation(value = "16-下载文件数据包")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "目录节点标识", required = true),
            @ApiImplicitParam(name = "objectId", value = "objectId", required = true),
            @ApiImplicitParam(name = "fileLocation", value = "文件（夹）相对路径，唯一标识")
    })
    @GetMapping(value = "/datum/download")
    public void downloadFileDataUnit(@RequestParam String nodeId, @RequestParam String objectId, @RequestParam(required = false) String fileLocation){
        queryService.downloadFileDataUnit(nodeId, objectId, fileLocation);
    }

    @ApiOperation(value = "17-扩展属性值查询")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "目录节点标识", required = true),
            @ApiImplicitParam(name = "extendConfigId", value = "关联配置id", required = true),
            @ApiImplicitParam(name = "fieldValue", value = "字段值", required = true),
            @ApiImplicitParam(name = "rowCount", value = "关联数据数量限制", defaultValue = "1"),
            @ApiImplicitParam(name = "returnGeometry", value = "是否返回几何图形")
    })
    @GetMapping(value = "/query/extendAtt")
    public Response<DataQueryResult> queryExtendAttribute(String nodeId, String extendConfigId, String fieldValue, @RequestParam(required = false, defaultValue = "1") Integer rowCount, @RequestParam(required = false, defaultValue = "false") Boolean returnGeometry){
        return Response.ok(queryService.queryExtendAttribute(nodeId, extendConfigId, fieldValue, rowCount, returnGeometry));
    }

    /**
     * The servlet request and response are passed through to the service, making this the only
     * handler here that gives the service direct servlet access.
     */
    @ApiOperation(value = "18-预览文件数据包节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeId", value = "目录节点标识", required = true),
            @ApiImplicitParam(name = "objectId", value = "objectId", required = true),
            @ApiImplicitParam(name = "fileLocation", value = "文件（夹）相对路径，唯一标识")
    })
    @GetMapping(value = "/datum/data/view")
    public void viewFile(@RequestParam String nodeId, @RequestParam String objectId, @RequestParam(required = false) String fileLocation, HttpServletRequest request, HttpServletResponse response){
        queryService.viewFileDataUnit(nodeId, objectId, fileLocation, request, response);
    }
}
