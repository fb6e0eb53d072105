/*
 * Exposes the spatial-service management endpoints under /datasource/geosrv as a thin REST layer
 * over GeoServerEngineService, which does every lookup, edit, delete and creation. The handlers
 * keep no state of their own. The two list endpoints turn comma-separated numeric query strings
 * into enum lists before delegating. Every other handler passes its path, query or body value
 * straight through and wraps the result, or nothing, in Response.ok.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.create.ExternalServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.ServiceEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTilePropertiesDTO;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 服务器配置 控制层
 **/
@RestController
@RequestMapping("/datasource/geosrv")
@Api(tags = "01.05-空间服务")
public class ServiceServerController {
    @Resource
    private GeoServerEngineService geoServerStorageService;

    @ApiOperation("01-获取空间服务器列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "types", value = "数据源类型，多个逗号分隔(41-IME服务器; 42-矢量瓦片服务器)", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
    })
    @GetMapping("/list")
    public Response<List<DataSourceDTO>> listServer(
            @RequestParam(required = false) String types,
            @RequestParam(required = false) String keyword) {
        // Starts as an empty list rather than null, so the service gets an empty list when types
        // is missing or blank.
        List<DataSourceTypeEnum> sourceTypes = new ArrayList<>();
        if (StringUtil.isNotEmpty(types)) {
            // Each comma-separated token goes through Integer.valueOf and then getByValue, so
            // "41,42" becomes getByValue(41) and getByValue(42). A non-numeric token makes
            // Integer.valueOf throw NumberFormatException before the service is called.
            sourceTypes = StringUtil.split(types, ",", t -> DataSourceTypeEnum.getByValue(Integer.valueOf(t)));
        }
        return Response.ok(geoServerStorageService.listServer(sourceTypes, keyword));
    }

    @ApiOperation("02-获取服务数据集列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "服务器标识(外部服务标识为空)", paramType = "query"),
            @ApiImplicitParam(name = "serviceTypes", value = "服务类型，多个逗号分隔", paramType = "query", allowableValues = "com.garralin.adf.gis.geosrv.ServiceType"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query")
    })
    @GetMapping("/service/list")
    public ResponsePage<ServiceDatasetDTO> listGeoService(
            @RequestParam(required = false) String key,
            @RequestParam(required = false) String serviceTypes,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) Integer pageIndex,
            @RequestParam(required = false) Integer rows) {
        // Unlike listServer, a missing or blank serviceTypes leaves this null rather than an empty
        // list when it reaches listService.
        List<ServiceType> types = null;
        if (StringUtil.isNotEmpty(serviceTypes)) {
            // Each token is parsed the same way as in listServer, so "1,2" becomes
            // ServiceType.getByValue(1) and getByValue(2). A non-numeric token throws
            // NumberFormatException.
            types = StringUtil.split(serviceTypes, ",", t -> ServiceType.getByValue(Integer.valueOf(t)));
        }
        // key, keyword, pageIndex and rows are all optional, so any of them may reach listService
        // as null.
        return ResponsePage.ok(geoServerStorageService.listService(key, types, keyword, pageIndex, rows));
    }

    @ApiOperation("03-删除服务")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "服务id", required = true, paramType = "path"),
    })
    @DeleteMapping("/service/del/{id}")
    public Response deleteDataset(@PathVariable String id) {
        // The id comes from the URL path. The response carries no data and is built only after
        // deleteService returns without throwing.
        geoServerStorageService.deleteService(id);
        return Response.ok();
    }

    @ApiOperation("04-修改服务")
    @PostMapping("/service/update")
    public Response updateSingleService(@RequestBody ServiceEditDTO service) {
        // The request body is handed over whole, and the empty ok response is sent only after
        // updateService returns.
        geoServerStorageService.updateService(service);
        return Response.ok();
    }

    @ApiOperation("05-获取外部服务个数")
    @GetMapping("/external/count")
    public Response<Integer> singleServiceCount() {
        // Only wraps the count the service returns. The endpoint takes no parameters.
        return Response.ok(geoServerStorageService.getExternalServiceCount());
    }

    @ApiOperation("06-新增外部服务")
    @PostMapping("/external/add")
    public Response<String> addSingleService(@RequestBody ExternalServiceCreateDTO service) {
        // Answers with the string that addExternalService returns for the new external service.
        return Response.ok(geoServerStorageService.addExternalService(service));
    }

    @ApiOperation("07-获取矢量瓦片服务器属性")
    @ApiImplicitParam(name = "key", value = "服务器key", paramType = "query")
    @GetMapping("/vtile/prop")
    public Response<VTilePropertiesDTO> getVTileProperties(String key) {
        // key has no @RequestParam, so Spring binds it from the query parameter of the same name
        // and leaves it null when that parameter is absent.
        return Response.ok(geoServerStorageService.getVTileProperties(key));
    }

    @ApiOperation("08-获取矢量瓦片服务样式列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "serverKey", value = "服务器key", required = true, paramType = "query"),
            @ApiImplicitParam(name = "serviceName", value = "服务名称", required = true, paramType = "query")
    })
    @GetMapping("/vtile/styles")
    public Response<List<VTileServiceStyle>> getVTileServiceStyle(String serverKey, String serviceName) {
        // Both arguments are bound by name from the query string in the same way as key in
        // getVTileProperties, so either one can be null here.
        return Response.ok(geoServerStorageService.listVTileServiceStyle(serverKey, serviceName));
    }
}
