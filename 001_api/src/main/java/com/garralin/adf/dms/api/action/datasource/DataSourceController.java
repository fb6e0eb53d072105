/*
 * Exposes the data-source REST API under /datasource: listing, testing, creating, updating and
 * deleting connections, reading and setting the default connection, and reading, deleting and
 * querying datasets. Each handler turns request parameters or a JSON body into arguments, calls
 * DataSourceService and wraps the result, or nothing, in Response.ok. No handler catches
 * exceptions, so anything the service throws leaves the handler rather than becoming
 * Response.error here. DataSourceManager is used only to clear the password on the default
 * connection. Two hidden detail endpoints, documented as returning passwords, answer only when the
 * access-token header equals a fixed literal and return Response.error otherwise.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/datasource")
@Api(tags = "01-数据源管理")
public class DataSourceController {

    @Resource
    private DataSourceService dataSourceService;

    /**
     * Used only by getDefaultDataSource, to clear the password on the DTO it returns.
     */
    @Resource
    private DataSourceManager dataSourceManager;

    /**
     * Both type filters arrive as comma-separated integer codes. For example, dataStoreTypes=1,3
     * becomes a list of the DataStoreTypeEnum values that getByValue returns for codes 1 and 3.
     * keyword and category are passed through unchanged.
     */
    @ApiOperation(value = "01-获取数据源列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataStoreTypes", value = "数据存储类型，多个逗号分隔", paramType = "query", allowableValues = "com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum"),
            @ApiImplicitParam(name = "dataSourceTypes", value = "数据源类型，多个逗号分隔", paramType = "query", allowableValues = "com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "分类过滤", paramType = "query"),
    })
    @GetMapping("/list")
    public Response<List<DataSourceDTO>> listDataSource(
            @RequestParam(required = false) String dataStoreTypes,
            @RequestParam(required = false) String dataSourceTypes,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String category
    ) {
        // Each type list stays null unless its parameter passes StringUtil.isNotEmpty, so for an
        // unused filter the service receives null rather than an empty list.
        List<DataStoreTypeEnum> storeTypes = null;
        if (StringUtil.isNotEmpty(dataStoreTypes)) {
            // Each piece goes through Integer.valueOf, so a non-numeric piece such as "a" throws
            // NumberFormatException and the request fails before the service is called.
            storeTypes = StringUtil.split(dataStoreTypes,
                    ",",
                    t -> DataStoreTypeEnum.getByValue(Integer.valueOf(t)));
        }
        List<DataSourceTypeEnum> sourceTypes = null;
        if (StringUtil.isNotEmpty(dataSourceTypes)) {
            // Parsed the same way as the store types, but looked up against DataSourceTypeEnum
            // codes.
            sourceTypes = StringUtil.split(dataSourceTypes,
                    ",",
                    t -> DataSourceTypeEnum.getByValue(Integer.valueOf(t)));
        }

        return Response.ok(dataSourceService.listDataSource(storeTypes,
                sourceTypes,
                keyword,
                category));
    }

    /**
     * Returns OK whenever testConnect completes without throwing, so a failed check reaches the
     * caller as an exception rather than an error response.
     */
    @ApiOperation(value = "02-测试数据源连接")
    @PostMapping("/test")
    public Response testConnect(@RequestBody DataSourceDTO dataSource) {
        dataSourceService.testConnect(dataSource);
        return Response.ok();
    }

    @ApiOperation(value = "03-新增数据源连接")
    @PostMapping("/add")
    public Response<String> addDataSource(@RequestBody DataSourceDTO dataSource) {
        // Unlike update, this endpoint returns the string that addDataSource yields as the body of
        // the OK response.
        return Response.ok(dataSourceService.addDataSource(dataSource));
    }

    @ApiOperation(value = "04-更新数据源连接")
    @PostMapping("/update")
    public Response updateDatasource(@RequestBody DataSourceDTO dataSource) {
        dataSourceService.updateDataSource(dataSource);
        return Response.ok();
    }

    @ApiOperation(value = "05-删除数据源连接")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据库标识", required = true, paramType = "path"),
            @ApiImplicitParam(name = "deleteBizInfo", value = "是否删除关联的业务信息", dataType = "Boolean")
    })
    @DeleteMapping("/delete/{key}")
    public Response deleteDataSource(@PathVariable String key,
                                     @RequestParam(required = false, defaultValue = "false") Boolean deleteBizInfo) {
        // deleteBizInfo defaults to false when omitted, so the service is passed false unless the
        // caller sends true explicitly.
        dataSourceService.deleteDataSource(key, deleteBizInfo);
        return Response.ok();
    }

    @ApiOperation(value = "06-获取数据存储连接详情")
    @ApiImplicitParams({@ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "path")})
    @GetMapping("/detail/{key}")
    public Response<DataSourceDTO> getDataSource(@PathVariable String key) {
        // Calls the without-password variant; in this controller, getDataSourceDetail is called
        // only from /detail2, behind the token check.
        return Response.ok(dataSourceService.getDataSourceDetailWithoutPwd(key));
    }

    @ApiOperation(value = "06.2-获取数据存储连接详情",
            notes = "数据源连接详情，包含密码。请求头需包含access-token:<ACCESS_TOKEN>",
            hidden = true
    )
    @ApiImplicitParams({@ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "path")})
    @GetMapping("/detail2/{key}")
    public Response<DataSourceDTO> getDataSourceWithPassword(@PathVariable String key, HttpServletRequest request) {
        // The header must be non-empty and exactly equal to the fixed literal. A missing header is
        // null, which can never equal the literal, so it gets the error response and the service
        // is not called.
        String token = request.getHeader("access-token");
        if (!StringUtil.isEmpty(token) && "<ACCESS_TOKEN>".equals(token)) {
            return Response.ok(dataSourceService.getDataSourceDetail(key));
        }
        return Response.error("无效的token");
    }

    @ApiOperation(value = "07-获取默认数据源连接")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataStoreType", value = "数据存储类型", required = true, paramType = "query", dataType = "int"),
            @ApiImplicitParam(name = "dataSourceType", value = "数据源类型", required = false, paramType = "query", dataType = "int")
    })
    @GetMapping("/default")
    public Response<DataSourceDTO> getDefaultDataSource(@RequestParam Integer dataStoreType,
                                                        @RequestParam(required = false) Integer dataSourceType) {
        // When the service returns null, clearDataSourcePassword is skipped and the OK response
        // carries a null body.
        DataSourceDTO databaseDTO = dataSourceService.getDefaultDataSource(dataStoreType, dataSourceType);
        if (databaseDTO != null) {
            // Clears the password on the DTO before it is serialized into the response.
            dataSourceManager.clearDataSourcePassword(databaseDTO);
        }

        return Response.ok(databaseDTO);
    }

    @ApiOperation(value = "08-设置默认数据源连接")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据存储类型", required = true),
            @ApiImplicitParam(name = "isDefault", value = "数据源类型", required = true, dataType = "Boolean")
    })
    @PostMapping("/default")
    public Response setDefaultDataSource(@RequestParam String key,
                                         @RequestParam Boolean isDefault) {
        // Both parameters are required, so Spring rejects a request missing key or isDefault
        // before the service is reached.
        dataSourceService.setDefaultDataSource(key, isDefault);
        return Response.ok();
    }

    @ApiOperation("09-获取数据集列表")
    @ApiImplicitParams({@ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "path")})
    @GetMapping("/datasets/{key}")
    public Response<List<SimpleDatasetDTO>> listDataset(@PathVariable String key) {
        return Response.ok(dataSourceService.listDatasets(key));
    }

    @ApiOperation("10-获取数据集详情")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "数据集id", required = true, paramType = "path")})
    @GetMapping("/dataset/{id}")
    public Response<DatasetDTO> getDatasetDetail(@PathVariable String id) {
        // Follows the same pattern as /detail/{key}: it calls the without-password variant, and
        // the getDatasetDetail(id) call appears only behind /dataset/detail2.
        return Response.ok(dataSourceService.getDatasetDetailWithoutPwd(id));
    }

    @ApiOperation("11-获取数据集详情(根据名称)")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源标识", required = true),
            @ApiImplicitParam(name = "name", value = "数据集名称", required = true),
    })
    @GetMapping("/dataset/detail")
    public Response<DatasetDTO> getDatasetDetailWithName(@RequestParam String dsKey,
                                                         @RequestParam String name) {
        // Finds the dataset by data-source key plus dataset name, using the two-argument
        // getDatasetDetail overload instead of an id.
        return Response.ok(dataSourceService.getDatasetDetail(dsKey, name));
    }

    @ApiOperation(value = "11-获取数据集详情",
            notes = "数据源连接详情，包含密码。请求头需包含access-token:<ACCESS_TOKEN>",
            hidden = true
    )
    @GetMapping("/dataset/detail2")
    public Response<DatasetDTO> getDatasetDetailWithPassword(@RequestParam String id, HttpServletRequest request) {
        // Uses the same token check as /detail2/{key}, but here id is a plain request parameter
        // rather than a path variable.
        String token = request.getHeader("access-token");
        if (!StringUtil.isEmpty(token) && "<ACCESS_TOKEN>".equals(token)) {
            return Response.ok(dataSourceService.getDatasetDetail(id));
        }
        return Response.error("无效的token");
    }

    @ApiOperation("12-删除数据集")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "数据集id", required = true, paramType = "path")})
    @DeleteMapping("/dataset/{id}")
    public Response deleteDataset(@PathVariable String id) {
        dataSourceService.deleteDataset(id);
        return Response.ok();
    }

    /**
     * Neither argument is annotated, so Spring binds id and the QueryFilterDTO fields from request
     * parameters (query string or form data) for both GET and POST. A JSON body is not read.
     */
    @ApiOperation(value = "13-数据集数据查询")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "数据集id", required = true, paramType = "query")})
    @RequestMapping(value = "/dataset/query", method = {RequestMethod.GET, RequestMethod.POST})
    public Response<DataQueryResult> queryTable(String id,
                                                QueryFilterDTO queryFilterDTO) {
        return Response.ok(dataSourceService.queryData(id, queryFilterDTO));
    }

    /**
     * As with /dataset/query, id and the filter bind from request parameters. Here the filter is
     * the narrower QueryFilterBasicDTO, and the count comes back as a Long.
     */
    @ApiOperation("14-数据集数据数量")
    @PostMapping("/dataset/querycount")
    public Response<Long> queryDataCount(String id,
                                         QueryFilterBasicDTO queryFilterDTO) {
        return Response.ok(dataSourceService.queryDataCount(id, queryFilterDTO));
    }

    /**
     * limit defaults to 100 when omitted and is passed through unchanged. datasetId is required,
     * while the filter binds from the remaining request parameters. The result is a raw List.
     */
    @ApiOperation("15-数据集字段唯一值")
    @PostMapping("/dataset/querydistinct")
    public Response<List> queryDataUniqValues(@RequestParam String datasetId,
                                              QueryFilterBasicDTO queryFilter,
                                              @RequestParam(required = false, defaultValue = "100") Integer limit) {
        return Response.ok(dataSourceService.queryDataFieldUniqValues(datasetId, queryFilter, limit));
    }


    @ApiOperation("16-获取数据集字段")
    @GetMapping("/dataset/fields")
    public Response<List<FieldDTO>> queryDatasetFields(@RequestParam String datasetId) {
        // datasetId is required, so a request without it is rejected before the service is called.
        return Response.ok(dataSourceService.getDatasetFields(datasetId));
    }

}
