/*
 * Exposes HTTP POST endpoints under /datasource/geodb/edit that insert, update and delete records
 * in spatial datasets. Each handler hands its bound JSON body or query parameters straight to the
 * injected GeoDatabaseEditService and wraps the service's return value with Response.ok. No
 * handler validates input or catches exceptions, so checks and failure handling belong to the
 * service and the web layer's exception handling. Single-record and batch handlers share the Java
 * names insertData and updateData. Spring tells them apart by request path, and the batch variants
 * need a JSON array body to bind to the list.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseEditService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 空间数据库数据编辑控制器
 *
 */
@RestController
@RequestMapping("/datasource/geodb/edit")
@Api(tags = "01.01-空间数据库-数据编辑")
public class GeoDatabaseDataEditController {

    @Resource
    private GeoDatabaseEditService geoDatabaseEditService;

    /**
     * 插入数据
     *
     */
    @ApiOperation(value = "01-插入数据")
    @PostMapping("/insert")
    public Response<Object> insertData(@RequestBody GeoDataEditDTO geoDataEdit) {
        // The response is typed Response<Object>, so the payload is whatever the service's
        // insertData returns, passed through unchanged.
        return Response.ok(geoDatabaseEditService.insertData(geoDataEdit));
    }

    /**
     * 批量插入数据
     *
     */
    @ApiOperation(value = "02-批量插入数据")
    @PostMapping("/batchInsert")
    public Response<Object> insertData(@RequestBody List<GeoDataEditDTO> geoDataEdits) {
        // Overloads insertData by parameter type only. Routing depends on the /batchInsert path,
        // and a JSON object instead of an array will fail to bind to the List.
        return Response.ok(geoDatabaseEditService.batchInsertData(geoDataEdits));
    }

    /**
     * 更新数据
     *
     */
    @ApiOperation(value = "03-更新数据")
    @PostMapping("/update")
    public Response<Boolean> updateData(@RequestBody GeoDataEditDTO geoDataEdit) {
        // The service's Boolean result is returned as-is, so any meaning of false (for example,
        // nothing matched) is defined by the service.
        return Response.ok(geoDatabaseEditService.updateData(geoDataEdit));
    }

    /**
     * 批量更新数据
     *
     */
    @ApiOperation(value = "04-批量更新数据")
    @PostMapping("/batchUpdate")
    public Response<Boolean> updateData(@RequestBody List<GeoDataEditDTO> geoDataEdits) {
        // The list is handed over in one call, so whether the batch is applied all-or-nothing is
        // decided by batchUpdateData, not here.
        return Response.ok(geoDatabaseEditService.batchUpdateData(geoDataEdits));
    }

    /**
     * 根据过滤条件批量更新数据
     *
     */
    @ApiOperation(value = "05-根据过滤条件批量更新数据")
    @PostMapping("/batchUpdateByFilter")
    public Response<Long> batchUpdateByFilter(@RequestBody DataBatchUpdateDTO dataBatchUpdateDTO) {
        // Returns the service's Long result unchanged. No null or empty-filter check happens
        // before delegation.
        return Response.ok(geoDatabaseEditService.batchUpdateDataByFilter(dataBatchUpdateDTO));
    }

    /**
     * 删除数据
     *
     */
    @ApiOperation(value = "06-删除数据")
    @ApiImplicitParams({
            // These entries only describe the parameters for Swagger; actual binding comes from
            // the @RequestParam annotations on the method. objectId is documented as
            // comma-separated but is passed on as one raw string, so splitting is left to the
            // service.
            @ApiImplicitParam(name = "datasetId", value = "数据集id", required = true, paramType = "query"),
            @ApiImplicitParam(name = "objectId", value = "数据id，多个逗号分割", required = true, paramType = "query"),
            @ApiImplicitParam(name = "updateRenderIndex", value = "是否更新渲染索引", paramType = "query")
    })
    @PostMapping("/delete")
    public Response<Boolean> deleteData(@RequestParam String datasetId, @RequestParam String objectId,
                                        @RequestParam(required = false, defaultValue = "false") Boolean updateRenderIndex) {
        // updateRenderIndex falls back to false when the query parameter is absent, so this route
        // never passes null for it. datasetId and objectId are required, and a request missing
        // either is rejected by Spring before reaching this line.
        return Response.ok(geoDatabaseEditService.deleteData(datasetId, objectId, updateRenderIndex));
    }

    /**
     * 根据过滤条件批量删除
     *
     */
    @ApiOperation(value = "07-根据过滤条件批量删除数据")
    @PostMapping("/deleteByFilter")
    public Response<Long> deleteByFilter(@RequestBody DataBatchDeleteDTO dataBatchDeleteDTO) {
        // The filter-based delete takes a JSON body, unlike the single delete, which takes query
        // parameters.
        return Response.ok(geoDatabaseEditService.deleteDataByFilter(dataBatchDeleteDTO));
    }
}
