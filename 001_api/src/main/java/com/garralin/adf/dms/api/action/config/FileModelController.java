/*
 * Serves the REST endpoints under /config/file/model for file structure models: listing, detail,
 * XML import and export, model create, edit and delete, node-level operations, and checking real
 * directories against a model. Almost every handler passes its request values straight to
 * FileModelService and wraps the return value with Response.ok. The build and scan handlers open
 * an IFileStorage from the given directory path and look up that same path as an IFileset inside
 * it. They hand the fileset to the service and close the storage in a finally block. Model
 * deletion first asks DatumDatabaseService which datasets use the model, and answers with an error
 * Response naming them instead of deleting.
 */
package com.garralin.adf.dms.api.action.config;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.config.dto.filepackage.create.FileModelCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.FileModelEditDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelCompactPackageNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFileNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFileNodeEditDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFolderNodeCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelFolderNodeEditDTO;
import com.garralin.adf.dms.config.dto.filepackage.create.ModelNodeCopyDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.FilePropertyDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ModelNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleJsCheckDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.RealFileModelNodeDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件结构建模
 */
@RestController
@RequestMapping("/config/file/model")
@Api(tags = "04.12-配置管理-文件结构建模")
public class FileModelController {

    /**
     * Does the model and node work for every endpoint in this controller.
     */
    @Resource
    private FileModelService fileModelService;

    /**
     * Used only by delete, to find the datasets that still reference a model.
     */
    @Resource
    private DatumDatabaseService datumDatabaseService;

    /**
     * Opens the storage behind a directory path for the build and scan endpoints.
     */
    @Resource
    private FileStorageService fileStorageService;

    @ApiOperation("01-获取文件结构模型列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "keyword", value = "关键字"),
            @ApiImplicitParam(name = "category", value = "分类")
    })
    @GetMapping("/list")
    public Response<List<FileModelDTO>> list(@RequestParam(required = false) String keyword,
                                             @RequestParam(required = false) String category) {
        // Both filters are optional and arrive as null when omitted; how they narrow the list is
        // decided by the service.
        return Response.ok(fileModelService.list(keyword, category));
    }


    @ApiOperation("02-获取文件结构模型详情")
    @GetMapping("/detail")
    public Response<FileModelDTO> getFileModelDetail(@RequestParam Long modelId) {
        return Response.ok(fileModelService.getFileModelDetail(modelId));
    }


    @ApiOperation("03-获取模型节点详情")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "modelId", value = "文件结构模型ID", dataType = "long", required = true),
            @ApiImplicitParam(name = "nodePath", value = "节点路径(唯一值)", required = true)
    })
    @GetMapping("/node")
    public Response<ModelNodeDTO> getModelNodeDetail(@RequestParam Long modelId,
                                                     @RequestParam String nodePath) {
        // A node is addressed by the pair of model id and nodePath, so the same nodePath can
        // appear in different models.
        return Response.ok(fileModelService.getModelNodeDetail(modelId, nodePath));
    }

    @ApiOperation("04-删除文件结构模型节点")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "modelId", value = "文件结构模型ID", dataType = "long", required = true),
            @ApiImplicitParam(name = "nodePath", value = "节点路径(唯一值)", required = true)
    })
    @DeleteMapping("/node")
    public Response deleteModelNode(@RequestParam Long modelId,
                                    @RequestParam String nodePath) {
        // No result is returned; a failure can only reach the client as an exception thrown by the
        // service.
        fileModelService.deleteModelNode(modelId, nodePath);
        return Response.ok();
    }

    @ApiOperation("05-导入文件结构模型")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "xml文件", required = true, dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "name", value = "文件结构模型名称", required = true),
            @ApiImplicitParam(name = "category", value = "分类")
    })
    @UploadFileCheck(supportedSuffixes = ".xml")
    @PostMapping("/import")
    public Response importXml(@RequestPart MultipartFile file,
                              @RequestParam String name,
                              @RequestParam(required = false) String category) {
        // The UploadFileCheck annotation above declares .xml as the supported suffix for the
        // uploaded part. name is required and category optional, and all three are passed to the
        // service unchanged.
        fileModelService.importXml(file, name, category);
        return Response.ok();
    }

    @ApiOperation("06-导出文件结构模型")
    @GetMapping("/export")
    public void exportXml(@RequestParam Long modelId) {
        // Returns void rather than a Response, so whatever the client receives is produced inside
        // exportXml.
        fileModelService.exportXml(modelId);
    }

    @ApiOperation("07-新增文件结构模型")
    @PostMapping("")
    public Response<Long> addFileModel(@RequestBody FileModelCreateDTO createDTO) {
        // The Long returned by the service is sent back as the response body.
        return Response.ok(fileModelService.addFileModel(createDTO));
    }

    @ApiOperation("08-编辑文件结构模型")
    @PutMapping("")
    public Response updateFileModel(@RequestBody FileModelEditDTO editDTO) {
        fileModelService.updateFileModel(editDTO);
        return Response.ok();
    }

    @ApiOperation("09-删除文件结构模型")
    @DeleteMapping("")
    public Response delete(@RequestParam Long modelId) {
        // Guard step: a model still referenced by a dataset must not be deleted.
        List<SimpleDatasetDTO> datasetList = datumDatabaseService.getDatumDatasetByFileModel(modelId);
        if (datasetList.size() > 0) {
            // Builds the message from alias names. For example, datasets with alias names A and B
            // give "A,B" inside the error text.
            List<String> nameList = ListUtil.convertAll(datasetList, SimpleDatasetDTO::getAliasName);
            String nameString = String.join(",", nameList);
            return Response.error("文件结构模型被文件数据集：" + nameString + "使用，不允许删除！");
        }
        // Reached only when the lookup returned no datasets.
        fileModelService.delete(modelId);
        return Response.ok();
    }

    @ApiOperation("10-从实际目录创建文件结构模型")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "modelId", value = "文件结构模型ID", dataType = "long", required = true),
            @ApiImplicitParam(name = "dirPath", value = "文件夹路径", required = true)
    })
    @GetMapping("/build")
    public Response<RealFileModelNodeDTO> creatFileModelFromFolder(@RequestParam Long modelId,
                                                                   @RequestParam String dirPath) {
        // The storage is chosen from dirPath, and the same full path is then resolved inside it.
        IFileStorage fileStorage = fileStorageService.openFileStorageByFilePath(dirPath);
        // The finally block closes the storage whether the lookup succeeds, returns null or the
        // service throws.
        try {
            IFileset fileset = fileStorage.getFile(dirPath);
            // A path that resolves to nothing becomes a RuntimeException, not an error Response
            // like the one delete returns.
            if (fileset == null) {
                throw new RuntimeException("数据不存在：" + dirPath);
            }
            // The service builds a RealFileModelNodeDTO from the real folder for the given model.
            // The /build/save endpoint accepts that DTO type and passes it to saveFileModel. This
            // method shares its name with the /build/save and /scan handlers; the mapping, not the
            // name, decides which one runs.
            return Response.ok(fileModelService.creatFileModelFromFolder(modelId, fileset));
        } finally {
            fileStorage.close();
        }
    }

    @ApiOperation("11-保存从实际目录创建的文件结构模型")
    @PostMapping("/build/save")
    public Response creatFileModelFromFolder(@RequestBody RealFileModelNodeDTO modelNodeDTO) {
        // Takes the node tree in the request body; the response carries no data.
        fileModelService.saveFileModel(modelNodeDTO);
        return Response.ok();
    }

    @ApiOperation("12-校验（扫描文件）")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "modelId", value = "文件结构模型ID", dataType = "long", required = true),
            @ApiImplicitParam(name = "dirPath", value = "文件夹路径", required = true),
            @ApiImplicitParam(name = "needScanInvalidData", value = "是否需要扫描不合格的数据")
    })
    @GetMapping("/scan")
    public Response<ScanResultDTO> creatFileModelFromFolder(@RequestParam Long modelId,
                                                            @RequestParam String dirPath,
                                                            @RequestParam(required = false, defaultValue = "true")Boolean needScanInvalidData) {
        // Opens and closes storage the same way as /build. When needScanInvalidData is omitted,
        // Spring binds it to true.
        IFileStorage fileStorage = fileStorageService.openFileStorageByFilePath(dirPath);
        try {
            IFileset fileset = fileStorage.getFile(dirPath);
            if(fileset == null) {
                throw new RuntimeException("数据不存在：" + dirPath);
            }
            // The model id, the resolved fileset and the flag go to scanFile, which produces the
            // ScanResultDTO.
            return Response.ok(fileModelService.scanFile(modelId, fileset, needScanInvalidData));
        }finally {
            fileStorage.close();
        }
    }

    @ApiOperation("13-获取模型节点特殊属性")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeTypes", value = "模型节点的类型，多个用逗号隔开", allowableValues = "com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum")
    })
    @GetMapping("/node/property")
    public Response<List<FilePropertyDTO>> getFileProperty(@RequestParam String nodeTypes) {
        // Starts as an empty list, so an empty nodeTypes string reaches the service as an empty
        // list rather than null.
        List<Integer> typeList = new ArrayList<>();
        if (StringUtil.isNotEmpty(nodeTypes)) {
            // Each comma-separated piece goes through Integer.valueOf. For example, "1,3" becomes
            // [1, 3], and a non-numeric piece makes Integer.valueOf throw NumberFormatException.
            typeList = StringUtil.split(nodeTypes, ",", Integer::valueOf);
        }
        return Response.ok(fileModelService.getFileProperty(typeList));
    }

    @ApiOperation("14-获取模型节点的命名规则")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "nodeTypes", value = "模型节点的类型，多个用逗号隔开", allowableValues = "com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum")
    })
    @GetMapping("/node/rule")
    public Response<List<NameRuleDTO>> getNameRule(@RequestParam String nodeTypes) {
        // Uses the same parsing and empty-string handling as getFileProperty.
        List<Integer> typeList = new ArrayList<>();
        if (StringUtil.isNotEmpty(nodeTypes)) {
            typeList = StringUtil.split(nodeTypes, ",", Integer::valueOf);
        }
        return Response.ok(fileModelService.getNameRule(typeList));
    }

    @ApiOperation("15-新建文件节点")
    @PostMapping("/node/file")
    public Response<String> addModelFileNode(@RequestBody ModelFileNodeCreateDTO createDTO) {
        // The String returned by the service is passed back in the response body.
        return Response.ok(fileModelService.addModelFileNode(createDTO));
    }

    @ApiOperation("16-编辑文件节点")
    @PutMapping("/node/file")
    public Response<String> addModelFileNode(@RequestBody ModelFileNodeEditDTO editDTO) {
        // This PUT handler shares the POST handler's name but calls updateModelFileNode; the
        // mapping decides which one runs.
        return Response.ok(fileModelService.updateModelFileNode(editDTO));
    }

    @ApiOperation("17-新建文件夹节点")
    @PostMapping("/node/folder")
    public Response<String> addModelFolderNode(@RequestBody ModelFolderNodeCreateDTO createDTO) {
        return Response.ok(fileModelService.addModelFolderNode(createDTO));
    }

    @ApiOperation("18-编辑文件夹节点")
    @PutMapping("/node/folder")
    public Response<String> updateModelFolderNode(@RequestBody ModelFolderNodeEditDTO editDTO) {
        // Like the create endpoint, it returns the String produced by the service.
        return Response.ok(fileModelService.updateModelFolderNode(editDTO));
    }

    @ApiOperation("19-新建(编辑)压缩包节点")
    @PostMapping("/node/compact")
    public Response<String> addModelCompactPackageNode(@RequestBody ModelCompactPackageNodeCreateDTO createDTO) {
        // One POST serves both creating and editing a compact package node; the service chooses
        // between the two from the DTO.
        return Response.ok(fileModelService.addOrUpdateModelCompactPackageNode(createDTO));
    }

    @ApiOperation("20-设置主数据标识")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "modelId", value = "文件结构模型ID", dataType = "long", required = true),
            @ApiImplicitParam(name = "nodePath", value = "节点路径(唯一值)", required = true)
    })
    @PutMapping("/key")
    public Response setModelKey(@RequestParam Long modelId,
                                @RequestParam String nodePath) {
        // Marks the node at nodePath as the main data identifier of the model, leaving the choice
        // of node entirely to the client.
        fileModelService.setModelKey(modelId, nodePath);
        return Response.ok();
    }

    @ApiOperation("21-验证javaScript脚本")
    @PostMapping("/check/rule")
    public Response<String> checkJavaScriptRule(@RequestBody NameRuleJsCheckDTO checkDTO) {
        // The script check is delegated to the service, and its String result is sent back inside
        // an ok Response.
        return Response.ok(fileModelService.checkNameRuleJs(checkDTO));
    }

    @ApiOperation("22-复制文件结构模型节点")
    @PostMapping("/node/copy")
    public Response<String> copyModelNode(@RequestBody ModelNodeCopyDTO copyDTO) {
        // The copy details travel in the DTO, and the service's String result is returned to the
        // caller.
        return Response.ok(fileModelService.copyModelNode(copyDTO));
    }
}
