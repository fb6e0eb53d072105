/*
 * Exposes file-storage data sources over HTTP under /datasource/filestorage: listing connections,
 * browsing and inspecting paths, creating and deleting entries, uploading files, selecting data
 * files, reading vector layers and fields, and streaming previews and downloads. Each handler
 * turns its request parameters into service arguments, parsing comma-separated numeric codes into
 * enum lists where needed, and hands them to the one injected FileStorageService. Handlers that
 * return a value wrap it in Response.ok. The void handlers pass the raw servlet request and
 * response on, so the service writes the HTTP body itself. The controller keeps no state beyond
 * the service reference.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum;
import com.garralin.adf.dms.datasource.dto.file.FileDetailDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePermissionDTO;
import com.garralin.adf.dms.datasource.dto.file.SelectFileDataDTO;
import com.garralin.adf.dms.datasource.dto.file.VectorLayerDTO;
import com.garralin.adf.dms.datasource.service.FileStorageService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Title: 文件存储类型接口
 */
@RestController
@RequestMapping("/datasource/filestorage")
@Api(tags = "01.04-文件存储")
public class FileStorageController {
    /**
     * Shared by every handler; all storage work, validation of keys and paths, and error raising
     * happen in this service, not in the controller.
     */
    @Resource
    private FileStorageService fileStorageService;

    @ApiOperation("01-获取文件存储连接列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "types", value = "数据源类型，多个逗号分隔(31-HDFS; 32-共享目录; 33-FTP; 34-MinIO; 35-OBS; 36-OSS; 37-S3)", paramType = "query"),
            @ApiImplicitParam(name = "keyword", value = "名称过滤", paramType = "query"),
            @ApiImplicitParam(name = "category", value = "分类过滤", paramType = "query")
    })
    @GetMapping("/list")
    public Response<List<DataSourceDTO>> list(@RequestParam(required = false) String types,
                                              @RequestParam(required = false) String keyword,
                                              @RequestParam(required = false) String category) {
        // Stays null when types is absent or empty, so the service gets null rather than an empty
        // list and can tell that no type filter was asked for.
        List<DataSourceTypeEnum> sourceTypes = null;
        if (StringUtil.isNotEmpty(types)) {
            // Each comma-separated token goes through Integer.valueOf, so a non-numeric token such
            // as "x" throws NumberFormatException before the service is called; for example
            // "31,33" becomes a two-element list of the enum constants for values 31 and 33.
            sourceTypes = StringUtil.split(types, ",", t -> DataSourceTypeEnum.getByValue(Integer.valueOf(t)));
        }

        return Response.ok(fileStorageService.listFileStorage(sourceTypes, keyword, category));
    }

    @ApiOperation("02-获取指定路径下的文件列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query", example = "\\\\172.16.67.66\\测试数据")
    })
    @GetMapping("/file/list")
    public Response<List<FileDTO>> listFile(@RequestParam String key,
                                            @RequestParam String path) {
        // Key and path are passed on unchanged; the path is in the storage's own format, so no
        // separator conversion happens here.
        return Response.ok(fileStorageService.listFile(key, path));
    }

    @ApiOperation("03-获取文件属性")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query",
                    example = "\\\\172.16.67.66\\测试数据\\test1208new.mbtiles")
    })
    @GetMapping("/file/detail")
    public Response<FileDetailDTO> getFileDetail(@RequestParam String key, @RequestParam String path) {
        return Response.ok(fileStorageService.getFileDetail(key, path));
    }

    @ApiOperation("04-获取文件权限")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query",
                    example = "\\\\172.16.67.66\\测试数据\\test1208new.mbtiles")
    })
    @GetMapping("/file/permission")
    public Response<FilePermissionDTO> getFilePermission(@RequestParam String key, @RequestParam String path) {
        return Response.ok(fileStorageService.getFilePermission(key, path));
    }

    @ApiOperation("05-创建文件夹")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query",
                    example = "\\\\172.16.67.66\\测试数据\\临时文件"),
            @ApiImplicitParam(name = "dirName", value = "文件夹名称", required = true, paramType = "query")
    })
    @PostMapping("/createdir")
    public Response<FileDTO> createDirectory(@RequestParam String key, @RequestParam String path, @RequestParam String dirName) {
        return Response.ok(fileStorageService.createDirectory(key, path, dirName));
    }

    @ApiOperation("06-删除文件或文件夹")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query", example = "\\\\172.16.67.66\\测试数据\\临时文件\\test123"),
            @ApiImplicitParam(name = "password", value = "删除口令", paramType = "query")
    })
    @PostMapping("/file/delete")
    public Response deleteFile(@RequestParam String key, @RequestParam String path, @RequestParam(required = false) String password) {
        // The boolean result of deleteFile picks the response: true gives an empty success
        // response, false an error response with an empty message. The password may be omitted on
        // this endpoint.
        if (fileStorageService.deleteFile(key, path, password)) {
            return Response.ok();
        }
        // The caller gets no reason for the failure here, because the message is empty.
        return Response.error("");
    }

    @ApiOperation("07-批量删除文件或文件夹")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "文件数据源标识", required = true, paramType = "query"),
            @ApiImplicitParam(name = "paths", value = "路径列表", dataTypeClass = List.class, allowMultiple = true, required = true, paramType = "query"),
            @ApiImplicitParam(name = "password", value = "删除口令", required = true, paramType = "query")
    })
    @PostMapping("/file/delete-batch")
    public Response batchDeleteFile(@RequestParam String key, @RequestParam List<String> paths, @RequestParam String password) {
        // Unlike the single delete there is no false branch: once batchDeleteFile returns, the
        // response is always success. A failure can only reach the client as an exception from the
        // service. Here the password is a required parameter.
        fileStorageService.batchDeleteFile(key, paths, password);
        return Response.ok();
    }

    @ApiOperation("08-选择文件存储上的数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "文件存储数据源标识", required = false),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query",
                    example = "\\\\172.16.67.66\\data\\矢量"),
            @ApiImplicitParam(name = "filterTypes", value = "选择类型，多个逗号隔开", required = true, paramType = "query",
                    allowableValues = "com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum"),
            @ApiImplicitParam(name = "customFileExts", value = "自定义类型文件后缀，多个逗号隔开", example = ".txt,.mat")
    })
    @GetMapping("/selectfile/list")
    public Response<List<SelectFileDataDTO>> selectFiles(@RequestParam(required = false) String dsKey,
                                                         @RequestParam String path,
                                                         @RequestParam(defaultValue = "0") String filterTypes,
                                                         @RequestParam(required = false) String customFileExts) {
        // filterTypes defaults to "0" when omitted, so the split always has at least one token;
        // with no value given the list holds the constant for value 0. dsKey may be null and is
        // passed through as is.
        List<FileDataTypeEnum> fileTypes = StringUtil.split(filterTypes, ",", t -> FileDataTypeEnum.getByValue(Integer.valueOf(t)));
        return Response.ok(fileStorageService.selectFiles(dsKey, path, fileTypes, customFileExts));
    }

    @ApiOperation(value = "09-上传待选择的文件", notes = "上传文件")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "上传的文件", required = true, dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "uuid", value = "标识id", example = "12d161ef-d5d4-4d24-89a3-14967d9f1aa9", required = true),
            @ApiImplicitParam(name = "unzip", value = "上传后是否解压", defaultValue = "true")
    })
    @UploadFileCheck
    @PostMapping("/selectfile/upload")
    public Response<String> uploadSelectFile(@RequestPart MultipartFile file,
                                             @RequestParam(required = true) String uuid,
                                             @RequestParam(required = false, defaultValue = "true") Boolean unzip) {
        // unzip defaults to true when not sent. The uuid ties this upload to later listUploadFile
        // calls, which must send the same uuid to see these files.
        return Response.ok(fileStorageService.uploadSelectFile(file, uuid, unzip));
    }

    @ApiOperation("10-选择上传后的数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "uuid", value = "上传标识id", required = true, paramType = "query", example = "12d161ef-d5d4-4d24-89a3-14967d9f1aa9"),
            @ApiImplicitParam(name = "filterTypes", value = "选择类型，多个逗号隔开", required = true, paramType = "query",
                    allowableValues = "com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum"),
            @ApiImplicitParam(name = "customFileExts", value = "自定义类型文件后缀，多个逗号隔开", example = ".txt,.mat")
    })
    @GetMapping("/selectfile/listupload")
    public Response<List<SelectFileDataDTO>> listUploadFile(@RequestParam String uuid,
                                                            @RequestParam String filterTypes,
                                                            @RequestParam(required = false) String customFileExts) {
        // filterTypes has no default here, unlike selectFiles, so by Spring's required-parameter
        // rule a request without it is rejected before this line runs. The parsing is otherwise
        // the same: "1,2" gives the constants for values 1 and 2.
        List<FileDataTypeEnum> fileTypes = StringUtil.split(filterTypes, ",", t -> FileDataTypeEnum.getByValue(Integer.valueOf(t)));
        return Response.ok(fileStorageService.listUploadFile(uuid, fileTypes, customFileExts));
    }

    @ApiOperation("11-获取矢量图层信息列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "文件存储数据源标识", required = false),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query",
                    example = "\\\\172.16.67.66\\data\\矢量\\中国河流.gdb"),
            @ApiImplicitParam(name = "withFields", value = "是否返回字段信息", paramType = "query")
    })
    @GetMapping("/selectfile/listvectorlayer")
    public Response<List<VectorLayerDTO>> listFileLayerInfo(@RequestParam(required = false) String dsKey,
                                                            @RequestParam String path,
                                                            @RequestParam(required = false, defaultValue = "false") Boolean withFields) {
        // withFields defaults to false, so field details are included only when the caller asks
        // for them; path names a container of layers rather than a single layer.
        return Response.ok(fileStorageService.listFileVectorLayer(dsKey, path, withFields));
    }

    @ApiOperation("12-获取矢量图层信息")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "文件存储数据源标识", required = false),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query",
                    example = "\\\\172.16.67.66\\data\\矢量\\中国河流.gdb\\中国河流"),
            @ApiImplicitParam(name = "withFields", value = "是否返回字段信息", paramType = "query")
    })
    @GetMapping("/selectfile/vectorlayerinfo")
    public Response<VectorLayerDTO> getFileLayerInfo(@RequestParam(required = false) String dsKey,
                                              @RequestParam String path,
                                              @RequestParam(required = false, defaultValue = "false") Boolean withFields) {
        // Same parameters and defaults as the layer list, but path points to one layer and a
        // single VectorLayerDTO comes back.
        return Response.ok(fileStorageService.getFileVectorLayer(dsKey, path, withFields));
    }

    @ApiOperation("13-获取矢量/表格图层字段列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "文件存储数据源标识", required = false),
            @ApiImplicitParam(name = "path", value = "路径", required = true, paramType = "query",
                    example = "\\\\172.16.66.152\\webstore_data\\综合库测试数据\\功能测试\\元数据模板测试\\元数据模板-web.xlsx")
    })
    @GetMapping("/selectfile/listfield")
    public Response<List<FieldDTO>> listFileField(@RequestParam(required = false) String dsKey,
                                                            @RequestParam String path) {
        // dsKey is optional at the binding level and may reach the service as null; the path can
        // name a vector or a tabular file.
        return Response.ok(fileStorageService.listFileLayerField(dsKey, path));
    }

    @ApiOperation("14-获取数据集列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "key", value = "数据源标识", required = true),
            @ApiImplicitParam(name = "path", value = "数据路径", required = true)
    })
    @GetMapping("/datasets")
    public Response<List<SimpleDatasetDTO>> listDataset(@RequestParam(required = false) String key,
                                                            @RequestParam String path) {
        // key is marked optional in @RequestParam even though the API description says it is
        // required, so a request without it reaches the service with a null key.
        return Response.ok(fileStorageService.listDatasets(key, path));
    }

    @ApiOperation("15-预览文件")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源key"),
            @ApiImplicitParam(name = "filePath", value = "文件路径")
    })
    @GetMapping("/view")
    public void viewFile(@RequestParam(required = false) String dsKey, String filePath, HttpServletRequest request, HttpServletResponse response) {
        // Returns void because the service streams the file into the servlet response itself.
        // filePath has no @RequestParam, so Spring binds it by name from the request as an
        // optional value and it may be null.
        fileStorageService.viewFile(dsKey, filePath, request, response);
    }

    @ApiOperation("16-文件下载")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源key"),
            @ApiImplicitParam(name = "filePath", value = "文件路径")
    })
    @GetMapping("/download")
    public void downloadFile(String dsKey, String filePath, HttpServletRequest request, HttpServletResponse response) {
        // Neither dsKey nor filePath is annotated, so both bind by name as optional values and may
        // be null. As with preview, the service writes the file and any headers straight to the
        // response.
        fileStorageService.downloadFile(dsKey, filePath, request, response);
    }

    @ApiOperation("17-文件批量下载")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "数据源key"),
            @ApiImplicitParam(name = "filePaths", value = "文件路径列表", dataTypeClass = List.class, allowMultiple = true)
    })
    @PostMapping("/download-batch")
    public void batchDownloadFile(@RequestParam String dsKey, @RequestParam List<String> filePaths,
                                  HttpServletRequest request, HttpServletResponse response) {
        // Both parameters are required here, unlike the single-file download. paths bind from
        // repeated or comma-separated values, and the service writes all requested files into the
        // one response.
        fileStorageService.batchDownloadFile(dsKey, filePaths, request,response);
    }

    @ApiOperation("18-上传文件")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "上传的文件", required = true, dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "dbKey", value = "数据源标识", required = true),
            @ApiImplicitParam(name = "tarPath", value = "导入的目标路径", required = true),
            @ApiImplicitParam(name = "overwrite", value = "是否覆盖已有文件", defaultValue = "true")
    })
    @UploadFileCheck
    @PostMapping("/file/upload")
    public void uploadSelectFile(@RequestPart MultipartFile file,
                                 @RequestParam String dbKey,
                                 @RequestParam String tarPath,
                                 @RequestParam(required = false, defaultValue = "true") Boolean overwrite) {
        // overwrite defaults to true when omitted. This overload shares its method name with the
        // selection upload but maps to a different URL. It returns void, so a successful call
        // gives an empty body, and failures reach the client only through exceptions.
        fileStorageService.uploadFile(file, dbKey, tarPath, overwrite);
    }
}
