/*
 * Takes an uploaded S-57 chart as a single .000 cell or a .zip archive and saves it under a fresh
 * id folder. It sorts the contents into vector or raster data, copies them into the default
 * spatial database and publishes map services, returning the published service's details. Vector
 * data is opened as a local file geodatabase, and each feature class is imported on the shared
 * thread pool and published as a data service. All of them are then grouped into one vector tile
 * map service with a style template. Raster data goes into a new mosaic dataset and is published
 * as a DTile service.
 */
package com.garralin.adf.dms.datasource.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.FeatureClassUtil;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum;
import com.garralin.adf.dms.datasource.dto.file.SelectFileDataDTO;
import com.garralin.adf.dms.datasource.geosrv.AtlasServer;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.dms.datasource.util.SelectFileDataUtil;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.ime.IMEServer;
import com.garralin.adf.gis.geosrv.ime.IMEServicePublishParams;
import com.garralin.adf.gis.geosrv.vtile.VTileDataService;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;
import com.garralin.adf.gis.geosrv.vtile.VTileServicePublishParams;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.RasterFileWorkspace;
import com.garralin.adf.gis.raster.info.PixelDataType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 输入S57海图数据
 */
@Service
public class DataInputS57ServiceImpl {
    /**
     * Shared by the request thread and the pool threads that import and publish layers.
     */
    private static final Logger log = LoggerFactory.getLogger(DataInputS57ServiceImpl.class);
    /**
     * Looks up the default service engine and the default spatial database; a missing default
     * stops the import with an exception.
     */
    @Resource
    private DataSourceService dataSourceService;
    /**
     * Turns a dataset's details into the dataset to publish for a given service type.
     */
    @Resource
    private RenderIndexService renderIndexService;
    /**
     * Runs one import-and-publish task per source feature class; the request thread waits on every
     * task before building the map service.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;
    /**
     * Reads back a published service's details, both to detect an existing service and to build
     * the return value.
     */
    @Resource
    private GeoServerEngineService geoServerEngineService;

    /**
     * Checked exceptions from saving the upload, reading style files or waiting on pool tasks
     * propagate without being declared.
     */
    @SneakyThrows
    public DatasetDTO uploadS57DataInput(MultipartFile file) {
        //保存文件
        String fileName = file.getOriginalFilename();
        // Only names ending in .000 or .zip are accepted, and the check is case-sensitive, so
        // "CHART.ZIP" is rejected here even though the zip test further down lowercases the name.
        if (null == fileName || (!fileName.endsWith(".000") && !fileName.endsWith(".zip"))) {
            throw new RuntimeException("\u8bf7\u9009\u62e9\u6d77\u56fe\u6570\u636e\u6587\u4ef6");
        }
        // Keeps only the text after the last '/' or '\', so "a/b\c.zip" becomes "c.zip". When
        // neither separator appears, -1 + 1 gives 0 and the whole name is kept.
        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        // Each upload gets its own folder named by this id. The same id is also the suffix of the
        // data group and of every imported feature class name, so repeated uploads of the same
        // file do not clash in the database.
        String id = IdUtil.getSnowflakeNextIdStr();
        Path localPath = UploadPathConfig.getUploadPath().resolve(id); // 自定义文件存储路径
        Path targetPath = localPath.resolve(fileName).normalize();
        // After normalization the target must sit directly inside the id folder. A name that
        // resolves anywhere else is rejected with the same message as a bad extension.
        if (!targetPath.getParent().equals(localPath.normalize())) {
            throw new RuntimeException("\u8bf7\u9009\u62e9\u6d77\u56fe\u6570\u636e\u6587\u4ef6");
        }
        localPath.toFile().mkdirs();
        File localFile = targetPath.toFile();
        file.transferTo(localFile);

        File vectorFile = null;
        File rasterFile = null;
        String styleStr = null;
        // An archive is unpacked next to itself into a folder named after the zip without its
        // extension, so "chart.zip" extracts to "<id>/chart/".
        if (!localFile.isDirectory() && fileName.toLowerCase().endsWith(".zip")) {
            //解压zip
            localPath = Paths.get(localPath.toString(), FileUtil.getFileNameWithoutExtension(fileName));
            ZipAndRarUtil.unZipFiles(localFile, localPath + File.separator);
            IFileStorage fileStorage = new DirectoryFileStorage(localPath.toString(), null, null);
            try {
                //遍历文件目录
                List<SelectFileDataDTO> fileDataList = SelectFileDataUtil.getDataFromFolderRecursion(fileStorage, localPath.toString(),
                        Collections.singletonList(FileDataTypeEnum.File), ".rec");
                // Any .rec file marks vector chart data. The folder holding the first one found is
                // opened as the source workspace, and MVCF_style.json is used as the style.
                if (fileDataList.size() > 0) {
                    vectorFile = Paths.get(fileDataList.get(0).getFullPath()).getParent().toFile();
                    styleStr = readStyleFile("MVCF_style.json");
                } else {
                    //遍历文件目录
                    List<FileDataTypeEnum> filterTypes = Arrays.asList(FileDataTypeEnum.RasterTifFile,
                            FileDataTypeEnum.RasterImgFile, FileDataTypeEnum.RasterGridFile);
                    // Searched only when no .rec file exists; the first TIF, IMG or grid raster
                    // found is used and any others are ignored.
                    fileDataList = SelectFileDataUtil.getDataFromFolderRecursion(fileStorage, localPath.toString(),
                            filterTypes, null);
                    if (fileDataList.size() > 0) {
                        rasterFile = new File(fileDataList.get(0).getFullPath());
                    }
                }
            } finally {
                // The storage handle is released before import begins, including when the folder
                // scan throws.
                fileStorage.close();
            }
        } else {
            // A bare .000 cell is opened directly as the source workspace and styled with
            // S57_style.json.
            vectorFile = localFile;
            styleStr = readStyleFile("S57_style.json");
        }

        //数据入库、发布服务
        if (vectorFile != null) {
            // The name comes from the uploaded file's name without its extension, not from the
            // extracted folder. For a zip, "chart.zip" gives "chart" even though the .rec folder
            // may be named differently.
            String dataName = FileUtil.getFileNameWithoutExtension(fileName);
            return inputVector(vectorFile, id, dataName, styleStr);
        } else if (rasterFile != null) {
            return inputRaster(rasterFile.getAbsolutePath());
        } else {
            // Reached when an archive holds neither a .rec file nor a supported raster.
            throw new RuntimeException("\u672a\u8bfb\u53d6\u5230\u6570\u636e");
        }
    }

    /**
     * Publishes every non-empty feature class of the source workspace as its own vector tile data
     * service. It then joins them into one map service named dataName, applies the style, and
     * returns that service's details. If a vector tile service with that name already exists, its
     * details are returned with no import.
     */
    private DatasetDTO inputVector(File localFile, String id, String dataName, String styleStr) throws ExecutionException, InterruptedException, IOException {
        IFeatureWorkspace targetWorkspace = null;
        try {
            // 矢量，创建服务时的参数
            VTileServer server;
            DataSourceDTO serverDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.ServiceServer.getValue(),
                    DataSourceTypeEnum.AtlasServer.getValue());
            // A default Atlas server is preferred, with its embedded vector tile server used.
            // Otherwise the default standalone vector tile server is used.
            if (serverDTO == null) {
                serverDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.ServiceServer.getValue(),
                        DataSourceTypeEnum.VTileServer.getValue());
                if (serverDTO == null) {
                    throw new RuntimeException("\u672a\u8bbe\u7f6e\u9ed8\u8ba4\u670d\u52a1\u5f15\u64ce");
                }
                server = new VTileServer(serverDTO.getUrl(), serverDTO.getUserName(), serverDTO.getPassword());
            } else {
                AtlasServer atlasServer = new AtlasServer(serverDTO.getUrl(), serverDTO.getUserName(), serverDTO.getPassword());
                server = atlasServer.getVTileServer();
            }
            Assert.isTrue(server.testConnect(), "\u670d\u52a1\u5f15\u64ce\u8fde\u63a5\u5931\u8d25");

            //检测服务是否存在，存在则直接返回
            String serviceName = dataName;
            DatasetDTO serviceDataset = null;
            // A failed lookup is treated the same as "no such service" and only logged, so any
            // lookup error leads to a fresh import.
            try {
                serviceDataset = geoServerEngineService.getDatasetDetail(serverDTO, ServiceType.VectorTileService, serviceName);
            } catch (Exception e) {
                log.info("\u5730\u56fe\u670d\u52a1" + serviceName + "\u4e0d\u5b58\u5728\uff0c\u91cd\u65b0\u5165\u5e93\u521b\u5efa\u670d\u52a1");
            }
            if (serviceDataset != null) {
                return serviceDataset;
            }

            // Every data service published below is put in this group, e.g. "chart_1234" for
            // dataName "chart" and id "1234".
            String groupName = dataName + "_" + id;
            // Called with true before any data service is created under the group name.
            server.getDataGroupId(groupName, true);
            //空间数据库
            DataSourceDTO databaseDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.GeoDatabase.getValue(), null);
            if (databaseDTO == null) {
                throw new RuntimeException("\u672a\u8bbe\u7f6e\u9ed8\u8ba4\u7a7a\u95f4\u6570\u636e\u5e93");
            }
            ConcurrentLinkedQueue<String> dataServiceIds = new ConcurrentLinkedQueue<>();
            ExtentDTO extentDTO = new ExtentDTO();
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);
            IFeatureWorkspace srcWorkspace = null;
            try {
                srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(localFile.getAbsolutePath());
                // The current user lives in a ThreadLocal, which pool threads do not see. It is
                // captured here, set inside each task, and removed in the task's finally so a
                // reused pool thread does not carry it into later work.
                LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
                List<Future> taskFutures = new ArrayList<>();
                List<IGeoDataset> srcDatasets = srcWorkspace.getDatasets(GeoDatasetType.FeatureClass);
                for (IGeoDataset srcDataset : srcDatasets) {
                    final String srcName = srcDataset.getName();
                    // Each task opens and closes its own source and target workspaces in
                    // inputLayer, so no workspace handle is shared between threads.
                    taskFutures.add(threadPoolTaskExecutorData.submit(() -> {
                        if (userInfo != null) {
                            ThreadLocalUtil.addCurrentUser(userInfo);
                        }
                        try {
                            //数据入库
                            FeatureClassDTO featureClassDTO = inputLayer(localFile.getAbsolutePath(), srcName, id, databaseDTO);
                            // A layer whose copy found no features gets no data service and is
                            // left out of the map service and the extent.
                            if (featureClassDTO == null) {
                                return;
                            }
                            //创建服务
                            VTileServicePublishParams publishParams = new VTileServicePublishParams();
                            // Data service names are the source layer names in lower case.
                            publishParams.setServiceName(srcName.toLowerCase());
                            publishParams.setServiceAliasName(srcName.toLowerCase());
                            publishParams.setPublishDataset(renderIndexService.getPublishDataset(featureClassDTO,
                                    ServiceType.VectorTileService));
                            publishParams.setGeometryField(featureClassDTO.getShapeField());
                            publishParams.setFieldNameList(ListUtil.convertAll(featureClassDTO.getFields(), f -> f.getName()));
                            publishParams.setFeatureType(featureClassDTO.getFeatureType());
                            publishParams.setCreateDataCache(false);
                            publishParams.setDataGroupName(groupName);
                            Date startTime = new Date();
                            VTileDataService vTileDataService = server.createDataService(publishParams);
                            log.info("\u53d1\u5e03\u6570\u636e\u670d\u52a1" + publishParams.getServiceName() + "\u7528\u65f6\uff1a" + (new Date().getTime() - startTime.getTime()));

                            // The queue collects ids in the order tasks finish, not the order they
                            // were submitted.
                            dataServiceIds.add(vTileDataService.getId());
                            // Tasks run concurrently, so the shared extent is locked while each
                            // layer's extent is merged into it.
                            synchronized (extentDTO) {
                                extentDTO.union(featureClassDTO.getExtent());
                            }
                        } finally {
                            if (userInfo != null) {
                                ThreadLocalUtil.removeUser();
                            }
                        }
                    }));
                }
                for (Future future : taskFutures) {
                    // Blocks until every task has finished. An exception inside a task is rethrown
                    // here as ExecutionException, which aborts before the map service is created;
                    // data services already published by other tasks remain.
                    future.get();
                }

                // The map service is built from all collected data service ids, joined with
                // commas.
                server.createMapService(serviceName, serviceName, String.join(",", dataServiceIds));
                Double x = null, y = null;
                // The style is centred on the middle of the merged extent. For example, x from 100
                // to 120 and y from 30 to 40 gives a centre of (110, 35). If no layer contributed
                // an extent, xmin stays null and null coordinates are passed.
                if (extentDTO.getXmin() != null) {
                    x = (extentDTO.getXmin() + extentDTO.getXmax()) / 2.0;
                    y = (extentDTO.getYmin() + extentDTO.getYmax()) / 2.0;
                }
                server.importStyle(styleStr, serviceName, serviceName, x, y);

                // Publication is confirmed by fetching the service back by type and name; the
                // details are then read again through the engine service for the return value.
                IGeoService geoService = server.getService(ServiceType.VectorTileService, serviceName);
                if (geoService == null) {
                    throw new RuntimeException(serviceName + "\u670d\u52a1\u53d1\u5e03\u5931\u8d25\uff01");
                }
                log.info(serviceName + "\u670d\u52a1\u53d1\u5e03\u6210\u529f");
                return geoServerEngineService.getDatasetDetail(serverDTO, ServiceType.VectorTileService, serviceName);
            } finally {
                if (srcWorkspace != null) {
                    srcWorkspace.close();
                }
            }
        } finally {
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
    }

    /**
     * Copies one source feature class into a new class named srcName_id in the default database.
     * It returns that class's details, or null when the source has no features. Both workspaces
     * are opened here and closed in finally, so each pool task works with its own handles.
     */
    private FeatureClassDTO inputLayer(String filePath, String srcName, String id, DataSourceDTO databaseDTO) {
        IFeatureWorkspace srcWorkspace = null;
        IFeatureWorkspace targetWorkspace = null;
        try {
            srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(filePath);
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);
            IFeatureClass srcFeatureClass = srcWorkspace.openFeatureClass(srcName);
            if (srcFeatureClass == null) {
                throw new RuntimeException(srcName + "\u56fe\u5c42\u6253\u5f00\u5931\u8d25");
            }
            String targetName = srcName + "_" + id;
            // The target class is created with the spatial reference of code 4490, whatever the
            // source layer's own reference is.
            ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(4490);
            IFeatureClass targetFeatureClass = FeatureClassUtil.createFeatureClass(srcFeatureClass, targetWorkspace, targetName,
                    spatialReferenceSystem);
            if (targetFeatureClass == null) {
                throw new RuntimeException(targetName + "\u76ee\u6807\u56fe\u5c42\u521b\u5efa\u5931\u8d25");
            }

            Date startTime = new Date();
            VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
            // The copy continues past individual failing features. The result still counts as a
            // failure when isSuccess is false, and that throws below.
            vectorDataTransfer.setIsErrorContinue(true);
            TransferResult result = vectorDataTransfer.copyFeature(srcFeatureClass, targetFeatureClass, null);
            log.info(String.format("%s\u5bfc\u5165%s,\uff0c\u5171%d\u4e2a\uff0c\u6210\u529f%d\u4e2a\uff0c\u7528\u65f6%s",
                    FileUtil.getFileName(filePath) + "/" + srcName,
                    result.isSuccess() ? "\u6210\u529f" : "\u5931\u8d25",
                    result.getTotalCount(),
                    result.getSuccessCount(),
                    DateTimeUtil.getTimeIntervalStr(startTime, new Date())));
            if (!result.isSuccess()) {
                throw new RuntimeException(srcName + "\u5bfc\u5165\u5931\u8d25");
            }
            // Only a successful copy reaches here. A total of zero means an empty source layer,
            // and the caller then skips publishing. The target class created above is still left
            // in the database.
            if (result.getTotalCount() == 0) {
                return null;
            }
            // The cast relies on the detail of a feature class being returned as a
            // FeatureClassDTO.
            FeatureClassDTO featureClassDTO = (FeatureClassDTO) GeoDatasetUtil.getGeoDatasetDetail(databaseDTO, targetFeatureClass);
            featureClassDTO.setDataSource(databaseDTO);
            return featureClassDTO;
        } finally {
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
    }

    /**
     * Imports one raster file into a new mosaic dataset in the default database and publishes it
     * as a DTile service named by the pinyin of the file name. An existing service of that name is
     * returned unchanged.
     */
    private DatasetDTO inputRaster(String rasterFile) {
        IFeatureWorkspace targetWorkspace = null;
        try {
            // 栅格
            DataSourceDTO serverDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.ServiceServer.getValue(),
                    DataSourceTypeEnum.AtlasServer.getValue());
            // Falls back to the default IME server when no default Atlas server is set. Either
            // record's URL and credentials are used to build an IMEServer.
            if (serverDTO == null) {
                serverDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.ServiceServer.getValue(),
                        DataSourceTypeEnum.IMEServer.getValue());
                if (serverDTO == null) {
                    throw new RuntimeException("\u672a\u8bbe\u7f6e\u9ed8\u8ba4\u7a7a\u95f4\u670d\u52a1\u5f15\u64ce");
                }
            }
            IMEServer server = new IMEServer(serverDTO.getUrl(), serverDTO.getUserName(), serverDTO.getPassword());
            Assert.isTrue(server.testConnect(), "\u670d\u52a1\u5f15\u64ce\u8fde\u63a5\u5931\u8d25");

            String dataName = FileUtil.getFileNameWithoutExtension(rasterFile);
            // The service name is the pinyin conversion of the file name, while the mosaic dataset
            // keeps the name itself.
            String serviceName = PinyinUtil.convertToPinYin(dataName);
            DatasetDTO serviceDataset = null;
            try {
                serviceDataset = geoServerEngineService.getDatasetDetail(serverDTO, ServiceType.DTileService, serviceName);
            } catch (Exception e) {
                log.info("\u5730\u56fe\u670d\u52a1" + serviceName + "\u4e0d\u5b58\u5728\uff0c\u91cd\u65b0\u5165\u5e93\u521b\u5efa\u670d\u52a1");
            }
            //检测服务是否存在，存在则直接返回
            if (serviceDataset != null) {
                return serviceDataset;
            }

            DataSourceDTO databaseDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.GeoDatabase.getValue(), null);
            if (databaseDTO == null) {
                throw new RuntimeException("\u672a\u8bbe\u7f6e\u9ed8\u8ba4\u7a7a\u95f4\u6570\u636e\u5e93");
            }
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);
            String name = dataName;
            // The dataset name is cut to its first 30 characters before uniqueness is checked.
            if (name.length() > 30) {
                name = name.substring(0, 30);
            }
            // 新建镶嵌数据集，名称已存在时追加序号
            int index = 1;
            String newName = name;
            // Appends _1, _2 and so on until the name is unused. If "chart" and "chart_1" both
            // exist, index reaches 2 and the name becomes "chart_2". The suffix can take the name
            // past 30 characters.
            while (targetWorkspace.datasetExist(newName)) {
                newName = name + "_" + index;
                index++;
            }
            name = newName;

            ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(4490);
            // Created with the spatial reference of code 4490, passing -1 and
            // PixelDataType.Unknown for its remaining settings.
            IMosaicDataset targetMosaicDataset = targetWorkspace.createMosaicDataset(name, null, spatialReferenceSystem, -1, PixelDataType.Unknown);

            if (targetMosaicDataset == null) {
                throw new RuntimeException("\u6570\u636e\u96c6" + name + "\u521b\u5efa\u5931\u8d25");
            }

            IRasterDataset rasterDataset = null;
            try {
                RasterFileWorkspace rasterWorkspace = new RasterFileWorkspace(rasterFile);
                rasterDataset = rasterWorkspace.openRasterDataset(rasterFile);
                boolean isValid = targetMosaicDataset.addRaster(rasterDataset, true);
                if (!isValid) {
                    throw new RuntimeException(rasterFile + "\u5199\u5165\u6805\u683c\u6570\u636e\u5931\u8d25");
                }
                // Extent and cell size ranges are refreshed after the raster is added, so the
                // details read next reflect the new content.
                targetMosaicDataset.updateExtent();
                targetMosaicDataset.calculateCellSizeRanges();
                DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(databaseDTO, targetMosaicDataset);
                datasetDTO.setDataSource(databaseDTO);

                //发布服务
                IMEServicePublishParams publishParams = new IMEServicePublishParams();
                publishParams.setServiceName(serviceName);
                publishParams.setServiceAliasName(serviceName);
                publishParams.setServiceType(ServiceType.DTileService);
                publishParams.setPublishDataset(renderIndexService.getPublishDataset(datasetDTO, ServiceType.DTileService));
                IGeoService geoService = server.publishService(publishParams);
                if (geoService == null) {
                    throw new RuntimeException(serviceName + "\u670d\u52a1\u53d1\u5e03\u5931\u8d25\uff01");
                }
                log.info(serviceName + "\u670d\u52a1\u53d1\u5e03\u6210\u529f");
                return geoServerEngineService.getDatasetDetail(serverDTO, ServiceType.DTileService, serviceName);
            } finally {
                // The raster is closed whether publishing succeeds or throws; the database
                // workspace is closed by the outer finally.
                if (rasterDataset != null) {
                    rasterDataset.closeRaster();
                }
            }
        } finally {
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
    }

    /**
     * Returns the style template as UTF-8 text. A file named styleFile under "templates" in the
     * working directory takes precedence over the same file on the classpath, and an IOException
     * is thrown when neither exists. The stream is closed by FileCopyUtils.copyToString, which
     * closes its reader when done.
     */
    private String readStyleFile(String styleFile) throws IOException {
        InputStream styleStream = null;
        File customFile = Paths.get(new File("").getAbsolutePath(), "templates", styleFile).toFile();
        if (customFile.exists()) {
            log.info("\u8bfb\u53d6\u6837\u5f0f\u6587\u4ef6\uff1a" + customFile.getAbsolutePath());
            styleStream = Files.newInputStream(customFile.toPath());
        } else {
            styleStream = this.getClass().getClassLoader().getResourceAsStream("templates/" + styleFile);
        }
        if (styleStream == null) {
            throw new IOException("\u672a\u8bfb\u53d6\u5230S57\u9ed8\u8ba4\u6837\u5f0f");
        }
        return FileCopyUtils.copyToString(new InputStreamReader(styleStream, StandardCharsets.UTF_8));
    }
}
