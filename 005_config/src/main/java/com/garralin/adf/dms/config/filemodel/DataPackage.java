/*
 * Represents a data package in a file-model tree and drives scans of a folder against that model.
 * The constructor fills in node type 2 and the default lists and naming rules. Both scan entry
 * points open a FileStorageCache for the folder's storage, hand the work to DatumDataModelUtil and
 * clear the cache in a finally block. Two recursive walks over getChildren() locate the first
 * data-key node and collect DataFile nodes. Both walks set each visited child's parent object as
 * they go.
 */
package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.dto.filepackage.model.ScanResultDTO;
import com.garralin.adf.dms.config.filemodel.constant.DataPackageNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.ModelNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.util.ArchiveEnvironment;
import com.garralin.adf.dms.config.filemodel.util.DatumDataModelUtil;
import com.garralin.adf.dms.config.filemodel.util.FileStorageCache;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;

/**
* @Description 数据包对象
*/
@Data
@EqualsAndHashCode(callSuper = true)
public class DataPackage extends DatumModelDataObject {

    public void setUncompress(boolean uncompress) {
        this.uncompress = uncompress;
    }

    public boolean isUncompress() {
        return uncompress;
    }

    //正则扫描的文件名称
    private List<ScanFileResultParam> scanFileResultParams;

    //未处理文件
    private List<String> files;

    //最大数据编号
    private Integer max = 0;
    //有效的数据数量
    private Long newDataCount = 0L;
    //不认可的数据数量
    private Long inValidCount = 0L;

    //数据对象的命名规则
    private ModelNameRulerEnum dataNameRuler;

    //压缩包文件名称命名规则
    private DataPackageNameRulerEnum packageNameRulerType;
    //实际文件夹对应本包
    private Boolean related2RealFolder;

    //是否把压缩包当成一个包
    private boolean uncompress = true;

    /**
     * A null field yields a fresh empty list, so anything added to the returned list is not stored
     * on the package.
     */
    public List<IFileset> getDataCompactPackageFiles() {
        if(dataCompactPackageFiles==null)
            return new ArrayList<>();
        return dataCompactPackageFiles;
    }

    public void setDataCompactPackageFiles(List<IFileset> dataCompactPackageFiles) {
        this.dataCompactPackageFiles = dataCompactPackageFiles;
    }

    //当前包实扫描的压缩包文件对象
    private List<IFileset> dataCompactPackageFiles;

    //存档管理环境
    private ArchiveEnvironment archiveEnvironment = new ArchiveEnvironment(this);

    //扫描错误信息
    private List<ScanErrorMessage> scanErrorMessages;

    /**
     * Node type 2 is set here; getDataFileByProperty tells DataFile nodes apart by comparing node
     * type values.
     */
    public DataPackage() {
        setNodeType(2);
        this.scanFileResultParams = new ArrayList<>();
        this.files = new ArrayList<>();
        this.dataNameRuler = ModelNameRulerEnum.MainDataFile;
        this.packageNameRulerType = DataPackageNameRulerEnum.None;
        this.related2RealFolder = false;
        this.scanErrorMessages = new ArrayList<>();
    }

    public DatumModelDataObject getDataKeyObject() {
        return this.getDataKeyObjectCall(this);
    }

    /**
     * Wraps the directory path in a storage rooted at the same path and scans the fileset it
     * returns for that path.
     */
    public ScanResultDTO scanFile(String dirPath, Boolean needScanInvalidData){
        IFileStorage fileStorage = new DirectoryFileStorage(dirPath, null,null);

        IFileset file = fileStorage.getFile(dirPath);
        return scanFile(file, needScanInvalidData);
    }

    public ScanResultDTO scanFile(IFileset dirFileset, Boolean needScanInvalidData) {
        try{
            // The cache is opened for this storage before scanning and cleared in finally, so it
            // is released even when the scan throws.
            FileStorageCache.initCache(dirFileset.getFileStorage());
            return DatumDataModelUtil.scanFileData(this, dirFileset, needScanInvalidData);
        } finally {
            FileStorageCache.clearCache(dirFileset.getFileStorage());
        }
    }

    public ScanFileResultParam scanFilesByMainFile(IFileset folder, IFileset keyPath) {
        // This overwrites the package's uncompress flag, and the change stays after the call
        // returns.
        this.uncompress = true;
        ScanModelParam modelParam = new ScanModelParam(this);
        modelParam.setNeedScanInvalid(true);
        ScanFileParam scanFileParam = new ScanFileParam();
        scanFileParam.setFolder(folder);
        scanFileParam.setModelParam(modelParam);
        scanFileParam.setIsPackageType(false);
        scanFileParam.setVirRealPackages(null);

        try{
            FileStorageCache.initCache(folder.getFileStorage());
            return DatumDataModelUtil.scanFilesByMainFile(scanFileParam, keyPath);
        } finally {
            FileStorageCache.clearCache(folder.getFileStorage());
        }
    }

    /**
     * Matches are appended in depth-first order, and an empty list is returned when no DataFile
     * carries the key.
     */
    public List<DataFile> getSpecificDataFile(String propertyKey){
        List<DataFile> files = new ArrayList<>();

        getDataFileByProperty(this, propertyKey, files);

        return files;
    }

    /**
     * Depth-first pre-order search that returns the first node whose data-key flag is set,
     * checking the node itself before its children. It returns null when no node in the subtree is
     * a data key.
     */
    private DatumModelDataObject getDataKeyObjectCall(DatumModelDataObject dataObject) {
        if (dataObject.getIsDataKey()) {
            return dataObject;
        }
        for (DatumModelDataObject obj : dataObject.getChildren()) {
            obj.setParentObject(dataObject);
            DatumModelDataObject dataObj = this.getDataKeyObjectCall(obj);
            if (dataObj != null) {
                return dataObj;
            }
        }
        return null;
    }

    /**
     * A DataFile node counts as a leaf here, so its children are never visited. Any other node
     * type is only descended through and never added itself.
     */
    private void getDataFileByProperty(DatumModelDataObject dataObject,String propertyKey,List<DataFile> files) {
        if(dataObject.getNodeType().equals(FileModelNodeTypeEnum.DataFile.getValue())) {
            DataFile dataFile = (DataFile)dataObject;
            if(dataFile.getProperties().contains(propertyKey)) {
                files.add(dataFile);
            }
        }else {
            for(DatumModelDataObject object:dataObject.getChildren()) {
                object.setParentObject(dataObject);
                this.getDataFileByProperty(object, propertyKey, files);
            }
        }
    }
}
