/*
 * Runs data import and export jobs in the background and tracks their progress in one shared
 * in-memory task map. Each public entry method builds a task record with initTask, submits the
 * real work to the threadPoolTaskExecutorData pool, stores the task in allTasks under its id and
 * returns the task name at once. The worker methods copy vector features or table rows through
 * copyVectorData, add rasters to a mosaic dataset one file at a time, copy uploaded files, or call
 * the atlas service. As they go, they write status, counts, process and message onto that same
 * task object. Callers then list, count, delete or download tasks through the map; vector and
 * atlas exports leave a zip under the output path, in a folder named by the task id.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.ShpfileUtil;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.input.AtlasDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.DataInputExportTaskResultDTO;
import com.garralin.adf.dms.datasource.dto.input.DataInputParams;
import com.garralin.adf.dms.datasource.dto.input.ExcuteStatus;
import com.garralin.adf.dms.datasource.dto.input.FileDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.RasterDataInputParams;
import com.garralin.adf.dms.datasource.dto.output.AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.Data2AtlasExportParams;
import com.garralin.adf.dms.datasource.dto.output.DataExportParams;
import com.garralin.adf.dms.datasource.dto.output.OutputVectorFormatEnum;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.service.AtlasDataSourceService;
import com.garralin.adf.dms.datasource.service.DataInputExportService;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoTableQueryCheckUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.raster.IRasterDataset;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * @see DataInputExportService
 */
@Service
public class DataInputExportServiceImpl implements DataInputExportService
{
    private final static Logger log = LoggerFactory.getLogger(DataInputExportServiceImpl.class);

    @Resource
    private DataSourceService dataSourceService;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private FileStorageService fileStorageService;

    @Resource
    private AtlasDataSourceService atlasDataSourceService;

    @Resource
    private RenderIndexService renderIndexService;

    /**
     * Pool on which every job runs; the entry methods return before the job starts or ends, so
     * callers can only follow progress through the task record kept in allTasks.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;

    /**
     * Static, so every instance of the service shares one registry, and it lives only in memory:
     * entries leave it only through deleteTask. The concurrent map guards its own entries against
     * request and worker threads; the task objects inside are changed from the worker thread
     * through their setters.
     */
    private static Map<String, DataInputExportTaskResultDTO> allTasks=new ConcurrentHashMap<>();

    /**
     * Queues a vector import into the dataset named by getDatasetId. The data source key and
     * display name come from that id; the source layer is resolved later by inputVectorData, so
     * bad input surfaces as a Failed task, not as an exception here.
     */
    @Override
    public String dataInput(DataInputParams inputParam)
    {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
        String srcName = datasetNameInfo.getShortName();
        // A null uuid makes initTask generate a random id; the type string "导入" is what getAllTask
        // filters on and what downloadExportData refuses to serve.
        DataInputExportTaskResultDTO task = initTask(null, inputParam.getDatasetId(),datasetNameInfo.getDsKey(),"导入",srcName);
        threadPoolTaskExecutorData.execute(() -> {
            inputVectorData(task,inputParam);
        });
        // The map entry is added after submission, but the worker holds its own reference to the
        // same task object, so every update it makes is visible once the entry exists.
        allTasks.put(task.getTaskId(),task);
        // The name, not the id, goes back to the caller: datasetName_type_yyyyMMddHHmmss, for
        // example "roads_导入_" followed by the 14-digit creation time.
        return task.getTaskName();
    }

    /**
     * Same flow as dataInput, but the worker is inputRasterData, which adds each listed raster
     * file to the target mosaic dataset.
     */
    @Override
    public String rasterInput(RasterDataInputParams inputParam)
    {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
        String srcName = datasetNameInfo.getShortName();
        DataInputExportTaskResultDTO task = initTask(null, inputParam.getDatasetId(),datasetNameInfo.getDsKey(),"导入",srcName);
        threadPoolTaskExecutorData.execute(() -> {
            inputRasterData(task,inputParam);
        });
        allTasks.put(task.getTaskId(),task);
        return task.getTaskName();
    }

    /**
     * File copy import. The task's dataset id slot holds the target path, the data source key
     * comes from getKey, and the display name is the target path's last element without extension.
     */
    @Override
    public String fileInput(FileDataInputParams inputParam)
    {
        String srcName = FileUtil.getFileNameWithoutExtension(inputParam.getTarPath());
        DataInputExportTaskResultDTO task = initTask(null, inputParam.getTarPath(),inputParam.getKey(),"导入",srcName);
        threadPoolTaskExecutorData.execute(() -> {
            inputFileData(task,inputParam);
        });
        allTasks.put(task.getTaskId(),task);
        return task.getTaskName();
    }

    /**
     * Queues an export of one geodatabase dataset to a local file format, zipped on success.
     */
    @Override
    public String dataExport(DataExportParams exportParam)
    {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(exportParam.getDatasetId());
        String srcName=datasetNameInfo.getShortName();
        // A blank target name falls back to the dataset's short name; the value is written back
        // into exportParam because the worker and the path checks read it from there.
        if(StringUtil.isEmptyOrWhiteSpace(exportParam.getTargetName())){
            exportParam.setTargetName(srcName);
        }
        DataInputExportTaskResultDTO task = initTask(null, exportParam.getDatasetId(),datasetNameInfo.getDsKey(),"导出",srcName);
        // Stored on the task so downloadExportData can rebuild the zip name from the task alone.
        task.setTargetName(exportParam.getTargetName());
        // Each export writes into its own folder named by the task id under the configured output
        // path, so two exports with the same target name never collide.
        Path localPath = OutputPathConfig.getOutputPath().resolve(task.getTaskId());
        threadPoolTaskExecutorData.execute(() -> {
            exportVectorData(task,localPath.toString(),exportParam);
        });
        allTasks.put(task.getTaskId(),task);
        return task.getTaskName();
    }

    /**
     * Exports one dataset from the atlas data source to a zip. The atlas dataset name serves as
     * both the task's dataset id and its display name.
     */
    @Override
    public String atlasExport(AtlasExportParams exportParam)
    {
        DataInputExportTaskResultDTO task = initTask(null, exportParam.getAtlasDatasetName(),exportParam.getAtlasKey(),"导出",exportParam.getAtlasDatasetName());
        task.setTargetName(exportParam.getTargetName());
        threadPoolTaskExecutorData.execute(() -> {
            try
            {
                task.setStatus(ExcuteStatus.Running.name());
                // The download is one step, so the count is fixed at 1 and process jumps from 0 to
                // 100 only on success.
                task.setTotalCount(1l);
                Path localPath = OutputPathConfig.getOutputPath().resolve(task.getTaskId()).toAbsolutePath();
                String targetName = exportParam.getTargetName();
                String targetFile =localPath.resolve(targetName).toString();
                OutputVectorFormatEnum format = OutputVectorFormatEnum.getByValue(exportParam.getFormat());
                // Layout per format, with target name t and atlas dataset d: GeoPackage gives
                // <task folder>/t.gpkg/d, FileGDB gives <task folder>/t.gdb/d, and Shapefile gives
                // <task folder>/t/d.shp.
                switch (format) {
                    case GeoPackage:
                        targetFile=Paths.get(targetFile + ".gpkg",exportParam.getAtlasDatasetName()).toString();
                        break;
                    case FileGDB:
                        targetFile=Paths.get(targetFile + ".gdb",exportParam.getAtlasDatasetName()).toString();
                        break;
                    case Shapefile:
                        targetFile =Paths.get(targetFile, exportParam.getAtlasDatasetName()+".shp").toString();
                        break;
                    default:
                        // Any other format ends the job here; the catch below turns the exception
                        // into a Failed task with this message.
                        throw new RuntimeException("不支持的格式：" + exportParam.getFormat());
                }
                // Both the data path and the zip path must resolve strictly inside the task
                // folder. A target name such as "../other" normalizes to a sibling of the task
                // folder and is rejected before anything is written.
                checkInOutputPath(localPath, targetFile);
                checkInOutputPath(localPath, localPath.resolve(targetName + ".zip").toString());
                // mkdir creates only the task folder itself, so the configured output directory
                // has to exist already.
                if (!localPath.toFile().exists()) {
                    localPath.toFile().mkdir();
                }
                atlasDataSourceService.downloadFileData(exportParam.getAtlasKey(),exportParam.getAtlasDatasetName(),targetFile);

                // 压缩数据
                String zipFile = localPath.resolve(targetName + ".zip").toString();
                // Zips the parent folder of targetFile, that is t.gpkg, t.gdb or t, into t.zip,
                // the same name downloadExportData looks for.
                ZipAndRarUtil.toZip(new File(targetFile).getParent(), zipFile, true);

                task.setStatus(ExcuteStatus.Successed.name());
                task.setProcess(100l);
                task.setMessage("大数据资源池数据导出成功！");
            }
            catch (Exception e)
            {
                log.error("大数据资源池数据导出失败",e);
                task.setStatus(ExcuteStatus.Failed.name());
                task.setMessage("大数据资源池数据导出失败："+e.getMessage());
            }
        });
        allTasks.put(task.getTaskId(),task);
        return task.getTaskName();
    }

    /**
     * Uploads one geodatabase dataset into the atlas data source. A blank atlas dataset name falls
     * back to the source's short name.
     */
    @Override
    public String dataExport2Atlas(Data2AtlasExportParams exportParam)
    {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(exportParam.getGeoDatasetId());
        String srcName=datasetNameInfo.getShortName();
        if(StringUtil.isEmptyOrWhiteSpace(exportParam.getAtlasDatasetName())){
            exportParam.setAtlasDatasetName(srcName);
        }
        DataInputExportTaskResultDTO task = initTask(null, exportParam.getGeoDatasetId(),datasetNameInfo.getDsKey(),"导出",srcName);
        task.setTargetName(exportParam.getAtlasDatasetName());
        // The type is overwritten after initTask, so the task name still contains "导出" while its
        // type is "导出到资源池"; downloadExportData rejects such tasks because their type is not
        // exactly "导出".
        task.setTaskType("导出到资源池");
        threadPoolTaskExecutorData.execute(() -> {
            try
            {
                task.setStatus(ExcuteStatus.Running.name());
                task.setTotalCount(1l);
                atlasDataSourceService.uploadGeoDatabaseData(exportParam.getGeoDatasetId(),exportParam.getAtlasKey(),exportParam.getAtlasDatasetName());
                task.setStatus(ExcuteStatus.Successed.name());
                task.setProcess(100l);
            }
            catch (Exception e)
            {
                log.error("导出到大数据资源池失败",e);
                task.setStatus(ExcuteStatus.Failed.name());
                task.setMessage("导出到大数据资源池失败："+e.getMessage());
            }
        });
        allTasks.put(task.getTaskId(),task);
        return task.getTaskName();
    }

    /**
     * Uploads a file into the atlas data source in one step. The task's dataset id slot holds the
     * data path, and the display name is that path's file name without extension.
     */
    @Override
    public String dataInput2Atlas(AtlasDataInputParams inputParam)
    {
        String srcName = FileUtil.getFileNameWithoutExtension(inputParam.getDataPath());
        DataInputExportTaskResultDTO task = initTask(null, inputParam.getDataPath(),inputParam.getDsKey(),"导入",srcName);
        threadPoolTaskExecutorData.execute(() -> {
            try
            {
                task.setStatus(ExcuteStatus.Running.name());
                task.setTotalCount(1l);
                // The overwrite flag is passed through unchanged; what it replaces is decided by
                // the atlas service.
                atlasDataSourceService.uploadFileData(inputParam.getDsKey(),inputParam.getDataPath(),inputParam.getDatasetName(),inputParam.getOverwrite());
                task.setStatus(ExcuteStatus.Successed.name());
                task.setProcess(100l);
            }
            catch (Exception e)
            {
                log.error("导入到大数据资源池失败",e);
                task.setStatus(ExcuteStatus.Failed.name());
                task.setMessage("导入到大数据资源池失败："+e.getMessage());
            }
        });
        allTasks.put(task.getTaskId(),task);
        return task.getTaskName();
    }

    /**
     * Builds the task list from a snapshot of the map, so filtering and sorting never touch the
     * shared registry. Paging is applied last, to the filtered list.
     */
    @Override
    public PageList<DataInputExportTaskResultDTO> getAllTask(int pageIndex, int rows, String keyword, String taskType, String status, String dbKey) {
        List<DataInputExportTaskResultDTO> allTaskList = new ArrayList<>(allTasks.values());
        // 按创建时间倒序
        allTaskList.sort((o1,o2)->o2.getCreateTime().compareTo(o1.getCreateTime()));
        // Filters run in order: data source key by exact match, keyword as a substring of the task
        // name, task type by exact match, then status.
        if (StringUtil.isNotEmpty(dbKey)) {
            allTaskList = ListUtil.findAll(allTaskList, task -> dbKey.equals(task.getDbKey()));
        }
        if (StringUtil.isNotEmpty(keyword)) {
            allTaskList = ListUtil.findAll(allTaskList, task -> task.getTaskName().contains(keyword));
        }
        if(StringUtil.isNotEmpty(taskType)){
            allTaskList = ListUtil.findAll(allTaskList,task -> task.getTaskType().equals(taskType));
        }
        if(StringUtil.isNotEmpty(status)){
            // status is a comma-separated list, and a task passes when its status equals any
            // element. For example, "Running,Failed" keeps running and failed tasks and drops
            // those marked Successed or NotStarted.
            List<String> statusList = StringUtil.split(status, ",", s -> s + "");
            allTaskList = ListUtil.findAll(allTaskList,task -> ListUtil.find(statusList,s -> s.equals(task.getStatus()))!=null);
        }
        // pageIndex and rows are handed unchanged to PageList, which slices the filtered list.
        return new PageList<>(allTaskList, pageIndex, rows);
    }

    /**
     * Counts only tasks in the Running state; tasks still waiting in the pool stay NotStarted and
     * are not included.
     */
    @Override
    public Integer getRunningTaskCount()
    {
        List<DataInputExportTaskResultDTO> allTask = new ArrayList<>(allTasks.values());
        allTask=ListUtil.findAll(allTask,task -> ExcuteStatus.Running.name().equals(task.getStatus()));
        return allTask.size();
    }

    /**
     * Only removes the record; a job already running keeps going on its own reference, and files
     * it wrote under the output path stay on disk.
     */
    @Override
    public void deleteTask(String taskId) {
        allTasks.remove(taskId);
    }

    /**
     * Streams an export's zip, found at <output path>/<taskId>/<targetName>.zip, the same place
     * dataExport and atlasExport write it.
     */
    @Override
    public void downloadExportData(String taskId) {
        if (allTasks.containsKey(taskId)) {
            DataInputExportTaskResultDTO task = allTasks.get(taskId);
            // Only tasks whose type is exactly "导出" reach the download, and only after they are
            // marked Successed; any other status throws with the task's current message.
            if("导出".equals(task.getTaskType())) {
                if (task.getStatus().equals(ExcuteStatus.Successed.name())) {
                    Path localPath = OutputPathConfig.getOutputPath().resolve(task.getTaskId());
                    DownloadUtil.downloadFile(localPath.resolve(task.getTargetName()) + ".zip");
                } else {
                    throw new RuntimeException(task.getMessage());
                }
            }
            else {
                throw new RuntimeException("导出任务不支持下载！");
            }
        } else {
            throw new RuntimeException("该任务不存在！");
        }
    }

    /**
     * 初始化导入导出任务
     *
     * @param uuid      任务id，为空时自动生成
     * @param datasetId 数据集id
     * @param dbKey 数据源key
     * @param taskType  任务类型，如：导入、导出
     * @param datasetName 数据集简名称
     * @return 任务
     */
    DataInputExportTaskResultDTO initTask(String uuid, String datasetId, String dbKey, String taskType,String datasetName)
    {
        DataInputExportTaskResultDTO task = new DataInputExportTaskResultDTO();
        if(StringUtil.isEmptyOrWhiteSpace(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        String id = uuid;
        task.setDatasetId(datasetId);
        task.setDbKey(dbKey);
        task.setTaskId(id);
        Date createTime = new Date();
        // A new formatter on each call keeps SimpleDateFormat, which holds parse state, from being
        // shared between request threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        task.setCreateTime(createTime);
        String taskName = String.format("%s_%s_%s", datasetName,taskType, format.format(createTime));
        task.setTaskName(taskName);
        task.setTaskType(taskType);
        task.setProcess(0l);
        task.setTotalCount(0l);
        task.setErrorCount(0l);
        task.setSuccessCount(0l);
        task.setStatus(ExcuteStatus.NotStarted.name());
        return task;
    }

    /**
     * Worker for dataInput. It opens a source layer and the target dataset, optionally empties the
     * target, copies rows, and may publish a vector service. Any exception marks the task Failed
     * and appends the message. Both workspaces are closed in finally, whichever of them got
     * opened.
     */
    private void inputVectorData(DataInputExportTaskResultDTO task,DataInputParams inputParam) {
        IFeatureWorkspace targetWorkspace=null;
        IFeatureWorkspace srcWorkspace=null;
        Date start = new Date();
        try
        {
            task.setStatus(ExcuteStatus.Running.name());
            IGeoDataset srcGeoData=null;
            // A source dataset id takes precedence over a data path; with neither set, the import
            // fails with a message.
            if(StringUtil.isNotEmpty(inputParam.getSourceDatasetId())){
                DatasetNameInfo datasetNameInfo = new DatasetNameInfo(inputParam.getSourceDatasetId());
                srcWorkspace = geoDatabaseService.openGeoWorkspace(datasetNameInfo.getDsKey());
                srcGeoData = srcWorkspace.openGeoDataset(datasetNameInfo.getName());
                if(srcGeoData==null) {
                    throw new RuntimeException(String.format("打开数据源图层[%s]失败！", datasetNameInfo.getName()));
                }
            }
            else if(StringUtil.isNotEmpty(inputParam.getDataPath())) {
                String sourceDataPath = inputParam.getDataPath();
                String fileName = FileUtil.getFileNameWithoutExtension(sourceDataPath);
                // For a file source, the layer name is the file name without extension, so
                // "roads.shp" opens layer "roads" from the workspace built for that path.
                srcWorkspace = fileStorageService.openFileLayerWorkspace(sourceDataPath);
                srcGeoData = srcWorkspace.openGeoDataset(fileName);
                if(srcGeoData==null) {
                    throw new RuntimeException(String.format("打开数据源图层[%s]失败！", fileName));
                }
            }
            else { throw new RuntimeException("未设置待导入源数据");}

            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
            String dsKey = datasetNameInfo.getDsKey();
            DataSourceDTO databaseDTO = dataSourceService.getDataSourceDetail(dsKey);
            if (databaseDTO == null)
            {
                throw new RuntimeException("获取空间数据库失败！");
            }
            // The target workspace is opened from the data source details, not from
            // geoDatabaseService, so a missing data source fails before the target dataset is
            // touched.
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);

            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            String name = datasetNameInfo.getName();
            GeoDatasetType geoDatasetType = GeoDatasetUtil.convertDatasetType(datasetType);
            IGeoDataset targetGeoData = GeoDatasetUtil.openDataset(targetWorkspace, geoDatasetType, name);
            Assert.notNull(targetGeoData, name + "数据集打开失败！");

            // Overwrite first deletes every existing row: a null where clause matches all rows,
            // and the count check skips the delete call on an already empty table.
            if (inputParam.getOverwrite())
            {
                // Assumes the opened target dataset is also a table; a target of another kind
                // throws a ClassCastException here, which the catch below reports as a failed
                // import.
                ITable table = (ITable)targetGeoData;
                IQueryFilter filter = new QueryFilter();
                filter.setWhereClause(null);
                long deleteCount = table.count(filter);
                if(deleteCount>0){
                    table.deleteRow(filter);
                }
            }

            // A null filter copies every source row; the caller's field map is passed on to the
            // transfer as given.
            TransferResult result = copyVectorData(task, srcGeoData, targetGeoData, inputParam.getFieldMap(), null);
            if (result.isSuccess()) {
                task.setProcess(100l);
                task.setStatus(ExcuteStatus.Successed.name());
                // A service is published only when auto index is requested and the target is a
                // feature class. A publish failure switches this already successful import to
                // Failed, though the copied rows stay.
                if(inputParam.getAutoCreateIndex()!=null && inputParam.getAutoCreateIndex() && targetGeoData instanceof IFeatureClass){
                    //发布矢量服务
                    publishVectorService(inputParam.getDatasetId(),targetGeoData.getName(),task);
                }
            } else {
                task.setStatus(ExcuteStatus.Failed.name());
                if(StringUtil.isNotEmpty(result.getErrorMessage())){
                    task.appendMsg(result.getErrorMessage());
                }
            }
            Date end = new Date();
            // The summary is appended after any error text, using the counts the transfer
            // callbacks wrote onto the task.
            task.appendMsg(String.format("共%d条记录，成功导入%d条，失败%d条，耗时：%s", task.getTotalCount(), task.getSuccessCount(), task.getErrorCount(), DateTimeUtil.getTimeIntervalStr(start, end)));
            log.info(task.getMessage());
        }
        catch (Exception e)
        {
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg(e.getMessage());
            log.error("数据导入异常",e);
        }finally {
            if(targetWorkspace!=null){
                targetWorkspace.close();
            }
            if(srcWorkspace!=null){
                srcWorkspace.close();
            }
        }
    }

    /**
     * Worker for rasterInput. It adds each listed raster file to the target mosaic dataset,
     * counting each file as success or error, then refreshes the mosaic's extent and cell size
     * ranges and may publish an image service. The target workspace is closed in finally.
     */
    private void inputRasterData(DataInputExportTaskResultDTO task, RasterDataInputParams inputParam) {
        IFeatureWorkspace targetWorkspace=null;
        Date start = new Date();
        try
        {
            // 栅格导入目标：镶嵌数据集
            task.setStatus(ExcuteStatus.Running.name());
            // The total is the number of listed paths, fixed before any file is read, so progress
            // is a share of files, not of pixels.
            task.setTotalCount((long)inputParam.getDataPathArray().length);

            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
            String dsKey = datasetNameInfo.getDsKey();
            targetWorkspace = geoDatabaseService.openGeoWorkspace(dsKey);
            Assert.notNull(targetWorkspace, "打开目标数据库失败！");

            IMosaicDataset targetMosaicDataset = targetWorkspace.openMosaicDataset(datasetNameInfo.getName());
            Assert.notNull(targetMosaicDataset, datasetNameInfo.getName() + "数据集打开失败！");

            // Overwrite removes every catalog entry; an empty query filter matches all features.
            if (inputParam.getOverwrite())
            {
                IQueryFilter filter = new QueryFilter();
                targetMosaicDataset.getCatalog().deleteFeature(filter);
            }

            boolean success = true;
            DataSourceDTO fileDataSource = null;

            for(String dataPath : inputParam.getDataPathArray()) {
                IRasterDataset rasterDataset = null;
                try {
                    // The file data source is resolved from the first path only and reused for
                    // every later file, so all listed paths are expected to live in the same file
                    // storage.
                    if (fileDataSource == null) {
                        fileDataSource = fileStorageService.getFileDataSourceByFilePath(dataPath);
                    }

                    String sourceDataPath = UploadPathConfig.getFileFullPath(dataPath);
                    rasterDataset = GeoDatabaseUtil.openRasterDataset(fileDataSource, sourceDataPath);
                    // A raster already present in the catalog comes back as success with a
                    // message, so it raises the success count rather than the error count.
                    TransferResult result = addRasterToMosaicDataset(targetMosaicDataset, rasterDataset);
                    if (!result.isSuccess()) {
                        success = false;
                        task.setErrorCount(task.getErrorCount() + 1);
                    } else {
                        task.setSuccessCount(task.getSuccessCount() + 1);
                    }
                    // Progress is done files over total: 3 of 4 gives 75. When opening a file
                    // throws, the catch raises the error count without recomputing process.
                    double sCount = task.getSuccessCount() + task.getErrorCount();
                    double count = task.getTotalCount();
                    double process = (sCount / count) * 100;
                    task.setProcess((long) process);
                    if (StringUtil.isNotEmpty(result.getErrorMessage())) {
                        task.appendMsg(result.getErrorMessage());
                    }
                } catch (Exception e) {
                    success = false;
                    task.setErrorCount(task.getErrorCount() + 1);
                    task.appendMsg(dataPath + "打开失败！");
                }finally {
                    // Each source raster is closed right after its own attempt, so at most one
                    // source raster is open at a time.
                    if(rasterDataset!=null) rasterDataset.closeRaster();
                }
            }

            // One failed file marks the whole task Failed, but the rasters already added stay in
            // the mosaic; process is set to 100 either way.
            task.setStatus(success ? ExcuteStatus.Successed.name() : ExcuteStatus.Failed.name());
            task.setProcess(100l);
            if (success) {
                // Extent and cell size ranges are recomputed only when every file succeeded, and
                // only then is a service published.
                targetMosaicDataset.updateExtent();
                targetMosaicDataset.calculateCellSizeRanges();
                if(inputParam.getAutoCreateIndex()!=null && inputParam.getAutoCreateIndex()){
                    //发布影像服务
                    publishRasterService(inputParam.getDatasetId(), targetMosaicDataset.getName(),task);
                }
            }

            Date end = new Date();
            task.appendMsg(String.format("共%d幅数据，成功导入%d幅，失败%d幅，耗时：%s", task.getTotalCount(), task.getSuccessCount(), task.getErrorCount(), DateTimeUtil.getTimeIntervalStr(start, end)));
            log.info(task.getMessage());
        }
        catch (Exception e)
        {
            log.error("数据导入异常",e);
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg(e.getMessage());
        }finally {
            if(targetWorkspace!=null){
                targetWorkspace.close();
            }
        }
    }

    /**
     * Worker for fileInput. It copies an uploaded file or folder to another place under the upload
     * root and counts the files copied.
     */
    private void inputFileData(DataInputExportTaskResultDTO task,FileDataInputParams inputParam) {
        Date start = new Date();
        try
        {
            // Both source and target paths are relative to the upload root and are resolved
            // through UploadPathConfig.
            String fileFullPath = UploadPathConfig.getFullPath(inputParam.getSrcPath()).toString();

            task.setStatus(ExcuteStatus.Running.name());

            File srcFile = new File(fileFullPath);
            if (!srcFile.exists())
            {
                // A missing source ends the job at once with only this message; the summary line
                // is not added.
                task.setStatus(ExcuteStatus.Failed.name());
                task.setMessage(inputParam.getSrcPath() + "不存在！");
                return;
            }
            // 导入后的路径补充源文件名
            String targetFullPath = UploadPathConfig.getFullPath(inputParam.getTarPath()).resolve(srcFile.getName()).toString();

            if(srcFile.isFile()){
                task.setTotalCount(1l);
            }
            else
            {
                // Only regular files are counted, matching copy, which raises the success count
                // once per file and never per folder.
                long totalFile = getFileCount(srcFile);
                task.setTotalCount(totalFile);
            }
            copy(task,fileFullPath, targetFullPath);
            // copy never raises the error count; a failing copy reaches this point only as an
            // exception, which the catch turns into Failed.
            task.setStatus(ExcuteStatus.Successed.name());

            Date end = new Date();
            task.appendMsg(String.format("共%d个文件，成功导入%d个，失败%d个，耗时：%s", task.getTotalCount(), task.getSuccessCount(), task.getErrorCount(), DateTimeUtil.getTimeIntervalStr(start, end)));
            log.info(task.getMessage());
        }
        catch (Exception e)
        {
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg(e.getMessage());
            log.error("数据导入异常",e);
        }
    }

    /**
     * Worker for dataExport. resultPath is the task folder. It opens the source dataset, creates a
     * matching dataset in a new local file in the chosen format, copies rows into it and zips the
     * result on success.
     */
    private void exportVectorData(DataInputExportTaskResultDTO task,String resultPath,DataExportParams exportParam)
    {
        IFeatureWorkspace targetWorkspace=null;
        IFeatureWorkspace srcWorkspace=null;
        Date start = new Date();
        try
        {
            task.setStatus(ExcuteStatus.Running.name());

            // 参数检查 获取源数据库和数据集
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(exportParam.getDatasetId());
            String dsKey = datasetNameInfo.getDsKey();
            DataSourceDTO databaseDTO = dataSourceService.getDataSourceDetail(dsKey);
            if (databaseDTO == null)
            {
                throw new RuntimeException("获取空间数据库失败！");
            }
            IQueryFilter srcFilter=null;
            // A condition is first checked by GeoTableQueryCheckUtil for the data source type, and
            // only then used as the where clause; with no condition, the filter stays null and
            // every row is exported.
            if (StringUtil.isNotEmpty(exportParam.getCondition())) {
                QueryFilterBasicDTO queryFilterDTO = new QueryFilterBasicDTO();
                queryFilterDTO.setCondition(exportParam.getCondition());
                GeoTableQueryCheckUtil.checkTableSingleQuery(DataSourceTypeEnum.getByValue(databaseDTO.getDataSourceType()), queryFilterDTO);
                srcFilter = new QueryFilter();
                srcFilter.setWhereClause(exportParam.getCondition());
            }
            srcWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            String name = datasetNameInfo.getName();
            GeoDatasetType geoDatasetType = GeoDatasetUtil.convertDatasetType(datasetType);
            IGeoDataset srcDataset = GeoDatasetUtil.openDataset(srcWorkspace, geoDatasetType, name);
            Assert.notNull(srcDataset, name + "数据集打开失败！");
            // Decides whether the output keeps geometry; createDataset checks it again against the
            // source type, and the formats below that cannot hold features turn it off.
            boolean isFeature = srcDataset instanceof IFeatureClass;

            Path localPath = Paths.get(resultPath);
            String targetName = exportParam.getTargetName();
            String targetFile = localPath.resolve(targetName).toString();
            Map<String, String> fieldMap = null;
            OutputVectorFormatEnum format = OutputVectorFormatEnum.getByValue(exportParam.getFormat());
            switch (format) {
                case GeoPackage:
                    targetFile = targetFile + ".gpkg";
                    break;
                case FileGDB:
                    targetFile = targetFile + ".gdb";
                    break;
                case MDB:
                    targetFile = targetFile + ".mdb";
                    isFeature = false;
                    break;
                case Shapefile:
                    // Shapefile gets no extension, so targetFile is a folder named after the
                    // target. The rename map built from the source field names is used both when
                    // creating the fields and when copying rows, so the two stay consistent.
                    fieldMap = ShpfileUtil.fieldNameTruncate(ListUtil.convertAll(((ITable) srcDataset).getFields().toArray(), iField -> iField.getName()));
                    break;
                case GeoJSON:
                    targetFile = targetFile + ".geojson";
                    break;
                case GML:
                    targetFile = targetFile + ".gml";
                    break;
                case KML:
                    targetFile = targetFile + ".kml";
                    break;
                case Excel:
                    targetFile = targetFile + ".xlsx";
                    isFeature = false;
                    break;
                case Csv:
                    targetFile = targetFile + ".csv";
                    isFeature = false;
                    break;
                case Dbf:
                    targetFile = targetFile + ".dbf";
                    isFeature = false;
                    break;
                default:
                    throw new RuntimeException("不支持的格式：" + exportParam.getFormat());
            }
            // Same containment check as atlasExport: the data path and the zip must lie strictly
            // inside the task folder before the folder is created.
            checkInOutputPath(localPath, targetFile);
            checkInOutputPath(localPath, localPath.resolve(targetName + ".zip").toString());
            if (!localPath.toFile().exists()) {
                localPath.toFile().mkdir();
            }
            // The output workspace is created at targetFile, whose extension is set by the format
            // chosen above.
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetFile);
            ITable targetDataset = createDataset((ITable) srcDataset, isFeature, targetWorkspace, targetName, fieldMap);
            Assert.notNull(targetDataset, targetName + "数据集创建失败！");

            // The same field map is passed to the copy, so values go into the renamed fields that
            // createDataset made.
            TransferResult result = copyVectorData(task, srcDataset, targetDataset, fieldMap, srcFilter);

            // The workspaces are closed before zipping, not only in finally, so the zip is built
            // after the writer has let go of the files; finally closes them again.
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }

            if (result.isSuccess()) {
                // 压缩数据
                String zipFile = localPath.resolve(targetName + ".zip").toString();
                // Zips targetFile, a single file or the Shapefile folder, into <targetName>.zip
                // beside it; a failed copy leaves no zip, so downloadExportData has nothing to
                // serve.
                ZipAndRarUtil.toZip(targetFile, zipFile, true);
                task.setProcess(100l);
                task.setStatus(ExcuteStatus.Successed.name());
            }
            else {
                task.setStatus(ExcuteStatus.Failed.name());
                if(StringUtil.isNotEmpty(result.getErrorMessage())){
                    task.appendMsg(result.getErrorMessage());
                }
            }

            Date end = new Date();
            task.appendMsg(String.format("共%d条记录，成功导出%d条，失败%d条，耗时：%s", task.getTotalCount(), task.getSuccessCount(), task.getErrorCount(), DateTimeUtil.getTimeIntervalStr(start, end)));
            log.info(task.getMessage());
        }
        catch (Exception exp)
        {
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg(exp.getMessage());
            log.error("数据导出异常",exp);
        }finally {
            if(targetWorkspace!=null){
                targetWorkspace.close();
            }
            if(srcWorkspace!=null){
                srcWorkspace.close();
            }
        }
    }

    /**
     * 数据复制
     *
     * @param task 任务
     * @param srcGeoData 源数据集
     * @param targetGeoData 目标数据集
     * @param fieldMap 字段名映射
     * @param srcFilter 源数据过滤条件
     * @return 复制结果
     */
    private TransferResult copyVectorData(DataInputExportTaskResultDTO task, IGeoDataset srcGeoData, IGeoDataset targetGeoData, Map<String, String> fieldMap, IQueryFilter srcFilter)
    {
        VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
        vectorDataTransfer.setIsErrorContinue(true);
        vectorDataTransfer.setFieldMap(fieldMap);
        vectorDataTransfer.setProgressCallback((sCount, eCount) -> {
            task.setSuccessCount(sCount);
            task.setErrorCount(eCount);
            double count = task.getTotalCount();
            // Before the count callback has run, the total is still zero, and this guard skips the
            // division. With a total of 200, 150 successes and 10 errors, process is 80.
            if (count > 0)
            {
                double process = ((sCount + eCount) / count) * 100;
                task.setProcess((long) process);
            }
        });
        vectorDataTransfer.setCountCallback(iCount -> {
            task.setTotalCount(iCount);
        });
        vectorDataTransfer.setErrorCallback(msg -> {
            // setMessage replaces rather than appends, so only the latest transfer error survives;
            // the callers append their summary after it.
            task.setMessage(msg);
        });

        TransferResult result = null;
        // The choice follows the target's type, and the source is cast to that same kind. A
        // feature class source can feed a table target, since it is cast to ITable, but a table
        // source with a feature class target fails the cast.
        if (targetGeoData.getType() == GeoDatasetType.FeatureClass) {
            result = vectorDataTransfer.copyFeature((IFeatureClass)srcGeoData, (IFeatureClass)targetGeoData, srcFilter);
        }
        else if (targetGeoData.getType() == GeoDatasetType.Table) {
            result = vectorDataTransfer.copyTable((ITable) srcGeoData, (ITable) targetGeoData, srcFilter);
        }
        else {
            throw new RuntimeException("不支持的类型：" + targetGeoData.getType());
        }
        return result;
    }

    /**
     * 添加栅格到镶嵌数据集
     *
     * @param targetMosaicDataset      镶嵌数据集
     * @param sourceRasterDataset      源栅格dataset
     * @return 导入结果
     */
    protected TransferResult addRasterToMosaicDataset(IMosaicDataset targetMosaicDataset,
                                                                         IRasterDataset sourceRasterDataset)
    {
        TransferResult result = new TransferResult();
        String srcRasterPath = sourceRasterDataset.getRasterInfo().getRasterPath();
        try
        {
            IFeatureClass pFeatureClass = targetMosaicDataset.getCatalog();
            // Duplicates are found by matching the catalog's urihash column against the raster
            // path, with single quotes doubled for the SQL literal: a'b.tif becomes 'a''b.tif'.
            String whereClause = "urihash = '" + srcRasterPath.replace("'", "''") + "'";
            IQueryFilter filterProp = new QueryFilter();
            filterProp.setWhereClause(whereClause);
            if (pFeatureClass.featureCount(filterProp) > 0)
            {
                result.setSuccess(true);
                result.setErrorMessage(srcRasterPath+"存在重复数据，跳过不入库！");
                return result;
            }

            // A false return means the mosaic refused the raster; the storage info is updated only
            // after a successful add.
            boolean isValid = targetMosaicDataset.addRaster(sourceRasterDataset, true);
            if (!isValid)
            {
                result.setSuccess(false);
                result.setErrorMessage(srcRasterPath + "写入栅格数据失败");
                return result;
            }
            targetMosaicDataset.updateRasterStorageInfo(sourceRasterDataset.getRasterInfo().getStorageInfo());
            result.setSuccess(true);
            return result;
        }
        catch (Exception ex)
        {
            log.error(srcRasterPath + " 导入失败", ex);
            result.setSuccess(false);
            result.setErrorMessage(srcRasterPath + " 导入失败:" + ex.getMessage());
            return result;
        }
    }

    /**
     * Rebuilds the source's field list for the new dataset. The OID field is always kept; the
     * shape field is kept only for feature output, with its spatial reference copied from the
     * source. Other fields are renamed through the field map when one is given.
     */
    private ITable createDataset(ITable srcDataset,boolean isFeature,IFeatureWorkspace tarWorkspace,String tarFcName,Map<String, String> fieldMap)
    {
        // Feature output needs both the caller's request and a feature class source; a plain table
        // source always gives a table.
        isFeature = isFeature &&(srcDataset instanceof IFeatureClass);

        IFields newFields = new Fields();
        for (int i = 0; i < srcDataset.getFields().getFieldCount(); i++)
        {
            IField tempField = srcDataset.getFields().getField(i).clone();
            if (tempField.getFieldType() == FieldType.OID){
                newFields.addField(tempField);
            }
            else if(tempField.getFieldType() == FieldType.Shape){
                if(isFeature){
                    ISpatialReferenceSystem tarSR=((IFeatureClass) srcDataset).getSpatialReferenceSystem();
                    ((GeometryField) tempField).setSpatialReferenceSystem(tarSR);
                    newFields.addField(tempField);
                }
            }
            else
            {
                // 按字段名映射重命名属性字段
                if (fieldMap != null && fieldMap.size() > 0) {
                    tempField.setName(fieldMap.get(tempField.getName()));
                }
                // When two source fields map to the same name, only the first is added, so the
                // later field's values have no column to go to.
                if (newFields.findFieldIndex(tempField.getName()) < 0){
                    newFields.addField(tempField);
                }
            }
        }

        if (isFeature)
        {
            IFeatureClass srcFc = (IFeatureClass)srcDataset;
            // Reuses the source's feature type, shape field name and subtype field name, so the
            // new feature class matches the source's geometry layout.
            IFeatureClass iFeatClass = tarWorkspace.createFeatureClass(tarFcName, newFields, srcFc.getFeatureType(),
                    srcFc.getShapeFieldName(), srcFc.getSubTypeFieldName());
            if(iFeatClass!=null){
                // 创建空间索引
                iFeatClass.createSpatialIndex();
            }
            // A null feature class is returned as null, and the caller's Assert turns that into a
            // failed export.
            return (ITable)iFeatClass;
        }
        else
        {
            return tarWorkspace.createTable(tarFcName, newFields);
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing. With base /out/123, the name
     * "../other" gives /out/other and is rejected, and a path equal to the base itself is rejected
     * too, so the output is always strictly inside the folder.
     */
    private static void checkInOutputPath(Path basePath, String filePath)
    {
        Path base = basePath.toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new RuntimeException("无效的目标名称：" + filePath);
        }
    }

    /**
     * Counts regular files recursively and ignores folders themselves. listFiles returns null for
     * a path that is not a readable directory, and then the count is 0.
     */
    private long getFileCount(File srcFile)
    {
        long count = 0;
        File[] files = srcFile.listFiles();
        if (files != null) {
            for (File subFile : files)
            {
                if (subFile.isFile())
                {
                    count++;
                }
                else
                {
                    count += getFileCount(subFile);
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Copies one file or a whole tree, raising the success count and process once per file copied.
     * Progress uses the total set by inputFileData: 2 of 5 files gives 40.
     */
    private void copy(DataInputExportTaskResultDTO task,String sourcePath, String targetPath)
    {
        File sourceFile = new File(sourcePath);
        Assert.state(sourceFile.exists(), "文件不存在:" + sourcePath);
        if (sourceFile.isFile())
        {
            FileUtil.copyFile(sourcePath, targetPath);
            task.setSuccessCount(task.getSuccessCount() + 1);
            double sCount = task.getSuccessCount() + task.getErrorCount();
            double count = task.getTotalCount();
            double process = (sCount / count) * 100;
            task.setProcess((long) process);
            return;
        }

        File targetFile = new File(targetPath);
        // The target folder is created only when it does not exist yet; an existing folder is
        // copied into.
        if (!targetFile.exists() && !targetFile.isFile())
        {
            targetFile.mkdirs();
        }
        File[] files = sourceFile.listFiles();
        // A source folder that cannot be listed ends this branch silently, without changing the
        // counts.
        if(files==null) return ;
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // 创建新文件夹
                FileUtil.mkdirs(targetPath + File.separator + file.getName());
                // Recursion follows the source tree level by level, so the relative layout under
                // the target matches the source.
                copy(task,sourcePath + File.separator + file.getName(), targetPath + File.separator + file.getName());
            }
            else
            {
                String filePath = targetPath + File.separator + file.getName();
                FileUtil.copyFile(file.getAbsolutePath(), filePath);

                task.setSuccessCount(task.getSuccessCount() + 1);
                double sCount = task.getSuccessCount() + task.getErrorCount();
                double count = task.getTotalCount();
                double process = (sCount / count) * 100;
                task.setProcess((long) process);
            }
        }
    }

    /**
     * 创建矢量服务
     *
     * @param datasetId 数据集id
     * @param name 简名称
     * @param task 任务
     * @return 渲染索引信息，失败时返回null
     */
    private DatasetRenderDTO publishVectorService(String datasetId, String name, DataInputExportTaskResultDTO task)
    {
        try
        {
            DatasetDTO datasetDTO=dataSourceService.getDatasetDetail(datasetId);
            String serviceName;
            if (datasetDTO.getRender() != null && Boolean.TRUE.equals(datasetDTO.getRender().getIsCreate())) {
                serviceName = datasetDTO.getRender().getServiceName();
            } else {
                serviceName = PinyinUtil.convertToPinYin(name).toLowerCase(Locale.ROOT);
                if (serviceName.length() > 60) {
                    serviceName = serviceName.substring(0, 60);
                }
            }

            VTileServiceCreateDTO serviceCreateDTO=new VTileServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(datasetId);
            return renderIndexService.createVectorRenderIndex(serviceCreateDTO);
        }
        catch (Exception e)
        {
            log.error("矢量服务发布失败", e);
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg("矢量服务发布失败，"+e.getMessage());
            return null;
        }
    }

    /**
     * 创建栅格服务
     *
     * @param datasetId 数据集id
     * @param name 简名称
     * @param task 任务
     */
    protected void publishRasterService(String datasetId, String name, DataInputExportTaskResultDTO task)
    {
        try
        {
            DatasetDTO datasetDTO=dataSourceService.getDatasetDetail(datasetId);
            String serviceName;
            if (datasetDTO.getRender() != null && Boolean.TRUE.equals(datasetDTO.getRender().getIsCreate())) {
                serviceName = datasetDTO.getRender().getServiceName();
            } else {
                serviceName = PinyinUtil.convertToPinYin(name);
                if (serviceName.length() > 60) {
                    serviceName = serviceName.substring(0, 60);
                }
            }
            IMEServiceCreateDTO serviceCreateDTO=new IMEServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(datasetId);
            renderIndexService.createRasterRenderIndex(serviceCreateDTO);
        }
        catch (Exception e)
        {
            log.error("栅格服务发布失败", e);
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg("栅格服务发布失败，"+e.getMessage());
        }

    }
}
