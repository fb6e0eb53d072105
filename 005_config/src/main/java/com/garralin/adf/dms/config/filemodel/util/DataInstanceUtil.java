/*
 * Scans a storage tree for instances of a data model and builds DmFileData records that list every
 * file and folder belonging to each instance. The scanMain* methods find candidate key items: main
 * files, main folders or main archives. When the key object sits inside a compact package, they
 * first extract the outermost enclosing archive. The constructCatalogData* methods take a
 * ScanInstanceParam for one candidate and call the recursive scanDataFilesByDataKey, which matches
 * the model's child objects against real directories using canAdd, checkFolder, the search helpers
 * and optional JavaScript rules in checkNameRuleJs. Matches go into a shared FileDataUnit list and
 * a running size held in a RefObject, and problems are appended to the ScanInstanceParam as
 * ScanErrorMessage entries.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleJsCheckDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.CustomNameRuler;
import com.garralin.adf.dms.config.filemodel.DataCompactPackage;
import com.garralin.adf.dms.config.filemodel.DataFile;
import com.garralin.adf.dms.config.filemodel.DataFolder;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.DatumModelDataObject;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.ScanErrorMessage;
import com.garralin.adf.dms.config.filemodel.ScanInstanceParam;
import com.garralin.adf.dms.config.filemodel.ScanModelParam;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataFileNameRulerEnum;
import com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.fs.IFileset;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模型实例帮助类
 */
public class DataInstanceUtil {
    private static final Logger log = LoggerFactory.getLogger(DataInstanceUtil.class);

    //判断父节点中是否存在压缩包
    private static boolean parentHasZipPackage(DataPackage package0, DatumModelDataObject keyObj, IFileset rootDirInfo, RefObject<List<IFileset>> unZipPath, RefObject<DataCompactPackage> parentDataCompactPackage) {
        // Walks from keyObj up through getParentObject() to the model root, collecting every
        // DataCompactPackage on the way, keyObj itself included. Each one is inserted at index 0,
        // so the list ends up ordered outermost first.
        DatumModelDataObject parentObj = keyObj;
        DataCompactPackage dataCompactPackage = null;
        List<DataCompactPackage> dataCompactPackageList = new LinkedList<>();
        boolean success = false;
        if (parentObj instanceof DataCompactPackage) {
            dataCompactPackage = (DataCompactPackage) parentObj;
            dataCompactPackageList.add(0, dataCompactPackage);
            success = true;
        }
        // Because the walk goes upward and overwrites dataCompactPackage at each hit, the variable
        // ends up holding the topmost compact ancestor, the same object as
        // dataCompactPackageList.get(0).
        while ((parentObj = parentObj.getParentObject()) != null) {
            if (parentObj instanceof DataCompactPackage) {
                dataCompactPackage = (DataCompactPackage) parentObj;
                dataCompactPackageList.add(0, dataCompactPackage);
                success = true;
            }
        }
        // Only the outermost archive is extracted, with rootDirInfo as both the search folder and
        // the target. unZipPath is left unset when there is no archive ancestor, so callers read
        // it only when this method returns true.
        if (success) {
            unZipPath.set(package0.getArchiveEnvironment().compressCompactPackageInFolder(rootDirInfo, rootDirInfo, dataCompactPackageList.get(0), true));
        }
        parentDataCompactPackage.set(dataCompactPackage);
        return success;
    }

    private static boolean scanMainCompactParentHasZipPackage(ScanModelParam modelParam, DataPackage package0, DatumModelDataObject keyObj, IFileset rootDirInfo, RefObject<List<IFileset>> unZipPath, RefObject<DataCompactPackage> parentDataCompactPackage) {
        // Same ancestor walk as parentHasZipPackage. The difference is that the archives to
        // extract are first picked out of rootDirInfo by the key compact package's own naming
        // rule.
        DatumModelDataObject parentObj = keyObj;
        DataCompactPackage dataCompactPackage = null;
        List<DataCompactPackage> dataCompactPackageList = new LinkedList<>();
        boolean success = false;
        if (parentObj instanceof DataCompactPackage) {
            dataCompactPackage = (DataCompactPackage) parentObj;
            dataCompactPackageList.add(0, dataCompactPackage);
            success = true;
        }
        while ((parentObj = parentObj.getParentObject()) != null) {
            if (parentObj instanceof DataCompactPackage) {
                dataCompactPackage = (DataCompactPackage) parentObj;
                dataCompactPackageList.add(0, dataCompactPackage);
                success = true;
            }
        }
        if (success) {
            // Finds the archives in the root that match the key compact package (for example a
            // FixedName rule of "img" with type ".zip" looks for root/img.zip). Only those are
            // handed to the extracting overload.
            IFileset[] resCompact = getFileInfoByExtensionCollection(rootDirInfo, modelParam.getKeyCompactPackage(), modelParam);
            unZipPath.set(package0.getArchiveEnvironment().compressCompactPackageInFolder(rootDirInfo, rootDirInfo, dataCompactPackageList.get(0), resCompact, true));
        }
        parentDataCompactPackage.set(dataCompactPackage);
        return success;
    }

    //扫描主文件
    public static IFileset[] scanMainDataFiles(ScanModelParam scanModelParam, IFileset rootDirInfo) {
        // Both RefObjects are out-parameters filled by parentHasZipPackage. unZipPath holds the
        // folders the enclosing archive was extracted to.
        RefObject<List<IFileset>> unZipPath = new RefObject<>();
        RefObject<DataCompactPackage> parentDataCompactPackage = new RefObject<>();
        //判断父级节点中是否存在压缩文件
        boolean isInCompressPackage = parentHasZipPackage(scanModelParam.getModel(), scanModelParam.getKeyFile(), rootDirInfo, unZipPath, parentDataCompactPackage);
        DataFile dataFile = scanModelParam.getKeyFile();
        IFileset[] fileInfos;
        //如果存在压缩包则扫描压缩包内文件，否则扫描原始文件。
        if (isInCompressPackage) {
            List<IFileset> fileInfoList = new ArrayList<>();
            // Each extracted folder is searched separately with the key file's extension and
            // naming rules, and all hits are merged into one array in folder order.
            for (IFileset unZip : unZipPath.get()) {
                IFileset[] array = getFileInfoByExtensionCollection(unZip, dataFile, scanModelParam);
                fileInfoList.addAll(Arrays.asList(array));
            }
            IFileset[] fileNameArray = new IFileset[fileInfoList.size()];
            fileInfoList.toArray(fileNameArray);
            fileInfos = fileNameArray;
        } else {
            //比如*.tif 就返回当前目录下所有tif，
            fileInfos = getFileInfoByExtensionCollection(rootDirInfo, dataFile, scanModelParam);
        }
        return fileInfos;
    }

    //扫描主压缩包
    public static IFileset[] scanMainCompactPackage(ScanModelParam scanModelParam, IFileset rootDirInfo) {
        // The key compact package is passed both as the model node to walk from and, inside the
        // helper, as the source of the archive naming rule.
        RefObject<List<IFileset>> unZipPath = new RefObject<>();
        RefObject<DataCompactPackage> parentDataCompactPackage = new RefObject<>();
        boolean isInCompressPackage = scanMainCompactParentHasZipPackage(scanModelParam, scanModelParam.getModel(), scanModelParam.getKeyCompactPackage(), rootDirInfo, unZipPath, parentDataCompactPackage);
        DataCompactPackage dataCompactPackage = scanModelParam.getKeyCompactPackage();
        IFileset[] fileInfos;
        //如果存在压缩包
        if (isInCompressPackage) {
            List<IFileset> fileInfoList = new ArrayList<>();
            // Inside an enclosing archive, every extracted folder is mapped back through
            // getCompactPagRealPath to the archive path it stands for. The result therefore holds
            // one entry per extracted folder, not a search result.
            for (IFileset unZip : unZipPath.get()) {
                fileInfoList.add(scanModelParam.getModel().getArchiveEnvironment().getCompactPagRealPath(dataCompactPackage, unZip, rootDirInfo));
            }
            IFileset[] fileNameArray = new IFileset[fileInfoList.size()];
            fileInfoList.toArray(fileNameArray);
            fileInfos = fileNameArray;
        } else {
            //比如*.rar 就返回当前目录下所有rar，
            fileInfos = getFileInfoByExtensionCollection(rootDirInfo, dataCompactPackage, scanModelParam);
        }
        return fileInfos;
    }

    //扫描主数据包
    public static IFileset[] scanMainDataPackages(ScanModelParam scanModelParam, IFileset rootDirInfo) {
        return new IFileset[0];
    }

    //扫描主文件夹
    public static IFileset[] scanMainDataFolders(ScanModelParam scanModelParam, IFileset rootDirInfo) {
        // zipInfos receives the folders produced by extracting the outermost compact package above
        // the key folder.
        RefObject<List<IFileset>> zipInfos = new RefObject<>();
        RefObject<DataCompactPackage> parentDataCompactPackage = new RefObject<>();
        boolean isInCompressPackage = parentHasZipPackage(scanModelParam.getModel(), scanModelParam.getKeyFolder(), rootDirInfo, zipInfos, parentDataCompactPackage);
        IFileset[] fileInfos;
        if (isInCompressPackage) {
            List<IFileset> fileInfoList = new ArrayList<>();
            for (IFileset zip : zipInfos.get()) {
                // findDirectory tests the extracted folder itself and then its subfolders against
                // the key folder's naming rule.
                IFileset[] array = findDirectory(scanModelParam, zip);
                fileInfoList.addAll(Arrays.asList(array));
            }
            IFileset[] folderNameArray = new IFileset[fileInfoList.size()];
            fileInfoList.toArray(folderNameArray);
            fileInfos = folderNameArray;
        } else {
            fileInfos = findDirectory(scanModelParam, rootDirInfo);
        }
        return fileInfos;
    }

    //得到数据包的根目录
    public static IFileset getPackageDir(IFileset path, Boolean isFilePath, ScanModelParam scanModelParam) {
        // Derives a package root by cutting a path back by the key object's depth. For a file
        // path, counting starts from its parent folder; for a folder path, from the folder itself
        // minus one.
        String[] folders = null;
        int i = 0;
        //把结果切割成数组
        if (isFilePath) {
            String parentPath = path.getParentFile().getFullPath();
            //替换成目录格式
            parentPath = parentPath.replace("\\", "/");
            folders = parentPath.split("/");
            i = folders.length;
        } else {
            String filePath = path.getFullPath().replace("\\", "/");
            folders = filePath.split("/");
            i = folders.length - 1;
        }
        //取对应数据包路径
        i = i - scanModelParam.getKeyObj().getDepth();

        // i counts down to the last segment kept, and the loop is inclusive (j <= i). When the
        // depth leaves i at zero or below, no root can be formed and null is returned.
        if (i > 0) {
            String str = "";
            for (int j = 0; j <= i; j++) {
                str += folders[j] + '/';
            }
            // A path that does not start with the storage URL is turned back into backslash form
            // before being looked up through FileStorageCache.
            if (!str.startsWith(path.getFileStorage().getStorageUrl())) {
                str = str.replace("/", "\\");
            }
            //这里再从存储驱动取一次目录
            return FileStorageCache.getFile(path.getFileStorage(), str);
        } else {
            return null;
        }

    }

    //为每个扫描文件构建实例数据
    public static boolean constructCatalogDataByMainFile(ScanModelParam scanModelParam, ScanInstanceParam scanInstanceParam, DmFileData dataInstance) {
        // Assigning a new DmFileData here changes only the local reference. Everything set below
        // lands on an object the caller does not hold.
        if (dataInstance == null) {
            dataInstance = new DmFileData();
        }
        dataInstance.setDatatype(scanModelParam.getModel().getName());
        dataInstance.setRealPkgName(scanInstanceParam.getFolderName());
        // getRealPath with a null compact package resolves the scanned package path through the
        // archive environment, so a path inside an extracted archive is reported as its real
        // location.
        dataInstance.setMainPath(getRealPath(scanModelParam.getModel(), null, scanInstanceParam.getPacPath(), scanInstanceParam.getScanFolderName()).getFullPath());
        dataInstance.setSrcMainPath(getRealPath(scanModelParam.getModel(), null, scanInstanceParam.getPacPath(), scanInstanceParam.getScanFolderName()).getFullPath());
        dataInstance.setContainsRootFolder(scanModelParam.getModel().getRelated2RealFolder() ? 1L : 0L);
        List<FileDataUnit> fileList = new ArrayList<>();
        RefObject<Long> totalSize = new RefObject<>();
        totalSize.set(0L);
        // The main file is recorded first as a SingleFile unit, and its size seeds totalSize. The
        // recursive scan then adds every related file's size on top.
        FileDataUnit taskFileInfo = new FileDataUnit();
        taskFileInfo.setCatalogFileType(CatalogFileTypeEnum.SingleFile);

        // Properties are copied into a new list so later changes to the unit do not touch the
        // model object's list.
        if (scanModelParam.getKeyObj().getProperties() != null && scanModelParam.getKeyObj().getProperties().size() > 0) {
            List<String> tempProperties = new ArrayList<>();
            tempProperties.addAll(scanModelParam.getKeyObj().getProperties());
            taskFileInfo.setProperties(tempProperties);
        }

        taskFileInfo.setFileLocation(scanInstanceParam.getKeyPath().getFullPath());
        taskFileInfo.setFileSourceLocation(scanInstanceParam.getKeyPath().getFullPath());
        taskFileInfo.setDataAmount(getFileAmount(scanInstanceParam.getKeyPath()));
        taskFileInfo.setPackagePath(scanModelParam.getKeyObj().getPathWithoutModelName());
        taskFileInfo.setMainFile(true);
        fileList.add(taskFileInfo);
        totalSize.set(totalSize.get() + taskFileInfo.getDataAmount());
        // Scans the model's children against the package folder. A false result means a required
        // item was missing or a rule failed, and the details are in scanInstanceParam's error
        // list.
        boolean flag = scanDataFilesByDataKey(scanModelParam, scanInstanceParam, scanModelParam.getModel(), scanInstanceParam.getPacPath(), fileList, totalSize);

        // Unlike the folder and archive variants, the total size is stored whether or not the scan
        // succeeded.
        dataInstance.setDataAmount(totalSize.get());

        if (dataInstance.getFiles() == null) {
            dataInstance.setFiles(new ArrayList<>());
        }

        // Collected files are attached only for a valid instance, unless the scan is configured to
        // keep invalid instances as well.
        if (flag || scanModelParam.getNeedScanInvalid()) {
            dataInstance.addTempCatalogDataFile(fileList);
        }
        // The display name is computed last, from the model's DataNameRuler and the instance
        // parameters.
        dataInstance.setDataName(getDataName(scanModelParam.getModel(), scanModelParam.getModel(), scanInstanceParam, dataInstance));
        return flag;
    }

    //为每个扫描文件夹构建实例数据
    public static boolean constructCatalogDataByMainFolder(ScanModelParam scanModelParam, ScanInstanceParam scanInstanceParam, DmFileData dataInstance) {
        if (dataInstance == null) {
            dataInstance = new DmFileData();
        }
        dataInstance.setDatatype(scanModelParam.getModel().getName());
        //数据包文件夹名称
        dataInstance.setRealPkgName(scanInstanceParam.getFolderName());
        //扫描文件夹名称或压缩包名称；
        dataInstance.setMainPath(getRealPath(scanModelParam.getModel(), null, scanInstanceParam.getPacPath(), scanInstanceParam.getScanFolderName()).getFullPath());
        dataInstance.setSrcMainPath(getRealPath(scanModelParam.getModel(), null, scanInstanceParam.getPacPath(), scanInstanceParam.getScanFolderName()).getFullPath());
        dataInstance.setContainsRootFolder(scanModelParam.getModel().getRelated2RealFolder() ? 1L : 0L);//是否包含根目录
        // No main-file unit is added up front here. The key folder is found and recorded by
        // scanDataFilesByDataKey as one of the model's children.
        List<FileDataUnit> fileList = new ArrayList<>();
        RefObject<Long> totalSize = new RefObject<>();
        totalSize.set(0L);
        String DataKeyName = "";

        boolean flg;
        flg = scanDataFilesByDataKey(scanModelParam, scanInstanceParam, scanModelParam.getModel(), scanInstanceParam.getPacPath(), fileList, totalSize);
        if (dataInstance.getFiles() == null) {
            dataInstance.setFiles(new ArrayList<>());
        }
        // The size and the file list are both stored only for a valid instance, or when invalid
        // instances are kept.
        if (flg || scanModelParam.getNeedScanInvalid()) {
            dataInstance.setDataAmount(totalSize.get());
            dataInstance.addTempCatalogDataFile(fileList);
        }

        dataInstance.setDataName(getDataName(scanModelParam.getModel(), scanModelParam.getModel(), scanInstanceParam, dataInstance));
        return flg;
    }

    //为每个扫描压缩包构建实例数据
    public static boolean constructCatalogDataByMainCompactPackage(ScanModelParam scanModelParam, ScanInstanceParam scanInstanceParam, DmFileData dataInstance) {
        if (dataInstance == null) {
            dataInstance = new DmFileData();
        }
        dataInstance.setDatatype(scanModelParam.getModel().getName());
        //数据包文件夹名称
        dataInstance.setRealPkgName(scanInstanceParam.getFolderName());
        //扫描文件夹名称或压缩包名称；
        dataInstance.setMainPath(getRealPath(scanModelParam.getModel(), null, scanInstanceParam.getPacPath(), scanInstanceParam.getScanFolderName()).getFullPath());
        dataInstance.setSrcMainPath(getRealPath(scanModelParam.getModel(), null, scanInstanceParam.getPacPath(), scanInstanceParam.getScanFolderName()).getFullPath());
        dataInstance.setContainsRootFolder(scanModelParam.getModel().getRelated2RealFolder() ? 1L : 0L);//是否包含根目录
        List<FileDataUnit> fileList = new ArrayList<>();
        RefObject<Long> totalSize = new RefObject<>();
        totalSize.set(0L);
        String DataKeyName = "";

        boolean flg;
        flg = scanDataFilesByDataKey(scanModelParam, scanInstanceParam, scanModelParam.getModel(), scanInstanceParam.getPacPath(), fileList, totalSize);
        if (dataInstance.getFiles() == null) {
            dataInstance.setFiles(new ArrayList<>());
        }
        if (flg || scanModelParam.getNeedScanInvalid()) {
            dataInstance.setDataAmount(totalSize.get());
            dataInstance.addTempCatalogDataFile(fileList);
        }

        dataInstance.setDataName(getDataName(scanModelParam.getModel(), scanModelParam.getModel(), scanInstanceParam, dataInstance));
        return flg;
    }

    //检查文件后缀，文件名命名规则是否符合
    public static boolean canAdd(DataFile dataFile, IFileset fileName, String packageDir, String dataKeyName) {
        // Decides whether a non-key file matches its DataFile naming rule. The file's name without
        // extension is compared in upper case against the main data name and/or the custom string.
        boolean canAdd = false;
        String realName = FileHelper.getNameWithoutExt(fileName, "");//去掉后缀名称
        String name = realName.toUpperCase(Locale.ROOT);
        String custom = "";
        // Example for PrefixMainFile: with a custom string "P_" and key "A01", file "p_a01.tif"
        // becomes "P_A01", equals "P_A01" and is accepted. Rules that depend on the main name
        // reject everything when dataKeyName is empty.
        switch (dataFile.getFileNameRuler()) {
            case SameWithMainFile:
                if (!StringUtil.isEmpty(dataKeyName)) {
                    canAdd = (name.compareTo(dataKeyName.toUpperCase(Locale.ROOT)) == 0);
                }
                break;
            case ContainsMainFile:
                if (!StringUtil.isEmpty(dataKeyName)) {
                    canAdd = name.contains(dataKeyName.toUpperCase(Locale.ROOT));
                }
                break;
            case PrefixMainFile:
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom)) {
                    custom = custom.toUpperCase(Locale.ROOT);
                }
                if (!StringUtil.isEmpty(dataKeyName)) {
                    canAdd = (name.compareTo((custom + dataKeyName).toUpperCase(Locale.ROOT)) == 0);
                }
                break;
            case SuffixMainFile:
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom)) {
                    custom = custom.toUpperCase(Locale.ROOT);
                }
                if (!StringUtil.isEmpty(dataKeyName)) {
                    canAdd = (name.compareTo((dataKeyName + custom).toUpperCase(Locale.ROOT)) == 0);
                }
                break;
            case SameWithCustom:
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom)) {
                    custom = custom.toUpperCase(Locale.ROOT);
                }
                canAdd = (name.compareTo(custom) == 0);
                break;
            case ContainsCustom:
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                if (!StringUtil.isEmpty(custom)) {
                    custom = custom.toUpperCase(Locale.ROOT);
                }
                canAdd = name.contains(custom);
                break;
            // The script receives the original-case name without extension, the main name and the
            // package folder name. Only a result that Boolean.parseBoolean reads as true (any case
            // of "true") accepts the file.
            case CustomScript:
                try {
                    NameRuleJsCheckDTO checkDTO = new NameRuleJsCheckDTO();
                    checkDTO.setJsContent(dataFile.getCustomNameRuler().getCustomString());
                    checkDTO.setCurrentFileName(realName);
                    checkDTO.setMainDataFileName(dataKeyName);
                    checkDTO.setDataFolder(packageDir);

                    String checkResult = DataInstanceUtil.checkNameRuleJs(checkDTO);
                    canAdd = Boolean.parseBoolean(checkResult);
                } catch (Exception e) {
                    log.error(realName + "验证脚本失败！");
                    canAdd = false;
                }
                break;
            // Rules not listed, such as None, accept any name; the extension check has already
            // been applied by the caller.
            default:
                canAdd = true;
                break;
        }

        return canAdd;
    }

    /**
     * @param checkDTO
     * @return true:符合命名规范 其他：不符合命名规范
     * @Description js脚本验证
     */
    public static String checkNameRuleJs(NameRuleJsCheckDTO checkDTO) {
        // Wraps a user-supplied rule body in a JavaScript function and evaluates it. A blank
        // script returns "", which callers parse as false.
        try {
            if (StringUtil.isEmptyOrWhiteSpace(checkDTO.getJsContent())) {
                return "";
            }

            ScriptEngineManager manager = new ScriptEngineManager();
            // getEngineByName returns null when no engine is registered under "js". The resulting
            // exception ends up in the catch below and is rethrown.
            ScriptEngine engine = manager.getEngineByName("js");
            Bindings bindings = engine.createBindings();
            String param = "";
            // 用于判断包含哪个才进行添加
            if (checkDTO.getJsContent().contains("CurrentFileName")) {
                param = "CurrentFileName,";
                bindings.put("CurrentFileName", checkDTO.getCurrentFileName());
            }
            if (checkDTO.getJsContent().contains("MainDataFileName")) {
                param += "MainDataFileName,";
                bindings.put("MainDataFileName", checkDTO.getMainDataFileName());
            }
            if (checkDTO.getJsContent().contains("DataFolder")) {
                param += "DataFolder,";
                bindings.put("DataFolder", checkDTO.getDataFolder());
            }
            // Drops the trailing comma left by the concatenation above. When no name was found,
            // param stays empty and the function takes no arguments.
            if (param.length() > 0) {
                param = param.substring(0, param.length() - 1);
            }
            // The body is pasted inside a function, so it must use return to produce its value.
            // The result of the final call is the script's value.
            String js = String.format("function GetFileName(%s){%s} GetFileName(%s);", param, checkDTO.getJsContent(), param);

            Object result = engine.eval(js, bindings);
            return result == null ? null : result.toString();
        } catch (Exception e) {
            log.error("js脚本错误：", e);
            throw new RuntimeException("js脚本错误：" + e.getMessage());
        }
    }

    public static boolean checkFolder(DataFolder dataFolder, String folderName, String packageDir, String dataKeyName) {
        // Folder counterpart of canAdd, applied to the whole folder name with no extension
        // stripping. It uses FixedName where files use SameWithCustom, and unknown rule types
        // accept any folder.
        boolean valid = false;
        String name = folderName.toUpperCase(Locale.ROOT);
        String custom = "";
        String mainDataName = "";
        switch (dataFolder.getFolderNameRulerType()) {
            case SameWithMainFile:
                mainDataName = StringUtil.isEmpty(dataKeyName) ? "" : dataKeyName;
                if (!StringUtil.isEmpty(mainDataName)) {
                    valid = (name.compareTo(mainDataName.toUpperCase(Locale.ROOT)) == 0);
                }
                break;
            case ContainsMainFile:
                mainDataName = StringUtil.isEmpty(dataKeyName) ? "" : dataKeyName;
                if (!StringUtil.isEmpty(mainDataName)) {
                    valid = name.contains(mainDataName.toUpperCase(Locale.ROOT));
                }
                break;
            // Example: with a custom string "raw_" and key "A01", only a folder named "RAW_A01" in
            // any case matches.
            case PrefixMainFile:
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir,
                        dataKeyName);
                if (!StringUtil.isEmpty(dataKeyName)) {
                    valid = (name.compareTo((custom.toUpperCase(Locale.ROOT) + dataKeyName).toUpperCase(Locale.ROOT)) == 0);
                }
                break;
            case SuffixMainFile:
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir,
                        dataKeyName);
                if (!StringUtil.isEmpty(dataKeyName)) {
                    valid = (name.compareTo((dataKeyName + custom.toUpperCase(Locale.ROOT)).toUpperCase(Locale.ROOT)) == 0);
                }
                break;
            case FixedName:
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir,
                        dataKeyName);
                valid = (name.compareTo(custom.toUpperCase(Locale.ROOT)) == 0);
                break;
            case ContainsCustom:
                custom = getCustomNameByNameRule(dataFolder.getCustomNameRuler(), packageDir,
                        dataKeyName);
                valid = name.contains(custom.toUpperCase(Locale.ROOT));
                break;
            case CustomScript:
                // Scripts get the folder name as CurrentFileName. Script failures count as a
                // non-matching folder.
                try {
                    NameRuleJsCheckDTO checkDTO = new NameRuleJsCheckDTO();
                    checkDTO.setJsContent(dataFolder.getCustomNameRuler().getCustomString());
                    checkDTO.setCurrentFileName(folderName);
                    checkDTO.setMainDataFileName(dataKeyName);
                    checkDTO.setDataFolder(packageDir);

                    String checkResult = DataInstanceUtil.checkNameRuleJs(checkDTO);
                    valid = Boolean.parseBoolean(checkResult);
                } catch (Exception e) {
                    log.error(name + "验证脚本失败！");
                    valid = false;
                }
                break;
            default:
                valid = true;
        }

        return valid;
    }

    //获取可读数据名称
    public static String getDataName(DataPackage basePackage, DataPackage realPackage, ScanInstanceParam scanInstanceParam, DmFileData dataInstance) {
        // Example with folder "P1" and key "A01": MainDataFile gives "A01", and
        // DataPackageAndMainDataFile gives "P1_A01". A leading "_" is added only when realPackage
        // has a parent object.
        switch (basePackage.getDataNameRuler()) {
            case MainDataFile:
                return scanInstanceParam.getKeyName();
            case DataPackageFolder:
                return (realPackage.getParentObject() != null ? "_" : "") + scanInstanceParam.getFolderName();
            case DataPackageAndMainDataFile:
                return (realPackage.getParentObject() != null ? "_" : "") + scanInstanceParam.getFolderName() + "_" + scanInstanceParam.getKeyName();
            default:
                return scanInstanceParam.getKeyName();
        }
    }

    //递归扫描所有数据
    private static boolean scanDataFilesByDataKey(ScanModelParam scanModelParam, ScanInstanceParam scanInstanceParam, DatumModelDataObject node, IFileset dataFolder, List<FileDataUnit> fileList, RefObject<Long> totalSize) {
        //如果数据文件夹为空 返回false
        if (dataFolder == null) {
            return false;
        }

        boolean success = true;
        boolean folderValid = false;
        boolean flg = true;
        // packageName is the current folder's name. It is passed as packageDir to every naming
        // rule and script evaluated at this level.
        String packageName = dataFolder.getName();
        List<DatumModelDataObject> dataObjects = node.getChildren();      //子集数据对象

        //需要根据命名规则再次核实的文件
        List<DataFile> otherFiles = new ArrayList<>();

        DataFolder otherFolder = null;
        for (DatumModelDataObject dataObject : dataObjects) {
            if (dataObject instanceof DataFile) {
                DataFile dataFile = (DataFile) dataObject;
                //不是主数据文件
                if (!dataFile.getIsDataKey()) {
                    if (dataFile.getFileExtension().compareTo(".*") == 0) {
                        // Catch-alls with a naming rule go to the front and those without one to
                        // the back, so the ruled ones get first claim on the leftover files.
                        if (dataFile.getFileNameRuler() == DataFileNameRulerEnum.None) {
                            otherFiles.add(dataFile);
                        } else {
                            otherFiles.add(0, dataFile);
                        }
                        continue;
                    }

                    int count = scanFiles(packageName, scanInstanceParam.getKeyName(), totalSize, dataFolder, dataFile, fileList);
                    // Missing files are reported only when necessity checking is enabled and the
                    // file is marked necessary. Without needScanInvalid the whole scan fails at
                    // once; with it, the error is recorded and scanning goes on.
                    if (count == 0 && scanModelParam.getEnableNecessary()) {//未扫描到数据
                        if (dataFile.getNecessary()) {
                            if (!scanModelParam.getNeedScanInvalid()) {
                                ScanErrorMessage errorMessage = new ScanErrorMessage();
                                errorMessage.setScanPath(dataFolder.getFullPath());
                                errorMessage.setDataObj(dataFile);
                                errorMessage.setErrorInfo("未扫描必备文件！");
                                scanInstanceParam.appendScanErrorInfo(errorMessage);//增加错误信息记录
                                return false;
                            } else {
                                ScanErrorMessage errorMessage = new ScanErrorMessage();
                                errorMessage.setScanPath(dataFolder.getFullPath());
                                errorMessage.setDataObj(dataFile);
                                errorMessage.setErrorInfo("未扫描必备文件！");
                                scanInstanceParam.appendScanErrorInfo(errorMessage);//增加错误信息记录
                                success = false;
                                continue;
                            }
                        }
                    }
                } else {
                    // The key file itself was recorded by the caller. When it is the only child,
                    // the folder must contain the key path, otherwise this level fails.
                    if (dataObjects.size() == 1 && !scanInstanceParam.getKeyPath().getFullPath().startsWith(dataFolder.getFullPath()))
                    {
                        success = false;
                    }
                }
            } else if (dataObject instanceof DataFolder) {
                List<IFileset> directoryList = new ArrayList<>();
                // Compact packages fall into this branch too, since they are handled as
                // DataFolders. The realPath from the storage cache may be replaced below by the
                // folder the archive extracts to.
                IFileset realPath = FileStorageCache.getFile(dataFolder.getFileStorage(), dataFolder.getFullPath());
                boolean isDeCompressInTopPath = false;
                DataCompactPackage dataCompactPackage = null;
                if (dataObject instanceof DataCompactPackage) {
                    dataCompactPackage = (DataCompactPackage) dataObject;
                    // An archive that has not been extracted yet is extracted into the scan
                    // folder, and the scan continues inside the extracted tree.
                    if (!ArchivePackagePath.isContainVirtualPackagePath(realPath.getFullPath())) {
                        // 没有解压过压缩包
                        // 解压
                        scanModelParam.getModel().getArchiveEnvironment()
                                .compressCompactPackageInFolder(realPath, scanInstanceParam.getScanFolderName(),
                                        (DataCompactPackage) dataObject, false);
                        //重新获取压缩包内部目录
                        realPath = ArchivePackagePath.getUnCompressFolder(realPath, scanInstanceParam.getScanFolderName(),
                                ((DataCompactPackage) dataObject).getPackageType(), scanModelParam.getModel(), false);
                        isDeCompressInTopPath = true;
                    }
                }
                DataFolder dataFolderObj = (DataFolder) dataObject;
                // When realPath is already inside an extracted archive, nested archives of this
                // package type in the current folder are extracted in place instead.
                if (dataObject instanceof DataCompactPackage && !isDeCompressInTopPath) {
                    //解压当前路径下的子压缩包
                    unCompressCurrentPackage(scanModelParam.getModel(), (DataCompactPackage) dataObject, realPath, scanInstanceParam);
                }
                if (dataFolderObj.getIsDataKey()) {//找到主数据
                    Predicate<IFileset> filter;
                    //将压缩节点命名规则查找
                    if (dataObject instanceof DataCompactPackage) {
                        filter = pathname -> FileUtil.getFileName(pathname.getName()).equals(scanInstanceParam.getKeyName() + ArchivePackagePath.getExtension(((DataCompactPackage) dataObject).getPackageType()));
                    } else {
                        filter = pathname -> FileUtil.getFileName(pathname.getName()).equals(scanInstanceParam.getKeyName());//获取主数据文件所在目录，故此处FileGetName
                    }
                    directoryList = FileHelper.getWholeDirectories(realPath, filter, true);
                } else {
                    //获取所有子目录
                    directoryList = FileHelper.getWholeDirectories(realPath, null, true);
                }

                DatumModelDataObject keyDataObj = dataObject.getDataKeyNode();
                // When the model has no compact node and this child has a key node beneath it,
                // only directories on the key's own path are kept. Example: with key path
                // "D:/s/P1/img/A01.tif", "D:/s/P1/img" stays and "D:/s/P1/meta" is dropped.
                directoryList = ListUtil.findAll(directoryList, item -> {
                    if (!scanModelParam.isHasCompactNode() && keyDataObj != null) {
                        if (scanInstanceParam.getKeyPath().getFullPath().startsWith(item.getFullPath())) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    return true;
                });

                folderValid = true;
                boolean singleFolderScanRlt = false;
                boolean allFolderFolderFalse = true;
                IFileset dataFolderPath = null;
                boolean resultIsEmpty = false;

                // No candidate directory exists, so this child counts as empty. The failure checks
                // below then decide whether that is an error.
                if (directoryList.size() == 0) {
                    //不存在该目录或者为空
                    ScanErrorMessage errorMessage = new ScanErrorMessage();
                    errorMessage.setScanPath(dataFolder.getFullPath());
                    errorMessage.setDataObj(dataFolderObj);
                    errorMessage.setErrorInfo("扫描文件夹为空！");
                    scanInstanceParam.appendScanErrorInfo(errorMessage);
                    resultIsEmpty = true;
                    flg = false;
                } else {
                    for (IFileset di : directoryList) {
                        IFileset folderToCheck;
                        // Inside an archive, the name check uses the real archive path's name
                        // rather than the extracted folder's name.
                        if (dataObject instanceof DataCompactPackage) {//校验压缩包内部文件夹
                            folderToCheck = scanModelParam.getModel().getArchiveEnvironment().getCompactPagRealPath((DataCompactPackage) dataObject, di, scanInstanceParam.getScanFolderName());
                        } else {
                            folderToCheck = di;
                        }
                        // Only folders whose name passes the naming rule are scanned recursively.
                        // dataFolderPath ends up as the last folder whose subtree was valid.
                        if (checkFolder(dataFolderObj, folderToCheck.getName(), packageName, scanInstanceParam.getKeyName())) {
                            singleFolderScanRlt = scanDataFilesByDataKey(scanModelParam, scanInstanceParam, dataFolderObj, di, fileList, totalSize);
                            if (singleFolderScanRlt) {
                                dataFolderPath = FileStorageCache.getFile(di.getFileStorage(), di.getFullPath());
                                allFolderFolderFalse = false;
                            }
                        } else {//没任何决定性的，要么说找到，要么说未找到，没有找到直接不往下执行了
                            // A folder that fails the name check is neutral: it sets the result
                            // neither way.
                            singleFolderScanRlt = true;
                        }

                        flg = flg && singleFolderScanRlt;
                    }

                    // After the loop, flg depends only on whether at least one folder passed both
                    // the name check and the recursive scan. Any single success wins, and none
                    // means the child is treated as empty.
                    if (allFolderFolderFalse) {//由于Folder Empty设置，如果经过验证后，一个可以合格的文件夹都没找到，则设置为失败
                        flg = false;
                        resultIsEmpty = true;
                    }

                    if (!allFolderFolderFalse) {//至少有一个成功的
                        flg = true;
                    }

                }

                //在该文件夹中未找到
                if (!flg) {
                    ScanErrorMessage errorMessage = new ScanErrorMessage();
                    errorMessage.setScanPath(dataFolder.getFullPath());
                    errorMessage.setDataObj(dataFolderObj);
                    errorMessage.setErrorInfo("所有查询文件夹均不符合查询条件！");
                    scanInstanceParam.appendScanErrorInfo(errorMessage);
                    folderValid = false;
                }

                // A missing necessary folder fails the scan, or only marks it failed when invalid
                // instances are kept. An optional folder that came up empty is accepted only if
                // nothing below it is necessary and the model allows it to be empty.
                if (!folderValid) {
                    //文件夹是否必须
                    if (dataFolderObj.getNecessary()) {
                        ScanErrorMessage errorMessage = new ScanErrorMessage();
                        errorMessage.setScanPath(dataFolder.getFullPath());
                        errorMessage.setDataObj(dataFolderObj);
                        errorMessage.setErrorInfo("未找到必备文件夹！");
                        scanInstanceParam.appendScanErrorInfo(errorMessage);

                        if (!scanModelParam.getNeedScanInvalid()) {
                            return false;
                        } else {
                            success = false;
                        }
                    } else {
                        //非必须文件夹为空时，需无必备子节点且允许为空
                        if (resultIsEmpty) {
                            success = success && !hasNecessaryChild(dataFolderObj);
                            success = success && dataFolderObj.getCanBeEmpty();
                        }
                    }

                }
                //非必须且不允许为空的文件夹，其下必须存在文件
                if (!dataFolderObj.getNecessary() && !dataFolderObj.getCanBeEmpty() && !resultIsEmpty) {
                    IFileset relPath = getRealPath(scanModelParam.getModel(), dataCompactPackage, dataFolderPath, scanInstanceParam.getScanFolderName());
                    if (relPath != null && relPath.getFullPath().length() > 0) {
                        //搜索文件
                        List<IFileset> files = FileHelper.searchFileData(relPath, null, false, 1);
                        if (files == null || files.size() == 0) {
                            success = false;
                        }
                    }
                }

                //最终结果
                if (flg && dataFolderPath != null) {
                    FileDataUnit fileDataUnit = new FileDataUnit();
                    fileDataUnit.setCatalogFileType(dataFolderObj.getContainsSubFoldersAndFiles() ? CatalogFileTypeEnum.FolderWithChildren : CatalogFileTypeEnum.SingleFolder);
                    // An archive is recorded as one SingleFile at its real archive path. That
                    // archive's size is added to totalSize, which is not done for plain folders.
                    if (dataFolderObj instanceof DataCompactPackage) {
                        fileDataUnit.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
                        fileDataUnit.setDataAmount(getFileAmount(getRealPath(scanModelParam.getModel(), dataCompactPackage, dataFolderPath, scanInstanceParam.getScanFolderName())));
                        totalSize.set(totalSize.get() + fileDataUnit.getDataAmount());
                        fileDataUnit.setFileLocation(getRealPath(scanModelParam.getModel(), dataCompactPackage, dataFolderPath, scanInstanceParam.getScanFolderName()).getFullPath());
                        fileDataUnit.setFileSourceLocation(getRealPath(scanModelParam.getModel(), dataCompactPackage, dataFolderPath, scanInstanceParam.getScanFolderName()).getFullPath());
                    } else {
                        // For a plain folder, the unit's size is set but totalSize is left
                        // unchanged; the sizes of its files were already added during recursion.
                        fileDataUnit.setDataAmount(getFileAmount(dataFolderPath));
                        fileDataUnit.setFileLocation(dataFolderPath.getFullPath());
                        fileDataUnit.setFileSourceLocation(dataFolderPath.getFullPath());
                    }
                    fileDataUnit.setMainFile(dataFolderObj.getIsDataKey());
                    fileDataUnit.setPackagePath(dataFolderObj.getPathWithoutModelName());
                    List<String> properties = new ArrayList<>();
                    properties.addAll(dataFolderObj.getProperties());
                    fileDataUnit.setProperties(properties);
                    fileList.add(fileDataUnit);
                }
            } else if (dataObject instanceof DataPackage) {
                DataPackage dataPackage = (DataPackage) dataObject;
                // A nested DataPackage is matched against every subdirectory of the current
                // folder. Any subdirectory that fails sets success false, but the loop still scans
                // the rest.
                List<IFileset> directoryList = FileHelper.getWholeDirectories(dataFolder, null, true);
                for (IFileset di : directoryList) {
                    flg = scanDataFilesByDataKey(scanModelParam, scanInstanceParam, dataPackage, di, fileList, totalSize);
                    if (!flg) {
                        success = false;
                    }
                }
            }
        }

        // 处理需要根据命名规则识别的文件
        if (otherFiles.size() > 0) {
            for (DataFile otherFile : otherFiles) {
                int retCount = scanFiles(packageName, scanInstanceParam.getKeyName(), totalSize, dataFolder, otherFile, fileList);
                if (retCount == 0 && otherFile.getNecessary()) {
                    ScanErrorMessage errorMessage = new ScanErrorMessage();
                    errorMessage.setScanPath(dataFolder.getFullPath());
                    errorMessage.setDataObj(otherFile);
                    errorMessage.setErrorInfo("未找到必备其他文件！");
                    scanInstanceParam.appendScanErrorInfo(errorMessage);

                    if (scanModelParam.getNeedScanInvalid()) {
                        success = false;
                        continue;
                    }
                    return false;
                }
            }
        }

        if (otherFolder != null)//获取剩余文件
        {
            String dataFolderPath = "";
            if (otherFolder.getContainsSubFoldersAndFiles())//包含其他所有文件
            {
                List<FileDataUnit> existFiles = new ArrayList<>(fileList);
                if (otherFolder.getCanBeEmpty()) {
                    List<IFileset> directorys = FileHelper.getWholeDirectories(dataFolder, null, true);
                    for (IFileset di : directorys) {
                        if (!hasFiles(di)) {
                            FileDataUnit fileDataUnit = new FileDataUnit();
                            fileDataUnit.setCatalogFileType(otherFolder.getContainsSubFoldersAndFiles() ? CatalogFileTypeEnum.FolderWithChildren : CatalogFileTypeEnum.SingleFolder);
                            fileDataUnit.setFileLocation(di.getFullPath());
                            fileDataUnit.setFileSourceLocation(di.getFullPath());
                            fileDataUnit.setMainFile(false);
                            fileDataUnit.setPackagePath(otherFolder.getPathWithoutModelName());
                            List<String> properties = new ArrayList<>();
                            properties.addAll(otherFolder.getProperties());
                            fileDataUnit.setProperties(properties);
                            fileList.add(fileDataUnit);
                        }
                    }
                }
                List<IFileset> subAnyDirs = FileHelper.getWholeDirectories(dataFolder, null, true);
                int otherCount = fileList.size();
                if (subAnyDirs.size() > 0) {
                    for (IFileset di : subAnyDirs) {

                        if (!containsDir(di, existFiles))//无该文件夹已经存在的文件。
                        {
                            getAllSubFiles(di, fileList, otherFolder.getPathWithoutModelName());
                        }

                    }

                    if (otherFolder.getNecessary()) {
                        ScanErrorMessage errorMessage = new ScanErrorMessage();
                        errorMessage.setScanPath(dataFolder.getFullPath());
                        errorMessage.setDataObj(otherFolder);
                        errorMessage.setErrorInfo("未找到必备文件夹！");
                        scanInstanceParam.appendScanErrorInfo(errorMessage);

                        if (!scanModelParam.getNeedScanInvalid()) {
                            return false;
                        } else {
                            success = false;
                        }

                    } else {
                        success = success && otherFolder.getCanBeEmpty();
                    }

                } else {
                    if (otherFolder.getNecessary()) {
                        ScanErrorMessage errorMessage = new ScanErrorMessage();
                        errorMessage.setScanPath(dataFolder.getFullPath());
                        errorMessage.setDataObj(otherFolder);
                        errorMessage.setErrorInfo("未找到必备文件夹！");
                        scanInstanceParam.appendScanErrorInfo(errorMessage);

                        if (!scanModelParam.getNeedScanInvalid()) {
                            return false;
                        } else {
                            success = false;
                        }
                    } else {
                        success = success && otherFolder.getCanBeEmpty();
                    }
                }


            } else {
                List<IFileset> directoryList = FileHelper.getWholeDirectories(dataFolder, null, true);
                if (directoryList.size() > 0) {
                    IFileset directory = directoryList.get(0);
                    flg = scanDataFilesByDataKey(scanModelParam, scanInstanceParam, otherFolder, directory, fileList, totalSize);
                    if (!flg) {
                        success = false;

                        if (!scanModelParam.getNeedScanInvalid()) {
                            ScanErrorMessage errorMessage = new ScanErrorMessage();
                            errorMessage.setScanPath(dataFolder.getFullPath());
                            errorMessage.setDataObj(otherFolder);
                            errorMessage.setErrorInfo("未找到其他文件夹！");
                            scanInstanceParam.appendScanErrorInfo(errorMessage);
                            return false;
                        }
                    }
                }
            }
            if (success) {
                FileDataUnit fileDataUnit = new FileDataUnit();
                fileDataUnit.setCatalogFileType(otherFolder.getContainsSubFoldersAndFiles() ? CatalogFileTypeEnum.FolderWithChildren : CatalogFileTypeEnum.SingleFolder);
                fileDataUnit.setFileLocation(dataFolderPath);
                fileDataUnit.setFileSourceLocation(dataFolderPath);
                fileDataUnit.setMainFile(false);
                fileDataUnit.setPackagePath(otherFolder.getPathWithoutModelName());
                List<String> properties = new ArrayList<>();
                properties.addAll(otherFolder.getProperties());
                fileDataUnit.setProperties(properties);
                fileList.add(fileDataUnit);
            }
        } else if (node.getClass() == DataFolder.class && ((DataFolder) node).getContainsSubFoldersAndFiles()) {
        }
        return success;
    }

    /**
     * Extracts the nested archives found directly in realPath whose names end with the package
     * type, compared case-insensitively.
     */
    private static void unCompressCurrentPackage(DataPackage model, DataCompactPackage dataCompactPackage, IFileset realPath, ScanInstanceParam scanInstanceParam) {
        if (dataCompactPackage == null) {
            return;
        }

        List<IFileset> compressFiles = FileStorageCache.listFiles(realPath);
        if (compressFiles == null) {
            return;
        }

        compressFiles = ListUtil.findAll(compressFiles, item -> {
            return item.getName().toLowerCase(Locale.ROOT).endsWith(dataCompactPackage.getPackageType().toLowerCase(Locale.ROOT));
        });

        for (IFileset compressFile : compressFiles) {
            // A non-null virtual package path means the archive was already extracted, so it is
            // skipped. This keeps repeated scans from extracting it again.
            IFileset virtualPackage = ArchivePackagePath.getVirtualPackagePath(compressFile, scanInstanceParam.getScanFolderName(), model, dataCompactPackage);
            if (virtualPackage != null) {
                continue;
            }
            model.getArchiveEnvironment().deCompressChildArchivePag(compressFile, dataCompactPackage);
        }
    }

    /**
     * Adds a SingleFile unit for each file FileHelper.searchFileData finds under dir, all with the
     * given package path. It returns the sum of their sizes without touching any shared total.
     */
    private static Long getAllSubFiles(IFileset dir, List<FileDataUnit> taskFileList, String xPath) {
        Long totalSize = 0L;
        FileDataUnit taskFile = null;
        List<IFileset> files = FileHelper.searchFileData(dir, null, false);
        for (IFileset item : files) {
            taskFile = new FileDataUnit();
            taskFile.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
            taskFile.setFileLocation(item.getFullPath());
            taskFile.setFileSourceLocation(item.getFullPath());
            taskFile.setMainFile(false);
            taskFile.setDataAmount(getFileAmount(item));
            taskFile.setPackagePath(xPath);
            taskFileList.add(taskFile);
            totalSize += taskFile.getDataAmount();
        }
        return totalSize;

    }

    /**
     * Depth-first search for a necessary descendant. A necessary direct child returns true at
     * once. The || stops further recursion after the first nested hit.
     */
    private static boolean hasNecessaryChild(DatumModelDataObject dataFolder) {
        boolean hasNecessaryChild = false;
        if (dataFolder.getChildren() != null && dataFolder.getChildren().size() > 0) {
            for (DatumModelDataObject child : dataFolder.getChildren()) {
                if (child.getNecessary()) {
                    return true;
                }
                hasNecessaryChild = hasNecessaryChild || hasNecessaryChild(child);
            }
        }
        return hasNecessaryChild;
    }

    /**
     * Returns how many files were added for dataFile. It is at most 1 when an exact name can be
     * built, and otherwise any number from listing the folder by extension.
     */
    private static int scanFiles(String packageDir, String dataKeyName, RefObject<Long> totalSize, IFileset de, DataFile dataFile, List<FileDataUnit> fileList) {
        int count = 0;
        FileDataUnit taskFile = null;
        RefObject<IFileset> fileName = new RefObject<>(null);
        StringBuilder fileNameBuilder = new StringBuilder();
        // getFileAccurateName fills the builder with "name+extension" for rules that fix the exact
        // file name. A true result means the listing branch is skipped, even when no candidate
        // existed and the builder stayed empty.
        if (getFileAccurateName(dataFile, packageDir, dataKeyName, de, fileNameBuilder)) {
            String filePath = de.getFileStorage().combinePaths(de.getFullPath(), fileNameBuilder.toString());
            fileName.set(FileStorageCache.getFile(de.getFileStorage(), filePath));
            // isFileExist may swap the RefObject's value for a differently cased path that really
            // exists. The stored location is therefore the real spelling, and a path already in
            // fileList (in any case) is not added twice.
            if (fileName.get() != null && isFileExist(fileName) && !containFileName(fileName.get(), fileList)) {
                taskFile = new FileDataUnit();
                taskFile.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
                List<String> properties = new ArrayList<>();
                properties.addAll(dataFile.getProperties());
                taskFile.setProperties(properties);
                taskFile.setFileLocation(fileName.get().getFullPath());
                taskFile.setFileSourceLocation(fileName.get().getFullPath());
                taskFile.setDataAmount(getFileAmount(fileName.get()));
                taskFile.setPackagePath(dataFile.getPathWithoutModelName());
                fileList.add(taskFile);
                totalSize.set(totalSize.get() + taskFile.getDataAmount());
                count = 1;
            }
        } else {
            // Snapshot of the files recorded before this call. Duplicates are checked against
            // earlier children only, not against files added in this loop.
            List<FileDataUnit> existFiles = new ArrayList<>(fileList);
            List<IFileset> files = new ArrayList<>();
            try {
                files = getFilesByExtensions(dataFile.getFileExtensionCollection(), de);
            } catch (Exception ex) {
                log.error("文件后缀处理异常", ex);
            }
            for (IFileset file : files) {
                if (containFileName(file, existFiles)) {
                    continue;
                }
                // A ".*" DataFile accepts any extension. Otherwise the file's extension must be in
                // the configured collection, compared case-insensitively, before the naming rule
                // is tried.
                if (dataFile.getFileExtension().compareTo(".*") == 0 || isEffectiveExtension(dataFile, FileUtil.getExtension(file.getName()))) {
                    boolean canAdd = canAdd(dataFile, file, packageDir, dataKeyName);
                    if (canAdd) {
                        count++;
                        taskFile = new FileDataUnit();
                        taskFile.setCatalogFileType(CatalogFileTypeEnum.SingleFile);
                        List<String> properties = new ArrayList<>();
                        properties.addAll(dataFile.getProperties());
                        taskFile.setProperties(properties);
                        taskFile.setFileLocation(file.getFullPath());
                        taskFile.setFileSourceLocation(file.getFullPath());
                        taskFile.setDataAmount(getFileAmount(file));
                        taskFile.setPackagePath(dataFile.getPathWithoutModelName());
                        fileList.add(taskFile);
                        totalSize.set(totalSize.get() + taskFile.getDataAmount());
                    }
                }
            }
        }
        return count;
    }

    /**
     * Passing a null compact package resolves a plain path. Passing one maps a folder inside the
     * extracted archive back to the archive's real location.
     */
    private static IFileset getRealPath(DataPackage dataPackage, DataCompactPackage dataCompactPackage, IFileset dataFolderPath, IFileset scanFolder) {
        return dataPackage.getArchiveEnvironment().getCompactPagRealPath(dataCompactPackage, dataFolderPath, scanFolder);
    }

    /**
     * @param extensions
     * @return
     * @Description 根据extension获取对应的文件
     */
    private static List<IFileset> getFilesByExtensions(List<String> extensions, IFileset dir) {
        // A ".*" entry anywhere in the collection returns the full listing. Otherwise files are
        // kept whose full path ends with one of the extensions in any case.
        List<IFileset> allFiles = FileHelper.searchFileData(dir, null, true);
        if (extensions.contains(".*")) {
            return allFiles;
        }
        List<IFileset> files = new ArrayList<>();
        for (String ext : extensions) {
            // The !files.contains(f) check reads the list built from earlier extensions, so a file
            // that matches two extensions is listed once.
            files.addAll(allFiles.stream().filter(f -> f.getFullPath().toUpperCase(Locale.ROOT).endsWith(ext.toUpperCase(Locale.ROOT)) && !files.contains(f)).collect(Collectors.toList()));
        }
        return files;
    }

    /**
     * @param dataFile
     * @param extension
     * @return
     * @Description 是否为有效的文件后缀
     */
    private static boolean isEffectiveExtension(DataFile dataFile, String extension) {
        // Extensions are compared in upper case, so ".TIF" and ".tif" are the same.
        // FileUtil.getExtension must return the same dotted form as the configured entries for a
        // match.
        List<String> extensionCollection = dataFile.getFileExtensionCollection();

        List<String> upperExtensionCol = extensionCollection.stream().map(f -> f.toUpperCase(Locale.ROOT)).collect(Collectors.toList());

        boolean effect = upperExtensionCol.contains(extension.toUpperCase(Locale.ROOT));
        return effect;
    }

    private static boolean containFileName(IFileset fileName, List<FileDataUnit> existFiles) {
        if (existFiles == null || existFiles.size() == 0) {
            return false;
        }
        // Compares the full path with each recorded location, ignoring case. Any equal entry means
        // the file is already part of the instance.
        long count = existFiles.stream().filter(f -> f.getFileLocation().toUpperCase(Locale.ROOT).equals(fileName.getFullPath().toUpperCase(Locale.ROOT))).count();
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Substring test on the recorded locations, case-sensitive. Any recorded path that contains
     * dir's full path counts, including the files inside it.
     */
    public static boolean containsDir(IFileset dir, List<FileDataUnit> fileList) {
        if (fileList == null) {
            return false;
        }
        for (FileDataUnit file : fileList) {
            if (file.getFileLocation().contains(dir.getFullPath())) {
                return true;
            }
        }
        return false;
    }

    private static boolean getFileAccurateName(DataFile dataFile, String packageDir, String dataKeyName, IFileset dirName, StringBuilder fileName) {
        // A ".*" extension has no single name to build, so the caller lists the folder instead.
        if (dataFile.getFileExtension().equals(".*")) {
            return false;
        }
        boolean flg = true;
        //获取文件名称
        fileName.delete(0, fileName.length());
        String custom;
        // Example: SuffixMainFile with key "A01" and a custom string "_meta" tries "A01_meta" with
        // each extension in order, so the folder may end up holding "A01_meta.xml".
        // ContainsMainFile, ContainsCustom and script rules return false and go through the
        // listing path.
        switch (dataFile.getFileNameRuler()) {
            case SameWithMainFile:
                fileName.append(selectFileExtension(dirName, dataKeyName, dataFile.getFileExtensionCollection()));
                break;
            case PrefixMainFile:
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, custom + dataKeyName, dataFile.getFileExtensionCollection()));
                break;
            case SuffixMainFile:
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, dataKeyName + custom, dataFile.getFileExtensionCollection()));
                break;
            case SameWithCustom:
                custom = getCustomNameByNameRule(dataFile.getCustomNameRuler(), packageDir, dataKeyName);
                fileName.append(selectFileExtension(dirName, custom, dataFile.getFileExtensionCollection()));
                break;
            default:
                flg = false;

                break;
        }

        return flg;
    }

    /**
     * @param dirName
     * @param fileName
     * @param extensions
     * @return
     * @Description 根据name以及后缀 选择存在的文件
     */

    private static String selectFileExtension(IFileset dirName, String fileName, List<String> extensions) {
        // Extensions are tried in configured order, and the first existing file wins. The returned
        // name keeps the configured case even when isFileExist found it under another case.
        for (String ext : extensions) {
            String fullFileName = fileName + ext;
            RefObject<IFileset> fullName = new RefObject<>();
            String fullPath = dirName.getFileStorage().combinePaths(dirName.getFullPath(), fullFileName);
            fullName.set(FileStorageCache.getFile(dirName.getFileStorage(), fullPath));
            if (fullName.get() != null && isFileExist(fullName)) {
                return fullFileName;
            }
        }
        return "";
    }

    /**
     * Returns null when there is no ruler and "" for ruler types other than String. Only a String
     * ruler contributes its custom text.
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
     * Collects key-file candidates under dirInfo, one pass per configured extension, each pass
     * descending into every subdirectory. A file matching two extensions (for example ".*" and
     * ".tif") is collected twice.
     */
    private static IFileset[] getFileInfoByExtensionCollection(IFileset dirInfo, DataFile dataFile, ScanModelParam modelParam) {
        Predicate<IFileset> searchPattern = null;
        List<IFileset> mainFiles = new ArrayList<>();
        List<String> fileExtensionCollection = dataFile.getFileExtensionCollection();
        // 处理命名规则
        DataFileNameRulerEnum fileNameRuler = dataFile.getFileNameRuler();
        for (String extension : fileExtensionCollection) {
            switch (fileNameRuler) {
                case SameWithCustom:
                    searchPattern = new Predicate<IFileset>() {
                        @Override
                        public boolean test(IFileset pathname) {
                            // SameWithCustom compares the name without the current extension to
                            // the custom string exactly, case included. This differs from the
                            // upper-case comparison in canAdd.
                            return FileHelper.getNameWithoutExt(pathname, extension).equals(dataFile.getCustomNameRuler().getCustomString());
                        }
                    };
                    mainFiles.addAll(getFileInfos(searchPattern, extension, dirInfo));
                    break;
                case ContainsCustom:
                    searchPattern = new Predicate<IFileset>() {
                        @Override
                        public boolean test(IFileset pathname) {
                            return pathname.getName().contains(dataFile.getCustomNameRuler().getCustomString());
                        }
                    };
                    mainFiles.addAll(getFileInfos(searchPattern, extension, dirInfo));
                    break;
                case CustomScript:
                    searchPattern = new Predicate<IFileset>() {
                        @Override
                        public boolean test(IFileset pathname) {
                            boolean isAdd = false;
                            try {
                                NameRuleJsCheckDTO checkDTO = new NameRuleJsCheckDTO();
                                checkDTO.setJsContent(dataFile.getCustomNameRuler().getCustomString());
                                checkDTO.setCurrentFileName(pathname.getName());
                                // At key-file search time there is no main name yet, so the
                                // candidate's own name serves as both CurrentFileName and
                                // MainDataFileName. DataFolder is its parent folder's name, or ""
                                // when there is no parent.
                                checkDTO.setMainDataFileName(pathname.getName());
                                checkDTO.setDataFolder(pathname.getParentFile() == null ? "" : pathname.getParentFile().getName());

                                String checkResult = DataInstanceUtil.checkNameRuleJs(checkDTO);
                                isAdd = Boolean.parseBoolean(checkResult);
                            } catch (Exception e) {
                                log.error(pathname.getName() + "验证脚本失败！");
                                isAdd = false;
                            }

                            return isAdd;
                        }
                    };
                    mainFiles.addAll(getFileInfos(searchPattern, extension, dirInfo));
                    break;
                default:
                    mainFiles.addAll(getFileInfos(null, extension, dirInfo));
                    break;
            }
        }
        IFileset[] mainFilesArray = new IFileset[mainFiles.size()];
        mainFiles.toArray(mainFilesArray);
        return mainFilesArray;
    }


    /**
     * @param dirInfo 主目录
     * @return
     * @Description 获取主目录中压缩节点的数据包路径
     */
    public static IFileset[] getFileInfoByExtensionCollection(IFileset dirInfo, DataCompactPackage compactPackage, ScanModelParam modelParam) {
        // The archive search extension is the package type itself, such as ".zip". getFileInfos
        // matches it case-insensitively against file names.
        Predicate<IFileset> searchPattern = null;
        List<IFileset> mainFiles = new ArrayList<>();
        String extension = compactPackage.getPackageType();
        switch (compactPackage.getFolderNameRulerType()) {
            case FixedName:
                // A FixedName archive is looked up directly as dirInfo/name+type without listing.
                // Whatever the storage cache returns is added as is.
                IFileset mainFile = FileStorageCache.getFile(dirInfo.getFileStorage(), String.format("%s/%s", dirInfo.getFullPath(), compactPackage.getName() + compactPackage.getPackageType()));
                mainFiles.add(mainFile);
                break;
            case ContainsCustom:
                searchPattern = pathname -> pathname.getName().contains(compactPackage.getCustomNameRuler().getCustomString());
                mainFiles.addAll(getFileInfos(searchPattern, extension, dirInfo));
                break;
            case CustomScript:
                searchPattern = pathname -> {
                    boolean isAdd = false;
                    try {
                        NameRuleJsCheckDTO checkDTO = new NameRuleJsCheckDTO();
                        checkDTO.setJsContent(compactPackage.getCustomNameRuler().getCustomString());
                        checkDTO.setCurrentFileName(pathname.getName());
                        checkDTO.setMainDataFileName(pathname.getName());
                        checkDTO.setDataFolder(pathname.getParentFile() == null ? "" : pathname.getParentFile().getName());

                        String checkResult = checkNameRuleJs(checkDTO);
                        isAdd = Boolean.parseBoolean(checkResult);
                    } catch (Exception e) {
                        log.error(pathname.getName() + "验证脚本失败！");
                        isAdd = false;
                    }

                    return isAdd;
                };
                mainFiles.addAll(getFileInfos(searchPattern, extension, dirInfo));
                break;
            default:
                mainFiles.addAll(getFileInfos(null, extension, dirInfo));
                break;
        }

        IFileset[] mainFilesArray = new IFileset[mainFiles.size()];
        mainFiles.toArray(mainFilesArray);
        return mainFilesArray;
    }

    //获取目录
    private static IFileset[] findDirectory(ScanModelParam modelParam, IFileset folder) {
        // Builds a name filter from the key folder's naming rule. Rules not handled here leave the
        // filter null, and every folder then matches.
        Predicate<IFileset> searchPattern = null;
        List<IFileset> folderNames = new ArrayList<>();
        DataFolder keyFolder = modelParam.getKeyFolder();
        log.debug("开始扫描文件夹findDirectory：" + (folder == null ? "" : folder.getFullPath()));
        DataFolderNameRulerEnum dataFolderNameRuler = keyFolder.getFolderNameRulerType();
        //根据命名规则生成过滤条件
        switch (dataFolderNameRuler) {
            case FixedName:
                searchPattern = new Predicate<IFileset>() {
                    @Override
                    public boolean test(IFileset pathname) {
                        // FixedName strips any extension from the folder name before comparing it
                        // to the custom string, with exact case.
                        return FileHelper.getNameWithoutExt(pathname, "").equals(keyFolder.getCustomNameRuler().getCustomString());
                    }
                };
                break;
            case ContainsCustom:
                searchPattern = new Predicate<IFileset>() {
                    @Override
                    public boolean test(IFileset pathname) {
                        return pathname.getName().contains(keyFolder.getCustomNameRuler().getCustomString());
                    }
                };
                break;
            case CustomScript:
                searchPattern = new Predicate<IFileset>() {
                    @Override
                    public boolean test(IFileset pathname) {
                        boolean isAdd = false;
                        try {
                            NameRuleJsCheckDTO checkDTO = new NameRuleJsCheckDTO();
                            checkDTO.setJsContent(keyFolder.getCustomNameRuler().getCustomString());
                            checkDTO.setCurrentFileName(pathname.getName());
                            checkDTO.setMainDataFileName(pathname.getName());
                            checkDTO.setDataFolder(pathname.getParentFile() == null ? "" : pathname.getParentFile().getName());

                            String checkResult = checkNameRuleJs(checkDTO);
                            isAdd = Boolean.parseBoolean(checkResult);
                        } catch (Exception e) {
                            log.error(pathname.getName() + "验证脚本失败！");
                            isAdd = false;
                        }

                        return isAdd;
                    }
                };
                break;
            default:
                break;
        }
        //验证当前根目录是否是数据文件夹目录，无论扫描结果如何，都需要判断一次。
        if (folder != null && (searchPattern == null || searchPattern.test(folder))) {
            folderNames.add(folder);
        }
        folderNames.addAll(findKeyFolder(folder, searchPattern));
        IFileset[] folderNameArray = new IFileset[folderNames.size()];
        folderNames.toArray(folderNameArray);
        return folderNameArray;
    }

    /**
     * @param searchPattern
     * @param extension
     * @param dirInfo
     * @return java.util.List<IFileset>
     * @Description 逐层遍历目录，按命名规则和后缀查找文件
     */
    private static List<IFileset> getFileInfos(Predicate<IFileset> searchPattern, String extension, IFileset dirInfo) {
        // Breadth-first walk over dirInfo and all its subfolders, returning every non-directory
        // entry that passes the predicate and the extension. An extension of null or ".*" accepts
        // all files.
        List<IFileset> fileResults = new ArrayList<>();
        // 入参检查
        if (dirInfo == null) {
            return fileResults;
        }

        // Upper-casing once here lets each file name be matched with a single endsWith on its
        // upper-cased name.
        extension = (extension == null) ? ".*" : extension.toUpperCase(Locale.ROOT);

        try {
            Deque<IFileset> queue = new ArrayDeque<>();
            queue.offer(dirInfo);
            while (!queue.isEmpty()) {
                IFileset current = queue.poll();
                List<IFileset> subFiles = FileStorageCache.listFiles(current);
                if (subFiles == null || subFiles.isEmpty()) {
                    continue;
                }
                for (IFileset file : subFiles) {
                    if (file.getIsDirectory()) {
                        queue.offer(file);
                    } else {
                        // 1.校验命名规则
                        if (searchPattern != null && !searchPattern.test(file)) {
                            continue;
                        }
                        // 2.校验文件类型
                        if (".*".equals(extension)) {
                            fileResults.add(file);
                        } else if (file.getName().toUpperCase(Locale.ROOT).endsWith(extension)) {
                            fileResults.add(file);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error(dirInfo.getFullPath() + " 搜索文件异常", ex);
        }

        return fileResults;
    }


    /**
     * @param dirFileset
     * @param pattern
     * @return java.util.List<IFileset>
     * @Description 逐层遍历目录，查找符合条件的文件夹，符合条件的文件夹不再向下查找
     */
    private static List<IFileset> findKeyFolder(IFileset dirFileset, Predicate<IFileset> pattern) {
        // Breadth-first walk that collects matching subfolders and does not descend into them.
        // Only non-matching folders are queued for deeper search.
        List<IFileset> dirInfos = new ArrayList<>();
        try {
            if (dirFileset == null) {
                log.error("文件夹不存在！");
                return dirInfos;
            }
            Deque<IFileset> queue = new ArrayDeque<>();
            queue.offer(dirFileset);
            while (!queue.isEmpty()) {
                IFileset current = queue.poll();
                List<IFileset> subFiles = FileStorageCache.listFiles(current);
                if (subFiles == null || subFiles.isEmpty()) {
                    continue;
                }
                for (IFileset file : subFiles) {
                    if (file.getIsDirectory()) {
                        // 校验指定目录参数
                        if (pattern != null && !pattern.test(file)) {
                            queue.offer(file);
                            continue;
                        }

                        dirInfos.add(file);
                    }
                }
            }
        } catch (Exception ex) {
            log.error((dirFileset == null ? "null" : dirFileset.getFullPath()) + " 文件夹遍历异常", ex);
        }
        return dirInfos;
    }

    private static Boolean hasFiles(IFileset dirPath) {
        // A folder counts as non-empty when the storage cache lists any entry in it, files or
        // subfolders alike.
        List<IFileset> subFiles = FileStorageCache.listFiles(dirPath);
        return subFiles != null && subFiles.size() > 0;
    }

    private static Long getFileAmount(IFileset fileName) {
        if (fileName.getFullPath().replace("\\", "/").startsWith(UploadPathConfig.getUploadPath().toString().replace("\\", "/"))) {
            return 0L;
        }
        return fileName.getSize();
    }

    /**
     * Checks that a file exists under some letter case of its extension. On success, the RefObject
     * is updated to the entry that really exists.
     */
    private static Boolean isFileExist(RefObject<IFileset> file) {
        String extension = "";
        // The extension is taken from the last "." in the full path, and only for non-directories.
        int index = file.get().getFullPath().lastIndexOf(".");
        if (!file.get().getIsDirectory() && index >= 0) {
            extension = file.get().getFullPath().substring(index);
        }
        List<String> extensionCol = getStringIgnoreCase(extension);
        // Each case variant is tried in order and the first one the storage cache returns is kept.
        // Example: for "a.tif", ".tif", ".tiF", … ".TIF" are tried until one resolves.
        if (extensionCol.size() > 0) {
            for (String s : extensionCol) {
                String realPath = file.get().getFullPath().substring(0, index) + s;
                IFileset fileset = FileStorageCache.getFile(file.get().getFileStorage(), realPath);
                if (fileset != null) {
                    file.set(fileset);
                    return true;
                }
            }
            return false;
        } else {
            return (file.get() != null && !file.get().getIsDirectory());
        }
    }


    /**
     * Expands each ";"-separated extension into every upper/lower-case combination of its letters;
     * non-letters are kept as they are. An extension with n letters yields 2^n variants.
     */
    public static List<String> getStringIgnoreCase(String fileExtension) {
        List<String> extensionCol = new ArrayList<>();
        if (StringUtil.isNotEmpty(fileExtension)) {
            String[] extensionCollection = fileExtension.split(";");
            for (String ext : extensionCollection) {
                char[] array = ext.toLowerCase(Locale.ROOT).toCharArray();
                int n = 1;
                int num = 0;
                boolean[] flags = new boolean[array.length];
                for (int i = 0; i < array.length; i++) {
                    if (Character.isLetter(array[i])) {
                        flags[i] = true;
                        // n doubles once per letter to give the number of combinations, and num
                        // counts the letters, which is the number of binary digits needed.
                        n = n * 2;
                        num = num + 1;
                    } else {
                        flags[i] = false;
                    }
                }
                for (int i = 0; i < n; i++) {
                    // The binary form of i is padded to num digits. The k-th digit chooses the
                    // case of the k-th letter, 0 for lower and 1 for upper. Example: ".tif" with i
                    // = 5 gives "101", which yields ".TiF".
                    String temp = Integer.toBinaryString(i);
                    StringBuilder stringBuffer = new StringBuilder();
                    for (int j = 0; j < num - temp.length(); j++) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append(temp);

                    char[] tempArray = stringBuffer.toString().toCharArray();
                    int k = 0;

                    StringBuilder item = new StringBuilder();
                    for (int j = 0; j < flags.length; j++) {
                        char value = array[j];
                        if (flags[j]) {
                            if ('0' == tempArray[k]) {
                                item.append(Character.toLowerCase(value));
                            } else {
                                item.append(Character.toUpperCase(value));
                            }
                            k++;
                        } else {
                            item.append(value);
                        }
                    }

                    extensionCol.add(item.toString());
                }
            }
        }
        return extensionCol;
    }


}
