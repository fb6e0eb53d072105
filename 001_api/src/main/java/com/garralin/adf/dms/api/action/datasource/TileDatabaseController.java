/*
 * Exposes REST endpoints under /datasource/tiledb for tile data. They list tile-capable data
 * source connections and their database names, list tile datasets, and create, edit, delete and
 * register file-based tile datasets. Each handler parses request parameters where needed and hands
 * all work to the injected TileDatabaseService, wrapping its result in Response or
 * ResponseDatasetList. Comma-separated type codes become enums here, before the service is called.
 * The dataset list endpoint picks one of two service calls depending on the key.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.TileDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TileDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TileFileDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.TileDatabaseService;
import com.garralin.adf.gis.tile.TileType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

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

@Api(tags = "01.02-瓦片数据库")
@RestController
@RequestMapping(value = "/datasource/tiledb")
public class TileDatabaseController {
    @Resource
    private TileDatabaseService tileDatabaseService;

    /**
     * All three filters are optional; types is parsed here, while keyword and category reach the
     * service as given, null when absent.
     */
    @ApiOperation(value = "01-获取瓦片数据源连接列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "types", value = "数据源类型，多个逗号分隔(21-Mongo数据库)", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "分类过滤", paramType = "query")
    })
    @GetMapping("/list")
    public Response<List<DataSourceDTO>> listDb(@RequestParam(required = false) String types,
                                                @RequestParam(required = false) String keyword,
                                                @RequestParam(required = false) String category){
        // Stays null when types is absent or empty, so the service receives null rather than an
        // empty list.
        List<DataSourceTypeEnum> sourceTypes = null;
        if(StringUtil.isNotEmpty(types)){
            // Each comma-separated token goes through Integer.valueOf, so "21" maps via
            // DataSourceTypeEnum.getByValue(21). A non-numeric token such as "abc" throws
            // NumberFormatException before the service is reached.
            sourceTypes = StringUtil.split(types, ",", t -> DataSourceTypeEnum.getByValue(Integer.valueOf(t)));
        }
        return Response.ok(tileDatabaseService.listDatabase(sourceTypes, keyword, category));
    }

    /**
     * Takes the whole connection description in the body rather than a key, so a connection can be
     * queried for its database names.
     */
    @ApiOperation(value = "02-获取连接下所有的数据库")
    @PostMapping(value = "/listdb")
    public Response<List<String>> listDbName(@RequestBody DataSourceDTO dataSource){
        return Response.ok(tileDatabaseService.listAllDatabaseNames(dataSource));
    }


    @ApiOperation(value = "03-获取瓦片数据集列表")
    @ApiImplicitParams({
            // The types entry carries an enum class name in allowableValues. AdfSwaggerConfig
            // reads that name and appends the enum's value-description pairs to the parameter
            // description.
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "types", value = "空间数据集类型", paramType = "query", allowableValues = "com.garralin.adf.gis.tile.TileType"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query")
    })
    @GetMapping("/dataset/list")
    public ResponseDatasetList<SimpleDatasetDTO> listGeoDataset(@RequestParam String key,
                                                                @RequestParam(required = false) String types,
                                                                @RequestParam(required = false) String keyword,
                                                                @ApiIgnore @RequestParam(required = false) String category,
                                                                @RequestParam(required = false) Integer pageIndex,
                                                                @RequestParam(required = false) Integer rows) {
        List<TileType> tileTypes = null;
        if(StringUtil.isNotEmpty(types)){
            // Same parsing as in listDb, but against TileType codes.
            tileTypes = StringUtil.split(types, ",", t -> TileType.getByValue(Integer.valueOf(t)));
        }
        // The literal key "tile" selects the file-based tile datasets, and category (hidden from
        // the docs by @ApiIgnore) is only used on that path. Any other key is passed as the data
        // source identifier, and category is dropped.
        if("tile".equals(key)){
            return ResponseDatasetList.ok(tileDatabaseService.listFileTileDatasets(tileTypes,keyword,category,pageIndex, rows));
        }
        return ResponseDatasetList.ok(tileDatabaseService.listTileDatasets(key, tileTypes, keyword, pageIndex, rows));
    }

    /**
     * Returns an empty success response once the service call returns; an exception thrown by the
     * service propagates instead.
     */
    @ApiOperation(value = "04-删除瓦片数据集")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "数据集id", required = true, paramType = "path")
    })
    @DeleteMapping("/dataset/{id}")
    public Response deleteDataset(@PathVariable String id) {
        tileDatabaseService.deleteTileDataset(id);
        return Response.ok();
    }

    /**
     * Returns whatever string the service produces for the newly created dataset.
     */
    @ApiOperation(value = "05-创建瓦片数据集")
    @PostMapping(value = "/dataset/create")
    public Response<String> createFeatureDataset(@RequestBody TileDatasetCreateDTO tile) {
        return Response.ok(tileDatabaseService.createTileDataset(tile));
    }

    @ApiOperation(value = "06-修改瓦片数据集")
    @PostMapping(value = "/dataset/update")
    public Response updateFeatureDataset(@RequestBody TileDatasetEditDTO tile) {
        tileDatabaseService.updateTileDataset(tile);
        return Response.ok();
    }


    /**
     * Validation-only endpoint: a success response means testFileTileDataset returned without
     * throwing, and no data is sent back.
     */
    @ApiOperation("07-测试连接文件型瓦片数据集")
    @PostMapping(value = "/testFileTile")
    public Response testFileTileDataset(@RequestBody TileFileDatasetCreateDTO tile){
        tileDatabaseService.testFileTileDataset(tile);
        return Response.ok();
    }

    /**
     * Takes the same DTO as the test endpoint, so a client can test a file tile dataset and then
     * add it with an identical body.
     */
    @ApiOperation("08-添加文件型瓦片数据集")
    @PostMapping(value = "/addFileTile")
    public Response<TileDatasetDTO> addFileTileDataset(@RequestBody TileFileDatasetCreateDTO tile){
        return Response.ok(tileDatabaseService.addFileTileDataset(tile));
    }
}
