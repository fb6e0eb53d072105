/*
 * Runs dataset import and export jobs on a shared thread pool and keeps their progress in an
 * in-memory task registry that callers poll, filter, page and download from. Each submitting entry
 * point builds a task record with initTask and captures the caller's login user. It then submits a
 * worker that reinstalls that user, does the transfer and writes status, counts and messages back
 * onto the same task object, and finally registers the task and returns its name. Vector jobs go
 * through copyVectorData, raster jobs add files to a mosaic dataset, and resource pool jobs
 * delegate to AtlasDataSourceService. The local exports (dataExport and atlasExport) write into a
 * folder named by the task id under the configured output path and zip the result there, and
 * downloadExportData later serves that zip.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.GdbUtil;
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
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.input.AtlasDataInputParams;
import com.garralin.adf.dms.datasource.dto.input.DataInputExportTaskResultDTO;
import com.garralin.adf.dms.datasource.dto.input.DataInputParams;
import com.garralin.adf.dms.datasource.dto.input.ExcuteStatus;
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
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatasetInputExportService;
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

import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Slf4j
@Service
public class DatasetInputExportServiceImpl implements DatasetInputExportService {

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

    @Resource
    private SysLogService sysLogService;

    /**
     * Pool that runs every import and export worker; the submitting methods return as soon as the
     * job is queued, so results are only visible through the task registry.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;

    /**
     * Registry of all tasks keyed by task id. It is static and held only in memory, so it is
     * shared by every instance of this class and is lost when the JVM stops. Entries are removed
     * only by deleteTask, never when a job finishes. A ConcurrentHashMap is used because workers,
     * pollers and deleters reach it from different threads.
     */
    private static Map<String, DataInputExportTaskResultDTO> allTasks = new ConcurrentHashMap<>();

    /**
     * Starts an asynchronous vector import into the dataset named by datasetId. The task's dbKey
     * is the target's data source key, so getAllTask can filter it by database.
     */
    @Override
    public String dataInput(DataInputParams inputParam) {
        // Resolved on the request thread to build the task's display name and database key before
        // the worker starts.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
        String srcName = datasetNameInfo.getShortName();
        DataInputExportTaskResultDTO task = initTask(null,
                inputParam.getDatasetId(), datasetNameInfo.getDsKey(), "导入", srcName);

        // The login user lives in a thread-local that pool threads cannot see, so it is read here
        // on the request thread and handed to the worker, which installs it only when it is
        // present.
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        threadPoolTaskExecutorData.execute(() -> {
            if (userInfo != null) {
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            // inputVectorData catches every Exception itself, so the removal below is reached and
            // the pooled thread does not keep this user for the next job.
            inputVectorData(task, inputParam);
            if (userInfo != null) {
                ThreadLocalUtil.removeUser();
            }
        });

        // Registration happens after submission; the worker holds the same object, so whatever
        // status it has already written is visible once the entry appears.
        allTasks.put(task.getTaskId(), task);
        // Callers get the task name, while deleteTask and downloadExportData take the task id,
        // which appears in the task objects returned by getAllTask.
        return task.getTaskName();
    }

    /**
     * Same flow as dataInput, but the worker adds each raster file path in the params to the
     * target mosaic dataset through inputRasterData.
     */
    @Override
    public String rasterInput(RasterDataInputParams inputParam) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
        String srcName = datasetNameInfo.getShortName();
        DataInputExportTaskResultDTO task = initTask(null,
                inputParam.getDatasetId(), datasetNameInfo.getDsKey(), "导入", srcName);
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        threadPoolTaskExecutorData.execute(() -> {
            if (userInfo != null) {
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            // inputRasterData also catches its exceptions, keeping the user cleanup below
            // reachable.
            inputRasterData(task, inputParam);
            if (userInfo != null) {
                ThreadLocalUtil.removeUser();
            }
        });

        allTasks.put(task.getTaskId(), task);
        return task.getTaskName();
    }

    /**
     * Starts an asynchronous vector export to local files. A blank target name defaults to the
     * dataset's short name, and that name becomes task.targetName, which downloadExportData later
     * uses to find targetName.zip inside the task's folder.
     */
    @Override
    public String dataExport(DataExportParams exportParam) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(exportParam.getDatasetId());
        String srcName = datasetNameInfo.getShortName();
        if (StringUtil.isEmptyOrWhiteSpace(exportParam.getTargetName())) {
            //默认名称
            exportParam.setTargetName(srcName);
        }
        DataInputExportTaskResultDTO task = initTask(null,
                exportParam.getDatasetId(), datasetNameInfo.getDsKey(), "导出", srcName);
        //导出名称
        task.setTargetName(exportParam.getTargetName());
        // Each export gets its own folder, outputPath/taskId, and task ids are random UUIDs, so
        // two exports with the same target name never share a folder.
        Path localPath = OutputPathConfig.getOutputPath().resolve(task.getTaskId());//输出路径使用指定路径
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();

        threadPoolTaskExecutorData.execute(() -> {
            if (userInfo != null) {
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            //导出
            exportVectorData(task, localPath.toString(), exportParam);
            if (userInfo != null) {
                ThreadLocalUtil.removeUser();
            }
        });
        allTasks.put(task.getTaskId(), task);
        return task.getTaskName();
    }

    /**
     * Downloads one dataset from a big-data resource pool and zips it for later download. The
     * task's datasetId field holds the atlas dataset name and its dbKey holds the atlas key.
     * Unlike dataExport, the target name is not defaulted: an empty name is rejected by
     * checkInside and a missing one fails when resolved, and both end as a Failed task.
     */
    @Override
    public String atlasExport(AtlasExportParams exportParam) {
        DataInputExportTaskResultDTO task = initTask(null,
                exportParam.getAtlasDatasetName(), exportParam.getAtlasKey(), "导出",
                exportParam.getAtlasDatasetName());
        //导出名称
        task.setTargetName(exportParam.getTargetName());

        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();

        threadPoolTaskExecutorData.execute(() -> {
            if (userInfo != null) {
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            try {
                task.setStatus(ExcuteStatus.Running.name());
                // The download is treated as a single unit, so the total is 1 and process jumps
                // from 0 to 100 on success.
                task.setTotalCount(1L);

                Path localPath = OutputPathConfig.getOutputPath().resolve(task.getTaskId()).toAbsolutePath();
                String targetName = exportParam.getTargetName();
                // Rejects target names that would resolve outside outputPath/taskId, such as "..",
                // "a/../../x" or an absolute path, and an empty name that resolves to the folder
                // itself.
                checkInside(localPath, targetName);
                // 先拼接子目录
                String targetFile = localPath.resolve(targetName).toString();
                // 再根据格式追加后缀
                OutputVectorFormatEnum format = OutputVectorFormatEnum.getByValue(exportParam.getFormat());
                // Builds the download target per format. With targetName "out" and dataset
                // "roads", GeoPackage gives task/out.gpkg/roads, FileGDB gives task/out.gdb/roads,
                // and Shapefile gives task/out/roads.shp. Each dataset name is also checked
                // against its container. Any other format throws, and the catch turns that into a
                // Failed task.
                switch (format) {
                    case GeoPackage:
                        checkInside(Paths.get(targetFile + ".gpkg"), exportParam.getAtlasDatasetName());
                        targetFile = Paths.get(targetFile + ".gpkg", exportParam.getAtlasDatasetName()).toString();
                        break;
                    case FileGDB:
                        checkInside(Paths.get(targetFile + ".gdb"), exportParam.getAtlasDatasetName());
                        targetFile = Paths.get(targetFile + ".gdb", exportParam.getAtlasDatasetName()).toString();
                        break;
                    case Shapefile:
                        checkInside(Paths.get(targetFile), exportParam.getAtlasDatasetName() + ".shp");
                        targetFile = Paths.get(targetFile, exportParam.getAtlasDatasetName() + ".shp").toString();
                        break;
                    default:
                        throw new RuntimeException("不支持的格式："+ exportParam.getFormat());
                }
                // mkdir creates only the last directory, so the configured output root must
                // already exist.
                if (!localPath.toFile().exists()) {
                    localPath.toFile().mkdir();
                }
                //下载
                atlasDataSourceService.downloadFileData(exportParam.getAtlasKey(), exportParam.getAtlasDatasetName(),
                        targetFile);
                // Success is set only after compression, so a failure while zipping leaves the
                // task Failed in the catch block.
                // 打包压缩
                String zipFile = localPath.resolve(targetName + ".zip").toString();
                // Zips the parent of targetFile, that is the .gpkg or .gdb container or the
                // shapefile folder, into task/targetName.zip, the exact path downloadExportData
                // serves.
                ZipAndRarUtil.toZip(new File(targetFile).getParent(), zipFile, true);
                task.setStatus(ExcuteStatus.Successed.name());
                task.setProcess(100L);
                task.setMessage("大数据资源池数据导出成功！");

            } catch (Exception e) {
                // Any failure ends here, including an unsupported format or a rejected name, and
                // the task message carries the exception text for the task list.
                log.error("大数据资源池数据导出失败", e);
                task.setStatus(ExcuteStatus.Failed.name());
                task.setMessage("大数据资源池数据导出失败：" + e.getMessage());
            }
            if (userInfo != null) {
                ThreadLocalUtil.removeUser();
            }
        });
        allTasks.put(task.getTaskId(), task);
        return task.getTaskName();
    }

    /**
     * Uploads a geodatabase dataset to a resource pool. A blank pool dataset name defaults to the
     * source short name. The task type is replaced with "导出到资源池", so these tasks do not match a
     * "导出" taskType filter and downloadExportData refuses them.
     */
    @Override
    public String dataExport2Atlas(Data2AtlasExportParams exportParam) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(exportParam.getGeoDatasetId());
        String srcName = datasetNameInfo.getShortName();
        if (StringUtil.isEmptyOrWhiteSpace(exportParam.getAtlasDatasetName())) {
            //默认名称
            exportParam.setAtlasDatasetName(srcName);
        }

        DataInputExportTaskResultDTO task = initTask(null,
                exportParam.getGeoDatasetId(), datasetNameInfo.getDsKey(), "导出",
                srcName);
        //导出名称
        task.setTargetName(exportParam.getAtlasDatasetName());
        task.setTaskType("导出到资源池");
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();

        threadPoolTaskExecutorData.execute(() -> {
            if (userInfo != null) {
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            try {
                task.setStatus(ExcuteStatus.Running.name());
                task.setTotalCount(1L);

                //导出
                atlasDataSourceService.uploadGeoDatabaseData(exportParam.getGeoDatasetId(), exportParam.getAtlasKey(),
                        exportParam.getAtlasDatasetName());

                task.setStatus(ExcuteStatus.Successed.name());
                task.setProcess(100L);

                //日志
                DataSourceDTO atlasDataSource = dataSourceService.getDataSourceDetail(exportParam.getAtlasKey());
                // The log names the pool by its display name when the key resolves to a data
                // source, otherwise by the raw key. Logging runs after Successed is set, so an
                // exception here still flips the task to Failed in the catch.
                String atlasName = atlasDataSource==null? exportParam.getAtlasKey(): atlasDataSource.getName();
                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                        String.format("%s导出到目标资源池%s，数据名为%s", srcName, atlasName,
                                exportParam.getAtlasDatasetName()));

            } catch (Exception e) {
                log.error("导出到大数据资源池失败", e);
                task.setStatus(ExcuteStatus.Failed.name());
                task.setMessage("导出到大数据资源池失败：" + e.getMessage());
            }
            if (userInfo != null) {
                ThreadLocalUtil.removeUser();
            }
        });
        allTasks.put(task.getTaskId(), task);
        return task.getTaskName();
    }

    /**
     * Uploads a file into a resource pool. The task's datasetId field holds the file path and its
     * display name is the file name without extension. The pool dataset name and the overwrite
     * flag are passed straight to uploadFileData.
     */
    @Override
    public String dataInput2Atlas(AtlasDataInputParams inputParam) {
        String srcName = FileUtil.getFileNameWithoutExtension(inputParam.getDataPath());
        DataInputExportTaskResultDTO task = initTask(null,
                inputParam.getDataPath(), inputParam.getDsKey(), "导入",
                srcName);

        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();

        threadPoolTaskExecutorData.execute(() -> {
            if (userInfo != null) {
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            try {
                task.setStatus(ExcuteStatus.Running.name());
                task.setTotalCount(1L);

                atlasDataSourceService.uploadFileData(inputParam.getDsKey(),
                        inputParam.getDataPath(), inputParam.getDatasetName(),inputParam.getOverwrite());

                task.setStatus(ExcuteStatus.Successed.name());
                task.setProcess(100L);

            } catch (Exception e) {
                log.error("导入到大数据资源池失败", e);
                task.setStatus(ExcuteStatus.Failed.name());
                task.setMessage("导入到大数据资源池失败：" + e.getMessage());
            }

            if (userInfo != null) {
                ThreadLocalUtil.removeUser();
            }
        });

        allTasks.put(task.getTaskId(), task);
        return task.getTaskName();
    }

    /**
     * Works on a snapshot of the registry sorted newest first by createTime, then narrows it.
     * dbKey and taskType must match exactly and keyword must be a substring of the task name.
     * status is a comma-separated list, so "Running,Failed" keeps tasks in either state. Empty
     * filters are skipped, and the remaining list is handed to PageList with pageIndex and rows.
     */
    @Override
    public PageList<DataInputExportTaskResultDTO> getAllTask(int pageIndex, int rows,
                                                             String keyword, String taskType, String status,
                                                             String dbKey) {
        List<DataInputExportTaskResultDTO> allTaskList = new ArrayList<>(allTasks.values());
        // 按时间倒序排列
        allTaskList.sort((o1, o2) -> o2.getCreateTime().compareTo(o1.getCreateTime()));
        if (StringUtil.isNotEmpty(dbKey)) {
            allTaskList = ListUtil.findAll(allTaskList, task ->
                    dbKey.equals(task.getDbKey()));
        }
        if (StringUtil.isNotEmpty(keyword)) {
            allTaskList = ListUtil.findAll(allTaskList, task ->
                    task.getTaskName().contains(keyword));
        }
        if (StringUtil.isNotEmpty(taskType)) {
            allTaskList = ListUtil.findAll(allTaskList, task ->
                    task.getTaskType().equals(taskType));
        }
        if (StringUtil.isNotEmpty(status)) {
            // Each listed status must equal an ExcuteStatus name exactly, because tasks store
            // their status through name().
            List<String> statusList = StringUtil.split(status, ",", String::valueOf);
            allTaskList = ListUtil.findAll(allTaskList, task ->
                    ListUtil.find(statusList, s ->
                            s.equals(task.getStatus())) != null);
        }

        return new PageList<>(allTaskList, pageIndex, rows);
    }

    /**
     * Counts only tasks whose status is Running; tasks still NotStarted while queued in the pool
     * are not included.
     */
    @Override
    public Integer getRunningTaskCount() {
        List<DataInputExportTaskResultDTO> allTask = new ArrayList<>(allTasks.values());
        allTask = ListUtil.findAll(allTask, task ->
                ExcuteStatus.Running.name().equals(task.getStatus()));
        return allTask.size();
    }

    /**
     * Drops only the registry entry: a worker that is still running keeps updating its own task
     * object, and files under outputPath/taskId stay on disk.
     */
    @Override
    public void deleteTask(String taskId) {
        allTasks.remove(taskId);
    }

    /**
     * Serves outputPath/taskId/targetName.zip for a finished local export. Only tasks typed "导出"
     * qualify, which covers dataExport and atlasExport but not dataExport2Atlas. Unfinished or
     * failed tasks throw with the task's current message, and unknown ids throw as well.
     */
    @Override
    public void downloadExportData(String taskId) {
        if (allTasks.containsKey(taskId)) {
            DataInputExportTaskResultDTO task = allTasks.get(taskId);
            if (!"导出".equals(task.getTaskType())) {
                throw new RuntimeException("导出任务不支持下载！");
            }

            if (task.getStatus().equals(ExcuteStatus.Successed.name())) {
                Path localPath = OutputPathConfig.getOutputPath().resolve(task.getTaskId());//目标路径
                // The stored target name is checked again before it becomes part of a file path.
                checkInside(localPath, task.getTargetName());
                // ".zip" is appended to the resolved path, matching the names both local export
                // workers zip to.
                DownloadUtil.downloadFile(localPath.resolve(task.getTargetName())+".zip");
            } else {
                throw new RuntimeException(task.getMessage());
            }
        } else {
            throw new RuntimeException("该任务不存在！");
        }
    }

    /**
     * 校验名称解析后位于指定目录之内
     *
     * @param base 目录
     * @param name 名称
     */
    private static void checkInside(Path base, String name) {
        // Both sides are made absolute and normalized so ".." segments collapse before comparing.
        // For base /out/t1, "a" gives /out/t1/a and passes, and "../t2/a" gives /out/t2/a and
        // fails. "/etc" replaces the base on resolve and fails, and "" or "." gives /out/t1 itself
        // and fails the equality check.
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path resolved = normalizedBase.resolve(name).normalize();
        // Path.startsWith compares whole name elements, so /out/t10 does not count as inside
        // /out/t1.
        if (resolved.equals(normalizedBase) || !resolved.startsWith(normalizedBase)) {
            throw new RuntimeException("非法的名称：" + name);
        }
    }

    /**
     * 初始化任务
     *
     * @param uuid
     * @param datasetId
     * @param dbKey
     * @param taskType
     * @param datasetName
     * @return
     */
    DataInputExportTaskResultDTO initTask(String uuid, String datasetId, String dbKey, String taskType,
                                          String datasetName) {
        // Builds a NotStarted task with every counter at zero; it is not registered here, and
        // callers put it into allTasks themselves.
        DataInputExportTaskResultDTO task = new DataInputExportTaskResultDTO();
        // Every caller passes null, so the id is always a fresh random UUID.
        if (StringUtil.isEmptyOrWhiteSpace(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        String id = uuid;
        task.setDatasetId(datasetId);
        task.setDbKey(dbKey);
        task.setTaskId(id);
        Date createTime = new Date();
        // A local SimpleDateFormat is never shared between threads, which matters because that
        // class is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        task.setCreateTime(createTime);
        // The name follows datasetName_taskType_yyyyMMddHHmmss, for example roads_导入_ followed by
        // fourteen timestamp digits. Two tasks on the same dataset and type within one second get
        // the same name, though their ids differ.
        String taskName = String.format("%s_%s_%s",
                datasetName,
                taskType,
                format.format(createTime));
        task.setTaskName(taskName);//数据集_类型_时间
        task.setTaskType(taskType);
        task.setProcess(0L);
        task.setTotalCount(0L);
        task.setErrorCount(0L);
        task.setSuccessCount(0L);
        task.setStatus(ExcuteStatus.NotStarted.name());
        return task;
    }

    /**
     * 矢量数据导入
     *
     * @param task
     */
    private void inputVectorData(DataInputExportTaskResultDTO task, DataInputParams inputParam) {
        // Runs on a pool thread. Opens the source and the target dataset, optionally empties the
        // target, copies rows with copyVectorData, then optionally publishes a vector service.
        // Every exception becomes a Failed status with its message appended.
        IFeatureWorkspace targetWorkspace = null;
        IFeatureWorkspace srcWorkspace = null;
        String sourceDatasetName = null;
        // Start time for the elapsed-time figure in the summary message.
        Date start = new Date();
        try {
            task.setStatus(ExcuteStatus.Running.name());
            IGeoDataset srcGeoData = null;
            // A source dataset id takes precedence over a file path. Only this branch sets
            // sourceDatasetName, which later decides whether a system log entry is written.
            if (StringUtil.isNotEmpty(inputParam.getSourceDatasetId())) {
                DatasetNameInfo sourceDatasetNameInfo =
                        new DatasetNameInfo(inputParam.getSourceDatasetId());
                sourceDatasetName = sourceDatasetNameInfo.getShortName();
                srcWorkspace = geoDatabaseService.openGeoWorkspace(sourceDatasetNameInfo.getDsKey());
                srcGeoData = srcWorkspace.openGeoDataset(sourceDatasetNameInfo.getName());
                if (srcGeoData == null) {
                    throw new RuntimeException(String.format("打开数据源图层[%s]失败！",
                            sourceDatasetNameInfo.getName()));
                }
            } else {
                if (StringUtil.isNotEmpty(inputParam.getDataPath())) {
                    String sourceDataPath = inputParam.getDataPath();
                    // The file name without extension is used as the layer name inside the
                    // workspace opened for that file.
                    String fileName = FileUtil.getFileNameWithoutExtension(sourceDataPath);
                    srcWorkspace = fileStorageService.openFileLayerWorkspace(sourceDataPath);
                    srcGeoData = srcWorkspace.openGeoDataset(fileName);
                    if (srcGeoData == null) {
                        throw new RuntimeException(String.format("打开数据源图层[%s]失败！",
                                fileName));
                    }
                } else {
                    throw new RuntimeException("未设置待导入源数据");
                }
            }
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
            String dsKey = datasetNameInfo.getDsKey();
            DataSourceDTO databaseDTO = dataSourceService.getDataSourceDetail(dsKey);
            if (databaseDTO == null) {
                throw new RuntimeException("获取空间数据库失败！");
            }
            // The target database is opened from its data source details through GeoDatabaseUtil,
            // while a dataset source above goes through geoDatabaseService.
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);

            //打开要素图层
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            String name = datasetNameInfo.getName();
            GeoDatasetType geoDatasetType = GeoDatasetUtil.convertDatasetType(datasetType);
            IGeoDataset targetGeoData = GeoDatasetUtil.openDataset(targetWorkspace, geoDatasetType, name);
            // Assert.notNull throws IllegalArgumentException, which the catch turns into a Failed
            // task carrying this message.
            Assert.notNull(targetGeoData, name + "数据集打开失败！");

            // Overwrite clears the target with a filter that has no where clause, the same filter
            // used for the count, and the delete is skipped when the table is already empty. The
            // target is handled as an ITable here.
            if (inputParam.getOverwrite()) {
                //覆盖写入
                ITable table = (ITable) targetGeoData;
                IQueryFilter filter = new QueryFilter();
                filter.setWhereClause(null);
                long deleteCount = table.count(filter);
                if (deleteCount > 0) {
                    table.deleteRow(filter);
                }
            }

            // Imports pass no source filter, so every source row is offered; the request's field
            // map goes to the transfer unchanged.
            TransferResult result = copyVectorData(task, srcGeoData, targetGeoData, inputParam.getFieldMap(), null);
            if (result.isSuccess()) {
                task.setProcess(100L);
                // Successed is set before publishing because publishVectorService reports its own
                // failure by switching the status to Failed. The log check below re-reads the
                // status, so a failed publish suppresses the log entry.
                task.setStatus(ExcuteStatus.Successed.name());
                //创建图层索引
                if (inputParam.getAutoCreateIndex() != null && inputParam.getAutoCreateIndex() &&
                        targetGeoData instanceof IFeatureClass) {
                    // Only feature classes get a vector service, and only when autoCreateIndex is
                    // explicitly true; null counts as false.
                    publishVectorService(inputParam.getDatasetId(), targetGeoData.getName(), task);
                }

                if (StringUtil.isNotEmpty(sourceDatasetName) && ExcuteStatus.Successed.name().equals(task.getStatus())) {
                    sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                            String.format("%s导入到%s", sourceDatasetName, datasetNameInfo.getShortName()));
                }
            } else {
                // The transfer's own error text is appended to whatever the error callback already
                // placed in the message.
                task.setStatus(ExcuteStatus.Failed.name());
                if (StringUtil.isNotEmpty(result.getErrorMessage())) {
                    task.appendMsg(result.getErrorMessage());
                }
            }
            Date end = new Date();
            // The summary is appended after any error text. For example, 1000 total with 998
            // copied and 2 failed gives "共1000条记录，成功导入998条，失败2条" plus the elapsed time. The counts
            // come from the copy callbacks.
            task.appendMsg(String.format("共%d条记录，成功导入%d条，失败%d条，耗时：%s",
                    task.getTotalCount(), task.getSuccessCount(), task.getErrorCount(),
                    DateTimeUtil.getTimeIntervalStr(start, end)));
            log.info(task.getMessage());
        } catch (Exception e) {
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg(e.getMessage());
            log.error("数据导入异常", e);
        } finally {
            // Both workspaces are closed here on every path, including when the source opened but
            // the target did not.
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
        }
    }

    /**
     * 栅格数据导入
     *
     * @param task
     */
    private void inputRasterData(DataInputExportTaskResultDTO task, RasterDataInputParams inputParam) {
        // Adds each raster file in dataPathArray to the target mosaic dataset, counting successes
        // and failures per file. A failing file does not stop the loop. The task succeeds only
        // when every file did, and only then are the extent and cell size ranges recomputed and a
        // raster service optionally published.
        IFeatureWorkspace targetWorkspace = null;
        Date start = new Date();
        try {
            task.setStatus(ExcuteStatus.Running.name());
            // totalCount is the number of paths and is fixed up front. An empty array skips the
            // loop, so the progress division below never runs with zero.
            task.setTotalCount((long) inputParam.getDataPathArray().length);

            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(inputParam.getDatasetId());
            String dsKey = datasetNameInfo.getDsKey();
            targetWorkspace = geoDatabaseService.openGeoWorkspace(dsKey);
            // A null workspace fails the assert with IllegalArgumentException, which the outer
            // catch records.
            Assert.notNull(targetWorkspace, "打开目标数据库失败！");

            //打开栅格目录
            IMosaicDataset targetMosaicDataset = targetWorkspace.openMosaicDataset(datasetNameInfo.getName());
            Assert.notNull(targetMosaicDataset, datasetNameInfo.getName() + "数据集打开失败！");

            // With overwrite, every catalog feature is deleted through a filter with no where
            // clause before any file is added.
            if (inputParam.getOverwrite()) {
                //覆盖写入
                IQueryFilter filter = new QueryFilter();
                targetMosaicDataset.getCatalog().deleteFeature(filter);
            }

            //开始导入
            boolean success = true;
            DataSourceDTO fileDataSource = null;
            for (String dataPath : inputParam.getDataPathArray()) {
                IRasterDataset rasterDataset = null;
                try {
                    // The file data source is looked up from the first path only and reused for
                    // all later paths, so every path is opened against that same storage. If the
                    // lookup throws or returns null, the variable stays null and the next path
                    // tries again.
                    if (fileDataSource == null) {
                        fileDataSource = fileStorageService.getFileDataSourceByFilePath(dataPath);
                    }
                    String sourceDataPath = UploadPathConfig.getFileFullPath(dataPath);
                    rasterDataset = GeoDatabaseUtil.openRasterDataset(fileDataSource, sourceDataPath);

                    //添加到栅格目录
                    TransferResult result = addRasterToMosaicDataset(targetMosaicDataset, rasterDataset);
                    if (!result.isSuccess()) {
                        success = false;
                        task.setErrorCount(task.getErrorCount() + 1);
                    } else {
                        task.setSuccessCount(task.getSuccessCount() + 1);
                    }
                    // Progress is processed files over total, truncated; for example, 3 of 4 files
                    // done gives 3 / 4 * 100 = 75.
                    double sCount = task.getSuccessCount() + task.getErrorCount();
                    double count = task.getTotalCount();
                    double process = sCount / count * 100;
                    task.setProcess((long) process);
                    if (StringUtil.isNotEmpty(result.getErrorMessage())) {
                        task.appendMsg(result.getErrorMessage());
                    }
                } catch (Exception e) {
                    // An open or lookup failure counts as one error and is noted only in the task
                    // message, and the loop moves on to the next path.
                    success = false;
                    task.setErrorCount(task.getErrorCount() + 1);
                    task.appendMsg(dataPath + "打开失败！");
                } finally {
                    if (rasterDataset != null) {
                        // Each source raster is closed at the end of its own iteration, whether or
                        // not it was added.
                        rasterDataset.closeRaster();
                    }
                }
            }

            // process is forced to 100 on both outcomes, so a finished task never shows partial
            // progress.
            task.setStatus(success ? ExcuteStatus.Successed.name() : ExcuteStatus.Failed.name());
            task.setProcess(100L);
            if (success) {
                //更新范围及分布式块范围，导入后必须调用
                targetMosaicDataset.updateExtent();
                targetMosaicDataset.calculateCellSizeRanges();
                // The raster service is published only when autoCreateIndex is explicitly true; a
                // failure there flips the task to Failed after Successed was set.
                if (inputParam.getAutoCreateIndex() != null && inputParam.getAutoCreateIndex()) {
                    //发布栅格服务
                    publishRasterService(inputParam.getDatasetId(), targetMosaicDataset.getName(), task);
                }
            }
            Date end = new Date();
            task.appendMsg(String.format("共%d幅数据，成功导入%d幅，失败%d幅，耗时：%s",
                    task.getTotalCount(), task.getSuccessCount(), task.getErrorCount(),
                    DateTimeUtil.getTimeIntervalStr(start, end)));

            log.info(task.getMessage());
        } catch (Exception e) {
            log.error("数据导入异常", e);
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg(e.getMessage());
        } finally {
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
        }
    }

    /**
     * 矢量数据导出
     *
     * @param task
     * @param resultPath 导出文件夹
     * @param exportParam
     */
    private void exportVectorData(DataInputExportTaskResultDTO task, String resultPath,
                                  DataExportParams exportParam) {
        // Opens the source dataset, builds an empty target dataset with the same fields in a new
        // local workspace chosen by format, and copies rows into it, applying the optional where
        // clause. It then zips the result next to it as targetName.zip.
        IFeatureWorkspace targetWorkspace = null;
        IFeatureWorkspace srcWorkspace = null;
        Date start = new Date();
        try {
            task.setStatus(ExcuteStatus.Running.name());
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(exportParam.getDatasetId());
            String dsKey = datasetNameInfo.getDsKey(), name;
            DataSourceDTO databaseDTO = dataSourceService.getDataSourceDetail(dsKey);
            if (databaseDTO == null) {
                throw new RuntimeException("获取空间数据库失败！");
            }
            IQueryFilter srcFilter = null;
            // A user-supplied condition is checked by GeoTableQueryCheckUtil for the database type
            // before it is used as a where clause. Without a condition, srcFilter stays null and
            // every row is exported.
            if (StringUtil.isNotEmpty(exportParam.getCondition())) {
                QueryFilterBasicDTO queryFilterDTO = new QueryFilterBasicDTO();
                queryFilterDTO.setCondition(exportParam.getCondition());
                //字段检查
                GeoTableQueryCheckUtil.checkTableSingleQuery(
                        DataSourceTypeEnum.getByValue(databaseDTO.getDataSourceType()), queryFilterDTO);
                srcFilter = new QueryFilter();
                srcFilter.setWhereClause(exportParam.getCondition());
            }

            srcWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);

            //打开要素图层
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            name = datasetNameInfo.getName();
            GeoDatasetType geoDatasetType = GeoDatasetUtil.convertDatasetType(datasetType);
            IGeoDataset srcDataset = GeoDatasetUtil.openDataset(srcWorkspace, geoDatasetType, name);
            Assert.notNull(srcDataset, name + "数据集打开失败！");

            //结果
            TransferResult result;

            // isFeature starts from the source type and is forced false for MDB, Excel, Csv and
            // Dbf below, so those formats get a table without the shape field.
            boolean isFeature = srcDataset instanceof IFeatureClass;

            Path localPath = Paths.get(resultPath);
            String targetName = exportParam.getTargetName();
            checkInside(localPath, targetName);
            // 数据集名称（先不加后缀）
            String targetFile = localPath.resolve(targetName).toString();
            Map<String, String> fieldMap = null;
            // 按格式追加扩展名和处理字段映射
            OutputVectorFormatEnum format = OutputVectorFormatEnum.getByValue(exportParam.getFormat());
            // Picks the file suffix and a field rename map. With targetName "roads", GeoPackage
            // gives roads.gpkg, FileGDB gives roads.gdb and GeoJSON gives roads.geojson, while
            // Shapefile keeps the bare path roads. FileGDB and MDB rename fields through
            // GdbUtil.sensitiveFieldNameReName and Shapefile through
            // ShpfileUtil.fieldNameTruncate. Other formats leave fieldMap null, which keeps the
            // source names.
            switch (format) {
                case GeoPackage:
                    targetFile = targetFile + ".gpkg";
                    break;
                case FileGDB:
                    targetFile = targetFile + ".gdb";
                    fieldMap = GdbUtil.sensitiveFieldNameReName(ListUtil.convertAll(
                            ((ITable) srcDataset).getFields().toArray(),
                            IField::getName));
                    break;
                case MDB:
                    targetFile = targetFile + ".mdb";
                    isFeature = false;
                    fieldMap = GdbUtil.sensitiveFieldNameReName(ListUtil.convertAll(
                            ((ITable) srcDataset).getFields().toArray(),
                            IField::getName));
                    break;
                case Shapefile:
                    fieldMap = ShpfileUtil.fieldNameTruncate(ListUtil.convertAll(
                            ((ITable) srcDataset).getFields().toArray(),
                            IField::getName));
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
                    throw new RuntimeException("不支持的格式："+ exportParam.getFormat());
            }
            // mkdir creates only resultPath itself, so its parent output root must already exist.
            if (!localPath.toFile().exists()) {
                localPath.toFile().mkdir();
            }

            // The workspace is created at targetFile, and the dataset inside it reuses targetName
            // as its name.
            targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(targetFile);

            ITable targetDataset = createDataset((ITable) srcDataset, isFeature, targetWorkspace, targetName, fieldMap);
            Assert.notNull(targetDataset, targetName + "数据集创建失败！");

            //调用导入接口
            result = copyVectorData(task, srcDataset, targetDataset, fieldMap, srcFilter);

            // The workspaces are closed right after the copy, before zipping, and the finally
            // block closes them again on every path.
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
            // On success process is forced to 100 even if the callbacks stopped short of it.
            // Successed itself waits until the zip below is written, so a zip failure leaves the
            // task Running until the catch sets Failed.
            if (result.isSuccess()) {
                task.setProcess(100L);
            } else {
                task.setStatus(ExcuteStatus.Failed.name());
                if (StringUtil.isNotEmpty(result.getErrorMessage())) {
                    task.appendMsg(result.getErrorMessage());
                }
            }

            if (result.isSuccess()) {
                // 压缩
                String zipFile = localPath.resolve(targetName + ".zip").toString();
                // Zips targetFile, which is the format's file or, for Shapefile, the bare roads
                // folder, into resultPath/targetName.zip, the path downloadExportData serves.
                ZipAndRarUtil.toZip(targetFile, zipFile, true);
                task.setStatus(ExcuteStatus.Successed.name());

                // The log entry is written only after a successful zip, naming the source dataset
                // and the export name.
                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                        String.format("%s导出为%s", srcDataset.getName(), targetName));
            }
            Date end = new Date();
            task.appendMsg(String.format("共%d条记录，成功导出%d条，失败%d条，耗时：%s",
                    task.getTotalCount(), task.getSuccessCount(), task.getErrorCount(),
                    DateTimeUtil.getTimeIntervalStr(start, end)));
            log.info(task.getMessage());
        } catch (Exception e) {
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg(e.getMessage());
            log.error("数据导出异常", e);
        } finally {
            if (targetWorkspace != null) {
                targetWorkspace.close();
            }
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
        }
    }


    /**
     * 数据复制（矢量）
     *
     * @param task
     * @param srcGeoData
     * @param targetGeoData
     * @param fieldMap
     * @param srcFilter
     * @return
     */
    private TransferResult copyVectorData(DataInputExportTaskResultDTO task, IGeoDataset
            srcGeoData, IGeoDataset targetGeoData, Map<String, String> fieldMap, IQueryFilter srcFilter) {

        //调用导入接口
        VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
        // Wires a VectorDataTransfer to the task so the copy reports into it. The count callback
        // sets totalCount, the progress callback sets the success and error counts and the
        // percentage, and the error callback replaces the message. setIsErrorContinue(true) is
        // applied before either copy routine runs.
        vectorDataTransfer.setIsErrorContinue(true);
        vectorDataTransfer.setFieldMap(fieldMap);
        vectorDataTransfer.setProgressCallback((sCount, eCount) -> {
            task.setSuccessCount(sCount);
            task.setErrorCount(eCount);
            double count = task.getTotalCount();
            // Progress is computed only once the count callback has given a positive total,
            // otherwise process keeps its last value. For example, 300 copied plus 20 failed out
            // of 400 gives 80.
            if (count > 0) {
                double process = (sCount + eCount) / count * 100;
                task.setProcess((long) process);
            }
        });
        vectorDataTransfer.setCountCallback(iCount -> {
            task.setTotalCount(iCount);
        });
        vectorDataTransfer.setErrorCallback(msg -> {
            // setMessage overwrites, so only the most recent error text survives; the callers'
            // later appendMsg calls add to it.
            task.setMessage(msg);
        });
        TransferResult result;
        // The target's type picks the copy routine and the source is cast to match, so a feature
        // source exported to a table format is passed as an ITable. Other types throw, and callers
        // catch that as a failed task.
        if (targetGeoData.getType() == GeoDatasetType.FeatureClass) {
            result = vectorDataTransfer.copyFeature((IFeatureClass) srcGeoData,
                    (IFeatureClass) targetGeoData, srcFilter);
        } else if (targetGeoData.getType() == GeoDatasetType.Table) {
            result = vectorDataTransfer.copyTable((ITable) srcGeoData,
                    (ITable) targetGeoData, srcFilter);
        } else {
            throw new RuntimeException("不支持的类型：" + targetGeoData.getType());
        }
        return result;
    }

    /**
     * 栅格导入添加到栅格目录中
     *
     * @param targetMosaicDataset 栅格目录
     * @param sourceRasterDataset 数据源
     * @return
     */
    protected TransferResult addRasterToMosaicDataset(IMosaicDataset targetMosaicDataset,
                                                      IRasterDataset sourceRasterDataset) {
        // Skips a raster whose path already appears in the catalog's urihash column, adds it
        // otherwise, then records its storage info. Every outcome is returned rather than thrown,
        // so inputRasterData can keep counting.
        TransferResult result = new TransferResult();
        String srcRasterPath = sourceRasterDataset.getRasterInfo().getRasterPath();
        try {
            IFeatureClass pFeatureClass = targetMosaicDataset.getCatalog();
            // Single quotes in the path are doubled to keep the SQL string literal intact, so a
            // path o'k.tif is matched as 'o''k.tif'.
            String whereClause = "urihash = '" + srcRasterPath.replace("'", "''") + "'";
            IQueryFilter filterProp = new QueryFilter();
            filterProp.setWhereClause(whereClause);
            // A duplicate is reported as success with a skip message, so it is not counted as an
            // error.
            if (pFeatureClass.featureCount(filterProp) > 0) {
                result.setSuccess(true);
                result.setErrorMessage(srcRasterPath + "存在重复数据，跳过不入库！");
                return result;
            }
            boolean isValid = targetMosaicDataset.addRaster(sourceRasterDataset, true);
            if (!isValid) {
                result.setSuccess(false);
                result.setErrorMessage(srcRasterPath + "写入栅格数据失败");
                return result;
            }
            // The storage info is updated only after addRaster reported success.
            targetMosaicDataset
                    .updateRasterStorageInfo(sourceRasterDataset.getRasterInfo().getStorageInfo());
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            log.error(srcRasterPath + " 导入失败", e);
            result.setSuccess(false);
            result.setErrorMessage(srcRasterPath + " 导入失败:" + e.getMessage());
            return result;
        }
    }

    /**
     * 创建数据集
     *
     * @param srcDataset
     * @param isFeature
     * @param tarWorkspace
     * @param tarFcName
     * @param fieldMap
     * @return
     */
    private ITable createDataset(ITable srcDataset, boolean isFeature,
                                 IFeatureWorkspace tarWorkspace, String tarFcName, Map<String, String> fieldMap) {
        // The feature flag holds only when the caller asked for it and the source really is a
        // feature class.
        isFeature = isFeature && srcDataset instanceof IFeatureClass;
        IFields newFields = new Fields();
        //写入字段信息
        for (int i = 0; i < srcDataset.getFields().getFieldCount(); i++) {
            // 原字段属性
            IField tempField = srcDataset.getFields().getField(i).clone();
            // OID fields are always copied unchanged, and the shape field only when building a
            // feature class, with the source's coordinate system set on the clone. Every other
            // field is renamed through fieldMap when one is given. A field is skipped if one with
            // the same resulting name was already added, so two source fields mapped to one name
            // keep only the first.
            if (tempField.getFieldType() == FieldType.OID) {
                newFields.addField(tempField);
            } else if (tempField.getFieldType() == FieldType.Shape) {
                if (isFeature) {
                    ISpatialReferenceSystem tarSR =
                            ((IFeatureClass) srcDataset).getSpatialReferenceSystem();
                    //与源数据集的坐标系一致
                    ((GeometryField) tempField).setSpatialReferenceSystem(tarSR);
                    newFields.addField(tempField);
                }
            } else {
                if (fieldMap != null && fieldMap.size() > 0) {
                    tempField.setName(fieldMap.get(tempField.getName()));
                }
                if (newFields.findFieldIndex(tempField.getName()) < 0) {
                    newFields.addField(tempField);
                }
            }
        }
        // Feature targets take the source's feature type, shape field name and subtype field name,
        // and get a spatial index right after creation whenever creation returned a class.
        if (isFeature) {
            IFeatureClass srcFc = (IFeatureClass) srcDataset;
            IFeatureClass iFeatClass = tarWorkspace.createFeatureClass(
                    tarFcName, newFields, srcFc.getFeatureType(), srcFc.getShapeFieldName(),
                    srcFc.getSubTypeFieldName());
            if (iFeatClass != null) {
                // 创建空间索引
                iFeatClass.createSpatialIndex();
            }
            return (ITable) iFeatClass;
        } else {
            // Table targets take only the collected fields, so no shape field is carried over.
            return tarWorkspace.createTable(tarFcName, newFields);
        }
    }

    /**
     * 发布矢量服务
     *
     * @param datasetId
     * @param name
     * @param task
     * @return
     */
    private DatasetRenderDTO publishVectorService(String datasetId, String name, DataInputExportTaskResultDTO task) {
        // Reuses the service name already on the dataset's render settings when isCreate is TRUE.
        // Otherwise it derives the name from the dataset name via pinyin, lowercased and cut to 60
        // characters. A failure marks the task Failed and returns null instead of throwing.
        DatasetRenderDTO datasetRenderDTO = null;
        try {
            DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
            String serviceName;
            if (datasetDTO.getRender()!=null && Boolean.TRUE.equals(datasetDTO.getRender().getIsCreate())) {
                serviceName = datasetDTO.getRender().getServiceName();
            } else {
                // Locale.ROOT keeps the lowercase mapping independent of the server's default
                // locale.
                serviceName = PinyinUtil.convertToPinYin(name).toLowerCase(Locale.ROOT);
                //截取前60
                if (serviceName.length() > 60) {
                    // For example, a 75-character pinyin name keeps characters 0 through 59.
                    serviceName = serviceName.substring(0, 60);
                }
            }

            VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(datasetId);
            datasetRenderDTO = renderIndexService.createVectorRenderIndex(serviceCreateDTO);
        } catch (Exception e) {
            log.error("矢量服务发布失败", e);
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg("矢量服务发布失败，" + e.getMessage());
        }
        return datasetRenderDTO;
    }

    /**
     * 发布栅格服务
     *
     * @param datasetId
     * @param name
     * @param task
     */
    protected void publishRasterService(String datasetId, String name, DataInputExportTaskResultDTO task) {
        // Uses the same naming rule as the vector service, except that the pinyin name is not
        // lowercased. Errors mark the task Failed and are not rethrown, so inputRasterData still
        // appends its summary.
        try {
            DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
            String serviceName;
            if (datasetDTO.getRender()!=null && Boolean.TRUE.equals(datasetDTO.getRender().getIsCreate())) {
                serviceName = datasetDTO.getRender().getServiceName();
            } else {
                serviceName = PinyinUtil.convertToPinYin(name);
                //截取前60
                if (serviceName.length() > 60) {
                    // As for vector services, only the first 60 characters of a derived name are
                    // kept.
                    serviceName = serviceName.substring(0, 60);
                }
            }
            IMEServiceCreateDTO serviceCreateDTO = new IMEServiceCreateDTO();
            serviceCreateDTO.setServiceName(serviceName);
            serviceCreateDTO.setDatasetId(datasetId);
            //发布服务
            renderIndexService.createRasterRenderIndex(serviceCreateDTO, true);
        } catch (Exception e) {
            log.error("栅格服务发布失败", e);
            task.setStatus(ExcuteStatus.Failed.name());
            task.appendMsg("栅格服务发布失败，" + e.getMessage());
        }
    }

}
