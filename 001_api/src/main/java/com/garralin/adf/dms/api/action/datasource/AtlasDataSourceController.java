/*
 * Serves endpoints under /datasource/atlas for listing data-source connections, listing datasets
 * within one source, and deleting a dataset. The two list handlers first turn an optional
 * comma-separated string of numeric codes into a list of enum constants, then hand that list and
 * the other filters to AtlasDataSourceService. The dataset list is wrapped in ResponseDatasetList
 * instead of the plain Response used elsewhere.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasSimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.AtlasDataSourceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "01.07-atlas大数据资源池")
@RequestMapping("/datasource/atlas")
@RestController
public class AtlasDataSourceController {

    @Resource
    private AtlasDataSourceService atlasDataSourceService;

    @ApiOperation("01-获取数据源连接列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "types", value = "数据源类型，多个逗号分隔(31-HDFS; 22-HBase)", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "分类过滤", paramType = "query"),
    })
    @GetMapping("/list")
    public Response<List<DataSourceDTO>> list(@RequestParam(required = false) String types,
                                              @RequestParam(required = false) String keyword,
                                              @RequestParam(required = false) String category)
    {
        // When types is empty, this stays null instead of becoming an empty list, so the service
        // receives no type filter at all.
        List<DataSourceTypeEnum> sourceTypes = null;
        if (StringUtil.isNotEmpty(types)) {
            // Each comma-separated piece is parsed with Integer.valueOf and looked up by enum
            // value. For example, "31,22" yields getByValue(31) and getByValue(22). A non-numeric
            // piece throws NumberFormatException here, before the service is called.
            sourceTypes = StringUtil.split(types, ",", t ->
                    DataSourceTypeEnum.getByValue(Integer.valueOf(t)));
        }
        return Response.ok(atlasDataSourceService.listDataSource(sourceTypes, keyword, category));
    }

    @ApiOperation("02-获取数据集列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "types", value = "数据集类型", paramType = "query", allowableValues = "com.garralin.adf.dms.datasource.constant.DatasetTypeEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
    })
    @GetMapping(value = "/dataset/list")
    public ResponseDatasetList<AtlasSimpleDatasetDTO> listGeoDataset(@RequestParam String key,
                                                                   @RequestParam(required = false) String types,
                                                                   @RequestParam(required = false) String keyword,
                                                                   @RequestParam(required = false) Integer pageIndex,
                                                                   @RequestParam(required = false) Integer rows)
    {
        List<DatasetTypeEnum> datasetTypes = null;
        if (StringUtil.isNotEmpty(types)) {
            // This uses the same parsing as the source-type list but maps to DatasetTypeEnum, so
            // "1,2" becomes getByValue(1) and getByValue(2).
            datasetTypes = StringUtil.split(types, ",", t ->
                    DatasetTypeEnum.getByValue(Integer.valueOf(t)));
        }
        // The service result is wrapped by ResponseDatasetList.ok, not Response.ok, so clients see
        // that type's response shape.
        return ResponseDatasetList.ok(atlasDataSourceService.listDatasets(key, datasetTypes, keyword, pageIndex, rows));
    }

    @ApiOperation("03-删除数据集")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "数据集id", required = true)
    })
    @PostMapping(value = "/dataset/del")
    public Response deleteDataset(String id) {
        atlasDataSourceService.deleteDataset(id);
        return Response.ok();
    }
}
