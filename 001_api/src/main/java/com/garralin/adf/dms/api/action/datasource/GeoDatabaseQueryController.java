/*
 * Serves read-only queries over spatial datasets under /datasource/geodb, each a thin delegation
 * to GeoDatabaseService wrapped in Response.ok. Most routes take the dataset name from the path
 * and an optional dsKey query parameter. The service methods receive these in the order dsKey,
 * then name, which is the reverse of the handler parameter order. Filter DTOs carry no
 * @RequestBody, so Spring fills them from request parameters (query string or form fields) by
 * property name, not from a JSON body.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.query.BufferAnalyseFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;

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

/**
 * 空间数据库数据查询控制器
 *
 */
@RestController
@RequestMapping("/datasource/geodb")
@Api(tags = "01.01-空间数据库-数据查询")
public class GeoDatabaseQueryController {

    @Resource
    private GeoDatabaseService geoDatabaseService;

    /**
     * 查询数据
     *
     */
    @ApiOperation(value = "01-数据查询")
    @ApiImplicitParams({
            // The Swagger descriptions do not drive binding: name is really a @PathVariable even
            // though it is documented as a query parameter.
            @ApiImplicitParam(name = "name", value = "数据集名称", required = true, paramType = "query"),
            @ApiImplicitParam(name = "dsKey", value = "数据源标识，为空时查询默认空间库", paramType = "query"),
    })
    @PostMapping("/query/{name}")
    public Response<DataQueryResult> queryGeoDataset(@PathVariable String name, @RequestParam(required = false) String dsKey, QueryFilterDTO queryFilterDTO) {
        // queryFilterDTO is populated by Spring data binding from request parameters. A request
        // with no matching parameters still yields a non-null DTO with default field values.
        return Response.ok(geoDatabaseService.queryGeoDataset(dsKey, name, queryFilterDTO));
    }

    /**
     * 根据数据oid查询
     *
     */
    @ApiOperation(value = "02-根据数据oid查询")
    @ApiImplicitParams({
            // As above, these annotations affect only the generated API docs; binding follows the
            // method's own parameter annotations.
            @ApiImplicitParam(name = "name", value = "数据集名称", required = true, paramType = "query"),
            @ApiImplicitParam(name = "objectId", value = "数据oid", required = true, paramType = "query"),
            @ApiImplicitParam(name = "dsKey", value = "数据源标识，为空时查询默认空间库", paramType = "query"),
            @ApiImplicitParam(name = "fields", value = "数据集名称", paramType = "query"),
            @ApiImplicitParam(name = "returnGeometry", value = "是否返回几何图形", paramType = "query")
    })
    @GetMapping("/query/{name}/{objectId}")
    public Response<DataQueryResult> queryByObjectId(@PathVariable String name, @PathVariable Object objectId, @RequestParam(required = false) String dsKey, @RequestParam(required = false) String fields, @RequestParam(required = false, defaultValue = "false") Boolean returnGeometry) {
        // objectId is typed Object, so Spring passes the raw path segment as a String and leaves
        // any numeric conversion to the service. returnGeometry becomes false when omitted; fields
        // may be null.
        return Response.ok(geoDatabaseService.queryByObjectId(dsKey, name, objectId, fields, returnGeometry));
    }

    /**
     * 数量查询
     *
     */
    @ApiOperation(value = "03-数量查询")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源标识，为空时查询默认空间库", paramType = "query"),
            @ApiImplicitParam(name = "name", value = "数据集名称", required = true, paramType = "query"),
    })
    @PostMapping("/query/{name}/count")
    public Response<Long> queryDataCount(@PathVariable String name, @RequestParam(required = false) String dsKey, QueryFilterBasicDTO queryFilterDTO) {
        // Uses the lighter QueryFilterBasicDTO, bound from request parameters like the other
        // filters, and returns the service's Long count directly.
        return Response.ok(geoDatabaseService.queryDataCount(dsKey, name, queryFilterDTO));
    }

    /**
     * 数据字段唯一值查询
     *
     */
    @ApiOperation(value = "04-字段唯一值")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源标识，为空时查询默认空间库", paramType = "query"),
            @ApiImplicitParam(name = "name", value = "数据集名称", required = true, paramType = "query"),
            @ApiImplicitParam(name = "limit", value = "返回数量", paramType = "query")
    })
    @PostMapping("/query/{name}/distinct")
    public Response<List<Object>> queryDataUniqValues(@PathVariable String name, @RequestParam(required = false) String dsKey, @RequestParam(required = false, defaultValue = "100") Integer limit, QueryFilterBasicDTO queryFilter) {
        // limit defaults to 100 when the parameter is absent and is passed after the filter,
        // matching the service's argument order rather than the handler's.
        return Response.ok(geoDatabaseService.queryDataFieldUniqValues(dsKey, name, queryFilter, limit));
    }

    /**
     * 数据属性字段统计查询
     *
     */
    @ApiOperation(value = "05-数据统计")
    @ApiImplicitParams({
            // Documentation only; the statistics method and other options reach the service
            // through the bound StatQueryFilterDTO.
            @ApiImplicitParam(name = "dsKey", value = "数据源标识", paramType = "query"),
            @ApiImplicitParam(name = "datasetName", value = "数据集名称", paramType = "query"),
            @ApiImplicitParam(name = "statMethod", value = "统计方法", paramType = "query", allowableValues = "com.garralin.adf.dms.datasource.dto.query.StatMethodEnum"),
    })
    @PostMapping("/query/{name}/stats")
    public Response<List<StatQueryResultDTO>> queryDataStatistics(@PathVariable String name, @RequestParam(required = false) String dsKey,
                                                                  StatQueryFilterDTO statFilter) {
        // statFilter is bound from request parameters. The name path variable and dsKey are passed
        // alongside it, and the list of StatQueryResultDTO comes back unchanged.
        return Response.ok(geoDatabaseService.queryDataStatistics(dsKey, name, statFilter));
    }

    /**
     * 缓冲分析
     *
     */
    @ApiOperation(value = "06-缓冲分析")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源标识", paramType = "query"),
    })
    @PostMapping("/query/bufferAnalyse")
    public Response<DataQueryResult> bufferAnalyse(@RequestParam(required = false) String dsKey, BufferAnalyseFilterDTO bufferAnalyseFilter) {
        // The path carries no dataset name, so only dsKey and the bound BufferAnalyseFilterDTO
        // reach the service. Anything identifying the target data must travel inside that DTO.
        return Response.ok(geoDatabaseService.bufferAnalyse(dsKey, bufferAnalyseFilter));
    }
}
