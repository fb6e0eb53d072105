/*
 * Imports uploaded geodata into a geodatabase. The upload is saved under a fresh UUID folder and
 * unzipped if it is a .zip. That folder is scanned recursively, and each file found is routed to
 * the vector path (feature classes and tables are created or reused, then copied row by row) or to
 * the raster path (each raster is added to a mosaic dataset). Progress builds up in one
 * InputResultDTO whose per-dataset entries are appended as work proceeds, and a render service can
 * optionally be created for each imported dataset. The synchronous entry returns the entries when
 * done; the async entry runs on a thread pool and registers the DTO in runningTasks, so callers
 * can poll it by id.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.TransferResult;
import com.garralin.adf.dms.common.gis.FeatureClassUtil;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum;
import com.garralin.adf.dms.datasource.dto.file.SelectFileDataDTO;
import com.garralin.adf.dms.datasource.dto.input.ExcuteStatus;
import com.garralin.adf.dms.datasource.dto.input.InputDataResultDTO;
import com.garralin.adf.dms.datasource.dto.input.InputResultDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.service.DataInputService;
import com.garralin.adf.dms.datasource.service.DataSourceService;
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
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.RasterFileWorkspace;
import com.garralin.adf.gis.raster.info.PixelDataType;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 输入服务实现类
 */
@Service
public class DataInputServiceImpl implements DataInputService {
    private static final Logger log = LoggerFactory.getLogger(DataInputServiceImpl.class);
    
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private RenderIndexService renderIndexService;
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;

    /**
     * 当前运行的导入任务
     */
    private static Map<String,InputResultDTO> runningTasks = new ConcurrentHashMap<>();

    /**
     * 上传数据导入
     * @param file 文件
     * @param srid 目标坐标系
     * @param create 是否强制新建数据集
     */
    @Override
    public List<InputDataResultDTO> uploadDataInput(MultipartFile file, Integer srid, Boolean create, Boolean publishService){
        // Delegates with a null dsKey, which makes inputFiles fall back to the default GeoDatabase
        // data source.
        return uploadDataInput(file, srid, create, publishService, null);
    }

    /**
     * 上传数据导入
     * @param file 文件
     * @param srid 目标坐标系
     * @param create 是否强制新建数据集
     */
    @Override
    public List<InputDataResultDTO> uploadDataInput(MultipartFile file, Integer srid, Boolean create, Boolean publishService,String dsKey){
        // The random UUID only names the upload folder here; this synchronous variant never puts
        // the DTO into runningTasks, so it cannot be polled by id.
        String id = UUID.randomUUID().toString();
        String localPath = saveUploadFile(file, id);
        InputResultDTO inputResultDTO = new InputResultDTO();
        inputResultDTO.setStatus(ExcuteStatus.NotStarted);
        inputResultDTO.setDataResult(new ArrayList<>());
        // inputFiles runs on the calling thread and catches its own exceptions, so this method
        // does not throw on import errors; failures appear as Failed entries in the returned list,
        // while the overall status and message stay on the DTO, which is not returned.
        inputFiles(inputResultDTO, localPath, srid, create, publishService,dsKey);
        return inputResultDTO.getDataResult();
    }

    /**
     * 上传数据导入
     * @param file 文件
     * @param srid 目标坐标系
     * @param create 是否强制新建数据集
     */
    @Override
    public String uploadDataInputAsync(MultipartFile file, Integer srid, Boolean create, Boolean publishService){
        // Delegates with a null dsKey, so the default GeoDatabase data source is used.
        return uploadDataInputAsync(file, srid, create, publishService, null);
    }

    /**
     * 上传数据导入
     * @param file 文件
     * @param srid 目标坐标系
     * @param create 是否强制新建数据集
     */
    @Override
    public String uploadDataInputAsync(MultipartFile file, Integer srid, Boolean create, Boolean publishService, String dsKey){
        // The same UUID names the upload folder and is the key under which the task is registered
        // and returned to the caller for getDataInputResult.
        String id = UUID.randomUUID().toString();
        String localPath = saveUploadFile(file, id);
        InputResultDTO inputResultDTO = new InputResultDTO();
        inputResultDTO.setStatus(ExcuteStatus.NotStarted);
        inputResultDTO.setDataResult(new ArrayList<>());
        // The user is read here on the request thread because ThreadLocal values are not visible
        // on pool threads; the task re-installs it so downstream code that reads ThreadLocalUtil
        // sees the same user.
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        threadPoolTaskExecutorData.execute(()->{
            if (userInfo !=null){
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            // inputFiles catches Exception itself, so ordinary import failures do not skip the
            // user removal that follows.
            inputFiles(inputResultDTO, localPath, srid, create, publishService, dsKey);
            if (userInfo !=null){
                ThreadLocalUtil.removeUser();
            }
        });
        // The registered DTO is the same object the worker mutates, so polling sees live changes
        // from NotStarted to Running to Successed or Failed, along with the growing list of
        // per-dataset entries.
        runningTasks.put(id, inputResultDTO);
        return id;
    }

    /**
     * 获取导入结果
     * @param id 指定ID
     * @return 数据导入结果
     */
    @Override
    public InputResultDTO getDataInputResult(String id){
        // Only async tasks are ever registered, so an id from the synchronous entry or an unknown
        // id ends in a RuntimeException.
        if(runningTasks.containsKey(id)){
            return runningTasks.get(id);
        }
        throw new RuntimeException("不存在正在执行的导入任务");
    }

    /**
     * Stores the upload as uploadPath/id/fileName and returns the folder to scan. For a .zip, it
     * extracts into uploadPath/id/<name without extension>/ and returns that subfolder. For
     * example, id "abc" and "roads.zip" return .../abc/roads, while the zip itself stays in
     * .../abc and is not rescanned. Any failure is rethrown as a RuntimeException with the cause
     * attached.
     */
    private String saveUploadFile(MultipartFile file, String id){
        //上传文件
        Path localPath = UploadPathConfig.getUploadPath().resolve(id);
        try {
            localPath.toFile().mkdirs();
            // 只保留文件名，避免路径穿越
            String fileName = Paths.get(file.getOriginalFilename()).getFileName().toString();
            File localFile = localPath.resolve(fileName).toFile();
            file.transferTo(localFile);
            // The extension check is case-insensitive, so ".ZIP" is extracted as well; no other
            // archive type is extracted here.
            if(!localFile.isDirectory() && fileName.toLowerCase().endsWith(".zip")){
                localPath = Paths.get(localPath.toString(), FileUtil.getFileNameWithoutExtension(fileName));
                ZipAndRarUtil.unZipFiles(localFile, localPath + File.separator);
            }
        }
        catch (Exception e){
            throw new RuntimeException("上传文件保存异常", e);
        }
        return localPath.toString();
    }

    /**
     * 执行导入
     * @param inputResultDTO 返回结果
     * @param localPath 导入的文件目录
     * @param srid 目标坐标系
     * @param create 是否强制新建
     * @param dsKey 目标数据源key
     */
    private void inputFiles(InputResultDTO inputResultDTO, String localPath, Integer srid, Boolean create, Boolean publishService,String dsKey){
        // Declared outside the try so the finally block can close the workspace even when a later
        // step throws.
        IFeatureWorkspace targetWorkspace = null;
        try {
            inputResultDTO.setStatus(ExcuteStatus.Running);

            DataSourceDTO databaseDTO ;
            // A null, empty or whitespace-only dsKey selects the default GeoDatabase data source;
            // any other key is looked up directly.
            if (StringUtil.isEmptyOrWhiteSpace(dsKey)==true){
                databaseDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.GeoDatabase.getValue(), null);
            }else{
                databaseDTO = dataSourceService.getDataSourceDetail(dsKey);
            }
            // This exception is caught below, so the task ends as Failed with this message instead
            // of propagating to the caller.
            if(databaseDTO == null){
                throw new RuntimeException("未设置默认空间数据库");
            }
            //打开发布数据库
            targetWorkspace = GeoDatabaseUtil.openGeoDatabase(databaseDTO);

            // These are the types the folder scan looks for. The switch below also accepts
            // FeatureClass and its point, line and polygon variants; any type outside the switch
            // aborts the whole import.
            List<FileDataTypeEnum> filterTypes = Arrays.asList(new FileDataTypeEnum[]{
                    FileDataTypeEnum.FileGDB,
                    FileDataTypeEnum.MDB,
                    FileDataTypeEnum.GeoPackage,
                    FileDataTypeEnum.GeoJSON,
                    FileDataTypeEnum.KML,
                    FileDataTypeEnum.GML,
                    FileDataTypeEnum.Shapefile, FileDataTypeEnum.Excel,
                    FileDataTypeEnum.Csv,
                    FileDataTypeEnum.Dbf,
                    FileDataTypeEnum.RasterTifFile,
                    FileDataTypeEnum.RasterImgFile,
                    FileDataTypeEnum.RasterGridFile
            });
            // The file storage is only needed for the scan and is closed in the finally block
            // before any import starts.
            IFileStorage fileStorage = new DirectoryFileStorage(localPath, null, null);
            List<SelectFileDataDTO> fileDataList;
            try {
                fileDataList = SelectFileDataUtil.getDataFromFolderRecursion(fileStorage, localPath, filterTypes, null);
            }
            finally {
                fileStorage.close();
            }
            for(SelectFileDataDTO fileDataDTO : fileDataList){
                
                // If getByValue yields null, the switch throws NullPointerException, which the
                // outer catch records as an overall failure.
                FileDataTypeEnum fileDataType = FileDataTypeEnum.getByValue(fileDataDTO.getType());
                switch (fileDataType) {
                    case GeoPackage:
                    case FileGDB:
                    case MDB:
                    case KML:
                    case Shapefile:
                    case GeoJSON:
                    case GML:
                    case FeatureClass:
                    case PointFeatureClass:
                    case LineFeatureClass:
                    case PolygonFeatureClass:
                    case Excel:
                    case Csv:
                    case Dbf: {
                        // inputVectorFile and inputRasterFile catch their own errors, so one bad
                        // file marks only its own entries as Failed and the loop continues.
                        inputVectorFile(inputResultDTO, targetWorkspace, databaseDTO, fileDataDTO.getFullPath(), srid, create, publishService);
                        break;
                    }
                    case RasterTifFile:
                    case RasterImgFile:
                    case RasterGridFile: {
                        inputRasterFile(inputResultDTO, targetWorkspace, databaseDTO, fileDataDTO.getFullPath(),srid, create, publishService);
                        break;
                    }
                    default: {
                        // Caught by the outer catch: the task becomes Failed, the remaining files
                        // are skipped, and entries already appended stay in the result.
                        throw new RuntimeException("不支持的类型：" + fileDataType);
                    }
                }
            }

            // Successed only means the loop finished without an unhandled exception; individual
            // datasets may still carry a Failed status in their own entries.
            inputResultDTO.setStatus(ExcuteStatus.Successed);
        }
        catch (Exception ex){
            inputResultDTO.setStatus(ExcuteStatus.Failed);
            inputResultDTO.setMessage(ex.getMessage());
            log.error("数据导入异常", ex);
        }
        finally {
            if (targetWorkspace!=null){
                targetWorkspace.close();
            }
        }
    }

    /**
     * 矢量数据导入
     * @param inputResultDTO 返回结果
     * @param targetWorkspace 目标工作空间
     * @param databaseDTO 目标数据库
     * @param filePath 导入文件路径
     * @param srid 目标坐标系
     * @param create 是否强制新建
     */
    private void inputVectorFile(InputResultDTO inputResultDTO, IFeatureWorkspace targetWorkspace, DataSourceDTO databaseDTO, String filePath, Integer srid, Boolean create, Boolean publishService){
        // Opens the file as a local workspace and lists its feature classes and tables. It first
        // appends a NotStarted entry for every dataset, so a poller sees the full list up front,
        // then imports the datasets one by one. If the file cannot be opened or listed, a single
        // Failed entry named by the full path is added instead; a failure inside one dataset marks
        // only that dataset's entry.
        IFeatureWorkspace srcWorkspace = null;
        try {          
            srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(filePath);
            List<IGeoDataset> srcGeoDatasets = srcWorkspace.getDatasets(new GeoDatasetType[]{GeoDatasetType.FeatureClass, GeoDatasetType.Table});

            List<InputDataResultDTO> dataResultDTOS = new ArrayList<>();
            for(IGeoDataset srcGeoDataset : srcGeoDatasets){
                // The display name joins FileUtil.getFileName(filePath) and the dataset name with
                // "/", so datasets from different files stay distinguishable in the result list.
                String srcName = FileUtil.getFileName(filePath) + "/" + srcGeoDataset.getName();
                InputDataResultDTO dataResult = new InputDataResultDTO();
                dataResult.setStatus(ExcuteStatus.NotStarted);
                dataResult.setSrcName(srcName);
                inputResultDTO.getDataResult().add(dataResult);

                dataResultDTOS.add(dataResult);
            }

            // Index i pairs each dataset with its result entry, since both lists were filled in
            // the same order above.
            for(int i =0; i<srcGeoDatasets.size(); i++){
                IGeoDataset srcGeoDataset = srcGeoDatasets.get(i);
                InputDataResultDTO dataResult = dataResultDTOS.get(i);

                dataResult.setStatus(ExcuteStatus.Running);
                try {
                    // Passing srid and create unboxes them into int and boolean; a null value
                    // throws NullPointerException, which the catch below records as a failure of
                    // this dataset only.
                    IGeoDataset targetGeoDataset = createGeoDataset(dataResult, srcGeoDataset, targetWorkspace, srid, create);
                    // A null return means creation failed, and createGeoDataset has already
                    // written the reason into the message.
                    if(targetGeoDataset == null){
                        dataResult.setStatus(ExcuteStatus.Failed);
                    }
                    else {
                        boolean inputSuccess = inputVector(dataResult, srcGeoDataset, targetGeoDataset);
                        // The target's detail is read even when the copy reported failure, so the
                        // entry still identifies the dataset that was written to.
                        DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(databaseDTO, targetGeoDataset);
                        dataResult.setTargetDataset(datasetDTO);

                        //发布矢量服务
                        if (srcGeoDataset.getType()== GeoDatasetType.FeatureClass && Boolean.TRUE.equals(publishService)){
                            IFeatureClass targetFc = (IFeatureClass)targetGeoDataset;
                            if(!inputSuccess){}
                            else{
                                // The cast assumes that the detail built for a feature class is a
                                // FeatureClassDTO; a ClassCastException would be caught below as a
                                // dataset failure.
                                FeatureClassDTO featureClassDTO = (FeatureClassDTO)datasetDTO;
                                // A render service is only created when at least one row was
                                // copied, so an empty layer is not published.
                                if(dataResult.getSuccessCount()>0) {
                                    //添加矢量渲染服务
                                    DatasetRenderDTO renderDTO = publishVectorService(dataResult, datasetDTO);
                                    if (renderDTO!=null){
                                        featureClassDTO.setHasRender(true);
                                        featureClassDTO.setRender(renderDTO);
                                    }else{
                                        featureClassDTO.setHasRender(false);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex){
                    // The generic message replaces any message set earlier, such as a transfer
                    // error reported by a callback.
                    log.error(dataResult.getSrcName() + "导入失败", ex);
                    dataResult.setStatus(ExcuteStatus.Failed);
                    dataResult.setMessage(dataResult.getSrcName() + "导入失败");
                }
            }          
        }
        catch (Exception e) {
            log.error("文件导入失败："+filePath, e);
            // This entry stands for the whole file because its datasets could not be listed; it is
            // named by the full path, not by file/dataset.
            InputDataResultDTO resultDTO = new InputDataResultDTO();
            resultDTO.setSrcName(filePath);
            resultDTO.setStatus(ExcuteStatus.Failed);
            resultDTO.setMessage(e.getMessage());
            inputResultDTO.getDataResult().add(resultDTO);
        }
        finally {
            if(srcWorkspace !=null){
                srcWorkspace.close();
            }
        }
    }

    /**
     * 创建数据集
     * @param resultDTO 导入结果
     * @param srcGeoDataset 待导入数据源
     * @param targetWorkspace 目标工作空间
     * @param srid 目标坐标系
     * @param createNew 是否强制创建新数据集
     * @return 已创建的目标数据集
     */
    private IGeoDataset createGeoDataset(InputDataResultDTO resultDTO, IGeoDataset srcGeoDataset, IFeatureWorkspace targetWorkspace, int srid, boolean createNew){
        // Opens the same-named dataset of the same type in the target. If it exists and createNew
        // is false, that dataset is reused as the copy target. If createNew is true, the first
        // free name with a numeric suffix is chosen: when "roads" and "roads_1" both exist, the
        // result is "roads_2". A missing dataset is created under the original name. Any exception
        // yields null, with the reason stored in resultDTO.
        try
        {
            String name = srcGeoDataset.getName();
            IGeoDataset targetGeoDataset = GeoDatasetUtil.openDataset(targetWorkspace, srcGeoDataset.getType(), name);
            if(targetGeoDataset != null && createNew)
            {
                int index = 1;
                String newName = name;
                // datasetExist checks the name across the workspace rather than only the type
                // opened above, so the chosen name avoids a clash with any dataset.
                while(targetWorkspace.datasetExist(newName))
                {
                    newName = name +"_"+index;
                    index++;
                }
                name = newName;
            }

            if(createNew || targetGeoDataset == null)
            {
                if(srcGeoDataset.getType() == GeoDatasetType.FeatureClass)
                {
                    IFeatureClass srcFeatureClass = (IFeatureClass)srcGeoDataset;

                    // If no spatial reference can be built from srid, the new feature class keeps
                    // the source's own spatial reference.
                    ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(srid);
                    if (spatialReferenceSystem==null){
                        spatialReferenceSystem = srcFeatureClass.getSpatialReferenceSystem();
                    }
                    targetGeoDataset = FeatureClassUtil.createFeatureClass(srcFeatureClass, targetWorkspace, name, spatialReferenceSystem);
                }
                else {
                    ITable srcTable = (ITable)srcGeoDataset;
                    // Tables get no spatial reference and keep the source's OID field name.
                    targetGeoDataset = FeatureClassUtil.createTable(srcTable, targetWorkspace, name, null, srcTable.getOidFieldName());
                }
            }
            return targetGeoDataset;
        }
        catch (Exception e){
            resultDTO.setMessage("目标图层创建失败,"+ e.getMessage());
            log.error("目标图层创建失败", e);
            return null;
        }
    }

    /**
     * 导入矢量数据集
     * @param resultDTO 导入结果
     * @param srcGeoData 待导入数据源
     * @param targetGeoData 导入目标数据集
     * @return 是否成功
     */
    private boolean inputVector(InputDataResultDTO resultDTO, IGeoDataset srcGeoData, IGeoDataset targetGeoData) {
        // Copies rows with error-continue enabled, so bad rows are counted instead of aborting the
        // copy. The callbacks write the success, error and total counts, as well as error
        // messages, straight into resultDTO, which lets async pollers watch progress. The entry's
        // final status follows result.isSuccess(), and the same flag is returned.
        Date startTime = new Date();
        TransferResult result;
        VectorDataTransfer vectorDataTransfer = new VectorDataTransfer();
        vectorDataTransfer.setIsErrorContinue(true);
        vectorDataTransfer.setProgressCallback((sCount, eCount) -> {
            resultDTO.setSuccessCount(sCount);
            resultDTO.setErrorCount(eCount);
        });
        vectorDataTransfer.setCountCallback(iCount -> resultDTO.setTotalCount(iCount));
        vectorDataTransfer.setErrorCallback(msg -> {
            log.error(msg);
            resultDTO.setMessage(msg);
        });
        // The source is cast to the target's type. This holds because createGeoDataset either
        // creates the target from the source's type or opens it by that type.
        if(targetGeoData.getType() == GeoDatasetType.FeatureClass)
        {
            result = vectorDataTransfer.copyFeature((IFeatureClass)srcGeoData, (IFeatureClass)targetGeoData, null);
        }
        else if(targetGeoData.getType() == GeoDatasetType.Table)
        {
            result = vectorDataTransfer.copyTable((ITable)srcGeoData, (ITable)targetGeoData, null);
        }
        else {
            throw new RuntimeException("不支持的类型："+targetGeoData.getType());
        }
        // Logs the outcome, the total and successful counts, and the elapsed time since startTime.
        log.info(String.format("%s导入%s,，共%d个，成功%d个，用时%s",resultDTO.getSrcName(), (result.isSuccess()?"成功":"失败"), result.getTotalCount(), result.getSuccessCount(), DateTimeUtil.getTimeIntervalStr(startTime, new Date())));
        resultDTO.setStatus(result.isSuccess()? ExcuteStatus.Successed:ExcuteStatus.Failed);

        return result.isSuccess();
    }

    /**
     * 发布矢量服务
     * @param resultDTO 导入结果
     * @param datasetDTO 数据集
     */
    private DatasetRenderDTO publishVectorService(InputDataResultDTO resultDTO, DatasetDTO datasetDTO){
        // Despite its name, this method also publishes mosaic and model datasets, and the raster
        // path calls it too. The service name reuses an existing created render's name; otherwise
        // it is the pinyin form of the dataset name, cut to 60 characters, so a 75-character
        // conversion keeps its first 60. Exceptions are logged, written to the entry's message,
        // and turned into a null return without changing the entry's status.
        try {
            String serviceName;
            if(datasetDTO.getRender()!=null && Boolean.TRUE.equals(datasetDTO.getRender().getIsCreate())){
                serviceName = datasetDTO.getRender().getServiceName();
            }
            else{
                //服务标识由拼音字母组成
                serviceName = PinyinUtil.convertToPinYin(datasetDTO.getName());
                if(serviceName.length()>60){
                    serviceName = serviceName.substring(0, 60);
                }
            }
            String datasetId = datasetDTO.getId();
            DatasetRenderDTO renderDTO = null;
            // Only FeatureClass, ModelDataset and mosaic datasets produce a render. Any other type
            // returns null, and the caller records HasRender as false.
            if(datasetDTO.getType()==DatasetTypeEnum.FeatureClass.getValue()) {
                // Feature classes get a vector-tile render index built from the service name and
                // the dataset id.
                VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
                serviceCreateDTO.setServiceName(serviceName);
                serviceCreateDTO.setDatasetId(datasetId);
                renderDTO = renderIndexService.createVectorRenderIndex(serviceCreateDTO);
            }
            else  if(datasetDTO.getType()==DatasetTypeEnum.ModelDataset.getValue() || datasetDTO instanceof MosaicDatasetDTO){
                // Model datasets and mosaic datasets get a raster render index instead, with the
                // extra flag set to true.
                IMEServiceCreateDTO serviceCreateDTO = new IMEServiceCreateDTO();
                serviceCreateDTO.setServiceName(serviceName);
                serviceCreateDTO.setDatasetId(datasetId);
                renderDTO = renderIndexService.createRasterRenderIndex(serviceCreateDTO, true);
            }
            return renderDTO;
        }
        catch (Exception e){
            log.error("矢量服务发布失败", e);
            resultDTO.setMessage("矢量服务发布失败，" + e.getMessage());
        }
        return null;
    }

    /**
     * 栅格数据导入
     * @param inputResultDTO 返回结果
     * @param targetWorkspace 目标工作空间
     * @param databaseDTO 目标数据库
     * @param rasterFile 导入文件路径
     * @param srid 目标坐标系
     * @param create 是否强制新建
     */
    private void inputRasterFile(InputResultDTO inputResultDTO, IFeatureWorkspace targetWorkspace, DataSourceDTO databaseDTO, String rasterFile, Integer srid, Boolean create, Boolean publishService){     
        // Each raster file produces exactly one entry with a total of 1, marked Running at once.
        // The target name is the file name without its extension, cut to 30 characters. An
        // existing mosaic dataset with that name is reused unless create is set, in which case a
        // free _N suffix is chosen. The raster is added, the mosaic's metadata is refreshed, and a
        // render can optionally be published.
        InputDataResultDTO dataResult = new InputDataResultDTO();
        dataResult.setStatus(ExcuteStatus.Running);
        dataResult.setSrcName(rasterFile);
        dataResult.setTotalCount(1L);
        inputResultDTO.getDataResult().add(dataResult);
        try {
            String name = FileUtil.getFileNameWithoutExtension(rasterFile);
            if(name.length()>30){
                name = name.substring(0, 30);
            }
            IMosaicDataset targetMosaicDataset = targetWorkspace.openMosaicDataset(name);
            // create is only unboxed when a same-named mosaic exists, so a null create throws only
            // in that case, and the catch below records it.
            if (targetMosaicDataset!=null && create){
                if (create){
                    int index = 1;
                    String newName = name;
                    while(targetWorkspace.datasetExist(newName))
                    {
                        newName = name +"_"+index;
                        index++;
                    }
                    name = newName;
                    // Clearing the reference forces a new mosaic dataset to be created below under
                    // the suffixed name.
                    targetMosaicDataset = null;
                }
            }
            if (targetMosaicDataset==null){
                ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(srid);
                // The new mosaic takes the spatial reference built from srid.
                targetMosaicDataset = targetWorkspace.createMosaicDataset(name, null, spatialReferenceSystem, -1, PixelDataType.Unknown);
            }
            // Covers createMosaicDataset returning null: the entry fails with a message and
            // nothing is written.
            if (targetMosaicDataset ==null){
                dataResult.setStatus(ExcuteStatus.Failed);
                dataResult.setMessage("数据集"+name+ "创建失败");
                return;
            }
            IRasterDataset rasterDataset = null;
            try{
                RasterFileWorkspace rasterWorkspace = new RasterFileWorkspace(rasterFile);
                rasterDataset = rasterWorkspace.openRasterDataset(rasterFile);
                // When addRaster returns false, the entry fails with an error count of 1 and the
                // method returns early; the finally block still closes the raster.
                boolean isValid = targetMosaicDataset.addRaster(rasterDataset, true);
                if(!isValid){
                    dataResult.setStatus(ExcuteStatus.Failed);
                    dataResult.setErrorCount(1L);
                    dataResult.setMessage(rasterFile + "写入栅格数据失败");
                    return;
                }
                // After the raster is added, the mosaic's storage info, extent and cell-size
                // ranges are refreshed from it.
                targetMosaicDataset.updateRasterStorageInfo(rasterDataset.getRasterInfo().getStorageInfo());
                targetMosaicDataset.updateExtent();  
                targetMosaicDataset.calculateCellSizeRanges();
                
                DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(databaseDTO, targetMosaicDataset);        
                dataResult.setTargetDataset(datasetDTO);

                //发布影像服务
                if (Boolean.TRUE.equals(publishService)){
                    // The cast assumes the detail is a MosaicDatasetDTO; publishVectorService
                    // handles that case through its instanceof branch.
                    MosaicDatasetDTO mosaicDatasetDTO = (MosaicDatasetDTO)datasetDTO;
                    //添加渲染服务
                    DatasetRenderDTO renderDTO = publishVectorService(dataResult, datasetDTO);
                    if (renderDTO!=null){
                        mosaicDatasetDTO.setHasRender(true);
                        mosaicDatasetDTO.setRender(renderDTO);
                    }else{
                        mosaicDatasetDTO.setHasRender(false);
                    }
                }
                // The import counts as successful even if publishing failed; in that case only
                // HasRender is false and the message is set.
                dataResult.setSuccessCount(1L);
                dataResult.setStatus(ExcuteStatus.Successed);
            }
            finally{            
                if(rasterDataset!=null){
                    rasterDataset.closeRaster();
                }
            }       
        }
        catch (Exception e) {
            // Covers naming, creation and add failures, which all count as one error for this
            // file.
            log.error("文件导入失败："+rasterFile, e);
            dataResult.setStatus(ExcuteStatus.Failed);
            dataResult.setErrorCount(1L);
            dataResult.setMessage(e.getMessage());
        }
    }
}
