/*
 * Exposes HTTP endpoints under /datasource/input that take an uploaded file and pass it to an
 * import service. A synchronous call returns the per-dataset import results. An asynchronous call
 * returns a string, and a separate status endpoint looks up a result by task id. Generic uploads
 * go through the DataInputService interface, while S57 uploads go to the concrete
 * DataInputS57ServiceImpl bean. Each handler only binds the request, makes one delegated call and
 * wraps the return value in Response.ok, adding no checks of its own beyond the UploadFileCheck
 * annotation on the upload handlers.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.input.InputDataResultDTO;
import com.garralin.adf.dms.datasource.dto.input.InputResultDTO;
import com.garralin.adf.dms.datasource.service.DataInputService;
import com.garralin.adf.dms.datasource.service.impl.DataInputS57ServiceImpl;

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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "01.14-数据导入")
@RestController
@RequestMapping("/datasource/input")
public class DataInputController {

    /**
     * Interface-typed service that handles generic file and archive imports, both synchronous and
     * asynchronous, plus the status lookups.
     */
    @Resource
    private DataInputService dataInputService;
    /**
     * Injected by its implementation class rather than an interface, so this controller needs that
     * concrete bean to be present in the context.
     */
    @Resource
    private DataInputS57ServiceImpl dataInputS57Service;

    @ApiOperation(value = "01-上传数据入库", notes = "上传文件或压缩包数据，并导入默认数据库中")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "上传的文件", required = true, dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "srid", value = "目标图层空间参考srid", dataType = "int", defaultValue = "4490"),
            @ApiImplicitParam(name = "create", value = "是否创建新图层导入", dataType = "boolean", defaultValue = "true", required = false),
            @ApiImplicitParam(name = "publishService", value = "是否发布服务", dataType = "boolean", defaultValue = "false", required = false),
            @ApiImplicitParam(name = "dsKey", value = "目标数据库标识", dataType = "String", defaultValue = "false", required = false)
    })
    @UploadFileCheck
    @PostMapping(value = "/uploadinput")
    public Response<List<InputDataResultDTO>> uploadDataInput(@RequestPart MultipartFile file,
                                                              @RequestParam(required = false, defaultValue = "4490") Integer srid,
                                                              @RequestParam(required = false, defaultValue = "true") Boolean create,
                                                              @RequestParam(required = false, defaultValue = "false") Boolean publishService,
                                                              @RequestParam(required = false) String dsKey) {
        // Before this call Spring fills in absent optional parameters: srid becomes 4490, create
        // becomes true and publishService becomes false, while dsKey stays null because it has no
        // default; for example, a request with only a file calls the service with (file, 4490,
        // true, false, null).
        return Response.ok(dataInputService.uploadDataInput(file, srid, create, publishService, dsKey));
    }

    /**
     * Takes the same parameters and defaults as the synchronous upload, but returns at once
     * instead of waiting for the import results.
     */
    @ApiOperation(value = "02-上传数据入库(异步)", notes = "上传文件或压缩包数据，并导入默认数据库中")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "上传的文件", required = true, dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "srid", value = "目标图层空间参考srid", dataType = "int", defaultValue = "4490"),
            @ApiImplicitParam(name = "create", value = "是否创建新图层导入", dataType = "boolean", defaultValue = "true"),
            @ApiImplicitParam(name = "publishService", value = "是否发布服务", dataType = "boolean", defaultValue = "false"),
            @ApiImplicitParam(name = "dsKey", value = "目标数据库标识", dataType = "String", defaultValue = "false", required = false)
    })
    @UploadFileCheck
    @PostMapping(value = "/uploadinput/async")
    public Response<String> uploadDataInputAsync(@RequestPart MultipartFile file,
                                                       @RequestParam(required = false, defaultValue = "4490") Integer srid,
                                                       @RequestParam(required = false, defaultValue = "true") Boolean create,
                                                       @RequestParam(required = false, defaultValue = "false") Boolean publishService,
                                                       @RequestParam(required = false) String dsKey) {
        // The service's String is returned inside Response unchanged; the status endpoint below
        // takes a task id to fetch the outcome later.
        return Response.ok(dataInputService.uploadDataInputAsync(file, srid, create, publishService, dsKey));
    }

    @ApiOperation("03-获取数据导入结果")
    @ApiImplicitParam(name = "id", value = "任务id", required = true, paramType = "query")
    @GetMapping(path = "/status")
    public Response<InputResultDTO> getInputResult(@RequestParam String id) {
        // id is a required query parameter, so Spring rejects a request without it before the
        // service is called.
        return Response.ok(dataInputService.getDataInputResult(id));
    }

    @ApiOperation(value = "04-上传S57数据入库", notes = "上传000文件，并导入默认数据库中，所有图层发布成一个服务，使用默认的s57样式")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "上传的文件", required = true, dataTypeClass = MultipartFile.class)
    })
    @UploadFileCheck
    @PostMapping(value = "/uploadS57")
    public Response<DatasetDTO> uploadS57DataInput(@RequestPart MultipartFile file) {
        // Only the file is taken here; no srid, target database or publishing flag is passed, so
        // those choices are left to the S57 service.
        return Response.ok(dataInputS57Service.uploadS57DataInput(file));
    }


}
