/*
 * Exports a vector dataset from a geodatabase data source into a zip file, either synchronously
 * within the request or as a background task polled by id. Each export gets a new random-UUID
 * folder under the configured output path. The private exportVectorData opens the source dataset,
 * builds a target dataset with the chosen fields and spatial reference in a new local workspace,
 * copies filtered rows into it, and zips the result. Status, counts and message go into a shared
 * OutputDataResultDTO, which the static runningTasks map exposes to getExportResult and
 * downloadExportData.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.input.ExcuteStatus;
import com.garralin.adf.dms.datasource.dto.output.OutputDataResultDTO;
import com.garralin.adf.dms.datasource.dto.output.OutputParams;
import com.garralin.adf.dms.datasource.service.DataOutputService;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DataOutputServiceImpl implements DataOutputService {

    private static final Logger log = LoggerFactory.getLogger(DataOutputServiceImpl.class);

    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;

    //记录正在执行的任务
    private static Map<String, OutputDataResultDTO> runningTasks = new ConcurrentHashMap<>();

    /**
     * Runs the whole export on the calling thread, so the status is final when exportVectorData
     * returns; a failure becomes a RuntimeException carrying the message recorded in the DTO.
     */
    @Override
    public void downloadVectorData(OutputParams outputParams) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(outputParams.getSrcDatasetId());
        String srcName = datasetNameInfo.getShortName();
        // A blank target name falls back to the source's short name; that name later names the
        // target dataset, the output file and the zip.
        if (StringUtil.isEmptyOrWhiteSpace(outputParams.getTargetName())) {
            outputParams.setTargetName(srcName);
        }
        String id = UUID.randomUUID().toString();
        // The UUID folder keeps concurrent exports apart, and in the async path the same id is the
        // task key, so downloadExportData can rebuild this folder from the id alone.
        Path localPath = OutputPathConfig.getOutputPath().resolve(id);
        if (!localPath.toFile().exists()) {
            localPath.toFile().mkdirs();
        }
        OutputDataResultDTO dataResultDTO = new OutputDataResultDTO();
        dataResultDTO.setSrcName(srcName);
        dataResultDTO.setTargetName(outputParams.getTargetName());
        dataResultDTO.setStatus(ExcuteStatus.NotStarted);
        dataResultDTO.setOutputPath(localPath.toString());

        exportVectorData(dataResultDTO, localPath.toString(), outputParams);
        if (dataResultDTO.getStatus() == ExcuteStatus.Successed) {
            DownloadUtil.downloadFile(localPath.resolve(outputParams.getTargetName()) + ".zip");
        } else {
            throw new RuntimeException(dataResultDTO.getMessage());
        }
    }

    /**
     * Returns at once with a task id; the caller polls getExportResult(id) and calls
     * downloadExportData(id) once the status is Successed.
     */
    @Override
    public String exportVectorDataAsync(OutputParams outputParams) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(outputParams.getSrcDatasetId());
        String srcName = datasetNameInfo.getShortName();
        if (StringUtil.isEmptyOrWhiteSpace(outputParams.getTargetName())) {
            outputParams.setTargetName(srcName);
        }
        String id = UUID.randomUUID().toString();
        Path localPath = OutputPathConfig.getOutputPath().resolve(id);
        if (!localPath.toFile().exists()) {
            localPath.toFile().mkdirs();
        }
        OutputDataResultDTO dataResultDTO = new OutputDataResultDTO();
        dataResultDTO.setSrcName(srcName);
        dataResultDTO.setTargetName(outputParams.getTargetName());
        dataResultDTO.setStatus(ExcuteStatus.NotStarted);
        dataResultDTO.setOutputPath(localPath.toString());

        // 将当前用户信息同步到子线程
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        // The worker thread does not see the request thread's ThreadLocal, so the captured user is
        // installed before the export and removed after it. exportVectorData catches Exception
        // itself, so the removal is still reached when the export fails.
        threadPoolTaskExecutorData.execute(() -> {
            // 子线程中设置登录用户信息
            if(userInfo!=null){
                ThreadLocalUtil.addCurrentUser(userInfo);
            }

            exportVectorData(dataResultDTO, localPath.toString(), outputParams);

            if(userInfo!=null){
                ThreadLocalUtil.removeUser();
            }
        });

        // The DTO is shared by reference with the task, so readers of this map see status and
        // counts change as the worker updates them; it is registered after submission, when the
        // task may already be running.
        runningTasks.put(id, dataResultDTO);
        return id;
    }

    /**
     * Throws for an id not registered by exportVectorDataAsync; otherwise returns the live DTO,
     * whose status may still be NotStarted or Running.
     */
    @Override
    public OutputDataResultDTO getExportResult(String id) {
        if (runningTasks.containsKey(id)) {
            return runningTasks.get(id);
        } else {
            throw new RuntimeException("不存在正在执行的导出任务");
        }
    }

    @Override
    public void downloadExportData(String id) {
        OutputDataResultDTO dataResultDTO = getExportResult(id);
        if (dataResultDTO.getStatus() == ExcuteStatus.Successed) {
            Path localPath = OutputPathConfig.getOutputPath().resolve(id);
            DownloadUtil.downloadFile(localPath.resolve(dataResultDTO.getTargetName()) + ".zip");
        } else {
            throw new RuntimeException(dataResultDTO.getMessage());
        }
    }

    /**
     * Drives one export end to end and reports only through resultDTO: any Exception is caught and
     * turned into Failed with a message, so callers must check the status rather than catch.
     */
    private void exportVectorData(OutputDataResultDTO resultDTO, String resultPath, OutputParams outputParams) {
        IFeatureWorkspace srcWorkspace = null;
        IFeatureWorkspace targetWorkspace = null;
        try {
            resultDTO.setStatus(ExcuteStatus.Running);

            //获取数据库连接
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(outputParams.getSrcDatasetId());
            String dsKey = datasetNameInfo.getDsKey();
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            String name = datasetNameInfo.getName();
            DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(dsKey);

            // Only GeoDatabase stores are handled; any other store type fails before a workspace
            // is opened.
            if (dataSourceDTO.getDataStoreType().intValue() != DataStoreTypeEnum.GeoDatabase.getValue()) {
                resultDTO.setStatus(ExcuteStatus.Failed);
                throw new RuntimeException("不支持的数据存储类型");
            }
            srcWorkspace = geoDatabaseService.openGeoWorkspace(dsKey);
            GeoDatasetType geoDatasetType = GeoDatasetUtil.convertDatasetType(datasetType);
            //读取要素数据
            IGeoDataset srcDataset = GeoDatasetUtil.openDataset(srcWorkspace, geoDatasetType, name);
            Assert.notNull(srcDataset, name + "数据集打开失败！");
            boolean isFeature = srcDataset instanceof IFeatureClass;

            //格式转换
            Path localPath = Paths.get(resultPath);
            String targetName = outputParams.getTargetName();
            Path basePath = localPath.normalize();
            Path targetPath = localPath.resolve(targetName).normalize();
            // Rejects target names that, after normalization, leave or equal the task folder: with
            // folder /out/abc, the name ../x becomes /out/x and . becomes /out/abc, so both are
            // refused, while roads becomes /out/abc/roads and passes.
            if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                throw new RuntimeException("非法的目标名称：" + targetName);
            }
            String targetFile = localPath.resolve(targetName).toString();
            // Picks the file extension for the target path, and Shapefile adds none. MDB, Excel,
            // Csv and Dbf clear isFeature, so geometry is dropped and only attribute columns are
            // written.
            switch (outputParams.getFormat()) {
                case Shapefile:
                    break;
                case GeoPackage:
                    targetFile += ".gpkg";
                    break;
                case FileGDB:
                    targetFile += ".gdb";
                    break;
                case MDB:
                    targetFile += ".mdb";
                    isFeature = false;
                    break;
                case GeoJSON:
                    targetFile += ".geojson";
                    break;
                case GML:
                    targetFile += ".gml";
                    break;
                case KML:
                    targetFile += ".kml";
                    break;
                case Excel:
                    targetFile += ".xlsx";
                    isFeature = false;
                    break;
                case Csv:
                    targetFile += ".csv";
                    isFeature = false;
                    break;
                case Dbf:
                    targetFile += ".dbf";
                    isFeature = false;
                    break;
                default:
                    throw new RuntimeException("不支持的格式：" + outputParams.getFormat());
            }

            //目标文件夹不存在，先创建
            if (!localPath.toFile().exists()) {
                localPath.toFile().mkdir();
            }
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetFile);
            // The source is cast to ITable for both feature classes and tables; a null result
            // aborts through Assert and ends as Failed.
            ITable targetDataset = createDataset((ITable) srcDataset, isFeature, targetWorkspace, targetName, outputParams.getFields(), outputParams.getTargetSrid());
            Assert.notNull(targetDataset, targetName + "数据集创建失败！");
            IQueryFilter queryFilter;
            // A spatial filter is built only when geometry is kept and a geometry string was
            // given; the where clause is set in both cases, so attribute-only exports still apply
            // the condition.
            if (isFeature && !StringUtil.isEmptyOrWhiteSpace(outputParams.getGeometry())) {
                SpatialQueryFilter spatailFilter = new SpatialQueryFilter();
                IGeometry queryGeometry = GeometryFunc.createGeometry(outputParams.getGeometry());
                spatailFilter.setGeometry(queryGeometry);
                spatailFilter.setSpatialRel(outputParams.getRelation());
                queryFilter = spatailFilter;
            } else {
                queryFilter = new QueryFilter();
            }
            queryFilter.setWhereClause(outputParams.getCondition());
            exportVectorData(resultDTO, srcDataset, targetDataset, queryFilter);
            // Both workspaces are closed before zipping, so the target is no longer held open when
            // it is compressed; the finally block closes them again on every path.
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }

            // The transfer step sets Failed when the copy reports no success, so the zip is built
            // and Successed set only while the status is still Running.
            if (resultDTO.getStatus() == ExcuteStatus.Running) {
                String zipFile = localPath.resolve(targetName + ".zip").toString();
                ZipAndRarUtil.toZip(targetFile, zipFile, true);
                resultDTO.setStatus(ExcuteStatus.Successed);
            }
        } catch (Exception ex) {
            // Overwrites the status with Failed and replaces any message left by the transfer
            // error callback.
            log.error("数据导出异常", ex);
            resultDTO.setStatus(ExcuteStatus.Failed);
            resultDTO.setMessage("数据导出异常，" + ex.getMessage());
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
     * Builds the target schema from the source fields, then creates a feature class or a table in
     * tarWorkspace. The OID field is always copied, and the shape field only for feature output.
     * Other fields are copied all, or only those named in the comma-separated fields list, matched
     * after trimming and ignoring case, so "name, CODE" keeps NAME and code. A name already in the
     * new schema is skipped.
     */
    private ITable createDataset(ITable srcDataset, boolean isFeature, IFeatureWorkspace tarWorkspace, String tarFCName, String fields, Integer srid) {
        IFields newFields = new Fields();

        // Feature output needs both the caller's flag and a source that is a feature class.
        isFeature = isFeature && srcDataset instanceof IFeatureClass;
        for (int i = 0; (i < srcDataset.getFields().getFieldCount()); i++) {
            IField tempField = srcDataset.getFields().getField(i).clone();
            if (tempField.getFieldType() == FieldType.OID) {
                newFields.addField(tempField);
            } else if (tempField.getFieldType() == FieldType.Shape) {
                if (isFeature) {
                    // A positive srid replaces the spatial reference, falling back to the source's
                    // own when it cannot be built. The Unknown-to-Polygon change happens only on
                    // this path, so without a srid the geometry type is copied unchanged.
                    if (srid != null && srid.intValue() > 0) {
                        ISpatialReferenceSystem tarSR = SpatialReferenceSystemFunc.createSpatialReference(srid);
                        if (tarSR == null) {
                            tarSR = ((IFeatureClass) srcDataset).getSpatialReferenceSystem();
                        }
                        GeometryField geometryField = (GeometryField) tempField;
                        geometryField.setSpatialReferenceSystem(tarSR);
                        // 若原图层是Unknown，修改为Polygon
                        if (geometryField.getGeometryType() == GeometryType.Unknown) {
                            geometryField.setGeometryType(GeometryType.Polygon);
                        }
                    }
                    newFields.addField(tempField);
                }
            } else {
                if (StringUtil.isNotEmpty(fields)) {
                    List<String> fieldList = Arrays.asList(fields.split(","));
                    if (ListUtil.exist(fieldList, f -> f.trim().equalsIgnoreCase(tempField.getName()))) {
                        if (newFields.findFieldIndex(tempField.getName()) < 0) {
                            newFields.addField(tempField);
                        }
                    }
                } else {
                    if (newFields.findFieldIndex(tempField.getName()) < 0) {
                        newFields.addField(tempField);
                    }
                }
            }
        }

        // 要素类
        if (isFeature) {
            // The feature class keeps the source's feature type, shape field name and subtype
            // field name, and a spatial index is built only when creation returned a feature
            // class.
            IFeatureClass srcFc = (IFeatureClass) srcDataset;
            IFeatureClass iFeatClass = tarWorkspace.createFeatureClass(
                    tarFCName,
                    newFields,
                    srcFc.getFeatureType(),
                    srcFc.getShapeFieldName(),
                    srcFc.getSubTypeFieldName());
            if (iFeatClass != null) {
                iFeatClass.createSpatialIndex();
            }
            return (ITable) iFeatClass;
        } else {
            // 属性表
            return tarWorkspace.createTable(tarFCName, newFields);
        }
    }

    /**
     * Copies rows through the filter and continues past row errors. The callbacks write the total,
     * the success and error counts and the latest error message into resultDTO during the copy,
     * which is what getExportResult polling sees.
     */
    private void exportVectorData(OutputDataResultDTO resultDTO, IGeoDataset srcDataset, IGeoDataset targetGeoData, IQueryFilter filter) {
        VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
        vectorDataTransfer.setIsErrorContinue(true);
        vectorDataTransfer.setProgressCallback((sCount, eCount) -> {
            resultDTO.setSuccessCount(sCount);
            resultDTO.setErrorCount(eCount);
        });
        vectorDataTransfer.setCountCallback(iCount -> {
            resultDTO.setTotalCount(iCount);
        });
        vectorDataTransfer.setErrorCallback(msg -> {
            log.error(msg);
            resultDTO.setMessage(msg);
        });
        TransferResult result;
        // The copy method follows the target's type, so an attribute-only target uses copyTable
        // even when the source is a feature class.
        if (targetGeoData.getType() == GeoDatasetType.FeatureClass) {
            result = vectorDataTransfer.copyFeature((IFeatureClass) srcDataset, (IFeatureClass) targetGeoData, filter);
        } else if (targetGeoData.getType() == GeoDatasetType.Table) {
            result = vectorDataTransfer.copyTable((ITable) srcDataset, (ITable) targetGeoData, filter);
        } else {
            throw new RuntimeException("不支持的类型：" + targetGeoData.getType());
        }

        // A failed result only marks Failed here; the caller's Running check then skips the zip.
        if (!result.isSuccess()) {
            resultDTO.setStatus(ExcuteStatus.Failed);
        }
    }
}
