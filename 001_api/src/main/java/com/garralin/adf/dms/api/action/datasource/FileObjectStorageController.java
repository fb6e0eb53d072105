/*
 * REST endpoints under /datasource/filestorage forward object-storage requests to
 * FileObjectStorageService and wrap each result in Response.ok. They list buckets, read bucket
 * info for a stored data source key, and build presigned GET and PUT URLs. The two presign
 * handlers place contentType differently: GET adds it as a response-content-type query parameter
 * only when one is given, while PUT always sends it as a Content-type header. Expiration defaults
 * to 3600 seconds in both.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.ObjectStorageBucketDTO;
import com.garralin.adf.dms.datasource.service.FileObjectStorageService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/datasource/filestorage")
@Api(tags = "01.04-文件存储-对象存储")
public class FileObjectStorageController {

    @Resource
    private FileObjectStorageService fileObjectStorageService;

    @ApiOperation("01-获取对象存储下的所有桶")
    @PostMapping("/bucket/list")
    public Response<List<String>> listBucket(@RequestBody DataSourceDTO dataSource) {
        return Response.ok(fileObjectStorageService.listObjectStorageBuckets(dataSource));
    }

    @ApiOperation("02-获取对象存储桶信息")
    @ApiImplicitParam(name = "dsKey", value = "存储数据源标识", required = true)
    @GetMapping("/bucket/info")
    public Response<ObjectStorageBucketDTO> getBucketInfo(@RequestParam String dsKey) {
        return Response.ok(fileObjectStorageService.getBucketInfo(dsKey));
    }

    @ApiOperation("03-生成临时GET接口")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "存储数据源标识", required = true),
            @ApiImplicitParam(name = "filePath", value = "文件路径", required = true),
            @ApiImplicitParam(name = "expirationSeconds", value = "接口有效期，单位秒", defaultValue = "3600"),
            @ApiImplicitParam(name = "contentType", value = "响应Content-Type")
    })
    @PostMapping(value = "/temporary/getUrl")
    public Response<String> generatePresignedGetUrl(@RequestParam String dsKey, @RequestParam String filePath,
                                                    @RequestParam(required = false) String contentType,
                                                    @RequestParam(required = false, defaultValue = "3600") Integer expirationSeconds) {
        // queryParams stays null when contentType is null, empty or whitespace-only, so no query
        // override is passed. For example, " " yields null, while "image/png" yields
        // {response-content-type=image/png}.
        Map<String, String> queryParams = null;
        if (!StringUtil.isEmptyOrWhiteSpace(contentType)) {
            queryParams = new HashMap<>();
            queryParams.put("response-content-type", contentType);
        }
        // The PUT call passes its header map in the fourth slot and null in the fifth, so here the
        // fourth slot (headers) is null and the fifth carries the query map.
        return Response.ok(fileObjectStorageService.generatePresignedGetUrl(dsKey, filePath, expirationSeconds, null, queryParams));
    }

    @ApiOperation("04-生成临时PUT接口")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "dsKey", value = "存储数据源标识", required = true),
            @ApiImplicitParam(name = "filePath", value = "文件上传后存储路径", required = true),
            @ApiImplicitParam(name = "expirationSeconds", value = "接口有效期，单位秒", defaultValue = "3600"),
            @ApiImplicitParam(name = "contentType", value = "请求头Content-Type", defaultValue = "application/octet-stream")
    })
    @PostMapping(value = "/temporary/putUrl")
    public Response<String> generatePresignedPutUrl(@RequestParam String dsKey, @RequestParam String filePath,
                                                    @RequestParam(required = false, defaultValue = "application/octet-stream") String contentType,
                                                    @RequestParam(required = false, defaultValue = "3600") Integer expirationSeconds) {
        // The header map is always built, because Spring applies the application/octet-stream
        // default when the parameter is absent or empty, so contentType is never null here.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-type", contentType);
        // With expirationSeconds omitted, 3600 is passed, giving a URL that is valid for one hour.
        return Response.ok(fileObjectStorageService.generatePresignedPutUrl(dsKey, filePath, expirationSeconds, headers, null));
    }


}
