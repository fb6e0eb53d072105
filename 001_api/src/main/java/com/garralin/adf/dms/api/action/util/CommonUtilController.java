/*
 * A Spring REST controller for general file and geometry tasks. It downloads temporary output
 * folders, sending a single file as it is and zipping several files. It also turns map sheet
 * numbers into extents, reads a merged WKT from an uploaded shapefile, GeoJSON or zip, reads
 * raster info from uploaded images, stores and previews temporary uploads, and buffers, reprojects
 * or exports WKT geometries. Upload handlers save into a fresh UUID folder under the upload root,
 * and viewTempFile later serves files by that id and name, so the URLs they build must match its
 * mapping. The export endpoint returns a UUID folder id under the output root, which
 * downloadTempResult reads and by default deletes.
 */
package com.garralin.adf.dms.api.action.util;

import cn.hutool.core.io.unit.DataSizeUtil;

import com.garralin.adf.dms.api.action.check.UploadFileCheck;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.MapNumber;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.MapIDUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.raster.info.RasterInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("")
@Api(tags = "06-通用工具")
public class CommonUtilController {

    private static final Logger log = LoggerFactory.getLogger(CommonUtilController.class);

    /**
     * Resolves id under the output root and requires it to be a directory with at least one entry.
     * One entry is streamed as it is, with its extension appended to the download name. For
     * example, id "abc" holding "r.tif" downloads as "abc.tif", or as "x.tif" when outputName is
     * "x". Two or more entries are zipped, so the same folder downloads as "x.zip".
     */
    @ApiOperation("01-临时结果下载")
    @GetMapping("/util/temp/download")
    public void downloadTempResult(String id,
                                   @RequestParam(required = false) String outputName,
                                   @RequestParam(required = false, defaultValue = "true") Boolean remove, //是否在下载完成后删除
                                   HttpServletRequest request,
                                   HttpServletResponse response){
        Path outputPath = OutputPathConfig.getOutputPath();
        outputPath = outputPath.resolve(id);
        // Rejects ids that normalize to a path outside the output root, such as "../other". It
        // also rejects an empty id, which resolves to the root itself and would otherwise expose
        // or delete the whole output folder.
        ensureInside(OutputPathConfig.getOutputPath(), outputPath);
        File file = outputPath.toFile();
        if (!file.exists()) {
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, id + "文件不存在");
        }
        // listFiles returns null when the path is a plain file rather than a directory, so that
        // case also ends as 404.
        File[] subFiles = file.listFiles();
        if (subFiles == null || subFiles.length == 0) {
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, id + "文件不存在");
        } else if (subFiles.length == 1) {
            //单文件，不打包
            File tempFile = subFiles[0];
            String ext = FileUtil.getExtension(tempFile.getName());
            if (StringUtil.isEmptyOrWhiteSpace(outputName)) {
                outputName = id + ext;
            } else {
                outputName = outputName + ext;
            }
            // The try-with-resources closes the stream before the deletion step below runs on the
            // same folder.
            try (InputStream is = new FileInputStream(tempFile)) {
                DownloadUtil.downloadFile(is, tempFile.length(), outputName, request, response);
            } catch (IOException e) {
                log.error("读取临时文件失败：" + tempFile);
                // The exception propagates out of the method, so the temporary folder is not
                // deleted when reading fails.
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } else {
            //多文件，打包
            if (StringUtil.isEmptyOrWhiteSpace(outputName)) {
                outputName = id;
            }
            DownloadUtil.downloadZipFile(Arrays.asList(subFiles == null ? new File[0] : subFiles),
                    file.toString(), outputName + ".zip");
        }

        //删除临时文件夹
        if(Boolean.TRUE.equals(remove)) {
            // Boolean.TRUE.equals treats a null remove as false. Deletion runs only after the
            // download has been written, and a failure here is only logged because the response is
            // already under way.
            try {
                FileUtil.deleteDir(outputPath.toAbsolutePath().toString());
            } catch (Exception e) {
                log.error("删除临时文件失败："+outputPath.toAbsolutePath().toString(), e);
            }
        }
    }

    /**
     * Hidden endpoint that zips every entry of the folder regardless of their number and never
     * deletes the folder. It uses the same id check as the main download endpoint.
     */
    @ApiOperation(value = "02-临时结果下载", hidden = true)
    @GetMapping("/datasource/util/download")
    public void downloadTempResult_bak(String id, String outputName, HttpServletRequest request, HttpServletResponse response) {
        Path outputPath = OutputPathConfig.getOutputPath();
        outputPath = outputPath.resolve(id);
        ensureInside(OutputPathConfig.getOutputPath(), outputPath);
        File file = outputPath.toFile();
        if (!file.exists()) {
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, id + "文件不存在");
        }
        File[] subFiles = file.listFiles();
        DownloadUtil.downloadZipFile(Arrays.asList(subFiles == null ? new File[0] : subFiles),
                file.toString(), outputName  + ".zip");
    }

    /**
     * 图幅号解析
     * @param mapNos 图幅号
     * @param srid 目标空间坐标系
     */
    @ApiOperation(value = "02-图幅号解析")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "mapNos", value = "图幅号，多个用逗号隔开"),
            @ApiImplicitParam(name = "srid", value = "目标空间参考srid", dataType = "int", defaultValue = "4490")
    })
    @GetMapping(value = "/util/map/number")
    public Response<List<MapNumber>> list(@RequestParam String mapNos,
                                          @RequestParam(required = false, defaultValue = "4490") Integer srid) {
        // Splits on commas, keeping each piece unchanged.
        List<String> mapNoList = StringUtil.split(mapNos, ",", f -> f);
        List<MapNumber> mapNumberList = new ArrayList<>();
        for (String mapNo : mapNoList) {
            // The returned geometry is treated as being in SRID 4490 (see srcSrs below). A null, 0
            // or 4490 srid therefore returns it untouched.
            MapNumber mapNumber = MapIDUtil.getMapNumber(mapNo);
            if (srid != null && srid != 0 && srid != 4490) {
                // Example: srid=3857 projects a copy of the sheet polygon from 4490 to 3857. Both
                // the WKT and the x/y bounds are then replaced from the projected envelope, so
                // they stay consistent.
                IGeometry geometry = GeometryFunc.createGeometry(mapNumber.getGeometry());
                ISpatialReferenceSystem srcSrs = SpatialReferenceSystemFunc.createSpatialReference(4490);
                ISpatialReferenceSystem tarSrs = SpatialReferenceSystemFunc.createSpatialReference(srid);
                IGeometry newGeo = geometry.projectToCopy(srcSrs, tarSrs);
                mapNumber.setGeometry(newGeo.toWkt());
                mapNumber.setxMin(newGeo.getEnvelope().getXMin());
                mapNumber.setxMax(newGeo.getEnvelope().getXMax());
                mapNumber.setyMin(newGeo.getEnvelope().getYMin());
                mapNumber.setyMax(newGeo.getEnvelope().getYMax());
            }
            mapNumberList.add(mapNumber);
        }
        ListUtil.convertAll(mapNoList, MapIDUtil::getMapNumber);
        return Response.ok(mapNumberList);
    }

    /**
     * 上传shp文件读取形状wkt
     */
    @ApiOperation(value = "03-上传shp文件/geojson文件/shp、gdb的压缩包读取合并图形wkt",
            notes = "上传shp文件/geojson文件/shp、gdb的压缩包读取合并图形wkt，文件大小不超过10MB")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "file", value = "上传的文件", required = true,
                    dataTypeClass = MultipartFile.class),
            @ApiImplicitParam(name = "srid", value = "目标空间参考srid", dataType = "int", defaultValue = "4490")
    })
    @UploadFileCheck(supportedSuffixes = {".shp", ".geojson", ".zip"})
    @PostMapping(value = "/datasource/util/shpgeometry")
    public Response<String> uploadGeometryFile(@RequestPart MultipartFile file,
                                               @RequestParam(required = false, defaultValue = "4490")Integer srid) {
        // 10 * 1024 * 1024 is 10,485,760 bytes. The size is checked before anything is written to
        // disk.
        if (file.getSize() > 10 * 1024 *1024) {
            return Response.error("文件不能大于10MB");
        }

        String fileName = file.getOriginalFilename();
        IFeatureWorkspace workspace = null;
        Path localDir = null;
        try {
            //保存文件
            Path localPath = UploadPathConfig.getUploadPath().resolve(UUID.randomUUID().toString());
            localPath.toFile().mkdirs();
            // The folder is captured before localPath is reassigned to the file, so the finally
            // block deletes the whole folder, including any extracted zip content.
            localDir = localPath;
            localPath = localPath.resolve(Paths.get(fileName));
            // The file name comes from the client. A name like "../x.shp" would leave the folder,
            // and the exception thrown here is caught below and returned as an error response.
            ensureInside(localDir, localPath);
            file.transferTo(localPath);

            // The suffix test is case-insensitive, so ".ZIP" is also extracted.
            if (localPath.toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                // Extracts beside the zip into a folder named after it; for example,
                // ".../uuid/data.zip" goes to ".../uuid/data". This keeps the extraction inside
                // localDir so that it is cleaned up too.
                Path unZipPath = Paths.get(localPath.getParent().toString(),
                        FileUtil.getFileNameWithoutExtension(localPath.toString()));
                // 解压
                ZipAndRarUtil.unZipFiles(localPath.toFile(), unZipPath + File.separator);

                //分级遍历文件夹，寻找shp文件或gdb文件夹
                String workspacePath = getFirstWorkspacePath(unZipPath.toFile());
                if (workspacePath == null) {
                    return Response.error("未读取到数据");
                }
                //读取第一个要素类的数据
                workspace = WorkspaceUtil.openLocalFileGeodatabase(workspacePath);
                List<IGeoDataset> layers = workspace.getDatasets();
                for (IGeoDataset dataset : layers) {
                    // Only the first feature class in the workspace is read. The break below stops
                    // the loop even when that class produced no geometry.
                    if (dataset.getType() == GeoDatasetType.FeatureClass) {
                        IGeometry geometry = null;
                        IFeatureClass featureClass = (IFeatureClass) dataset;
                        // Called with a null argument, and every feature the cursor returns is
                        // merged.
                        IFeatureCursor cursor = featureClass.searchFeature(null);
                        IFeature feature = null;
                        try {
                            feature = cursor.nextFeature();
                            while (feature != null) {
                                if (geometry == null) {
                                    // The first non-null geometry is cloned because the feature is
                                    // released right after. If the first feature has no geometry,
                                    // geometry stays null and the next feature becomes the
                                    // starting point.
                                    geometry = feature.getGeometry() == null ? null : feature.getGeometry().clone();
                                } else {
                                    // Accumulates the union. Three adjacent polygons end as one
                                    // merged shape.
                                    geometry = geometry.union(feature.getGeometry());
                                }
                                feature.release();
                                // Cleared before the next call so the finally block does not
                                // release the same feature twice if nextFeature throws.
                                feature = null;
                                feature = cursor.nextFeature();
                            }
                        } finally {
                            if (feature != null) {
                                feature.release();
                            }
                            cursor.release();
                        }

                        if (geometry != null) {
                            // With the default srid of 4490 this branch normally runs. It
                            // reprojects in place from the feature class's own reference system
                            // and then linearizes curve types. A zero or negative srid returns the
                            // union as it is.
                            if (srid != null && srid > 0) {
                                geometry.project(featureClass.getSpatialReferenceSystem(),
                                        SpatialReferenceSystemFunc.createSpatialReference(srid));
                                return Response.ok(forceGeometry(geometry).toWkt());
                            } else {
                                return Response.ok(geometry.toWkt());
                            }
                        }
                        break;
                    }
                }
                return Response.error("未读取到数据");
            } else {
                //读取数据
                IGeometry geometry = WorkspaceUtil.readLocalFileGeometry(localPath.toString());
                if (geometry != null) {
                    return Response.ok(forceGeometry(geometry).toWkt());
                }
                return Response.error("未读取到数据");
            }
        } catch (Exception e) {
            log.error(fileName + "读取失败", e);
            return Response.error(fileName + "读取失败:" + e.getMessage());
        } finally {
            // The workspace is closed before the folder is deleted, so its files are no longer
            // held open during deletion.
            if (workspace != null) {
                workspace.close();
            }
            if (localDir != null) {
                FileSystemUtils.deleteRecursively(localDir.toFile());
            }
        }
    }

    /**
     * Normalizes both paths to absolute form before comparing. Path.startsWith compares whole name
     * elements, so "/up/abcd" is not inside "/up/abc". For example, with base "/up/abc", the
     * target "/up/abc/../x" normalizes to "/up/x" and is rejected with 400. A target equal to the
     * base is rejected too.
     */
    private static void ensureInside(Path base, Path target) {
        Path basePath = base.toAbsolutePath().normalize();
        Path targetPath = target.toAbsolutePath().normalize();
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "文件路径不正确");
        }
    }

    //分级遍历文件夹，寻找shp文件或gdb文件夹
    private String getFirstWorkspacePath(File dir){
        // Returns null when dir is not a readable directory, which ends that branch of the search.
        File[] fileItems = dir.listFiles();
        if (fileItems == null) {
            return null;
        }
        String workspacePath = null;
        // Depth-first in listFiles order. A subfolder listed before a ".shp" file at the same
        // level is searched first, and its match wins. Names are matched case-insensitively, and a
        // ".gdb" entry matches by name whatever its kind.
        for (File item : fileItems) {
            if(item.getName().toLowerCase(Locale.ROOT).endsWith(".shp") || item.getName().toLowerCase(Locale.ROOT).endsWith(".gdb")){
                workspacePath = item.getAbsolutePath();
                break;
            }else{
                if(item.isDirectory()){
                    workspacePath = getFirstWorkspacePath(item);
                    if(workspacePath!=null){
                        break;
                    }
                }
            }
        }
        return workspacePath;
    }

    /**
     * Converts curve-based types to their linear equivalents, and GeometryCollection to
     * MultiPolygon, so the returned WKT uses simple types. All other types are returned unchanged.
     */
    private IGeometry forceGeometry(IGeometry geometry) {
        GeometryType geometryType = geometry.getType();
        switch (geometryType) {
            case LinearRing:
            case Curve:
                return GeometryFunc.forceToLineString(geometry);
            case MultiCurve:
                return GeometryFunc.forceToMultiLineString(geometry);
            case CurvePolygon:
                return GeometryFunc.forceToPolygon(geometry);
            case MultiCurvePolygon:
            case GeometryCollection:
                return GeometryFunc.forceToMultiPolygon(geometry);
            default:
                break;
        }
        return geometry;
    }

    /**
     * 上传影像文件获取影像信息
     */
    @ApiOperation(value = "04-上传影像文件获取影像信息",
            notes = "上传影像文件获取文件预览地址和影像信息，文件大小不超过10MB")
    @UploadFileCheck
    @PostMapping(value = "/datasource/util/temp/rasterInfo")
    public Response<TempRasterInfo> uploadRasterFile(@RequestPart MultipartFile[] files) {
        // The 10 MB limit applies to the sum of all parts, not to each file.
        long size = 0;
        for (MultipartFile file : files) {
            size += file.getSize();
        }
        if (size > 10 * 1024 *1024) {
            return Response.error("文件不能大于10MB");
        }

        try {
            // Keyed by lowercased extension such as ".tif". A later upload with the same extension
            // replaces the earlier entry, although both files are saved.
            Map<String, String> fileMap = new LinkedHashMap<>();
            //保存文件
            String id = UUID.randomUUID().toString();
            Path localPath = UploadPathConfig.getUploadPath().resolve(id);
            localPath.toFile().mkdirs();
            for (MultipartFile file : files) {
                String fileName = file.getOriginalFilename();
                Path localFile = localPath.resolve(Paths.get(fileName));
                ensureInside(localPath, localFile);
                file.transferTo(localFile);

                fileMap.put(FileUtil.getExtension(fileName).toLowerCase(), localFile.toString());
            }

            String imageFile = "";
            // Priority is .tif, then .img, then .jpg. Other uploaded parts are saved in the same
            // folder but are never chosen as the image.
            if (fileMap.containsKey(".tif")) {
                imageFile = fileMap.get(".tif");
            } else if (fileMap.containsKey(".img")) {
                imageFile = fileMap.get(".img");
            } else if (fileMap.containsKey(".jpg")) {
                imageFile = fileMap.get(".jpg");
            }
            if (StringUtil.isEmpty(imageFile)) {
                return Response.error("未读取到栅格数据");
            }
            RasterInfo rasterInfo = WorkspaceUtil.readRasterInfo(imageFile);

            TempRasterInfo tempRasterInfo = new TempRasterInfo();
            tempRasterInfo.setExtent(GeoDatasetUtil.toExtentDTO(rasterInfo.getExtent()));
            tempRasterInfo.setBandCount(rasterInfo.getBandCount());
            // Builds a URL matching viewTempFile's mapping from the folder id and the chosen
            // image's file name.
            tempRasterInfo.setUrl(String.format("/datasource/util/temp/view/%s/%s",
                    id, FileUtil.getFileName(imageFile)));
            return Response.ok(tempRasterInfo);
        } catch (Exception e) {
            log.error("影像读取失败", e);
            return Response.error("影像读取失败:" + e.getMessage());
        }
    }

    /**
     * 上传临时文件获取文件信息
     */
    @ApiOperation(value = "05-上传临时文件",
            notes = "上传临时文件获取文件信息，文件大小不超过10MB")
    @UploadFileCheck
    @PostMapping(value = "/datasource/util/temp/fileInfo")
    public Response<TempFileInfo> uploadTempFile(@RequestPart MultipartFile file) {
        // Same 10,485,760-byte limit as the other upload endpoints.
        if (file.getSize() > 10 * 1024 *1024) {
            return Response.error("文件不能大于10MB");
        }

        String fileName = file.getOriginalFilename();
        try {
            //保存文件
            String id = UUID.randomUUID().toString();
            Path localPath = UploadPathConfig.getUploadPath().resolve(id);
            localPath.toFile().mkdirs();
            Path localFile = localPath.resolve(Paths.get(fileName));
            // A traversing client file name throws here and is caught below, so it comes back as
            // an error response.
            ensureInside(localPath, localFile);
            file.transferTo(localFile);

            TempFileInfo tempFileInfo = new TempFileInfo();
            tempFileInfo.setFileName(fileName);
            // Uses Hutool's DataSizeUtil to turn the byte count into a human-readable size string.
            tempFileInfo.setFileSize(DataSizeUtil.format(file.getSize()));
            // The raw client file name goes into the URL, and viewTempFile resolves it against the
            // same folder.
            tempFileInfo.setUrl(String.format("/datasource/util/temp/view/%s/%s",
                    id, fileName));

            return Response.ok(tempFileInfo);
        } catch (Exception e) {
            log.error(fileName + "读取失败", e);
            return Response.error(fileName + "读取失败:" + e.getMessage());
        }
    }

    /**
     * 预览临时文件
     */
    @ApiOperation("06-预览临时文件")
    @GetMapping(value = "/datasource/util/temp/view/{id}/{fileName}")
    public void viewTempFile(@PathVariable String id,
                             @PathVariable String fileName,
                             HttpServletRequest request, HttpServletResponse response) {
        // 本地上传路径
        Path tempPath = UploadPathConfig.getUploadPath().resolve(id);
        // The check is made against the upload root, not the id folder. Ids or names that climb
        // above the root are rejected, and so is a path equal to the root.
        Path tempFile = tempPath.resolve(Paths.get(fileName));
        ensureInside(UploadPathConfig.getUploadPath(), tempFile);

        FileViewerUtil.viewFile(tempFile.toFile(), request, response);
    }

    /**
     * Response body for the raster upload, giving the preview URL, the raster extent and the band
     * count. As a non-static inner class it is only created inside this controller.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public class TempRasterInfo{
        private String url;
        private ExtentDTO extent;
        private Integer bandCount;
    }

    /**
     * Response body for the temporary upload, giving the preview URL, the original file name and
     * the formatted size.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public class TempFileInfo{
        private String url;
        private String fileName;
        private String fileSize;
    }

    @ApiOperation("07-几何图形缓冲")
    @PostMapping(value = "/datasource/util/geometry/buffer")
    public Response<List<String>> bufferGeometry(BufferWKT bufferWKT) {
        List<String> bufferWkts = new ArrayList<>();
        for (String strWkt : bufferWKT.wkts) {
            IGeometry geometry = GeometryFunc.createGeometry(strWkt);
            // WKT that GeometryFunc cannot parse is skipped, so the result list can be shorter
            // than the input.
            if (geometry != null) {
                geometry = geometry.buffer(bufferWKT.distance);
                bufferWkts.add(geometry.toWkt());
            }
        }

        return Response.ok(bufferWkts);
    }

    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class BufferWKT {
        private List<String> wkts;
        private Double distance;
    }

    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class GeometryProject {
        /**
         * Both SRIDs default to 4490 when the JSON omits them.
         */
        private List<String> wkts;
        private Integer srcSrid = 4490;
        private Integer targetSrid = 4490;
    }

    @ApiOperation("08-几何图形投影转换")
    @PostMapping(value = "/datasource/util/geometry/project")
    public Response<List<String>> bufferGeometry(@RequestBody GeometryProject geometryProject) {
        Integer srcSrid = geometryProject.getSrcSrid();
        Integer targetSrid = geometryProject.getTargetSrid();

        if (srcSrid.equals(targetSrid)) {
            return Response.ok(geometryProject.getWkts());
        }

        ISpatialReferenceSystem srcSrs = SpatialReferenceSystemFunc.createSpatialReference(srcSrid);
        ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(targetSrid);

        List<String> projectWkts = new ArrayList<>();
        // Unparsable WKT and geometries whose projection returns null are dropped. Output
        // positions can therefore shift relative to the input.
        for (String strWkt : geometryProject.getWkts()) {
            IGeometry geometry = GeometryFunc.createGeometry(strWkt);
            if (geometry != null) {
                geometry = geometry.projectToCopy(srcSrs, targetSrs);
                if (geometry != null) {
                    projectWkts.add(geometry.toWkt());
                }
            }
        }

        return Response.ok(projectWkts);
    }

    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class GeometryExport {
        /**
         * wkts feeds the export and outputName prefixes the feature class names. The SRIDs control
         * the projection and the shape field's reference system.
         */
        private List<String> wkts;
        private String outputName;
        private Integer srcSrid = 4490;
        private Integer targetSrid = 4490;
    }

    @ApiOperation("09-几何图形导出到shpfile")
    @PostMapping(value = "/datasource/util/geometry/export")
    public Response<String> exportGeometry2Shpfile(@RequestBody GeometryExport geometryExport) {
        ISpatialReferenceSystem srcSrs = SpatialReferenceSystemFunc.createSpatialReference(geometryExport.getSrcSrid());
        ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(geometryExport.getTargetSrid());

        String tempId = "geometry_out_" + UUID.randomUUID();
        Path outputPath = OutputPathConfig.getOutputPath();
        outputPath = outputPath.resolve(tempId);
        File file = outputPath.toFile();
        String outputName = geometryExport.getOutputName();
        IFeatureWorkspace workspace = WorkspaceUtil.createLocalFileGeodatabase(file.getAbsolutePath());
        IFeatureClass pointFC = null;
        IFeatureClass lineFC = null;
        IFeatureClass polygonFC = null;
        IFeatureCursor pointCursor = null;
        IFeatureCursor lineCursor = null;
        IFeatureCursor polygonCursor = null;
        try {
            for (String strWkt : geometryExport.getWkts()) {
                IGeometry geometry = GeometryFunc.createGeometry(strWkt);
                if (geometry != null) {
                    geometry = geometry.projectToCopy(srcSrs, targetSrs);
                } else {
                    // Unlike the project endpoint, one unparsable WKT aborts the whole export. The
                    // finally block still releases the cursors and closes the workspace.
                    throw new RuntimeException("几何图形不正确");
                }
                if (geometry == null) {
                    continue;
                }
                // Types other than Point, Polyline and Polygon match no case and are silently
                // skipped.
                switch (FeatureType.getByGeometryType(geometry.getType())){
                    case Point:
                        // Each feature class is created lazily on the first geometry of its type,
                        // with an objectid field and a shape field in the target SRID. Its insert
                        // cursor is opened once and reused for every later geometry of that type.
                        if (pointFC == null) {
                            IFields fields = new Fields();
                            fields.addField(FieldUtil.buildObjectIdField("objectid", "objectid"));
                            fields.addField(FieldUtil.buildShapeField("shape", "shape", GeometryType.Point,
                                    geometryExport.getTargetSrid()));
                            pointFC = workspace.createFeatureClass(outputName + "_p", fields,
                                    FeatureType.Point, "shape",  null);
                            pointCursor = pointFC.insertFeature();
                        }
                        IFeature point = pointFC.createFeature();
                        point.setGeometry(geometry);
                        pointCursor.insertFeature(point);
                        break;
                    case Polyline:
                        if (lineFC == null) {
                            IFields fields = new Fields();
                            fields.addField(FieldUtil.buildObjectIdField("objectid", "objectid"));
                            fields.addField(FieldUtil.buildShapeField("shape", "shape", GeometryType.Polyline,
                                    geometryExport.getTargetSrid()));
                            lineFC = workspace.createFeatureClass(outputName + "_l", fields,
                                    FeatureType.Polyline, "shape",  null);
                            lineCursor = lineFC.insertFeature();
                        }
                        IFeature line = lineFC.createFeature();
                        line.setGeometry(geometry);
                        lineCursor.insertFeature(line);
                        break;
                    case Polygon:
                        if (polygonFC == null) {
                            IFields fields = new Fields();
                            fields.addField(FieldUtil.buildObjectIdField("objectid", "objectid"));
                            fields.addField(FieldUtil.buildShapeField("shape", "shape", GeometryType.Polygon,
                                    geometryExport.getTargetSrid()));
                            polygonFC = workspace.createFeatureClass(outputName + "_a", fields,
                                    FeatureType.Polygon, "shape",  null);
                            polygonCursor = polygonFC.insertFeature();
                        }
                        IFeature polygon = polygonFC.createFeature();
                        polygon.setGeometry(geometry);
                        polygonCursor.insertFeature(polygon);
                        break;
                }
            }
        } finally {
            // Cursors are released before the workspace is closed so that pending inserts are
            // finished against an open workspace.
            if (pointCursor != null) {
                pointCursor.release();
            }
            if (lineCursor != null) {
                lineCursor.release();
            }
            if (polygonCursor != null) {
                polygonCursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
        }

        // Returns the folder id. Passing it as id to downloadTempResult zips the created files or
        // streams the single one.
        return Response.ok(tempId);
    }
}
