/*
 * Exposes REST endpoints under /datasource/model for model databases, their datasets and the file
 * packages behind them. Handlers only convert request input and delegate: database reads and every
 * dataset operation go to ModelDatabaseService, database create, edit and delete go to
 * ModelDataSourceService, and file-tree browsing and download go to FileDataService. Results are
 * wrapped in Response or ResponseDatasetList, except the download, which returns nothing itself.
 * The controller keeps no state beyond these three injected services.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatabaseCreateDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatabaseEditDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatasetEditDTO;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.ModelDataSourceService;
import com.garralin.adf.dms.datasource.service.ModelDatabaseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/datasource/model")
@Api(tags = "01.06-模型数据库")
public class ModelDatabaseController {

    /**
     * Serves database listing and detail plus every dataset operation.
     */
    @Resource
    private ModelDatabaseService modelDatabaseService;

    /**
     * Handles creating, editing and deleting whole model databases.
     */
    @Resource
    private ModelDataSourceService modelDataSourceService;

    /**
     * Builds the file-package tree and performs downloads for a data id.
     */
    @Resource
    private FileDataService fileDataService;

    @ApiOperation(value = "01-获取数据源列表")
    @GetMapping(value = "/list")
    public Response<List<DatumDatabaseDTO>> list(@RequestParam(required = false) String keyword,
                                   @RequestParam(required = false) String category) {
        // Both filters are optional; an omitted one reaches the service as null.
        return Response.ok(modelDatabaseService.listModelDatabase(keyword, category));
    }

    @ApiOperation(value = "02-获取模型数据库详情")
    @GetMapping(value = "/detail")
    public Response<DatumDatabaseDTO> getDatumDatabaseDetail(@RequestParam String key) {
        // key is a required query parameter, so Spring rejects a request without it before this
        // call is made.
        return Response.ok(modelDatabaseService.getModelDatabaseDetailWithOutPassWord(key));
    }

    @ApiOperation(value = "03-获取模型数据集列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "types", value = "模型数据集类型", paramType = "query",allowableValues = "com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "pageIndex", value = "分页索引", paramType = "query"),
            @ApiImplicitParam(name = "rows", value = "每页数量", paramType = "query"),
    })
    @GetMapping("/dataset/list")
    public ResponseDatasetList<SimpleDatasetDTO> listDatumDataset(@RequestParam String dsKey,
                                                       @RequestParam(required = false) String modelTypes,
                                                       @RequestParam(required = false) String keyword,
                                                       @RequestParam(required = false) Integer pageIndex,
                                                       @RequestParam(required = false) Integer rows) {
        // The codes are read from the query parameter modelTypes; with none given the service gets
        // an empty list, while modelTypes="1,2" has each code parsed with Integer.valueOf and
        // mapped through ModelDatasetTypeEnum.getByValue, and a non-numeric code throws
        // NumberFormatException.
        List<ModelDatasetTypeEnum> datasetTypes = new ArrayList<>();
        if (StringUtil.isNotEmpty(modelTypes)) {
            datasetTypes = StringUtil.split(modelTypes, ",", t -> ModelDatasetTypeEnum.getByValue(Integer.valueOf(t)));
        }
        // dsKey is required; pageIndex and rows are passed through as null when omitted, as no
        // paging default is applied here.
        return ResponseDatasetList.ok(modelDatabaseService.listModelDataset(dsKey, datasetTypes, keyword, pageIndex, rows));
    }

    @ApiOperation(value = "04-获取模型数据集详情")
    @GetMapping(value = "/dataset/detail")
    public Response<ModelDatasetDTO> getDatasetDetail(@RequestParam String key) {
        return Response.ok(modelDatabaseService.getDatasetDetail(key));
    }

    @ApiOperation(value = "05-创建模型数据库")
    @PostMapping("")
    public Response<String> addDataSource(@RequestBody ModelDatabaseCreateDTO modelDatabaseCreateDTO) {
        // Returns the string produced by createModelDatabase as the payload.
        return Response.ok(modelDataSourceService.createModelDatabase(modelDatabaseCreateDTO));
    }

    @ApiOperation(value = "06-修改模型数据库")
    @PutMapping("")
    public Response updateModelDatabase(@RequestBody ModelDatabaseEditDTO modelDatabaseEditDTO) {
        // Editing goes to the data-source service, not to modelDatabaseService, which serves the
        // reads.
        modelDataSourceService.updateModelDatabase(modelDatabaseEditDTO);
        return Response.ok();
    }

    @ApiOperation(value = "07-删除模型数据库")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据库标识", required = true, paramType = "path"),
            @ApiImplicitParam(name = "deleteBizInfo", value = "是否删除关联的业务信息", dataType = "Boolean"),
    })
    @DeleteMapping("")
    public Response deleteModelDatabase(@RequestParam String key, @RequestParam(required = false, defaultValue = "false") Boolean deleteBizInfo) {
        // key is bound as a required query parameter; deleteBizInfo defaults to false when omitted
        // and is passed through unchanged.
        modelDataSourceService.deleteModelDatabase(key, deleteBizInfo);
        return Response.ok();
    }

    @ApiOperation(value = "08-创建模型数据集")
    @PostMapping("/dataset")
    public Response<String> createModelDataset(@RequestBody ModelDatasetCreateDTO createDTO) {
        // Dataset creation, unlike database creation, is handled by modelDatabaseService, and its
        // returned string becomes the payload.
        return Response.ok(modelDatabaseService.createModelDataset(createDTO));
    }

    @ApiOperation(value = "09-修改模型数据集")
    @PutMapping("/dataset")
    public Response updateDatumDataset(@RequestBody ModelDatasetEditDTO editDTO) {
        modelDatabaseService.updateModelDataset(editDTO);
        return Response.ok();
    }

    @ApiOperation(value = "10-删除模型数据集")
    @DeleteMapping("/dataset")
    public Response deleteModelDatabase(@RequestParam String id) {
        // This overload of deleteModelDatabase removes a single dataset by id; it is told apart
        // from the database delete by its /dataset path and id parameter.
        modelDatabaseService.deleteModelDataset(id);
        return Response.ok();
    }

    @ApiOperation(value = "11-获取数据包文件组织结构")
    @GetMapping("/file/data/catalog")
    public Response<FileDataUnitDTO> getFileDataCatalog(@RequestParam String dataId) {
        // dataId is required; the tree returned by getFileDataTree is wrapped unchanged.
        return Response.ok(fileDataService.getFileDataTree(dataId));
    }

    @ApiOperation(value = "12-下载模型数据包")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dataId", value = "数据ID", required = true),
            @ApiImplicitParam(name = "fileLocation", value = "文件（夹）相对路径，唯一标识")
    })
    @GetMapping("/file/data/download")
    public void getFileDataCatalog(@RequestParam String dataId, @RequestParam(required = false) String fileLocation) {
        // The handler returns void, so whatever reaches the client comes from downloadFileDataUnit
        // rather than a Response wrapper; a null fileLocation is passed when that parameter is
        // omitted.
        fileDataService.downloadFileDataUnit(dataId, fileLocation);
    }
}
