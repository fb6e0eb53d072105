/*
 * Scans a directory tree for instances of a data model and builds a CmCatalogData record for each
 * one. scanMainDataFiles and scanMainDataFolders find candidate main files or folders.
 * constructCatalogDataByMainFile or constructCatalogDataByMainFolder then walks the model's child
 * tree through the recursive scanDataFilesByDataKey. Each file and folder the model describes is
 * matched against disk by name rules (canAdd, checkFolder, getFileAccurateName) and appended as a
 * CatalogFile to a shared list, and problems are recorded on the ScanInstanceParam. The helpers
 * below build on java.io.File listings, and most of them return an empty list or array when a
 * directory cannot be read.
 */
package com.garralin.adf.dms.datasource.manager.datum;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.datum.model.CatalogFile;
import com.garralin.adf.dms.datasource.dto.datum.model.CustomNameRuler;
import com.garralin.adf.dms.datasource.dto.datum.model.DataFile;
import com.garralin.adf.dms.datasource.dto.datum.model.DataFileNameRulerEnum;
import com.garralin.adf.dms.datasource.dto.datum.model.DataFolder;
import com.garralin.adf.dms.datasource.dto.datum.model.DataFolderNameRulerEnum;
import com.garralin.adf.dms.datasource.dto.datum.model.DataPackage;
import com.garralin.adf.dms.datasource.dto.datum.model.DatumModelDataObject;
import com.garralin.adf.dms.datasource.dto.datum.model.ScanErrorMessage;
import com.garralin.adf.dms.datasource.dto.datum.model.ScanInstanceParam;
import com.garralin.adf.dms.datasource.dto.datum.model.ScanModelParam;
import com.garralin.adf.dms.datasource.entity.CmCatalogData;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Holds only static methods and no state; the only state passed between calls is the CatalogFile
 * list, and the error messages added to ScanInstanceParam.
 */
public class DataInstanceHelper {

    /**
     * Uses the model's key DataFile to search the folder and all its subfolders for candidate main
     * files, filtering by each configured extension in turn.
     */
    public static String[] scanMainDataFiles(ScanModelParam modelParam, String folder) {
        DataFile dataFile = modelParam.getKeyFile();
        return getFileInfoByExtensionCollection(folder, dataFile, modelParam);
    }

    /**
     * Always returns an empty array whatever the arguments, so a caller that scans by main package
     * gets no candidates.
     */
    public static String[] scanMainDataPackages(ScanModelParam modelParam, String folder) {
        return new String[0];
    }

    /**
     * Returns the direct subfolders of folder that pass the key folder's name rule; it does not
     * descend into deeper levels.
     */
    public static String[] scanMainDataFolders(ScanModelParam modelParam, String folder) {
        return findDirectory(modelParam, folder);
    }

    /**
     * Walks up from a main file or main folder by the key object's depth and returns that ancestor
     * path with a trailing backslash. It returns an empty string when the depth reaches the root.
     * Only backslashes are treated as separators. For example, the folder path D:\x\y\pkg splits
     * into 4 parts, so i starts at 3; with depth 1, i becomes 2 and the result is D:\x\y\.
     */
    public static String getPackageDir(String path, Boolean isFilePath, ScanModelParam modelParam) {
//        最下一级文件夹的情况，获取当前文件夹名  /x/xx/xxx/package/keyfile.sd或者/x/xx/xxx/package
        String[] folders = null;
        int i = 0;
        if (isFilePath) {
            folders = FileUtil.getDirectoryName(path).split("\\\\");
            i = folders.length;
        } else {
            folders = path.split("\\\\");
            i = folders.length - 1;
        }

        // A larger depth climbs further up; if i drops to 0 or below, the ancestor would be at or
        // above the first segment, and the method returns "".
        i -= modelParam.getKeyObj().getDepth();
        if (i > 0) {
            String str = "";
            // The bound is inclusive, so folders[i] is part of the result and each segment,
            // including the last, is followed by a backslash.
            for (int j = 0; j <= i; j++) {
                str += folders[j] + '\\';
            }
            return str;
        }
        return "";
    }

    /**
     * Builds the catalog entry for an instance whose main object is a file. It records the key
     * file first, then lets scanDataFilesByDataKey add the other files the model describes. It
     * returns whether that scan succeeded. Files are attached to catalogData only when the scan
     * succeeded or invalid instances are wanted. The data name is set in both cases.
     */
    public static boolean constructCatalogDataByMainFile(ScanModelParam modelParam, ScanInstanceParam insParam, CmCatalogData catalogData) {
        if (catalogData == null) {
            catalogData = new CmCatalogData();
        }

        catalogData.setDatatype(modelParam.getModel().getName());
        catalogData.setRealPkgName(insParam.getFolderName());
        catalogData.setMainPath(insParam.getPacPath());
        catalogData.setSrcMainPath(insParam.getPacPath());
        // The flag is stored as 1 or 0 rather than as a boolean.
        catalogData.setContainsRootFolder(modelParam.getModel().getRelated2RealFolder() ? 1L : 0L);

        List<CatalogFile> files = new ArrayList<>();
        Long size = 0l;

        //主数据文件
        CatalogFile keyFile = new CatalogFile();
        // The key object's properties are appended to whatever properties a new CatalogFile
        // already carries, and the merged copy is set back. This runs only when the key object has
        // at least one property.
        if (modelParam.getKeyObj().getProperties() != null && modelParam.getKeyObj().getProperties().size() > 0) {
            List<String> tempProperties = new ArrayList<>(keyFile.getProperties());
            tempProperties.addAll(modelParam.getKeyObj().getProperties());
            keyFile.setProperties(tempProperties);
        }
        keyFile.setFileLocation(insParam.getKeyPath());
        keyFile.setFileSourceLocation(insParam.getKeyPath());
        // The size comes from File.length, so a key path that does not exist gives 0 rather than
        // an error.
        keyFile.setDataAmount(getFileAmount(insParam.getKeyPath()));
        keyFile.setPackagePath(modelParam.getKeyObj().getPath());
        keyFile.setMainFile(true);
        files.add(keyFile);
        size += keyFile.getDataAmount();

        //其他文件根据规则加入
        boolean flag = scanDataFilesByDataKey(modelParam, insParam, modelParam.getModel(), insParam.getPacPath(), files, size);
        // The total is recomputed from every entry now in the list, which covers the key file plus
        // all files the scan appended; entries with no amount are skipped.
        size = sumDataAmount(files);

        catalogData.setDataAmount(size);
        if (catalogData.getFiles() == null) {
            catalogData.setFiles(new ArrayList<>());
        }
        // With needScanInvalid set, a failed scan still contributes its partial file list, so
        // invalid instances can be reported with what was found.
        if (flag || modelParam.getNeedScanInvalid()) {
            catalogData.getFiles().addAll(files);
        }

        //按命名规则生成数据名称
        catalogData.setDataName(getDataName(modelParam.getModel(), modelParam.getModel(), insParam, catalogData));

        return flag;
    }

    /**
     * Same flow as the main-file variant, but no key file entry is added up front: every file,
     * including the main folder's contents, comes from the recursive scan of the package path.
     * Data amount is set only when the files are attached; otherwise it keeps whatever catalogData
     * already held.
     */
    public static boolean constructCatalogDataByMainFolder(ScanModelParam modelParam, ScanInstanceParam insParam, CmCatalogData catalogData) {
        if (catalogData == null) {
            catalogData = new CmCatalogData();
        }

        catalogData.setDatatype(modelParam.getModel().getName());
        catalogData.setRealPkgName(insParam.getFolderName());
        catalogData.setMainPath(insParam.getPacPath());
        catalogData.setSrcMainPath(insParam.getPacPath());
        catalogData.setContainsRootFolder(modelParam.getModel().getRelated2RealFolder() ? 1L : 0L);

        List<CatalogFile> files = new ArrayList<>();
        Long size = 0l;
        String dataKeyName = "";
        // The model itself is the starting node, and the package path is the starting directory of
        // the recursion.
        boolean flg = scanDataFilesByDataKey(modelParam, insParam, modelParam.getModel(), insParam.getPacPath(), files, size);

        if (catalogData.getFiles() == null) {
            catalogData.setFiles(new ArrayList<>());
        }
        if (flg || modelParam.getNeedScanInvalid()) {
            catalogData.setDataAmount(sumDataAmount(files));
            catalogData.getFiles().addAll(files);
        }

        //按命名规则生成数据名称
        catalogData.setDataName(getDataName(modelParam.getModel(), modelParam.getModel(), insParam, catalogData));
        return flg;
    }

    /**
     * Decides whether a file name satisfies a DataFile's name rule. The extension is removed and
     * the comparison is case-insensitive, using the ROOT locale so that upper-casing does not
     * depend on the machine's language settings. The rules that rely on the main file return false
     * when dataKeyName is empty. CustomScript always returns false, and None or any unlisted rule
     * returns true.
     */
    public static boolean canAdd(DataFile dataFile, String fileName, String packageDir, String dataKeyName) {
        boolean canAdd = false;
        String realName = FileUtil.getFileNameWithoutExtension(fileName);
        String name = realName.toUpperCase(Locale.ROOT);
        String custom = "";
        switch (dataFile.getFileNameRuler()) {
            case SameWithMainFile: {
                if (!StringUtil.isEmpty(dataKeyName))
                    canAdd = name.compareTo(dataKeyName.toUpperCase(Locale.ROOT)) == 0;
            }
            break;
            case ContainsMainFile: {
                if (!StringUtil.isEmpty(dataKeyName))
                    canAdd = name.contains(dataKeyName.toUpperCase(Locale.ROOT));
            }
            break;
            // For example, with a custom string "dem_" and key "n01", only a file whose base name
            // is DEM_N01, in any case, matches.
            case PrefixMainFile: {
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom))
                    custom = custom.toUpperCase(Locale.ROOT);
                if (!StringUtil.isEmpty(dataKeyName))
                    canAdd = name.compareTo((custom + dataKeyName).toUpperCase(Locale.ROOT)) == 0;
            }
            break;
            case SuffixMainFile: {
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom))
                    custom = custom.toUpperCase(Locale.ROOT);
                if (!StringUtil.isEmpty(dataKeyName))
                    canAdd = name.compareTo((dataKeyName + custom).toUpperCase(Locale.ROOT)) == 0;
            }
            break;
            // These two custom rules ignore dataKeyName entirely and compare only against the
            // rule's custom string.
            case SameWithCustom: {
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom))
                    custom = custom.toUpperCase(Locale.ROOT);
                canAdd = name.compareTo(custom) == 0;
            }
            break;
            case ContainsCustom: {
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom))
                    custom = custom.toUpperCase(Locale.ROOT);
                // The custom text is upper-cased above when it is non-empty, so the containment
                // test is also case-insensitive.
                canAdd = name.contains(custom);
            }
            break;
            case CustomScript:
                break;
            default:
                //None情况
                canAdd = true;
                break;
        }
        return canAdd;
    }

    /**
     * The folder counterpart of canAdd. It checks the last path segment of folderName against the
     * folder's name rule, case-insensitively. Unlike canAdd, nothing is stripped from the name,
     * and the fixed-name rule is called FixedName. CustomScript yields false, and None or any
     * unlisted rule yields true.
     */
    public static boolean checkFolder(DataFolder dataFolder, String folderName, String packageDir, String dataKeyName) {
        boolean valid = false;
        File tempDir = new File(folderName);
        // File.getName takes only the final segment, so a full path such as D:\a\b\Sub is compared
        // as SUB.
        String name = tempDir.getName().toUpperCase(Locale.ROOT);
        String custom = "";
        String mainDataName = "";
        switch (dataFolder.getFolderNameRulerType()) {
            case SameWithMainFile: {
                mainDataName = StringUtil.isEmpty(dataKeyName) ? "" : dataKeyName;
                if (!StringUtil.isEmpty(mainDataName))
                    valid = name.compareTo(mainDataName.toUpperCase(Locale.ROOT)) == 0;
            }
            break;
            case ContainsMainFile: {
                mainDataName = StringUtil.isEmpty(dataKeyName) ? "" : dataKeyName;
                if (!StringUtil.isEmpty(mainDataName))
                    valid = name.contains(mainDataName.toUpperCase(Locale.ROOT));
            }
            break;
            case PrefixMainFile: {
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(dataKeyName))
                    valid = name.compareTo((custom.toUpperCase(Locale.ROOT) + dataKeyName).toUpperCase(Locale.ROOT)) == 0;
            }
            break;
            case SuffixMainFile: {
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(dataKeyName))
                    valid = name.compareTo((dataKeyName + custom.toUpperCase(Locale.ROOT)).toUpperCase(Locale.ROOT)) == 0;
            }
            break;
            // FixedName needs an exact match with the custom string and does not use the main data
            // name at all.
            case FixedName: {
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                valid = name.compareTo(custom.toUpperCase(Locale.ROOT)) == 0;
            }
            break;
            case ContainsCustom: {
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir, dataKeyName);
                valid = name.contains(custom.toUpperCase(Locale.ROOT));
            }
            break;
            case CustomScript:
                break;
            default:
                //None情况
                valid = true;
                break;
        }
        return valid;
    }

    /**
     * 根据数据包的数据命名规则获取数据名称
     */
    public static String getDataName(DataPackage basePackage, DataPackage realPackage, ScanInstanceParam insParam, CmCatalogData catalogData) {
        // The naming rule is read from basePackage, while realPackage only decides whether an
        // underscore is prepended. For example, with folder P1, key K and a realPackage that has a
        // parent, DataPackageAndMainDataFile gives _P1_K, or P1_K when there is no parent. Any
        // unlisted rule falls back to the key name.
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
     * Recursively matches the children of curDataObj against the directory curPath and appends
     * every match to fileList. DataFile children are resolved first, except wildcard ones, which
     * are deferred. DataFolder and DataPackage children recurse into subdirectories. Missing
     * required items add error messages to insParam; with needScanInvalid off, the first such
     * failure returns false at once, otherwise scanning goes on and false is returned at the end.
     */
    private static boolean scanDataFilesByDataKey(ScanModelParam modelParam, ScanInstanceParam insParam, DatumModelDataObject curDataObj, String curPath, List<CatalogFile> fileList, Long totalSize) {
        // An empty path means there is no directory to check, so the node fails without recording
        // an error.
        if (StringUtil.isEmpty(curPath)) {
            return false;
        }
        //先搜索匹配规则的文件
        boolean success = true;
        boolean folderValid = false;//当存在Folder节点时，用于判断本级文件夹内子文件夹中是否存在文件
        boolean flg = true;
        File curFile = new File(curPath);
        String packageName = curFile.getName();
        List<DatumModelDataObject> dataObjects = curDataObj.getChildren();
        List<DataFile> otherFiles = new ArrayList<>();
        DataFolder otherFolder = null;
        // Children are handled in list order, so an earlier child's matches are already in
        // fileList when a later child runs its duplicate checks.
        for (DatumModelDataObject dataObject : dataObjects) {
            if (dataObject.getClass() == DataFile.class) {
                DataFile dataFile = (DataFile) dataObject;
                //最后匹配主数据文件，
                if (!dataFile.getIsDataKey()) {
                    // Files with the .* extension are held back until every other child has been
                    // scanned, so they only pick up files no more specific rule has claimed.
                    if (dataFile.getFileExtension().compareTo(".*") == 0) {
                        if (dataFile.getFileNameRuler() == DataFileNameRulerEnum.None) {
                            otherFiles.add(dataFile);
                        } else {
                            // Wildcard files with a name rule go to the front and those with rule
                            // None to the back, so named matches are taken before the catch-all
                            // None entries claim the leftovers.
                            otherFiles.add(0, dataFile);
                        }
                    } else {
                        // A miss counts as an error only when both the scan-level enableNecessary
                        // switch and the file's own necessary flag are set; otherwise zero matches
                        // are accepted silently.
                        if (scanFiles(packageName, insParam.getKeyName(), totalSize, curPath, dataFile, fileList) == 0
                                && modelParam.getEnableNecessary() && dataFile.getNecessary()) {
                            //1.未找到文件
                            //2.选则了必备
                            //3.模板文件必备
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
                } else {
                    // A key file that is the node's only child makes the node fail when the
                    // instance's key path lies outside curPath, so a package holding just a main
                    // file must contain that file.
                    if (dataObjects.size() == 1 && !insParam.getKeyPath().startsWith(curPath)) {
                        success = false;
                    }
                }
            } else if (dataObject.getClass() == DataFolder.class) {
                //目录
                DataFolder dataFolder = (DataFolder) dataObject;
                String realPath = curPath;

                List<String> directoryList = new ArrayList<>();
                // For a key folder, only subdirectories whose name without extension equals the
                // instance key name are considered.
                if (dataFolder.getIsDataKey()) {
                    FileFilter filter = new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return FileUtil.getFileNameWithoutExtension(pathname.getName()).equals(insParam.getKeyName());
                        }
                    };
                    directoryList = getWholeDirectories(realPath, filter);
                } else {
                    directoryList = getWholeDirectories(realPath, null);
                }
                // Starts as true and is cleared below when no subdirectory validated, which
                // triggers the necessary and can-be-empty handling.
                folderValid = true;
                boolean singleFolderScanRlt = false;
                boolean allFolderFolderFalse = true;
                String dataFolderPath = "";
                boolean resultIsEmpty = false;
                // No subdirectory at all is treated as an empty result, which matters later for
                // folders that may be empty.
                if (directoryList.size() == 0) {
                    ScanErrorMessage errorMessage = new ScanErrorMessage();
                    errorMessage.setScanPath(curPath);
                    errorMessage.setDataObj(dataFolder);
                    errorMessage.setErrorInfo("扫描文件夹为空！");
                    insParam.appendScanErrorInfo(errorMessage);
                    resultIsEmpty = true;
                    flg = false;
                } else {
                    // Each subdirectory that passes the name rule is scanned recursively against
                    // this folder node, and fileList accumulates across all of them.
                    // dataFolderPath keeps the last one that succeeded.
                    for (String di : directoryList) {
                        if (checkFolder(dataFolder, di, packageName, insParam.getKeyName())) {
                            singleFolderScanRlt = scanDataFilesByDataKey(modelParam, insParam, dataFolder, di, fileList, totalSize);
                            if (singleFolderScanRlt) {
                                dataFolderPath = di;
                                //查到有效目录
                                allFolderFolderFalse = false;
                            }
                        } else {
                            // A subdirectory that fails the name rule is skipped and is not
                            // counted as a failure.
                            singleFolderScanRlt = true;
                        }
                        flg = (flg && singleFolderScanRlt);
                    }
                    // After the loop, flg depends only on whether any matching subdirectory
                    // scanned successfully. One success makes it true even if others failed; none
                    // makes it false and marks the result empty.
                    if (allFolderFolderFalse) {
                        flg = false;
                        resultIsEmpty = true;
                    }
                    if (!allFolderFolderFalse) {
                        flg = true;
                    }
                }


                if (!flg) {
                    ScanErrorMessage errorMessage = new ScanErrorMessage();
                    errorMessage.setScanPath(curPath);
                    errorMessage.setDataObj(dataFolder);
                    errorMessage.setErrorInfo("所有查询文件夹均不符合查询条件！");
                    insParam.appendScanErrorInfo(errorMessage);
                    folderValid = false;
                }
                // A missing required folder is always reported. A missing optional one fails the
                // node only when nothing was found and the folder may not be empty.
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
                // An optional folder that must not be empty must contain at least one file
                // somewhere below the folder it matched; otherwise the node fails even though the
                // folder exists.
                if (!dataFolder.getNecessary() && !dataFolder.getCanBeEmpty() && !resultIsEmpty && dataFolderPath.length() > 0) {
                    List<String> files = searchFileData(dataFolderPath, null, false);
                    if (files == null || files.size() == 0) {
                        success = false;
                    }
                }
                // The matched folder itself is recorded as a SingleFolder entry, but only when the
                // node is still successful at this point.
                if (success && !StringUtil.isEmpty(dataFolderPath)) {
                    CatalogFile catalogFile = new CatalogFile();
                    catalogFile.setCatalogFileType("SingleFolder");
                    catalogFile.setFileLocation(dataFolderPath);
                    catalogFile.setFileSourceLocation(dataFolderPath);
                    catalogFile.setMainFile(dataFolder.getIsDataKey());
                    catalogFile.setPackagePath(dataFolder.getPath());
                    fileList.add(catalogFile);
                }
            } else if (dataObject.getClass() == DataPackage.class) {
                //继续递归子
                DataPackage dataPackage = (DataPackage) dataObject;
                // Each direct subfolder is scanned against the nested package; a failed one fails
                // this scan too.
                List<String> directoryList = getWholeDirectories(curPath, null);
                for (String di : directoryList) {
                    flg = scanDataFilesByDataKey(modelParam, insParam, dataPackage, di, fileList, totalSize);
                    if (!flg) {
                        success = false;
                    }
                }
            }

        }
        // Deferred wildcard files are scanned here in the order set above, so the duplicate check
        // in scanFiles gives files to the earlier rules.
        if (otherFiles.size() > 0) {
            for (DataFile otherFile : otherFiles) {
                if (scanFiles(packageName, insParam.getKeyName(), totalSize, curPath, otherFile, fileList) == 0
                        && modelParam.getEnableNecessary() && otherFile.getNecessary()) {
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
        if (otherFolder != null) {
            String dataFolderPath = "";
            //对于指定了通配符的那种  任意文件夹  弱节点
            if (otherFolder.getContainsSubFoldersAndFiles()) {
                //先获得现有文件，后面当前文件夹不存在其他文件夹时要复制一份，加上
                List<CatalogFile> existFiles = new ArrayList<>(fileList);

                //得到直接子目录作为SingleFolder数据
                if (otherFolder.getCanBeEmpty()) {
                    List<String> directorys = getWholeDirectories(curPath, null);
                    for (String di : directorys) {
                        if (!hasFiles(di)) {
                            CatalogFile catalogFile = new CatalogFile();
                            catalogFile.setCatalogFileType("SingleFolder");
                            catalogFile.setFileLocation(di);
                            catalogFile.setFileSourceLocation(di);
                            catalogFile.setMainFile(false);
                            catalogFile.setPackagePath(otherFolder.getPath());
                            fileList.add(catalogFile);
                        }
                    }
                }
                List<String> subAnyDirs = getWholeDirectories(curPath, null);
                if (subAnyDirs.size() > 0) {
                    for (String di : subAnyDirs) {
                        if (!containsDir(di, existFiles)) {
                            getAllSubFiles(di, fileList, otherFolder.getPath());
                        }
                    }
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
                List<String> directoryList = getWholeDirectories(curPath, null);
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
                CatalogFile catalogFile = new CatalogFile();
                catalogFile.setCatalogFileType("SingleFolder");
                catalogFile.setFileLocation(dataFolderPath);
                catalogFile.setFileSourceLocation(dataFolderPath);
                catalogFile.setMainFile(false);
                catalogFile.setPackagePath(otherFolder.getPath());
                fileList.add(catalogFile);
            }
        } else if (curDataObj.getClass() == DataFolder.class && ((DataFolder) curDataObj).getContainsSubFoldersAndFiles()) {
            //表示当前文件夹只有一个，后面是弱节点的情况 这时，这个弱节点的文件全部为数据
            String xPath = curDataObj.getPath();
            // When the current node is a folder marked as containing any subfolders and files,
            // every direct subdirectory is recorded as a SingleFolder entry. Every file below
            // curPath is then added under the node's path. This branch does not change success.
            List<String> subAnyDirs = new ArrayList<>(getWholeDirectories(curPath, null));
            for (String dir : subAnyDirs) {
                CatalogFile catalogFile = new CatalogFile();
                catalogFile.setCatalogFileType("SingleFolder");
                catalogFile.setFileLocation(dir);
                catalogFile.setFileSourceLocation(dir);
                catalogFile.setMainFile(false);
                catalogFile.setPackagePath(xPath);
                fileList.add(catalogFile);
            }
            // Files already present in fileList are skipped inside getAllSubFiles, so files
            // claimed by specific rules keep their own package path.
            getAllSubFiles(curPath, fileList, xPath);
        }
        return success;
    }

    /**
     * 将目录下所有文件加入列表，返回文件总大小
     *
     * @param xPath 文件所属的模板节点路径
     */
    private static Long getAllSubFiles(String dir, List<CatalogFile> taskFileList, String xPath) {
        Long totalSize = 0l;
        CatalogFile taskFile = null;

        // The search is recursive through all subfolders, and no filter is applied.
        List<String> files = searchFileData(dir, null, false);
        for (String item : files) {
            // Matching is case-insensitive on the full location, so a file already listed under
            // another rule keeps its first entry.
            if (containFileName(item, taskFileList)) {
                continue;
            }
            taskFile = new CatalogFile();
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
     * 返回找到的文件数
     */
    private static int scanFiles(String packageDir, String dataKeyName,
                                 Long totalSize, String de, DataFile dataFile, List<CatalogFile> fileList) {
        int count = 0;
        CatalogFile taskFile = null;
        String fileName = "";
        StringBuilder fileNameBuilder = new StringBuilder();
        // The exact-name rules build one expected file name and test only that. The other rules
        // list the directory's top-level files and filter them by extension and by canAdd. Each
        // call returns 1 at most on the exact path, but may return any count on the listing path.
        if (getFileAccurateName(dataFile, packageDir, dataKeyName, de, fileNameBuilder)) {
            //构造了文件 直接合成文件全称 验证是否存在文件
            fileName = Paths.get(de, fileNameBuilder.toString()).toFile().getPath();
            if (isFileExist(fileName)
                    && !containFileName(fileName, fileList)) {
                taskFile = new CatalogFile();
                // The DataFile's property list is handed to the entry as is.
                taskFile.setProperties(dataFile.getProperties());
                taskFile.setFileLocation(fileName);
                taskFile.setFileSourceLocation(fileName);
                taskFile.setDataAmount(getFileAmount(fileName));
                taskFile.setPackagePath(dataFile.getPath());
                fileList.add(taskFile);
                totalSize += taskFile.getDataAmount();
                count = 1;
            }
        } else {
            //通过扩展名和父文件夹  获取到子文件
            List<String> files = new ArrayList<>();
            try {
                // A failure while listing is printed and leaves files empty, so the rule simply
                // finds nothing.
                files = getFilesByExtensions(dataFile.getFileExtensionCollection(), de);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
            for (String file : files) {
                if (containFileName(file, fileList))
                    continue;
                // For .* every listed file goes straight to the name rule. Otherwise the file's
                // extension from FileUtil.getExtension must match a configured entry, ignoring
                // case.
                if (dataFile.getFileExtension().compareTo(".*") == 0//.*的情况下扩展名不做判断，不匹配文件名规则的文件也不会再被记录
                        || isEffectiveExtension(dataFile, FileUtil.getExtension(file))) {
                    boolean canAdd = canAdd(dataFile, file, packageDir, dataKeyName);
                    if (canAdd) {
                        count++;
                        taskFile = new CatalogFile();
                        taskFile.setProperties(dataFile.getProperties());
                        taskFile.setFileLocation(file);
                        taskFile.setFileSourceLocation(file);
                        taskFile.setDataAmount(getFileAmount(file));
                        taskFile.setPackagePath(dataFile.getPath());
                        fileList.add(taskFile);
                        totalSize += taskFile.getDataAmount();
                    }
                }
            }
        }
        return count;
    }

    /**
     * 根据扩展名获取子文件
     */
    private static List<String> getFilesByExtensions(List<String> extensions, String dir) {
        // Only the top level of dir is listed here; subfolders are not searched.
        List<String> allFiles = searchFileData(dir, null, true);
        if (extensions.contains(".*")) {
            return allFiles;
        } else {
            List<String> files = new ArrayList<>();
            // Files are collected once per extension, so a file that ends with two configured
            // entries is returned twice; the caller's duplicate check keeps it from being added
            // twice.
            for (String ext : extensions) {
                files.addAll(allFiles.stream().filter(f -> f.toUpperCase(Locale.ROOT)
                        .endsWith(ext.toUpperCase(Locale.ROOT))).collect(Collectors.toList()));
            }
            return files;
        }
    }

    /**
     * The configured extensions and the given one are compared after upper-casing with ROOT, so
     * the collection must hold extensions in the same form FileUtil.getExtension returns.
     */
    private static boolean isEffectiveExtension(DataFile dataFile, String extension) {
        List<String> extensionCollection = dataFile.getFileExtensionCollection();
        List<String> upperExtensionCol = extensionCollection.stream().map(f -> f.toUpperCase(Locale.ROOT)).collect(Collectors.toList());
        return upperExtensionCol.contains(extension.toUpperCase(Locale.ROOT));
    }

    /**
     * fileLocation在fileList中是否存在
     */
    private static boolean containFileName(String fileName, List<CatalogFile> existFiles) {
        // A null or empty list has nothing to match, so false is returned without iterating.
        if (existFiles == null || existFiles.size() == 0) {
            return false;
        }
        if (existFiles.stream().filter(f -> f.getFileLocation().toUpperCase(Locale.ROOT).equals(fileName.toUpperCase(Locale.ROOT))).count() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether any listed file location contains dir as a substring. Unlike
     * containFileName, this test is case-sensitive.
     */
    public static boolean containsDir(String dir, List<CatalogFile> fileList) {
        if (fileList == null) {
            return false;
        }
        // Adding the separator keeps C:\a\b from matching a file under C:\a\bc, because the test
        // becomes a match on C:\a\b\.
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        for (CatalogFile file : fileList) {
            if (file.getFileLocation().contains(dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据DataFile的文件名规则获取精确文件名，主文件名规则时需要从命名规则中获取主文件名并在指定目录下寻找文件名为主文件名*后缀文件名的当前文件名
     *
     * @param fileName 输出的文件名（含扩展名）
     * @return 是否按规则构造了精确文件名
     */
    private static boolean getFileAccurateName(DataFile dataFile, String packageDir, String dataKeyName, String dirName, StringBuilder fileName) {
        // Wildcard files cannot have a single exact name, so they always go through the listing
        // path in scanFiles.
        if (dataFile.getFileExtension().equals(".*")) {
            return false;
        }
        boolean flg = true;
        // The builder is cleared before use so that it only ever holds this call's result.
        fileName.delete(0, fileName.length());
        switch (dataFile.getFileNameRuler()) {
            case SameWithMainFile: {
                // Appends the key name plus the first extension that exists in dirName, or nothing
                // when none exists; the method still returns true in that case.
                fileName.append(selectFileExtension(dirName, dataKeyName, dataFile.getFileExtensionCollection()));
            }
            break;
            case PrefixMainFile: {
                String custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, custom + dataKeyName, dataFile.getFileExtensionCollection()));
            }
            break;
            case SuffixMainFile: {
                String custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, dataKeyName + custom, dataFile.getFileExtensionCollection()));
            }
            break;
            case SameWithCustom: {
                String custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, custom, dataFile.getFileExtensionCollection()));
            }
            break;
            default:
                //ContainsMainFile/ContainsCustom/None/CustomScript情况
                flg = false;
                break;
        }
        return flg;
    }

    /**
     * 根据扩展名集合获取路径下存在的文件名（含扩展名）
     */
    private static String selectFileExtension(String dirName, String fileName, List<String> extensions) {
        // Extensions are tried in collection order, and the first file that exists wins. For
        // example, with [".tif", ".img"] and both K.tif and K.img present, K.tif is chosen.
        for (String ext : extensions) {
            String fullFileName = fileName + ext;
            String fullName = Paths.get(dirName, fullFileName).toFile().getPath();
            if (isFileExist(fullName)) {
                return fullFileName;
            }
        }
        return "";
    }


    /**
     * Returns null for a missing ruler and "" for any type other than String. The package
     * directory and main file name are not used.
     */
    private static String getCustomNameByNameRule(CustomNameRuler ruler, String packageDir, String mainFileName) {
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
     * 递归寻找get主文件
     * 此处需要通过扩展名 需要全路径
     */
    private static String[] getFileInfoByExtensionCollection(String dirInfo, DataFile dataFile, ScanModelParam modelParam) {
        FileFilter searchPattern = null;
        List<String> mainFiles = new ArrayList<>();
        List<String> fileExtensionCollection = dataFile.getFileExtensionCollection();
        DataFileNameRulerEnum fileNameRuler = dataFile.getFileNameRuler();
        // Every extension triggers its own full recursive search, so the tree is walked once per
        // configured extension.
        for (String extension : fileExtensionCollection) {

            switch (fileNameRuler) {
                case SameWithCustom:
                    // The filter passes to listFiles during the recursive search, so
                    // subdirectories must also satisfy it to be entered; files in a subfolder
                    // whose name does not match are never reached.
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
                    // Script-based naming aborts the whole scan with an unchecked exception rather
                    // than returning no candidates.
                    throw new RuntimeException("暂不支持脚本");
                default:
                    //None,SameWithMainFile,ContainsMainFile,PrefixMainFile,SuffixMainFile
                    mainFiles.addAll(getFileInfos(null, extension, dirInfo));
                    break;
            }

        }
        String[] mainFilesArray = new String[mainFiles.size()];
        mainFiles.toArray(mainFilesArray);
        return mainFilesArray;
    }

    /**
     * 根据主数据文件夹的命名规则查找下级文件夹
     */
    private static String[] findDirectory(ScanModelParam modelParam, String folder) {
        // Only FixedName and ContainsCustom narrow the search. CustomScript throws, and every
        // other rule leaves the pattern null so that all direct subdirectories are returned.
        FileFilter searchPattern = null;
        List<String> folderNames = new ArrayList<>();
        DataFolder keyFolder = modelParam.getKeyFolder();
        DataFolderNameRulerEnum dataFolderNameRuler = keyFolder.getFolderNameRulerType();
        switch (dataFolderNameRuler) {
            case FixedName:
                searchPattern = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // The folder name is compared after FileUtil.getFileNameWithoutExtension,
                        // so any dotted suffix is handled the same way as for files.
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
                throw new RuntimeException("暂不支持脚本");
            default:
                break;
        }
        folderNames.addAll(getWholeDirectories(folder, searchPattern));
        String[] folderNameArray = new String[folderNames.size()];
        folderNames.toArray(folderNameArray);
        return folderNameArray;
    }

    /**
     * 获取符合模式的文件 包含所有其下文件夹
     */
    private static List<String> getFileInfos(FileFilter searchPattern, String extension, String dirInfo) {
        // A wildcard returns every file the pattern lets through; otherwise the extension
        // comparison ignores case.
        if (".*".equals(extension)) { //所有文件
            return searchFileData(dirInfo, searchPattern, false);
        } else { //根据扩展名过滤
            List<String> allFiles = searchFileData(dirInfo, searchPattern, false);
            return allFiles.stream().filter(f -> FileUtil.getExtension(f).toUpperCase(Locale.ROOT).equals(extension.toUpperCase(Locale.ROOT))).collect(Collectors.toList());
        }
    }

    /**
     * 查询文件/包含子文件夹
     *
     * @param topDirectoryOnly 只在当前目录下查询
     */
    private static List<String> searchFileData(String path, FileFilter pattern, Boolean topDirectoryOnly) {
        // Lists files under path, either only at the top level or recursively. The optional
        // pattern applies at every level, to folders as well as files.
        List<String> filePaths = new ArrayList<>();
        try {
            File parentFolder = new File(path);
            // listFiles returns null when the path is not a directory or cannot be read, and that
            // case yields an empty list.
            File[] subFiles = parentFolder.listFiles(pattern);
            if (subFiles == null)
                return filePaths;
            // The top-level mode ignores subdirectories entirely.
            if (topDirectoryOnly) {
                for (File file : subFiles) {
                    if (file.isFile()) {
                        filePaths.add(file.getPath());
                    }
                }
            } else {
                for (File file : subFiles) {
                    if (file.isFile()) {
                        filePaths.add(file.getPath());
                    } else {
                        // Each recursive call receives the same filter, so it prunes subfolders as
                        // well as files.
                        filePaths.addAll(searchFileData(file.getPath(), pattern, false));
                    }
                }
            }
            return filePaths;
        } catch (Exception ex) {
            // If an exception occurs, the message is printed and whatever paths were collected
            // before it are returned.
            System.out.println(ex.getMessage());
        }
        return filePaths;

    }

    /**
     * 查询直接子文件夹
     */
    private static List<String> getWholeDirectories(String dirPath, FileFilter pattern) {
        // Lists only the immediate subdirectories of dirPath, after applying the optional filter.
        // It returns an empty list for an unreadable path or a file path.
        List<String> dirInfos = new ArrayList<>();
        try {
            File parentFolder = new File(dirPath);
            File[] subFiles = parentFolder.listFiles(pattern);

            if (subFiles == null)
                return dirInfos;
            for (File file : subFiles) {
                if (file.isDirectory()) {
                    dirInfos.add(file.getPath());
                }
            }
            return dirInfos;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return dirInfos;
    }

    /**
     * Any entry counts, including subdirectories, so a folder holding only empty subfolders still
     * returns true. A missing or unreadable path returns false.
     */
    private static Boolean hasFiles(String dirPath) {

        File parentFolder = new File(dirPath);
        File[] subFiles = parentFolder.listFiles();
        if (subFiles == null || subFiles.length <= 0)
            return false;
        return true;
    }


    private static Long getFileAmount(String fileName) {
        File tempFile = new File(fileName);
        // File.length returns 0 for a path that does not exist, and for a directory its value
        // depends on the system.
        return tempFile.length();
    }

    /**
     * Entries without an amount, such as SingleFolder entries, are skipped rather than treated as
     * an error; the result is a primitive sum that is boxed on return.
     */
    private static Long sumDataAmount(List<CatalogFile> files) {
        long total = 0L;
        for (CatalogFile file : files) {
            Long amount = file.getDataAmount();
            if (amount != null) {
                total += amount;
            }
        }
        return total;
    }

    /**
     * Requires a regular file, so a directory at the path counts as not existing.
     */
    private static Boolean isFileExist(String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            return true;
        } else {
            return false;
        }
    }
}
