/*
 * Finds candidate data instances on disk and builds catalog records for them by matching real
 * files and folders against a tree of model objects: files, folders and packages. The scanMain
 * methods list candidate main files or main folders under a root directory. The two construct
 * methods take one prepared instance, fill a DmFileData and return whether the instance satisfied
 * the model. Both construct methods delegate to the recursive scanDataFilesByDataKey, which walks
 * the model's children and matches names with canAdd and checkFolder. It appends FileDataUnit
 * entries to a single list shared by the whole walk and records problems on the ScanInstanceParam.
 * The directory-listing helpers swallow listing failures and return empty or partial results
 * rather than throwing.
 */
package com.garralin.adf.dms.datasource.datum.model.util;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.datum.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.datum.constant.DataFileNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.constant.DataFolderNameRulerEnum;
import com.garralin.adf.dms.datasource.datum.model.CustomNameRuler;
import com.garralin.adf.dms.datasource.datum.model.DataFile;
import com.garralin.adf.dms.datasource.datum.model.DataFolder;
import com.garralin.adf.dms.datasource.datum.model.DataPackage;
import com.garralin.adf.dms.datasource.datum.model.DatumModelDataObject;
import com.garralin.adf.dms.datasource.datum.model.FileDataUnit;
import com.garralin.adf.dms.datasource.datum.model.ScanErrorMessage;
import com.garralin.adf.dms.datasource.datum.model.ScanInstanceParam;
import com.garralin.adf.dms.datasource.datum.model.ScanModelParam;
import com.garralin.adf.dms.datasource.entity.DmFileData;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods, and its one static field is the logger. Scan results travel back to
 * the caller through the list, DmFileData and ScanInstanceParam arguments.
 */
public class DataInstanceUtil {

    private static final Logger log = LoggerFactory.getLogger(DataInstanceUtil.class);

    /**
     *  从根目录（rootPath）开始扫描主数据文件
     * @param modelParam
     * @param folder
     */
    public static String[] scanMainDataFiles(ScanModelParam modelParam, String folder){
        // The key file supplies the extensions and naming rule that a main data file must have.
        // The search covers the root and every subdirectory beneath it.
        DataFile dataFile = modelParam.getKeyFile();
        return getFileInfoByExtensionCollection(folder, dataFile, modelParam);
    }

    /**
     * Package-based main data is not searched: this always returns an empty array, so callers get
     * no candidates from it.
     */
    public static String[] scanMainDataPackages(ScanModelParam modelParam, String folder){
        return new String[0];
    }

    /**
     * 从根目录（rootPath）开始扫描主数据文件夹
     * @param modelParam
     * @param folder
     */
    public static String[] scanMainDataFolders(ScanModelParam modelParam, String folder){
        // Returns every directory at any depth under folder whose name passes the key folder's
        // naming rule; see findDirectory.
        return findDirectory(modelParam, folder);
    }

    /**
     * 获取数据包位置（根据主数据文件或主数据目录）
     * @param path
     * @param isFilePath -------true：主数据文件 | false：主数据目录
     * @param modelParam
     * @return
     */
    public static String getPackageDir(String path, Boolean isFilePath, ScanModelParam modelParam) {
        // Splits the path into segments after turning backslashes into slashes, then keeps only
        // the leading segments. Subtracting the key object's depth moves the result that many
        // levels up. For a file path, the parent directory's segments are used and i starts at
        // their count. For a folder path, i starts one lower, because the folder itself is the
        // last segment.
        String[] folders = null;
        int i = 0;
        if (isFilePath) {
            String parentPath = FileUtil.getDirectoryName(path);
            parentPath = parentPath.replace("\\", "/");
            folders = parentPath.split("/");
            i = folders.length;
        } else {
            path = path.replace("\\", "/");
            folders = path.split("/");
            i = folders.length - 1;
        }
        // Example: the folder path d:/data/p1/key splits into [d:, data, p1, key], so i = 3. With
        // depth 1, i becomes 2 and the inclusive loop joins segments 0 to 2 into d:/data/p1/.
        i -= modelParam.getKeyObj().getDepth();

        // When i ends at zero or below, the path is too shallow for the depth and an empty string
        // is returned. Any non-empty result ends with a slash.
        if (i > 0) {
            String str = "";
            for (int j = 0; j <= i; j++) {
                str += folders[j] + '/';
            }
            return str;
        }
        return "";
    }

    /**
     * 主数据文件模型构建目录
     * @param modelParam
     * @param insParam
     * @param catalogData
     * @return
     */
    public static boolean constructCatalogDataByMainFile(ScanModelParam modelParam, ScanInstanceParam insParam, DmFileData catalogData) {
        // When null is passed, the fresh record is local to this method, and only the returned
        // flag reaches the caller.
        if (catalogData == null) {
            catalogData = new DmFileData();
        }
        catalogData.setDatatype(modelParam.getModel().getName());
        catalogData.setRealPkgName(insParam.getFolderName());
        catalogData.setMainPath(insParam.getPacPath());
        catalogData.setSrcMainPath(insParam.getPacPath());
        // The model's related-to-real-folder flag is stored as 1 or 0.
        catalogData.setContainsRootFolder(modelParam.getModel().getRelated2RealFolder() ? 1L : 0L);

        List<FileDataUnit> files = new ArrayList<>();

        Long size = 0L;
        //扫描主数据文件
        FileDataUnit keyFile = new FileDataUnit();
        // The main file becomes the first unit in the list. Later per-object scans check file
        // locations against the list, so they skip this path instead of adding it a second time.
        keyFile.setCatalogFileType(CatalogFileTypeEnum.SingleFile);

        // Properties declared on the key object are appended to a copy of the unit's own
        // properties rather than replacing them.
        if (modelParam.getKeyObj().getProperties() != null && modelParam.getKeyObj().getProperties().size() > 0) {
            List<String> tempProperties = new ArrayList<>(keyFile.getProperties());
            tempProperties.addAll(modelParam.getKeyObj().getProperties());
            keyFile.setProperties(tempProperties);
        }
        keyFile.setFileLocation(insParam.getKeyPath());
        keyFile.setFileSourceLocation(insParam.getKeyPath());
        // The size comes from File.length, so a key path that no longer exists counts as zero
        // bytes.
        keyFile.setDataAmount(DataInstanceUtil.getFileAmount(insParam.getKeyPath()));
        keyFile.setPackagePath(modelParam.getKeyObj().getPathWithoutModelName());
        keyFile.setMainFile(true);

        files.add(keyFile);

        //开始处理其他文件文件夹
        size += keyFile.getDataAmount();

        // Scans the model's children starting from the package directory. The recursion appends
        // matched files and folders to files and returns false when a required element is missing.
        boolean flg = DataInstanceUtil.scanDataFilesByDataKey(modelParam, insParam, modelParam.getModel(), insParam.getPacPath(),  files, size);
        // size is a boxed Long, so additions made inside the scan only change the callee's copy.
        // The total is therefore recomputed from every unit in the list, the key file included.
        size = sumDataAmount(files);

        catalogData.setDataAmount(size);

        if (catalogData.getFiles() == null) {
            catalogData.setFiles(new ArrayList<>());
        }
        // Files are attached only when the instance passed the scan, or when the model asks to
        // keep invalid instances as well. The data amount above is set in either case.
        if (flg || modelParam.getNeedScanInvalid()) {
            catalogData.addTempCatalogDataFile(files);
        }
        //设置数据名称
        catalogData.setDataName(DataInstanceUtil.getDataName(modelParam.getModel(), modelParam.getModel(), insParam, catalogData));
        return flg;
    }

    /**
     * 主数据文件夹模型构建目录
     * @return
     */
    public static boolean constructCatalogDataByMainFolder(ScanModelParam modelParam, ScanInstanceParam insParam, DmFileData catalogData) {
        if (catalogData == null) {
            catalogData = new DmFileData();
        }
        catalogData.setDatatype(modelParam.getModel().getName());
        catalogData.setRealPkgName(insParam.getFolderName());
        catalogData.setMainPath(insParam.getPacPath());
        catalogData.setSrcMainPath(insParam.getPacPath());
        catalogData.setContainsRootFolder(modelParam.getModel().getRelated2RealFolder() ? 1L : 0L);

        List<FileDataUnit> files = new ArrayList<>();
        Long size = 0L;
        String dataKeyName = "";

        // Unlike the main-file variant, nothing is pre-added here. A key folder enters the list
        // only when the scan finds a DataFolder child flagged as data key whose name matches the
        // key name.
        boolean flg = DataInstanceUtil.scanDataFilesByDataKey(modelParam, insParam, modelParam.getModel(), insParam.getPacPath(), files, size);

        if (catalogData.getFiles() == null) {
            catalogData.setFiles(new ArrayList<>());
        }
        if (flg || modelParam.getNeedScanInvalid()) {
            // Here the data amount is set only when files are attached; otherwise the record keeps
            // whatever amount it had. Units without an amount are skipped by sumDataAmount.
            catalogData.setDataAmount(sumDataAmount(files));
            catalogData.addTempCatalogDataFile(files);
        }

        //设置数据名称
        catalogData.setDataName(DataInstanceUtil.getDataName(modelParam.getModel(), modelParam.getModel(), insParam, catalogData));
        return flg;
    }

    /**
     *  判断是否属于指定类型的文件
     * @param dataFile  模型中对应主数据文件的文件对象
     * @param fileName  需要判断是否属于文件对象中的扩展名及命名规则的文件
     * @param packageDir    数据包路径
     * @param dataKeyName   主数据文件名称
     * @return
     */
    public static boolean canAdd(DataFile dataFile, String fileName, String packageDir, String dataKeyName){
            // Strips the extension from the candidate's name and upper-cases it. It is then
            // compared with a target built from the main file name and/or the object's custom
            // string, so case never matters.
            boolean canAdd = false;
            String realName = FileUtil.getFileNameWithoutExtension(fileName);
            String name = realName.toUpperCase(Locale.ROOT);
            String custom = "";
            // Rules that depend on the main file name leave the result false when that name is
            // empty. The custom-only rules do not look at it.
            switch (dataFile.getFileNameRuler()) {
                case SameWithMainFile:
                    //扫描文件名与主文件名相同，暂不考虑扩展名
                    if (!StringUtil.isEmpty(dataKeyName)){
                        canAdd = name.compareTo(dataKeyName.toUpperCase(Locale.ROOT)) == 0;
                    }
                    break;
                case ContainsMainFile:
                    //文件名包含主文件名
                    if (!StringUtil.isEmpty(dataKeyName)){
                        canAdd = name.contains(dataKeyName.toUpperCase(Locale.ROOT));
                    }
                    break;
                case PrefixMainFile:
                    //主文件名为扫描文件名前缀
                    custom = DataInstanceUtil.getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                    if (!StringUtil.isEmpty(custom)){
                        custom = custom.toUpperCase(Locale.ROOT);
                    }
                    if (!StringUtil.isEmpty(dataKeyName)){
                        canAdd = name.compareTo((custom + dataKeyName).toUpperCase(Locale.ROOT)) == 0;
                    }
                    break;
                case SuffixMainFile:
                    //主文件名为扫描文件名后缀
                    custom = DataInstanceUtil.getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                    if (!StringUtil.isEmpty(custom)){
                        custom = custom.toUpperCase(Locale.ROOT);
                    }
                    if (!StringUtil.isEmpty(dataKeyName)){
                        // Example: key name img01 with custom string _meta gives the target
                        // IMG01_META, so img01_meta.xml and IMG01_Meta.tif both pass.
                        canAdd = name.compareTo((dataKeyName + custom).toUpperCase(Locale.ROOT)) == 0;
                    }
                    break;
                case SameWithCustom:
                    //扫描文件名与自定义相同，暂不考虑扩展名
                    custom = DataInstanceUtil.getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                    if (!StringUtil.isEmpty(custom)){
                        custom = custom.toUpperCase(Locale.ROOT);
                    }
                    canAdd = name.compareTo(custom) == 0;
                    break;
                case ContainsCustom:
                    //包含自定义
                    custom = DataInstanceUtil.getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                    if (!StringUtil.isEmpty(custom)){
                        custom = custom.toUpperCase(Locale.ROOT);
                    }
                    canAdd = name.contains(custom);
                    break;
                // CustomScript matches nothing here. A rule without its own case, such as None,
                // reaches the default and accepts every file.
                case CustomScript:
                    break;
                default:
                    canAdd = true;
                    break;
            }
            return canAdd;
    }

    //逐个目录进行名称匹配
    public static boolean checkFolder(DataFolder dataFolder, String folderName, String packageDir, String dataKeyName) {
        // Uses the last path segment of folderName as is, without stripping anything after a dot,
        // and upper-cases it before comparing.
        boolean valid = false;
        File tempDir = new File(folderName);
        String name = tempDir.getName().toUpperCase(Locale.ROOT);
        String custom = "";
        String mainDataName = "";
        switch (dataFolder.getFolderNameRulerType()) {
            case SameWithMainFile:
                mainDataName = StringUtil.isEmpty(dataKeyName) ? "" : dataKeyName;
                if (!StringUtil.isEmpty(mainDataName)){
                    valid = name.compareTo(mainDataName.toUpperCase(Locale.ROOT)) == 0;
                }
                break;
            case ContainsMainFile:
                mainDataName = StringUtil.isEmpty(dataKeyName) ? "" : dataKeyName;
                if (!StringUtil.isEmpty(mainDataName)){
                    valid = name.contains(mainDataName.toUpperCase(Locale.ROOT));
                }
                break;
            case PrefixMainFile:
                custom = DataInstanceUtil.getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(dataKeyName)){
                    valid = name.compareTo((custom.toUpperCase(Locale.ROOT) + dataKeyName).toUpperCase(Locale.ROOT)) == 0;
                }
                break;
            case SuffixMainFile:
                custom = DataInstanceUtil.getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(dataKeyName)){
                    valid = name.compareTo((dataKeyName + custom.toUpperCase(Locale.ROOT)).toUpperCase(Locale.ROOT)) == 0;
                }
                break;
            // FixedName needs the folder name to equal the custom string, ignoring case. For
            // example, the custom string Meta accepts META and meta but not Meta2, which only
            // ContainsCustom would accept.
            case FixedName:
                custom = DataInstanceUtil.getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                valid = name.compareTo(custom.toUpperCase(Locale.ROOT)) == 0;
                break;
            case ContainsCustom:
                custom = DataInstanceUtil.getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                valid = name.contains(custom.toUpperCase(Locale.ROOT));
                break;
            // CustomScript never matches. A rule without its own case is accepted.
            case CustomScript:
                break;
            default:
                valid = true;
                break;
        }
        return valid;
    }

    /**
     * 获取数据名称
     * @param basePackage
     * @param realPackage
     * @param insParam
     * @param catalogData
     * @return
     */
    public static String getDataName(DataPackage basePackage, DataPackage realPackage, ScanInstanceParam insParam, DmFileData catalogData){
        // Picks the name according to the base package's rule, using the values on insParam.
        // Example: folder P1 and key K give K, P1 or P1_K. When the real package has a parent
        // object, the last two become _P1 and _P1_K.
        switch (basePackage.getDataNameRuler()) {
            case MainDataFile:
                return insParam.getKeyName();
            case DataPackageFolder:
                return (realPackage.getParentObject() == null ? "" : "_") + insParam.getFolderName();
            case DataPackageAndMainDataFile:
                return (realPackage.getParentObject() == null ? "" : "_") + insParam.getFolderName() + "_" + insParam.getKeyName();
            default:
                return insParam.getKeyName();
        }
    }

    /**
     * 扫描数据文件
     * @param modelParam
     * @param insParam
     * @param curDataObj
     * @param curPath       当前路径信息| 数据包以及主数据文件目录
     * @param fileList      文件列表 | 扫描结果记录处
     * @param totalSize     文件总大小
     * @return
     */
    private static boolean scanDataFilesByDataKey(ScanModelParam modelParam, ScanInstanceParam insParam, DatumModelDataObject curDataObj, String curPath, List<FileDataUnit> fileList, Long totalSize) {
        // An empty path means there is nothing to scan, so the instance fails at once without
        // recording an error message.
        if (StringUtil.isEmpty(curPath)) {
            return false;
        }

        // success is the method's result and only ever moves from true to false. flg holds the
        // outcome of the latest folder or package check and is reused across children.
        boolean success = true;
        boolean folderValid = false; //该文件夹是否正确，即是否有主文件夹
        boolean flg = true;
        File curFile = new File(curPath);
        // The name of the current directory is passed on as packageDir to the name-matching
        // helpers.
        String packageName = curFile.getName();
        List<DatumModelDataObject> dataObjects = curDataObj.getChildren();
        List<DataFile> otherFiles = new ArrayList<>();
        DataFolder otherFolder = null;
        //处理每个数据单元
        for (DatumModelDataObject dataObject : dataObjects) {
            if (dataObject.getClass() == DataFile.class) {
                DataFile dataFile = (DataFile) dataObject;
                if (!dataFile.getIsDataKey()) {
                    // Wildcard files are collected now and scanned later. Those with a naming rule
                    // go to the front, so they pick their files before a rule-less wildcard, which
                    // accepts any file it is offered.
                    if (dataFile.getFileExtension().compareTo(".*") == 0) {
                        if (dataFile.getFileNameRuler() == DataFileNameRulerEnum.None) {
                            otherFiles.add(dataFile);
                        } else {
                            otherFiles.add(0, dataFile);
                        }
                    } else {
                        // A zero count means no new file was found for this object, either because
                        // none exists or because every match was already listed. It becomes an
                        // error only when the model enforces necessary files and this object is
                        // necessary. With needScanInvalid the scan continues so that all errors
                        // are collected; otherwise it stops at once.
                        if (scanFiles(packageName, insParam.getKeyName(), totalSize, curPath, dataFile, fileList) == 0) {
                            if (modelParam.getEnableNecessary() && dataFile.getNecessary()) {
                                ScanErrorMessage errorMessage = new ScanErrorMessage();
                                errorMessage.setScanPath(curPath);
                                errorMessage.setDataObj(dataFile);
                                errorMessage.setErrorInfo("未扫描必备文件！");
                                insParam.appendScanErrorInfo(errorMessage);

                                if (modelParam.getNeedScanInvalid()) {
                                    success = false;
                                } else {
                                    return false;
                                }
                            }
                        }
                    }

                } else {
                    //主数据文件
                        if (dataObjects.size() == 1) {
                            if (!insParam.getKeyPath().startsWith(curPath)) {
                                //主数据不在当前目录下，则不合格
                                success = false;
                            }
                        }
                }
            } else if (dataObject.getClass() == DataFolder.class) {
                DataFolder dataFolder = (DataFolder) dataObject;
                String realPath = curPath;
                List<String> directoryList = new ArrayList<>();
                // A key folder is searched by name: an entry is considered only if its name, with
                // any extension removed, equals the key name exactly, case included. Other folders
                // consider every immediate subdirectory.
                if (dataFolder.getIsDataKey()) {
                    FileFilter filter = new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return FileUtil.getFileNameWithoutExtension(pathname.getName()).equals(insParam.getKeyName());
                        }
                    };
                    directoryList = DataInstanceUtil.getWholeDirectories(realPath, filter, true);
                } else {
                    directoryList = DataInstanceUtil.getWholeDirectories(realPath, null, true);
                }

                // folderValid starts true and is cleared only by the flg check below.
                folderValid = true;
                boolean singleFolderScanRlt = false;
                boolean allFolderFolderFalse = true;
                String dataFolderPath = "";
                boolean resultIsEmpty = false;
                // With no candidate directory, an error is recorded, the result counts as empty
                // and the folder then fails the flg check as well. An empty listing therefore
                // records two messages.
                if (directoryList.size() == 0) {
                    //~上面已过滤mainfolder  不存在则为空
                    //按当前目录判断，文件夹不存在，则为空
                    ScanErrorMessage errorMessage = new ScanErrorMessage();
                    errorMessage.setScanPath(curPath);
                    errorMessage.setDataObj(dataFolder);
                    errorMessage.setErrorInfo("扫描文件夹为空！");
                    insParam.appendScanErrorInfo(errorMessage);

                    resultIsEmpty = true;
                    flg = false;
                } else {
                    // Each matching subdirectory is scanned recursively against this folder's
                    // children, and the last one that succeeds becomes dataFolderPath.
                    // Non-matching subdirectories count as passing, so they never fail the folder.
                    for (String di : directoryList) {
                        if (checkFolder(dataFolder, di, packageName, insParam.getKeyName())) {
                            singleFolderScanRlt = scanDataFilesByDataKey(modelParam, insParam, dataFolder, di, fileList, totalSize);
                            if (singleFolderScanRlt) {
                                dataFolderPath = di;
                                allFolderFolderFalse = false;
                            }
                        } else {
                            //TODO：需要关注一下该文件夹是否应该处理
                            singleFolderScanRlt = true;
                        }
                        flg = flg && singleFolderScanRlt;
                    }

                    // After the loop, the accumulated value is replaced. The folder passes if at
                    // least one matching subdirectory succeeded; otherwise it fails and counts as
                    // empty. Example: if one matching subdirectory scans cleanly and another
                    // matching one fails, flg still ends true.
                    if (allFolderFolderFalse) {
                        flg = false;
                        resultIsEmpty = true;
                    }

                    if (!allFolderFolderFalse) {
                        flg = true;
                    }
                }

                //验证文件夹合法性
                if (!flg) {
                    ScanErrorMessage errorMessage = new ScanErrorMessage();
                    errorMessage.setScanPath(curPath);
                    errorMessage.setDataObj(dataFolder);
                    errorMessage.setErrorInfo("所有查询文件夹均不符合查询条件！");
                    insParam.appendScanErrorInfo(errorMessage);

                    folderValid = false;
                }

                // A necessary folder that failed is an error. An optional one fails the instance
                // only when its result was empty and the folder is not allowed to be empty.
                if (!folderValid) {
                    if (dataFolder.getNecessary()) {
                        ScanErrorMessage errorMessage = new ScanErrorMessage();
                        errorMessage.setScanPath(curPath);
                        errorMessage.setDataObj(dataFolder);
                        errorMessage.setErrorInfo("未找到必备文件夹！");
                        insParam.appendScanErrorInfo(errorMessage);

                        if (!modelParam.getNeedScanInvalid()) {
                            return false;
                        }
                        success = false;
                    } else if (resultIsEmpty) {
                        success = success && dataFolder.getCanBeEmpty();
                    }
                }

                //如果当前文件为可选,但不为空,即验证内部文件是否为空
                if (!dataFolder.getNecessary() && !dataFolder.getCanBeEmpty() && !resultIsEmpty && dataFolderPath.length() > 0) {
                    //判断文件夹是否有内容
                    List<String> files = DataInstanceUtil.searchFileData(dataFolderPath, null, false);
                    if (files == null || files.size() == 0) {
                        success = false;
                    }
                }

                // The folder is recorded only while the whole scan at this level is still
                // successful, so an earlier failure among the siblings also drops this entry. The
                // entry is marked as main when it is the key folder.
                if (success && !StringUtil.isEmpty(dataFolderPath)) {
                    FileDataUnit fileDataUnit = new FileDataUnit();
                    fileDataUnit.setCatalogFileType(CatalogFileTypeEnum.SingleFolder);
                    fileDataUnit.setFileLocation(dataFolderPath);
                    fileDataUnit.setFileSourceLocation(dataFolderPath);
                    fileDataUnit.setMainFile(dataFolder.getIsDataKey());
                    fileDataUnit.setPackagePath(dataFolder.getPathWithoutModelName());
                    fileList.add(fileDataUnit);
                }
            } else if (dataObject.getClass() == DataPackage.class) {
                DataPackage dataPackage = (DataPackage) dataObject;
                // Every immediate subdirectory is scanned against the package's children, with no
                // name check. A failure marks this level as failed, but the remaining
                // subdirectories are still scanned.
                List<String> directoryList = DataInstanceUtil.getWholeDirectories(curPath, null, true);
                for (String di : directoryList) {
                    flg = scanDataFilesByDataKey(modelParam, insParam, dataPackage, di, fileList, totalSize);
                    if (!flg) {
                        success = false;
                    }
                }
            }
        }
        //~当前目录文件处理完成

        if (otherFiles.size() > 0) {
            //循环其他文件
            for (DataFile otherFile : otherFiles) {
                // Deferred wildcard files run only now, after typed files and folders have claimed
                // theirs, with the same necessary-file handling as the typed files.
                if ((scanFiles(packageName, insParam.getKeyName(), totalSize, curPath, otherFile, fileList) == 0)) {
                    if (modelParam.getEnableNecessary() && otherFile.getNecessary()) {
                        ScanErrorMessage errorMessage = new ScanErrorMessage();
                        errorMessage.setScanPath(curPath);
                        errorMessage.setDataObj(otherFile);
                        errorMessage.setErrorInfo("未找到必备其他文件！");
                        insParam.appendScanErrorInfo(errorMessage);

                        if (modelParam.getNeedScanInvalid()) {
                            success = false;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }

        //~验证文件夹情况
        if (otherFolder != null) {
            String dataFolderPath = "";
            if (otherFolder.getContainsSubFoldersAndFiles()) {

                List<FileDataUnit> existFiles = new ArrayList<>(fileList);
                if (otherFolder.getCanBeEmpty()) {
                    List<String> directorys = DataInstanceUtil.getWholeDirectories(curPath, null, true);
                    for (String di : directorys) {
                        if (!hasFiles(di)) {
                            FileDataUnit fileDataUnit = new FileDataUnit();
                            fileDataUnit.setCatalogFileType(CatalogFileTypeEnum.SingleFolder);
                            fileDataUnit.setFileLocation(di);
                            fileDataUnit.setFileSourceLocation(di);
                            fileDataUnit.setMainFile(false);
                            fileDataUnit.setPackagePath(otherFolder.getPathWithoutModelName());
                            fileList.add(fileDataUnit);
                        }
                    }
                }

                //获取当前目录下的所有子目录
                List<String> subAnyDirs = DataInstanceUtil.getWholeDirectories(curPath, null, true);
                long subAnyDirCount = fileList.size();
                if (subAnyDirs.size() > 0) {
                    for (String di : subAnyDirs) {
                        if (!containsDir(di, existFiles)) {
                            getAllSubFiles(di, fileList, otherFolder.getPathWithoutModelName());
                        }
                    }

                    if (otherFolder.getNecessary()) {
//                        TODO：逻辑没有走到
                        ScanErrorMessage errorMessage = new ScanErrorMessage();
                        errorMessage.setScanPath(curPath);
                        errorMessage.setDataObj(otherFolder);
                        errorMessage.setErrorInfo("未找到必备文件夹！");
                        insParam.appendScanErrorInfo(errorMessage);
                        if (!modelParam.getNeedScanInvalid()) {
                            return false;
                        }
                        success = false;
                    } else {
                        success = success && otherFolder.getCanBeEmpty();
                    }
                } else {
                    if (otherFolder.getNecessary()) {
                        ScanErrorMessage errorMessage = new ScanErrorMessage();
                        errorMessage.setScanPath(curPath);
                        errorMessage.setDataObj(otherFolder);
                        errorMessage.setErrorInfo("未找到必备文件夹！");
                        insParam.appendScanErrorInfo(errorMessage);
                        if (!modelParam.getNeedScanInvalid()) {
                            return false;
                        }
                        success = false;
                    } else {
                        success = success && otherFolder.getCanBeEmpty();
                    }
                }
            } else {
                //获取当前目录下的所有子目录
                List<String> directoryList = DataInstanceUtil.getWholeDirectories(curPath, null, true);
                if (directoryList.size() > 0) {
                    flg = scanDataFilesByDataKey(modelParam, insParam, otherFolder, directoryList.get(0), fileList, totalSize);
                    if (!flg) {
                        success = false;

                        if (!modelParam.getNeedScanInvalid()) {
                            ScanErrorMessage errorMessage = new ScanErrorMessage();
                            errorMessage.setScanPath(curPath);
                            errorMessage.setDataObj(otherFolder);
                            errorMessage.setErrorInfo("未找到其他文件夹！");
                            insParam.appendScanErrorInfo(errorMessage);
                            return false;
                        }
                    }
                }
            }

            if (success) {
                FileDataUnit fileDataUnit = new FileDataUnit();
                fileDataUnit.setCatalogFileType(CatalogFileTypeEnum.SingleFolder);
                fileDataUnit.setFileLocation(dataFolderPath);
                fileDataUnit.setFileSourceLocation(dataFolderPath);
                fileDataUnit.setMainFile(false);
                fileDataUnit.setPackagePath(otherFolder.getPathWithoutModelName());
                fileList.add(fileDataUnit);
            }
        } else if (curDataObj.getClass() == DataFolder.class && ((DataFolder) curDataObj).getContainsSubFoldersAndFiles()) {
            // The current object is a folder marked as containing subfolders and files. Every
            // immediate subdirectory is recorded as a folder unit, and every file at any depth
            // below curPath that is not yet listed is added as a file unit, whatever the success
            // so far.
            String xPath = curDataObj.getPathWithoutModelName();

            //如果含有子目录
            List<String> subAnyDirs = new ArrayList<>(DataInstanceUtil.getWholeDirectories(curPath, null, (true)));
            for (String dir : subAnyDirs) {
                FileDataUnit fileDataUnit = new FileDataUnit();
                fileDataUnit.setCatalogFileType(CatalogFileTypeEnum.SingleFolder);
                fileDataUnit.setFileLocation(dir);
                fileDataUnit.setFileSourceLocation(dir);
                fileDataUnit.setMainFile(false);
                fileDataUnit.setPackagePath(xPath);
                fileList.add(fileDataUnit);
            }

            getAllSubFiles(curPath, fileList, xPath);
        }

        return success;
    }

    /**
     * 获取全部子文件
     * @param dir           扫描路径
     * @param taskFileList  文件列表 | 扫描结果记录处
     * @param xPath         数据包
     * @return
     */
    private static Long getAllSubFiles(String dir, List<FileDataUnit> taskFileList, String xPath) {
        // Lists files recursively under dir and skips any already in the list, compared by full
        // path ignoring case. The rest are appended with their sizes, and the return value is the
        // number of bytes added by this call only.
        Long totalSize = 0L;
        FileDataUnit taskFile = null;
        List<String> files = DataInstanceUtil.searchFileData(dir, null, false);
        for (String item : files) {
            if (containFileName(item, taskFileList)) {
                continue;
            }
            taskFile = new FileDataUnit();
            taskFile.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
            taskFile.setFileLocation(item);
            taskFile.setFileSourceLocation(item);
            taskFile.setMainFile(false);
            taskFile.setDataAmount(getFileAmount(item));
            taskFile.setPackagePath(xPath);
            taskFileList.add(taskFile);
            totalSize += taskFile.getDataAmount();
        }
        return totalSize;
    }

    /**
     *
     * @param packageDir    数据包路径
     * @param dataKeyName   主数据文件名称
     * @param totalSize     数据总大小
     * @param de            待扫数据路径
     * @param dataFile      当前数据单元
     * @param fileList      文件列表 | 扫描结果记录处
     * @return
     */
    private static int scanFiles(String packageDir, String dataKeyName, Long totalSize, String de, DataFile dataFile, List<FileDataUnit> fileList) {
        // Returns how many new file units were added for dataFile. An exact file name is tried
        // first. When the rule cannot produce one, the top-level files of the directory are
        // filtered by extension and then by canAdd.
        int count = 0;
        FileDataUnit taskFile = null;
        String fileName = "";
        StringBuilder fileNameBuilder = new StringBuilder();
        if (getFileAccurateName(dataFile, packageDir, dataKeyName, de, fileNameBuilder)) {
            // If no extension produced an existing file, the builder is empty and Paths resolves
            // to the directory itself. isFileExist rejects a directory, so the count stays 0.
            // Example: rule SuffixMainFile with key K, custom string _M and extensions .tif then
            // .tfw; if only K_M.tfw exists, that name is chosen.
            fileName = Paths.get(de, fileNameBuilder.toString()).toFile().getPath();
            if (DataInstanceUtil.isFileExist(fileName)) {
                if (!containFileName(fileName, fileList)) {
                    taskFile = new FileDataUnit();
                    taskFile.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
                    taskFile.setProperties(dataFile.getProperties());
                    taskFile.setFileLocation(fileName);
                    taskFile.setFileSourceLocation(fileName);
                    taskFile.setDataAmount(DataInstanceUtil.getFileAmount(fileName));
                    taskFile.setPackagePath(dataFile.getPathWithoutModelName());
                    fileList.add(taskFile);
                    // totalSize is a boxed parameter, so this sum is not seen by the caller;
                    // totals are rebuilt later from the list.
                    totalSize += taskFile.getDataAmount();
                    count = 1;
                }
            }
        } else {

            // Duplicates are checked against a snapshot taken before the loop, so only files
            // claimed by earlier objects are skipped.
            List<FileDataUnit> existFiles = new ArrayList<>(fileList);
            List<String> files = new ArrayList<>();
            // If listing fails, the exception is printed and files stays empty, so the object
            // simply finds nothing.
            try {
                files = DataInstanceUtil.getFilesByExtensions(dataFile.getFileExtensionCollection(), de);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            for (String file : files) {
                if (!containFileName(file, existFiles)) {
                    // A wildcard object skips the extension check. Otherwise the file's extension
                    // must equal one in the collection, ignoring case.
                    if (dataFile.getFileExtension().compareTo(".*") == 0 || isEffectiveExtension(dataFile, FileUtil.getExtension(file))) {
                        boolean canAdd = canAdd(dataFile, file, packageDir, dataKeyName);
                        if (canAdd) {
                            count++;

                            taskFile = new FileDataUnit();
                            taskFile.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
                            taskFile.setProperties(dataFile.getProperties());
                            taskFile.setFileLocation(file);
                            taskFile.setFileSourceLocation(file);
                            taskFile.setDataAmount(getFileAmount(file));
                            taskFile.setPackagePath(dataFile.getPathWithoutModelName());
                            fileList.add(taskFile);
                            totalSize += taskFile.getDataAmount();
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * 按文件扩展名获取文件
     * @param extensions    扩展名信息
     * @param dir           搜索路径
     * @return
     */
    private static List<String> getFilesByExtensions(List<String> extensions, String dir) {
        // Only files directly inside dir are considered, not those in its subdirectories.
        List<String> allFiles = DataInstanceUtil.searchFileData(dir, null, true);
        //扩展名为'.*',则不过滤
        if (extensions.contains(".*")) {
            return allFiles;
        }

        // The results are grouped by the order of the extension list, not by the order of the
        // directory listing.
        List<String> files = new ArrayList<>();
        for (String ext : extensions) {
            // This is a case-insensitive suffix match on the whole path. A file whose path ends
            // with more than one listed extension is added only once.
            files.addAll(allFiles.stream().filter(f -> f.toUpperCase(Locale.ROOT).endsWith(ext.toUpperCase(Locale.ROOT)) && !files.contains(f)).collect(Collectors.toList()));
        }
        return files;
    }

    /**
     * 判断是否为可以计入的扩展名信息
     * @param dataFile
     * @param extension
     * @return
     */
    private static boolean isEffectiveExtension(DataFile dataFile, String extension) {
        // Both sides are upper-cased, so .TIF and .tif match. The candidate must still equal a
        // listed entry exactly.
        List<String> extensionCollection = dataFile.getFileExtensionCollection();
        List<String> upperExtensionCol = extensionCollection.stream().map(f -> f.toUpperCase(Locale.ROOT)).collect(Collectors.toList());
        return upperExtensionCol.contains(extension.toUpperCase(Locale.ROOT));
    }

    /**
     * 判断是否已包含当前文件名
     * @param fileName
     * @param existFiles
     * @return
     */
    private static boolean containFileName(String fileName, List<FileDataUnit> existFiles) {
        // A null or empty list means no file has been claimed yet.
        if (existFiles == null || existFiles.size() == 0) {
            return false;
        }

        // Compares whole locations, ignoring case. Paths written differently, such as a relative
        // and an absolute form of the same file, count as different files.
        if (existFiles.stream().filter(f -> f.getFileLocation().toUpperCase(Locale.ROOT).equals(fileName.toUpperCase(Locale.ROOT))).count() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件夹内是否含有已添加的文件信息
     * @param dir
     * @param fileList
     * @return
     */
    public static boolean containsDir(String dir, List<FileDataUnit> fileList) {
        // A null list means no file has been claimed yet, so nothing is inside dir.
        if (fileList == null) {
            return false;
        }

        // The trailing slash keeps sibling names apart: for dir /d/p/sub, /d/p/sub/x.tif matches
        // but /d/p/sub2/x.tif does not. The test is a substring search, so the directory may
        // appear anywhere in the location.
        if (!dir.endsWith("/")) {
            dir += "/";
        }

        for (FileDataUnit file : fileList) {
            if (file.getFileLocation().contains(dir)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 根据文件命名规则获取文件精确的文件名（文件名+文件后缀）
     * @param dataFile          当前数据单元
     * @param packageDir        数据包路径
     * @param dataKeyName       主数据文件名称
     * @param dirName           当前扫描路径
     * @param fileName          精确的文件名 | 记录处
     * @return
     */
    private static boolean getFileAccurateName(DataFile dataFile, String packageDir, String dataKeyName, String dirName, StringBuilder fileName) {
        // Returning false sends scanFiles to pattern matching. Wildcard objects, and rules other
        // than the four handled here, cannot name a single file.
        if (dataFile.getFileExtension().equals(".*")) {
            return false;
        }
        boolean flg = true;
        // The builder is cleared first, so a reused builder never carries over an old name.
        fileName.delete(0, fileName.length());
        switch (dataFile.getFileNameRuler()) {
            // Returns true even when no extension matched. The builder is then empty, and the
            // caller's existence check fails.
            case SameWithMainFile:
                fileName.append(selectFileExtension(dirName, dataKeyName, dataFile.getFileExtensionCollection()));
                break;
            case PrefixMainFile:
                String custom = DataInstanceUtil.getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, custom + dataKeyName, dataFile.getFileExtensionCollection()));
                break;
            case SuffixMainFile:
                custom = DataInstanceUtil.getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, dataKeyName + custom, dataFile.getFileExtensionCollection()));
                break;
            case SameWithCustom:
                custom = DataInstanceUtil.getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, custom, dataFile.getFileExtensionCollection()));
                break;
            default:
                flg = false;
                break;
        }
        return flg;
    }

    /**
     * 获取带文件后缀的完整文件，多个后缀情况下只返回满足条件的第一个
     * @param dirName           扫描路径
     * @param fileName          文件名
     * @param extensions        后缀
     * @return
     */
    private static String selectFileExtension(String dirName, String fileName, List<String> extensions) {
        // Tries the extensions in list order and returns the first name that exists as a regular
        // file in dirName. If both k.tif and k.TIF are listed and present, the one listed first
        // wins. An empty string means none exists.
        for (String ext : extensions) {
            String fullFileName = fileName + ext;
            String fullName = Paths.get(dirName, fullFileName).toFile().getPath();
            if (DataInstanceUtil.isFileExist(fullName)) {
                return fullFileName;
            }
        }
        return "";
    }

    /**
     * 根据自定义规则获取自定义命名
     * @param ruler
     * @param packageDir
     * @param mainFileName
     * @return
     */
    private static String getCustomNameByNameRule(CustomNameRuler ruler, String packageDir, String mainFileName) {
        // packageDir and mainFileName are not read. Only a ruler of type String yields its custom
        // string; other types give an empty string, and a missing ruler gives null.
        if (ruler == null) {
            return null;
        }
        switch (ruler.getType()) {
            case String:
                return ruler.getCustomString();
            default:
                return "";
        }
    }

    /**
     * 扫描文件
     * @param dirInfo 要搜索的目录
     * @param dataFile 文件数据单元
     * @param modelParam
     * @return 文件路径
     */
    private static String[] getFileInfoByExtensionCollection(String dirInfo, DataFile dataFile, ScanModelParam modelParam) {
        // Runs one recursive search per extension and appends the results, so the returned array
        // is grouped by extension order.
        FileFilter searchPattern = null;
        List<String> mainFiles = new ArrayList<>();
        List<String> fileExtensionCollection = dataFile.getFileExtensionCollection();

        DataFileNameRulerEnum fileNameRuler = dataFile.getFileNameRuler();
        for (String extension : fileExtensionCollection) {
            switch (fileNameRuler) {
                // SameWithCustom compares the base name without its extension to the custom
                // string, case-sensitively. ContainsCustom tests the full file name, extension
                // included, also case-sensitively.
                case SameWithCustom:
                    searchPattern = new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return FileUtil.getFileNameWithoutExtension(pathname.getName()).equals(dataFile.getCustomNameRuler().getCustomString());
                        }
                    };
                    mainFiles.addAll(getFileInfos(searchPattern, extension, dirInfo));
                    break;
                case ContainsCustom:
                    searchPattern = new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().contains(dataFile.getCustomNameRuler().getCustomString());
                        }
                    };
                    mainFiles.addAll(getFileInfos(searchPattern, extension, dirInfo));
                    break;
                case CustomScript:
                    // The RuntimeException aborts the whole search for this key file; no partial
                    // list is returned.
                    throw new RuntimeException("暂不支持脚本");
                default:
                    // Other rules, including those based on the main file name, apply no name
                    // filter, so only the extension decides.
                    mainFiles.addAll(getFileInfos(null, extension, dirInfo));
                    break;
            }
        }
        String[] mainFilesArray = new String[mainFiles.size()];
        mainFiles.toArray(mainFilesArray);
        return mainFilesArray;
    }

    /**
     * 扫描文件夹
     * @param modelParam
     * @param folder 根目录路径
     * @return
     */
    private static String[] findDirectory(ScanModelParam modelParam, String folder) {
        // Builds a name filter from the key folder's rule and returns the matching directories at
        // any depth under folder.
        FileFilter searchPattern = null;
        List<String> folderNames = new ArrayList<>();
        DataFolder keyFolder = modelParam.getKeyFolder();
        log.error("开始扫描文件夹findDirectory：" + folder);
        DataFolderNameRulerEnum dataFolderNameRuler = keyFolder.getFolderNameRulerType();
        switch (dataFolderNameRuler) {
            // FixedName compares the directory name with its extension removed to the custom
            // string, exactly and case-sensitively. ContainsCustom tests the whole directory name.
            case FixedName:
                searchPattern = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return FileUtil.getFileNameWithoutExtension(pathname.getName()).equals(keyFolder.getCustomNameRuler().getCustomString());
                    }
                };
                break;
            case ContainsCustom:
                searchPattern = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().contains(keyFolder.getCustomNameRuler().getCustomString());
                    }
                };
                break;
            case CustomScript:
                //根据脚本过滤
                throw new RuntimeException("暂不支持脚本");
            // A rule without its own case leaves the filter null, so every directory is returned.
            default:
                break;
        }
        folderNames.addAll(getWholeDirectories(folder, searchPattern, false));
        String[] folderNameArray = new String[folderNames.size()];
        folderNames.toArray(folderNameArray);
        return folderNameArray;
    }

    /**
     * 获取指定目录下的所有文件路径
     * @param searchPattern
     * @param extension 扩展名
     * @param dirInfo 目录名称
     * @return
     */
    private static List<String> getFileInfos(FileFilter searchPattern, String extension, String dirInfo) {
        // A wildcard extension returns every file found. Otherwise each file's extension, as
        // FileUtil reports it, must equal the given one, ignoring case.
        if (".*".equals(extension)) {
            return searchFileData(dirInfo, searchPattern, false);
        }
        List<String> allFiles = searchFileData(dirInfo, searchPattern, false);
        return allFiles.stream().filter(f -> FileUtil.getExtension(f).toUpperCase(Locale.ROOT).equals(extension.toUpperCase(Locale.ROOT))).collect(Collectors.toList());
    }

    /**
     * 获取指定目录下的所有文件
     * @param path 目录 directory path
     * @param pattern 文件过滤规则
     * @param topDirectoryOnly 是否只在当前文件目录下进行搜索
     * @return 文件路径 e.g. c:\\1\\2.txt;c:\\1\\3.txt
     */
    private static List<String> searchFileData(String path, FileFilter pattern, Boolean topDirectoryOnly) {
        // The filter applies only to the entries listed at each level. Recursion walks every
        // subdirectory through an unfiltered listing, so the pattern selects files but never
        // prunes directories.
        List<String> filePaths = new ArrayList<>();
        try {
            File parentFolder = new File(path);

            //获取当前目录文件
            File[] subFiles = parentFolder.listFiles(pattern);
            // listFiles gives null when the path is not a directory or cannot be read; the result
            // is then empty.
            if (subFiles == null) {
                return filePaths;
            }

            // A directory's own files come before those of its subdirectories.
            for (File file : subFiles) {
                if (file.isFile()) {
                    filePaths.add(file.getPath());
                }
            }

            if (topDirectoryOnly) {
                return filePaths;
            }

            //获取当前目录子目录
            File[] allFile = parentFolder.listFiles();
            if (allFile != null) {
                for (File file : allFile) {
                    if (file.isDirectory()) {
                        filePaths.addAll(searchFileData(file.getPath(), pattern, topDirectoryOnly));
                    }
                }
            } else {
                return filePaths;
            }
        } catch (Exception ex) {
            // Any exception is printed, and whatever was gathered up to that point is returned.
            System.out.println(ex.getMessage());
        }
        return filePaths;
    }

    /**
     * 获取指定目录下的所有二级目录
     * @param dirPath 目录
     * @param pattern 规则
     * @param topDirectoryOnly 是否只在当前文件夹下搜索二级目录
     * @return
     */
    private static List<String> getWholeDirectories(String dirPath, FileFilter pattern, Boolean topDirectoryOnly) {
        // Walks the tree like searchFileData but collects directories: the filter decides which
        // directories are returned, while descent uses all subdirectories. Example: with no filter
        // and topDirectoryOnly false, a tree d/a, d/a/b, d/c yields d/a, d/c, d/a/b.
        List<String> dirInfos = new ArrayList<>();
        try {
            File parentFolder = new File(dirPath);
            // A missing path is only logged. The listing that follows returns null, so the method
            // returns an empty list.
            if (!parentFolder.exists()){
                log.error(dirPath + "文件夹不存在！");
            }

            //获取当前目录文件
            File[] subFiles = parentFolder.listFiles(pattern);
            if (subFiles == null) {
                return dirInfos;
            }
            for (File file : subFiles) {
                if (file.isDirectory()) {
                    dirInfos.add(file.getPath());
                }
            }

            if (topDirectoryOnly) {
                return dirInfos;
            }

            //获取当前目录子目录
            File[] allFile = parentFolder.listFiles();
            if (allFile != null) {
                for (File file : allFile) {
                    if (file.isDirectory()) {
                        dirInfos.addAll(getWholeDirectories(file.getPath(), pattern, topDirectoryOnly));
                    }
                }
            } else {
                return dirInfos;
            }

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return dirInfos;
    }

    /**
     * 指定目录是否含有数据
     * @param dirPath
     * @return
     */
    private static Boolean hasFiles(String dirPath) {
        // Counts any entry, file or directory, so a folder holding only an empty subfolder is
        // reported as having content. Missing or unreadable paths give false.
        File parentFolder = new File(dirPath);
        File[] subFiles = parentFolder.listFiles();
        return subFiles != null && subFiles.length > 0;
    }

    private static Long sumDataAmount(List<FileDataUnit> files) {
        // The sum is built in a primitive long and skips units whose amount is null; it is boxed
        // on return.
        long total = 0L;
        for (FileDataUnit file : files) {
            Long amount = file.getDataAmount();
            if (amount != null) {
                total += amount;
            }
        }
        return total;
    }

    /**
     * 获取文件大小
     * @param fileName 文件路径
     * @return
     */
    private static Long getFileAmount(String fileName){
        // File.length returns 0 for a missing file, so a missing path adds nothing to the totals.
        File tempFile = new File(fileName);
        return tempFile.length();
    }

    /**
     * 判断文件是否存在
     * @param path
     * @return
     */
    private static Boolean isFileExist(String path){
        // Directories give false. This is why a blank file name that resolves to the directory
        // itself counts as not found.
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

}
