/*
 * Serves read-only GET endpoints under /datasource/graph that describe and search a graph database
 * chosen by dsKey. Each handler first resolves dsKey into a data source detail through
 * DataSourceService.getDataSourceDetail. It then passes that detail, with the remaining request
 * parameters, to GraphDatabaseService. The service result is wrapped in Response.ok. Because the
 * lookup runs first in every handler, an unknown dsKey is handled by that lookup before any graph
 * query is issued.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.graph.DatabaseQueryResultDTO;
import com.garralin.adf.dms.datasource.dto.graph.GraphDatabaseDetailDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GraphDatabaseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 图数据库
 *
 */
@RestController
@RequestMapping("/datasource/graph")
@Api(tags = "01.05-图数据库")
public class GraphDatabaseController {

    /**
     * Runs the graph queries against the data source detail resolved for each request.
     */
    @Resource
    private GraphDatabaseService graphDatabaseService;

    /**
     * Turns a dsKey into the data source detail that every graph call needs.
     */
    @Resource
    private DataSourceService dataSourceService;

    /**
     * withLabelAliasName has no default, so when it is omitted the service receives null rather
     * than false.
     */
    @ApiOperation(value = "01-获取图数据库标签、关系详情")
    @ApiImplicitParams(@ApiImplicitParam(name = "dsKey", value = "图数据库Key"))
    @GetMapping("/detail")
    public Response<GraphDatabaseDetailDTO> getDetail(@RequestParam String dsKey, @RequestParam(required = false) Boolean withLabelAliasName) {
        // The dsKey lookup is evaluated as the first argument, so it completes before getDetail
        // runs.
        return Response.ok(graphDatabaseService.getDetail(dataSourceService.getDataSourceDetail(dsKey), withLabelAliasName));
    }

    /**
     * Searches labels by optional type and keyword; the result is documented as including
     * first-level relations.
     */
    @ApiOperation(value = "02-查询图数据库标签(搜索结果包含第一级关系)")
    @ApiImplicitParams({
            // The default of 25 here is only Swagger text. The effective default comes from
            // defaultValue on the @RequestParam below.
            @ApiImplicitParam(name = "dsKey", required = true, value = "图数据库Key"),
            @ApiImplicitParam(name = "type", value = "标签类型"),
            @ApiImplicitParam(name = "limit", defaultValue = "25", value = "查询数量"),
            @ApiImplicitParam(name = "keyword", value = "关键词")
    })
    @GetMapping("/label")
    public Response<DatabaseQueryResultDTO> queryLabel(@RequestParam String dsKey,
                                                       @RequestParam(required = false) String type,
                                                       @RequestParam(required = false, defaultValue = "25") Integer limit,
                                                       @RequestParam(required = false) String keyword) {
        // type and keyword are optional and may reach the service as null; limit is never null
        // because of its default.
        return Response.ok(graphDatabaseService.queryLabels(dataSourceService.getDataSourceDetail(dsKey), type, limit, keyword));
    }

    /**
     * Lists relations of an optional type. Unlike the label search, it takes no keyword.
     */
    @ApiOperation(value = "03-查询图数据库关系")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", required = true, value = "图数据库Key"),
            @ApiImplicitParam(name = "type", value = "关系类型"),
            @ApiImplicitParam(name = "limit", defaultValue = "25", value = "查询数量")
    })
    @GetMapping("/relation")
    public Response<DatabaseQueryResultDTO> queryRelation(@RequestParam String dsKey,
                                                          @RequestParam(required = false) String type,
                                                          @RequestParam(required = false, defaultValue = "25") Integer limit) {
        // Same resolve-then-query sequence as the other handlers. limit falls back to 25 and type
        // may be null.
        return Response.ok(graphDatabaseService.queryRelations(dataSourceService.getDataSourceDetail(dsKey), type, limit));
    }
}
