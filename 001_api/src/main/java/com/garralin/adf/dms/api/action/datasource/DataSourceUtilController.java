/*
 * Accepts one uploaded .shp file, writes it into a new per-request directory under the upload
 * path, reads a geometry from it through WorkspaceUtil and returns that geometry as WKT in a
 * Response. The size and extension checks run before anything touches disk, and the finally block
 * deletes the temporary directory whether reading succeeds, finds nothing or throws.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据通用操作接口
 */
@RestController
@RequestMapping("/datasource/util")
@Api(tags = "01.11-数据通用操作")
public class DataSourceUtilController {

    private static final Logger log = LoggerFactory.getLogger(DataSourceUtilController.class);

    @ApiOperation(value = "01-上传shp文件读取合并图形wkt",notes = "上传单个.shp文件，文件大小不超过1MB")
    @UploadFileCheck(supportedSuffixes = ".shp")
    @PostMapping("/shpgeometry")
    public Response<String> updateDatasource(@RequestPart MultipartFile file) {

        // 1 * 1024 * 1024 is 1,048,576 bytes, so a file of exactly 1 MB passes and one byte more
        // is rejected.
        if (file.getSize() > 1 * 1024 * 1024) {
            return Response.error("文件不能大于1MB");
        }

        String fileName = file.getOriginalFilename();

        // .shp文件校验
        if(!FileUtil.getExtension(fileName).equalsIgnoreCase(".shp")){
            return Response.error("不是shpfile文件");
        }

        // Kept separate from localPath because localPath is later reassigned to the file path,
        // while finally must delete the directory; null there means no directory was created.
        Path uploadDir = null;
        try {
            // 1.上传shp文件到待处理目录
            Path localPath = UploadPathConfig.getUploadPath().resolve(UUID.randomUUID().toString());
            uploadDir = localPath;
            // 创建本地目录
            localPath.toFile().mkdirs();

            // 拷贝上传文件到本地目录中（只取文件名，避免路径穿越）
            localPath = localPath.resolve(Paths.get(fileName).getFileName());
            file.transferTo(localPath);

            IGeometry geometry = WorkspaceUtil.readShpfileGeometry(localPath.toString());
            if(geometry!=null){
                return Response.ok(geometry.toWkt());
            }
            else{
                return Response.error("未读取到数据");
            }

        } catch (Exception ex) {
            // Any failure, from the transfer or from reading, is logged with its stack trace, but
            // the client only gets a generic message.
            log.error("shpfile读取失败",ex);
            return Response.error("shpfile读取失败");
        } finally {
            if (uploadDir != null) {
                FileSystemUtils.deleteRecursively(uploadDir.toFile());
            }
        }
    }

}
