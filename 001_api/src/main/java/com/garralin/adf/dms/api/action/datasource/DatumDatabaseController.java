/*
 * Serves the HTTP API under /datasource/datum for file databases, the datasets inside them, the
 * file packages attached to their data, and edits to stored records. Each endpoint calls exactly
 * one method on one of four injected services and wraps the result with Response.ok, or with
 * ResponseDatasetList.ok for the dataset list. Only the two list endpoints do work of their own:
 * they turn comma-separated numeric query strings into enum lists before delegating. The
 * controller keeps no state beyond the injected services, and its endpoints need no call order
 * among themselves.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseCreateDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatabaseEditDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumFieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePathDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePathRepairDTO;
import com.garralin.adf.dms.datasource.service.DatumDataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseEditService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.FileDataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件数据库接口
 */
@RestController
@RequestMapping(value = "/datasource/datum")
@Api(tags = "01.03-文件数据库")
public class DatumDatabaseController {
    /**
     * Handles database listing and detail, dataset create, update and delete, field edits, the
     * per-object file catalog, and file path listing and repair.
     */
    @Resource
    private DatumDatabaseService datumDatabaseService;

    /**
     * Used only to create, update and delete a whole file database, not the datasets inside it.
     */
    @Resource
    private DatumDataSourceService datumDataSourceService;

    /**
     * Serves file packages by data id: the catalog tree, the download check, the download itself
     * and the in-browser view.
     */
    @Resource
    private FileDataService fileDataService;

    /**
     * Changes stored records inside datasets, either by object id or by a filter carried in the
     * request body.
     */
    @Resource
    private DatumDatabaseEditService datumDatabaseEditService;

    /**
     * If the request has no dataStoreTypes, Spring supplies the default "4", so a bare /list call
     * is filtered to store type value 4 and not left unfiltered.
     */
    @ApiOperation(value = "01-获取数据源列表")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "dataStoreTypes", value = "数据存储类型(4-文件数据库；8-模型数据库))", paramType = "query", defaultValue = "4"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "分类过滤", paramType = "query")
    })
    @GetMapping(value = "/list")
    public Response<List<DatumDatabaseDTO>> list(@RequestParam(required = false, defaultValue = "4") String dataStoreTypes,
                                                 @RequestParam(required = false) String keyword,
                                                 @RequestParam(required = false) String category) {
        // Stays null only when the client sends an empty value, such as ?dataStoreTypes=, which
        // replaces the default; the service then receives null instead of a list.
        List<DataStoreTypeEnum> storeTypes = null;
        if (StringUtil.isNotEmpty(dataStoreTypes)) {
            // Each comma-separated token goes through Integer.valueOf, so "4,8" becomes
            // getByValue(4) and getByValue(8), while a non-numeric token such as "4,x" throws
            // NumberFormatException before the service is called.
            storeTypes = StringUtil.split(dataStoreTypes, ",",
                    t -> DataStoreTypeEnum.getByValue(Integer.valueOf(t)));
        }
        return Response.ok(datumDatabaseService.listDatumDatabase(storeTypes, keyword, category));
    }

    @ApiOperation(value = "02-获取文件数据库详情")
    @GetMapping(value = "/detail")
    public Response<DatumDatabaseDTO> getDatumDatabaseDetail(@RequestParam String key) {
        // The key is required; Spring rejects the request before this line if the key is absent.
        return Response.ok(datumDatabaseService.getDatumDatabaseDetailWithOutPassWord(key));
    }

    /**
     * pageIndex and rows are optional and reach the service as null when omitted; the result is
     * wrapped by ResponseDatasetList.ok, not Response.ok.
     */
    @ApiOperation(value = "03-获取文件数据集列表")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "dsKey", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "datumTypes", value = "文件数据集类型", paramType = "query", allowableValues = "com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query")
    })
    @GetMapping(value = "/dataset/list")
    public ResponseDatasetList<SimpleDatasetDTO> listDatumDataset(@RequestParam String dsKey, @RequestParam(required = false) String datumTypes,
                                                                  @RequestParam(required = false) String keyword,
                                                                  @RequestParam(required = false) Integer pageIndex,
                                                                  @RequestParam(required = false) Integer rows) {
        // Unlike the database list, a missing or empty datumTypes gives the service an empty list,
        // never null.
        List<DatumDatasetTypeEnum> datasetTypes = new ArrayList<>();
        if (StringUtil.isNotEmpty(datumTypes)) {
            // Parsed the same way as dataStoreTypes: each token must be an integer, and each one
            // is mapped through DatumDatasetTypeEnum.getByValue.
            datasetTypes = StringUtil.split(datumTypes, ",",
                    t -> DatumDatasetTypeEnum.getByValue(Integer.valueOf(t)));
        }
        return ResponseDatasetList.ok(datumDatabaseService.listDatumDataset(dsKey, datasetTypes, keyword, pageIndex, rows));
    }

    @ApiOperation(value = "04-获取文件数据集详情")
    @GetMapping(value = "/dataset/detail")
    public Response<DatumDatasetDTO> getDatasetDetail(@RequestParam String key) {
        return Response.ok(datumDatabaseService.getDatasetDetail(key));
    }


    @ApiOperation(value = "05-创建文件数据库")
    @PostMapping(value = "")
    public Response<String> addDataSource(@RequestBody DatumDatabaseCreateDTO datumDatabaseCreateDTO) {
        // Returns the string the service produces for the new database as the response body.
        return Response.ok(datumDataSourceService.createDatumDatabase(datumDatabaseCreateDTO));
    }

    @ApiOperation(value = "06-修改文件数据库")
    @PutMapping(value = "")
    public Response updateDatumDatabase(@RequestBody DatumDatabaseEditDTO datumDatabaseEditDTO) {
        // The handler returns a Response with no data, so success is shown only by the absence of
        // an exception.
        datumDataSourceService.updateDatumDatabase(datumDatabaseEditDTO);
        return Response.ok();
    }

    /**
     * deleteBizInfo defaults to false, so related business information is kept unless the client
     * asks for its removal.
     */
    @ApiOperation(value = "07-删除文件数据库")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "key", value = "数据库标识", required = true, paramType = "path"),
            @ApiImplicitParam(name = "deleteBizInfo", value = "是否删除关联的业务信息", dataType = "Boolean")
    })
    @DeleteMapping(value = "")
    public Response deleteDatumDatabase(@RequestParam String key,
                                        @RequestParam(required = false, defaultValue = "false") Boolean deleteBizInfo) {
        datumDataSourceService.deleteDatumDatabase(key, deleteBizInfo);
        return Response.ok();
    }

    @ApiOperation(value = "08-创建文件数据集")
    @PostMapping(value = "/dataset")
    public Response<String> createDatumDataset(@RequestBody DatumDatasetCreateDTO createDTO) {
        // Dataset creation goes through datumDatabaseService, not the data-source service used for
        // whole databases.
        return Response.ok(datumDatabaseService.createDatumDataset(createDTO));
    }

    @ApiOperation(value = "09-修改文件数据集")
    @PutMapping(value = "/dataset")
    public Response updateDatumDataset(@RequestBody DatumDatasetEditDTO editDTO) {
        datumDatabaseService.updateDatumDataset(editDTO);
        return Response.ok();
    }

    /**
     * The dataset id comes from the URL path and the field definitions come from the body; this
     * endpoint uses POST, while the other dataset edit uses PUT.
     */
    @ApiOperation(value = "10-修改文件数据集字段")
    @PostMapping(value = "/dataset/updatefields/{id}")
    public Response updateFields(@PathVariable String id, @RequestBody DatumFieldsEditDTO fields) {
        datumDatabaseService.updateDatumFields(id, fields);
        return Response.ok();
    }

    /**
     * Shares the Java name deleteDatumDatabase with the database delete endpoint; Java tells them
     * apart by parameter list and Spring by the /dataset path, and this one removes a single
     * dataset by id.
     */
    @ApiOperation(value = "11-删除文件数据集")
    @DeleteMapping(value = "/dataset")
    public Response deleteDatumDatabase(@RequestParam String id) {
        datumDatabaseService.deleteDatumDataset(id);
        return Response.ok();
    }

    /**
     * objectId is declared as Object, so no typed conversion is applied and the request value is
     * passed to the service as received.
     */
    @ApiOperation(value = "12-获取数据包文件组织结构")
    @GetMapping(value = "/file/data/catalogByOID")
    public Response<FileDataUnitDTO> getFileDataCatalog(@RequestParam String datasetId, @RequestParam Object objectId) {
        return Response.ok(datumDatabaseService.getDatasetFileData(datasetId, objectId));
    }

    /**
     * Overloads the previous handler name but looks up the tree by data id through
     * fileDataService, not by dataset and object id.
     */
    @ApiOperation(value = "13-获取数据包文件组织结构")
    @GetMapping(value = "/file/data/catalog")
    public Response<FileDataUnitDTO> getFileDataCatalog(@RequestParam String dataId) {
        return Response.ok(fileDataService.getFileDataTree(dataId));
    }

    /**
     * fileLocation is optional; when it is omitted the service receives null and decides which
     * part of the package the check covers.
     */
    @ApiOperation(value = "14-验证文件数据包是否可以下载")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "dataId", value = "数据ID", required = true),
            @ApiImplicitParam(name = "fileLocation", value = "文件（夹）相对路径，唯一标识")
    })
    @GetMapping(value = "/file/data/download/check")
    public Response<Boolean> fileDataUnitDownloadCheck(@RequestParam String dataId,
                                                       @RequestParam(required = false) String fileLocation) {
        return Response.ok(fileDataService.fileDataUnitDownloadCheck(dataId, fileLocation));
    }

    /**
     * Returns void and receives no HttpServletResponse, so anything the client gets back is
     * produced inside downloadFileDataUnit.
     */
    @ApiOperation(value = "15-下载文件数据包")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "dataId", value = "数据ID", required = true),
            @ApiImplicitParam(name = "fileLocation", value = "文件（夹）相对路径，唯一标识")
    })
    @GetMapping(value = "/file/data/download")
    public void getFileDataCatalog(@RequestParam String dataId,
                                   @RequestParam(required = false) String fileLocation) {
        fileDataService.downloadFileDataUnit(dataId, fileLocation);
    }

    /**
     * The raw servlet request and response are passed straight to the service, which writes the
     * preview content itself.
     */
    @ApiOperation(value = "16-预览文件")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "dataId", value = "数据ID", required = true),
            @ApiImplicitParam(name = "fileLocation", value = "文件（夹）相对路径，唯一标识")
    })
    @GetMapping(value = "/file/data/view")
    public void viewFile(@RequestParam String dataId, @RequestParam(required = false) String fileLocation,
                         HttpServletRequest request, HttpServletResponse response) {
        fileDataService.viewFileDataUnit(dataId, fileLocation, request, response);
    }

    @ApiOperation(value = "17-获取文件数据集数据包文件列表")
    @GetMapping(value = "/dataset/file/path/list")
    public Response<List<FilePathDTO>> getDatasetFilePathList(@RequestParam String datasetId) {
        // Lists the file paths stored for the dataset; the list can feed the repair endpoint
        // below.
        return Response.ok(datumDatabaseService.getDatasetFilePathList(datasetId));
    }

    /**
     * A third use of the name updateFields; it takes a JSON array of repair entries and returns an
     * empty Response once all of them are handed to the service.
     */
    @ApiOperation(value = "18-路径转换(路径修复)")
    @PostMapping(value = "/dataset/file/path/repair")
    public Response updateFields(@RequestBody List<FilePathRepairDTO> repairList) {
        datumDatabaseService.repairFilePath(repairList);
        return Response.ok();
    }

    @ApiOperation(value = "19-更新数据")
    @PostMapping(value = "/dataset/data/update")
    public Response<Boolean> updateData(@RequestBody GeoDataEditDTO geoDataEdit) {
        // The Boolean that the service returns for the single-record update is passed back
        // unchanged.
        return Response.ok(datumDatabaseEditService.updateData(geoDataEdit));
    }

    @ApiOperation(value = "20-根据过滤条件批量更新数据")
    @PostMapping(value = "/data/batchUpdateByFilter")
    public Response<Long> batchUpdateByFilter(@RequestBody DataBatchUpdateDTO dataBatchUpdateDTO) {
        // The Long that the service returns for the filter-based update is passed back unchanged.
        return Response.ok(datumDatabaseEditService.batchUpdateDataByFilter(dataBatchUpdateDTO));
    }

    /**
     * objectId is forwarded as one comma-separated string, so splitting the ids is left to the
     * service; updateRenderIndex defaults to false.
     */
    @ApiOperation(value = "21-删除数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "datasetId", value = "数据集id", required = true, paramType = "query"),
            @ApiImplicitParam(name = "objectId", value = "数据id，多个逗号分割", required = true, paramType = "query"),
            @ApiImplicitParam(name = "updateRenderIndex", value = "是否更新渲染索引", required = false, paramType = "query"),
    })
    @PostMapping(value = "/data/delete")
    public Response<Boolean> deleteData(@RequestParam String datasetId,
                                        @RequestParam String objectId,
                                        @RequestParam(required = false, defaultValue = "false") Boolean updateRenderIndex) {
        return Response.ok(datumDatabaseEditService.deleteData(datasetId, objectId, updateRenderIndex));
    }

    @ApiOperation(value = "22-根据过滤条件批量删除数据")
    @PostMapping(value = "/data/deleteByFilter")
    public Response<Long> deleteByFilter(@RequestBody DataBatchDeleteDTO dataBatchDeleteDTO) {
        // Filter-based delete takes its criteria from the request body and returns the service's
        // Long result unchanged.
        return Response.ok(datumDatabaseEditService.deleteDataByFilter(dataBatchDeleteDTO));
    }


}
