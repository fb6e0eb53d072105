/*
 * Exposes spatial database operations as a Spring REST controller under /datasource/geodb, turning
 * each HTTP call into one call on one of six injected services. Handlers that return data wrap it
 * in Response, ResponsePage or ResponseDatasetList; update, delete, sync and index handlers return
 * an empty ok response once the service call returns without throwing. The listing handlers first
 * turn comma-separated numeric codes into enum lists and pass null when no codes are given, so the
 * service receives no filter rather than an empty one. The controller keeps no state of its own
 * beyond the injected service references.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.common.web.ResponsePage;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassEditDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.create.FieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.create.GroupDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TableCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TableEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TableViewCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TableViewEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.service.FeatureClassService;
import com.garralin.adf.dms.datasource.service.FeatureDatasetService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GroupDatasetService;
import com.garralin.adf.dms.datasource.service.MosaicDatasetService;
import com.garralin.adf.dms.datasource.service.TableDatasetService;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 空间数据库模块
 */
@RestController
@RequestMapping("/datasource/geodb")
@Api(tags = "01.01-空间数据库")
public class GeoDatabaseController {
    @Resource
    private GeoDatabaseService geoDatabaseService;

    /**
     * Backs only the feature dataset create and update endpoints.
     */
    @Resource
    private FeatureDatasetService featureDatasetService;

    /**
     * Used for feature class creation and update and for creating and dropping its spatial index.
     */
    @Resource
    private FeatureClassService featureClassService;

    /**
     * Used for mosaic dataset creation, update and statistics calculation.
     */
    @Resource
    private MosaicDatasetService mosaicDatasetService;

    /**
     * Serves both table and table view creation and update.
     */
    @Resource
    private TableDatasetService tableDatasetService;

    /**
     * Used only by the group dataset creation endpoint.
     */
    @Resource
    private GroupDatasetService groupDatasetService;

    @ApiOperation(value = "01-获取空间数据源连接列表")
    @ApiImplicitParams({
            // These annotations only describe the parameters for Swagger; actual binding comes
            // from the @RequestParam declarations in the method signature, so both must be edited
            // together when a parameter changes.
            @ApiImplicitParam(name = "types", value = "数据源类型，多个逗号分隔(0-OracleSpatial; 1-PostgreSQL; 2-KingBase; 3-HighGo; 4-HighGo安全版; 5-SqlServer; 6-MySql; 8-OpenGauss)", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "分类过滤", paramType = "query"),
    })
    @GetMapping("/list")
    public Response<List<DatabaseDTO>> list(@RequestParam(required = false) String types, @RequestParam(required = false) String keyword, @RequestParam(required = false) String category) {
        // Stays null when types is null or empty, which the service receives as no type filter at
        // all.
        List<DataSourceTypeEnum> sourceTypes = null;
        if (StringUtil.isNotEmpty(types)) {
            // Each comma-separated token goes through Integer.valueOf, so a non-numeric token such
            // as "a" throws NumberFormatException before the service is reached; for "0,5" the
            // list holds getByValue(0) then getByValue(5), in that order.
            sourceTypes = StringUtil.split(types, ",", t -> DataSourceTypeEnum.getByValue(Integer.valueOf(t)));
        }

        // keyword and category are optional and reach the service unchanged, possibly null.
        return Response.ok(geoDatabaseService.listGeoDatabase(sourceTypes, keyword, category));
    }


    @ApiOperation(value = "02-获取连接下的所有数据库")
    @PostMapping("/listdb")
    public Response<List<String>> listAllDatabase(@RequestBody DataSourceDTO dataSource) {

        // The connection is described by the JSON body itself instead of by a data source key as
        // the other endpoints use, and the database names come back as plain strings.
        return Response.ok(geoDatabaseService.listAllDatabaseNames(dataSource));
    }

    @ApiOperation(value = "03-获取数据库模式列表")
    @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "path")
    @PostMapping("/listschema")
    public Response<List<String>> listAllSchema(String key) {

        // key has no annotation, so Spring binds it from the request parameter of the same name
        // and passes null to the service when it is missing.
        return Response.ok(geoDatabaseService.listAllDatabaseSchemas(key));
    }

    @ApiOperation(value = "04.1-同步空间数据库")
    @ApiImplicitParams({
            // Both key and schema are bound from request parameters; schema may be omitted and
            // then reaches the service as null.
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true),
            @ApiImplicitParam(name = "schema", value = "模式名", required = false)
    })
    @PostMapping("/sync")
    public Response synchronize(String key, @RequestParam(required = false) String schema) {

        // The service returns nothing, so success is signalled only by the call finishing without
        // an exception.
        geoDatabaseService.synchronize(key, schema);
        return Response.ok();
    }

    @ApiOperation(value = "04.2-同步空间数据集")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true),
            @ApiImplicitParam(name = "name", value = "数据集名称", required = true)
    })
    @PostMapping("/syncdataset")
    public Response<String> synchronizeDataset(String key, String name) {

        // key and name are unannotated, so either reaches the service as null if the client leaves
        // it out; the string the service returns becomes the response data.
        return Response.ok(geoDatabaseService.synchronizeDataset(key, name));
    }

    @ApiOperation("05.1-获取空间数据集列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "types", value = "空间数据集类型，多个逗号分隔", paramType = "query", allowableValues = "com.garralin.adf.gis.geodb.GeoDatasetType"),
            @ApiImplicitParam(name = "featureTypes", value = "要素类型，多个逗号分隔", paramType = "query", allowableValues = "com.garralin.adf.gis.geodb.FeatureType"),
            @ApiImplicitParam(name = "schema", value = "模式名称", paramType = "query"),
            @ApiImplicitParam(name = "useMetaTable", value = "是否从元数据表中读取数据集", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
    })
    @GetMapping("/dataset/list")
    public ResponseDatasetList<DatasetPageList> listGeoDataset(@RequestParam String key, @RequestParam(required = false) String types, @RequestParam(required = false) String featureTypes, @RequestParam(required = false) String schema, @RequestParam(required = false) Boolean useMetaTable, @RequestParam(required = false) String keyword, @RequestParam(required = false) Integer pageIndex, @RequestParam(required = false) Integer rows) {
        // Null when types is absent or empty, meaning no dataset type filter.
        List<GeoDatasetType> datasetTypes = null;
        if (StringUtil.isNotEmpty(types)) {
            // Uses the same split-and-parse rule as the data source list: one enum lookup per
            // token, with NumberFormatException on a non-numeric token.
            datasetTypes = StringUtil.split(types, ",", t -> GeoDatasetType.getByValue(Integer.valueOf(t)));
        }

        // Kept separate from datasetTypes so either filter can be given without the other.
        List<FeatureType> featureTypeList = null;
        if (StringUtil.isNotEmpty(featureTypes)) {
            // Feature type codes are converted the same way, one getByValue lookup per
            // comma-separated integer.
            featureTypeList = StringUtil.split(featureTypes, ",", t -> FeatureType.getByValue(Integer.valueOf(t)));
        }

        // key is required, so Spring rejects a request without it before this method runs; the
        // boxed Boolean and Integer parameters stay null when omitted, leaving the defaults for
        // useMetaTable, pageIndex and rows to the service.
        return ResponseDatasetList.ok(geoDatabaseService.listGeoDatasets(key, datasetTypes, featureTypeList, schema, useMetaTable, keyword, pageIndex, rows));
    }

    @ApiOperation("05.2-获取所有要素类列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "featureTypes", value = "要素类型，多个逗号分隔", paramType = "query", allowableValues = "com.garralin.adf.gis.geodb.FeatureType"),
            @ApiImplicitParam(name = "schema", value = "模式名称", paramType = "query"),
            @ApiImplicitParam(name = "onlyWithoutRender", value = "是否只返回没有渲染信息的", paramType = "query"),
            @ApiImplicitParam(name = "withDetail", value = "是否返回详情", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
    })
    @GetMapping("/dataset/listfc")
    public ResponsePage<FeatureClassDTO> listAllFeatureClass(@RequestParam String key, @RequestParam(required = false) String featureTypes, @RequestParam(required = false) String schema,
                                                             @RequestParam(required = false) String keyword, @RequestParam(required = false) Boolean onlyWithoutRender, @RequestParam(required = false) Boolean withDetail, @RequestParam(required = false) Integer pageIndex, @RequestParam(required = false) Integer rows) {
        // Null unless featureTypes holds at least one character.
        List<FeatureType> featureTypeList = null;
        if (StringUtil.isNotEmpty(featureTypes)) {
            // A value like "1,2" becomes a two-element list looked up through
            // FeatureType.getByValue; a non-numeric token throws.
            featureTypeList = StringUtil.split(featureTypes, ",", t -> FeatureType.getByValue(Integer.valueOf(t)));
        }

        // The service argument order differs from the signature: onlyWithoutRender and withDetail
        // come before keyword, so reordering either side needs care.
        return ResponsePage.ok(geoDatabaseService.listAllFeatureClass(key, featureTypeList, schema, onlyWithoutRender, withDetail, keyword, pageIndex, rows));
    }

    @ApiOperation("05.3-获取镶嵌数据集列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "schema", value = "模式名称", paramType = "query"),
            @ApiImplicitParam(name = "onlyWithoutRender", value = "是否只返回没有渲染信息的", paramType = "query"),
            @ApiImplicitParam(name = "withDetail", value = "是否返回详情", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
    })
    @GetMapping("/dataset/listmsc")
    public ResponsePage<MosaicDatasetDTO> listMosaicDataset(@RequestParam String key, @RequestParam(required = false) String schema,
                                                            @RequestParam(required = false) String keyword, @RequestParam(required = false) Boolean onlyWithoutRender, @RequestParam(required = false) Boolean withDetail, @RequestParam(required = false) Integer pageIndex, @RequestParam(required = false) Integer rows) {

        // As with feature classes, the render and detail flags are passed ahead of keyword, and
        // any omitted flag or paging value arrives as null.
        return ResponsePage.ok(geoDatabaseService.listMosaicDataset(key, schema, onlyWithoutRender, withDetail, keyword, pageIndex, rows));
    }

    @ApiOperation("05.4-获取要素数据集下的要素类")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "featureDatasetId", value = "要素数据集id", required = true, paramType = "query"),
            @ApiImplicitParam(name = "withDetail", value = "是否返回详情", paramType = "query")
    })
    @GetMapping("/dataset/listsubfc")
    public Response<List<DatasetDTO>> listSubFeatureClass(@RequestParam String featureDatasetId, @RequestParam(required = false) Boolean withDetail) {

        // featureDatasetId is required; withDetail may be null, and the service decides what that
        // means.
        return Response.ok(geoDatabaseService.listSubFeatureClass(featureDatasetId, withDetail));
    }

    @ApiOperation("05.5-获取所有表格列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "schema", value = "模式名称", paramType = "query"),
            @ApiImplicitParam(name = "withDetail", value = "是否返回详情", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
    })
    @GetMapping("/dataset/listtable")
    public ResponsePage<TableDatasetDTO> listAllTable(@RequestParam String key, @RequestParam(required = false) String schema,
                                                      @RequestParam(required = false) String keyword, @RequestParam(required = false) Boolean withDetail, @RequestParam(required = false) Integer pageIndex, @RequestParam(required = false) Integer rows) {
        // The service takes withDetail before keyword, the reverse of the signature order.
        return ResponsePage.ok(geoDatabaseService.listAllTable(key, schema, withDetail, keyword, pageIndex, rows));
    }

    @ApiOperation(value = "06-删除空间数据集")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "数据集id", required = true, paramType = "path"),
    })
    @DeleteMapping("/dataset/{id}")
    public Response deleteDataset(@PathVariable String id) {

        // The id comes from the last path segment; the endpoint returns ok only after the delete
        // call returns.
        geoDatabaseService.deleteDataset(id);
        return Response.ok();
    }

    @ApiOperation(value = "07.1-创建要素数据集")
    @PostMapping("/featuredataset/create")
    public Response<String> createFeatureDataset(@RequestBody FeatureDatasetCreateDTO featureDataset) {

        // The string produced by the service is returned unchanged as the response data.
        return Response.ok(featureDatasetService.createFeatureDataset(featureDataset));
    }

    @ApiOperation(value = "07.2-修改要素数据集")
    @PostMapping("/featuredataset/update")
    public Response updateFeatureDataset(@RequestBody FeatureDatasetEditDTO featureDataset) {

        // Nothing is returned to the client beyond an ok status.
        featureDatasetService.updateFeatureDataset(featureDataset);
        return Response.ok();
    }

    @ApiOperation(value = "08-创建组合数据集")
    @PostMapping("/groupdataset/create")
    public Response<String> createGroupDataset(@RequestBody GroupDatasetCreateDTO groupDataset) {

        // Group datasets have a create endpoint only; no update mapping exists in this controller.
        return Response.ok(groupDatasetService.createGroupDataset(groupDataset));
    }

    @ApiOperation(value = "09.1-创建要素类")
    @PostMapping("/featureclass/create")
    public Response createFeatureClass(@RequestBody FeatureClassCreateDTO featureClass) {

        // The raw Response type means the service result is passed through without a declared data
        // type.
        return Response.ok(featureClassService.createFeatureClass(featureClass));
    }

    @ApiOperation(value = "09.4-修改要素类")
    @PostMapping("/featureclass/update")
    public Response updateFeatureClass(@RequestBody FeatureClassEditDTO featureClass) {

        featureClassService.updateFeatureClass(featureClass);
        return Response.ok();
    }

    @ApiOperation(value = "09.2-创建要素类空间索引")
    @PostMapping("/featureclass/createspatialindex")
    public Response createSpatialIndex(String datasetId) {

        // datasetId is an unannotated request parameter, so a missing value reaches the service as
        // null.
        featureClassService.createSpatialIndex(datasetId);
        return Response.ok();
    }

    @ApiOperation(value = "09.3-删除要素类空间索引")
    @PostMapping("/featureclass/dropspatialindex")
    public Response dropSpatialIndex(String datasetId) {

        // Same binding as index creation: datasetId comes from the request parameter and may be
        // null.
        featureClassService.dropSpatialIndex(datasetId);
        return Response.ok();
    }

    @ApiOperation(value = "10.1-创建镶嵌数据集")
    @PostMapping("/mosaicdataset/create")
    public Response<String> createMosaicDataset(@RequestBody MosaicDatasetCreateDTO mosaicDataset) {

        // Returns the string result of the mosaic creation call.
        return Response.ok(mosaicDatasetService.createMosaicDataset(mosaicDataset));
    }

    @ApiOperation(value = "10.3-修改镶嵌数据集")
    @PostMapping("/mosaicdataset/update")
    public Response updateMosaicDataset(@RequestBody MosaicDatasetEditDTO mosaicDataset) {

        mosaicDatasetService.updateMosaicDataset(mosaicDataset);
        return Response.ok();
    }

    @ApiOperation(value = "10.2-镶嵌数据集计算统计值")
    @PostMapping("/mosaicdataset/statsCal")
    public Response calculateStatisticValue(String id) {

        // id is bound from a request parameter, not from the path, unlike deleteDataset and
        // calculateExtent.
        mosaicDatasetService.calculateStatisticValue(id);
        return Response.ok();
    }

    @ApiOperation(value = "11.1-创建表格")
    @PostMapping("/table/create")
    public Response<String> createTable(@RequestBody TableCreateDTO table) {

        // The string from the table service is returned unchanged.
        return Response.ok(tableDatasetService.createTable(table));
    }

    @ApiOperation(value = "11.3-修改表格")
    @PostMapping("/table/update")
    public Response updateTable(@RequestBody TableEditDTO table) {

        tableDatasetService.updateTable(table);
        return Response.ok();
    }

    @ApiOperation(value = "11.2-创建视图")
    @PostMapping("/table/createview")
    public Response<String> createView(@RequestBody TableViewCreateDTO tableView) {

        // Views are created through the table service, which returns the string sent back to the
        // client.
        return Response.ok(tableDatasetService.createTableView(tableView));
    }

    @ApiOperation(value = "11.4-修改视图")
    @PostMapping("/table/updateview")
    public Response updateView(@RequestBody TableViewEditDTO tableView) {

        // Updates a view through the same service as tables, using the view-specific edit DTO.
        tableDatasetService.updateTableView(tableView);
        return Response.ok();
    }

    @ApiOperation(value = "12-计算数据集空间范围")
    @PostMapping("/dataset/calcextent/{id}")
    public Response<ExtentDTO> calculateExtent(@PathVariable String id) {

        // The extent computed by the service is returned as an ExtentDTO in the response data.
        return Response.ok(geoDatabaseService.calculateExtent(id));
    }

    @ApiOperation(value = "13-修改数据集字段")
    @PostMapping("/dataset/updatefields/{id}")
    public Response updateFields(@PathVariable String id, @RequestBody FieldsEditDTO fields) {

        // The dataset id from the path and the field edits from the JSON body are handed to the
        // service together in one call.
        geoDatabaseService.updateDatasetFields(id, fields);
        return Response.ok();
    }

    @ApiOperation(value = "14-导出字段模板")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datasetId", value = "数据集id", paramType = "query")
    })
    @GetMapping("/field/export")
    public void exportFields(String datasetId, HttpServletRequest request, HttpServletResponse response) {

        // Because the handler is void and takes HttpServletResponse, Spring writes no body itself;
        // the service must write the exported content and any headers directly to the response.
        geoDatabaseService.exportFields(datasetId, request, response);
    }

    @ApiOperation(value = "15-读取模板文件字段列表")
    @ApiImplicitParams({
            // dataTypeClass marks the parameter as a file upload for Swagger.
            @ApiImplicitParam(name = "file", value = "字段模板excel文件", dataTypeClass = MultipartFile.class, required = true)
    })
    @UploadFileCheck(supportedSuffixes = {".xlsx", ".xls"})
    @PostMapping("/field/template")
    public Response<List<FieldDTO>> loadFieldTemplateFile(@RequestPart MultipartFile file) {

        // @RequestPart makes the part named file required; the accepted .xlsx and .xls suffixes
        // are declared by @UploadFileCheck above, and the parsed fields are returned as a list.
        return Response.ok(geoDatabaseService.loadFieldTemplateFile(file));
    }
}
