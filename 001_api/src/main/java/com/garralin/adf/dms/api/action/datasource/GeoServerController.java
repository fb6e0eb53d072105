/*
 * Exposes REST endpoints under /datasource/geosrv that list spatial servers and their service
 * datasets, delete and edit services, count and register external services, and read vector-tile
 * properties and styles or set a default style. Every handler is a thin adapter: it turns query
 * strings or request bodies into typed arguments, delegates to the one injected
 * GeoServerEngineService, and wraps the result, or nothing, in Response or ResponseDatasetList.
 * Comma-separated type codes become enum lists before delegation, and the dataset listing uses the
 * key parameter to choose between external and per-server lookups. No state is held besides the
 * injected service.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.create.ExternalServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.ServiceEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTilePropertiesDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceDefaultStyleDTO;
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

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping("/datasource/geosrv")
@Api(tags = "01.08-空间服务")
public class GeoServerController {

    /**
     * Injected by the container; every endpoint delegates to it, so any exception it throws
     * propagates out of the handler unchanged.
     */
    @Resource
    private GeoServerEngineService geoServerEngineService;

    @ApiOperation(value = "01-获取空间服务器列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "types", value = "数据源类型，多个逗号分隔(41-IME服务器; 42-矢量瓦片服务器)", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "分类过滤", paramType = "query")
    })
    @GetMapping(value = "/list")
    public Response<List<DataSourceDTO>> listServer(@RequestParam(required = false) String types,
                                                    @RequestParam(required = false) String keyword,
                                                    @RequestParam(required = false) String category) {
        // Starts as an empty list, so an absent or empty types reaches the service as an empty
        // list; for types="41,42" each comma-separated token is parsed with Integer.valueOf and
        // mapped through DataSourceTypeEnum.getByValue, and a non-numeric token makes
        // Integer.valueOf throw NumberFormatException.
        List<DataSourceTypeEnum> sourceTypes = new ArrayList<>();
        if (StringUtil.isNotEmpty(types)) {
            sourceTypes = StringUtil.split(types, ",", t -> DataSourceTypeEnum.getByValue(Integer.valueOf(t)));
        }
        return Response.ok(geoServerEngineService.listServer(sourceTypes, keyword,category));
    }

    @ApiOperation(value = "02-获取服务数据集列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "服务器标识(外部服务标识为空)", paramType = "query"),
            @ApiImplicitParam(name = "serviceTypes", value = "服务类型，多个逗号分隔", paramType = "query",allowableValues = "com.garralin.adf.gis.geosrv.ServiceType"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
    })
    @GetMapping("/service/list")
    public ResponseDatasetList<ServiceDatasetDTO> listGeoService(@RequestParam(required = false) String key,
                                                @RequestParam(required = false) String serviceTypes,
                                                @RequestParam(required = false) String keyword,
                                                @ApiIgnore @RequestParam(required = false) String category,
                                                @RequestParam(required = false) Integer pageIndex,
                                                @RequestParam(required = false) Integer rows) {
        // Unlike listServer, the absent case stays null here, so the service receives null rather
        // than an empty list when serviceTypes is missing or empty; otherwise each code is parsed
        // and mapped through ServiceType.getByValue.
        List<ServiceType> types = null;
        if (StringUtil.isNotEmpty(serviceTypes)) {
            types = StringUtil.split(serviceTypes, ",", t -> ServiceType.getByValue(Integer.valueOf(t)));
        }
        // A blank key, or the literal "service", selects external services; only this branch
        // forwards category, which @ApiIgnore hides from the API docs.
        if (StringUtil.isEmptyOrWhiteSpace(key) || "service".equals(key)) {
            return ResponseDatasetList.ok(geoServerEngineService.listExternalService(types,keyword, category,pageIndex, rows));
        }
        // Any other key names a server whose services are listed; category is not passed on this
        // path.
        return ResponseDatasetList.ok(geoServerEngineService.listService(key, types, keyword,pageIndex, rows));
    }

    @ApiOperation(value = "03-删除服务")
    @ApiImplicitParams({ @ApiImplicitParam(name = "id", value = "服务id", required = true, paramType = "path")})
    @DeleteMapping("/service/del/{id}")
    public Response deleteDataset(@PathVariable String id) {
        // The empty ok is returned only after deleteService returns; an exception from it skips
        // the success response.
        geoServerEngineService.deleteService(id);
        return Response.ok();
    }

    @ApiOperation(value = "04-修改服务")
    @PostMapping("/service/update")
    public Response updateSingleService(@RequestBody ServiceEditDTO service) {
        geoServerEngineService.updateService(service);
        return Response.ok();
    }

    @ApiOperation(value = "05-获取外部服务个数")
    @GetMapping("/external/count")
    public Response<Integer> singleServiceCount(@RequestParam(required = false) String category) {
        // category is optional and forwarded as is, so null reaches the service when it is
        // omitted.
        return Response.ok(geoServerEngineService.getExternalServiceCount(category));
    }

    @ApiOperation(value = "06-新增外部服务")
    @PostMapping("/external/add")
    public Response<String> addSingleService(@RequestBody ExternalServiceCreateDTO service) {
        // The string produced by addExternalService becomes the response payload.
        return Response.ok(geoServerEngineService.addExternalService(service));
    }

    @ApiOperation(value = "07-获取矢量瓦片服务器属性")
    @ApiImplicitParam(name = "key", value = "服务器key", paramType = "query")
    @GetMapping("/vtile/prop")
    public Response<VTilePropertiesDTO> getVTileProperties(String key) {
        // key has no @RequestParam, so Spring binds it by name from the query as an optional value
        // and passes null when it is missing.
        return Response.ok(geoServerEngineService.getVTileProperties(key));
    }

    @ApiOperation(value = "08-获取矢量瓦片服务样式列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "serverKey", value = "服务器key", required = true, paramType = "query"),
            @ApiImplicitParam(name = "serviceName", value = "服务名称", required = true, paramType = "query")
    })
    @GetMapping("/vtile/styles")
    public Response<List<VTileServiceStyle>> getVTileServiceStyle(String serverKey, String serviceName) {
        // Both parameters bind by name without @RequestParam, so although the docs mark them
        // required, a missing one reaches the service as null.
        return Response.ok(geoServerEngineService.listVTileServiceStyle(serverKey, serviceName));
    }

    @ApiOperation(value = "09-设置矢量瓦片服务默认样式")
    @PostMapping("/vtile/style/default")
    public Response setVTileServiceDefaultStyle(@RequestBody VTileServiceDefaultStyleDTO defaultStyleDTO) {
        // The body is unpacked into server key, service name and style id, in that order, matching
        // the service method's parameters.
        geoServerEngineService.setVTileServiceDefaultStyle(defaultStyleDTO.getServerKey(),
                defaultStyleDTO.getServiceName(),defaultStyleDTO.getStyleId());
        return Response.ok();
    }
}
