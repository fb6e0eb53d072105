/*
 * Unpacks archives belonging to one data package into "virtual" directories, reuses them when
 * already extracted, and removes them afterwards. The directory names are the extraction path with
 * ArchivePackagePath.getExtension of the package type appended. The held DataPackage decides what
 * happens: its isUncompress flag gates every extraction, and its pre-listed compact package files
 * replace the folder search when present. The compressCompactPackageInFolder overloads pick
 * archives, optionally filtered by needCompress naming rules that may run JavaScript through
 * javax.script. They pass each archive to unCompressTopCompressPag, which extracts entries
 * matching the node's child extensions, moves the result via renameDir, and can then unpack nested
 * archive nodes. The dispose overloads delete that output once callers finish.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.filepackage.model.NameRuleJsCheckDTO;
import com.garralin.adf.dms.config.filemodel.CustomNameRuler;
import com.garralin.adf.dms.config.filemodel.DataCompactPackage;
import com.garralin.adf.dms.config.filemodel.DataFile;
import com.garralin.adf.dms.config.filemodel.DataFolder;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.dms.config.filemodel.DatumModelDataObject;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 压缩包所在环境上下文
 */
public class ArchiveEnvironment {

    /**
     * Shared by the static helpers needCompress and checkNameRuleJs as well as instance methods.
     */
    private final static Logger log = LoggerFactory.getLogger(ArchiveEnvironment.class);

    /**
     * 数据包节点
     */
    private DataPackage dataPackage;

    /**
     * 压缩包解压到的目录，删除时使用
     */
    private String guidDirectory = null;


    public ArchiveEnvironment(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
        // A random UUID is 36 characters; removing its four hyphens leaves a 32-character hex
        // name, distinct for each instance.
        guidDirectory = UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 获得保存压缩包解压数据的目录
     */
    public String getGuidDirectory() {
        return guidDirectory;
    }

    /**
     * 递归解压压缩包中的压缩包，至压缩包要求类型
     *
     * @param fileName   : 待解压压缩包文件名
     * @param compactPag : DatumModelCompactNode类的具体压缩包节点
     * @returns : 返回解压后目录
     */
    public List<IFileset> deCompressChildArchivePag(IFileset fileName, DataCompactPackage compactPag) {

        List<IFileset> unCompressDirs = new ArrayList<>();
        // Extraction lands in the archive's own parent directory, next to the archive file.
        IFileset unZipPath = fileName.getParentFile();
        // The candidate path is the parent path joined with the archive's base name, followed by
        // the package-type extension. This is the same path renameDir later produces from the same
        // inputs.
        String virtualFolderPath = getVirtualFolderPath(unZipPath.getFileStorage().combinePaths(unZipPath.getFullPath(), ArchivePackagePath.getFileNameWithoutExtension(fileName, compactPag.getPackageType(), false)), compactPag.getPackageType());
        IFileset virtualFolder = unZipPath.getFileStorage().getFile(virtualFolderPath);
        // getFile may give null. A folder that already exists is returned without extracting
        // again, so repeated calls are cheap.
        if (virtualFolder != null && unZipPath.getFileStorage().fileExist(virtualFolder.getFullPath())) {
            unCompressDirs.add(virtualFolder);
        } else {
            //2. 解压文件，并填充都相应的虚拟目录下
            //3.1 获取压缩包下可接受的子对象扩展名
            //3.2 对压缩包执行最简化的解压，仅解压至可接受的子对象
            decompressFilesByCompactType(fileName, compactPag, unZipPath);
            //4. 对现有目录作重命名，以便和原生目录作区分
            String originalDir = Paths.get(unZipPath.getFullPath(), ArchivePackagePath.getFileNameWithoutExtension(fileName, compactPag.getPackageType(), false)).toString();
            // The returned list always holds exactly one entry: either the reused folder or the
            // freshly renamed one.
            unCompressDirs.add(unZipPath.getFileStorage().getFile(renameDir(originalDir, compactPag.getPackageType())));
        }
        return unCompressDirs;
    }

    /**
     * 将文件夹中的压缩包进行解压
     *
     * @param scanPath           扫描目录
     * @param initScanPath       扫描路径
     * @param item               DataCompactPackage类对象，包含解压包类型以及其他信息
     * @param isNeedDeCompressChild 是否需要将压缩包内的压缩包解压出来
     * @return 解压后的目录集合
     */
    public List<IFileset> compressCompactPackageInFolder(IFileset scanPath, IFileset initScanPath, DataCompactPackage item, boolean isNeedDeCompressChild) {
        List<IFileset> deCompressPaths = new ArrayList<>();
        List<IFileset> allCompactPackages = new ArrayList<>();
        // The folder is searched only when the package has no pre-listed archive files and
        // extraction is enabled. Otherwise the pre-listed files are used unfiltered, even with
        // extraction off, in which case decompressionFiles later does nothing.
        if (this.dataPackage.getDataCompactPackageFiles().size() <= 0 && this.dataPackage.isUncompress()) {
            // A file qualifies only if it passes the node's naming rule and its name ends with the
            // package type, compared case-insensitively. For example, type zip matches both a.zip
            // and A.ZIP.
            Predicate<IFileset> fileFilter = pathname -> {
                boolean needCompress = needCompress(item, pathname, scanPath);
                return needCompress && pathname.getName().toLowerCase(Locale.ROOT).endsWith(item.getPackageType().toLowerCase(Locale.ROOT));
            };
            allCompactPackages = FileHelper.searchFileData(scanPath, fileFilter, false);
        } else {
            allCompactPackages = this.dataPackage.getDataCompactPackageFiles();
        }

        for (IFileset compactPackageFile : allCompactPackages) {
            deCompressPaths.addAll(unCompressTopCompressPag(compactPackageFile, item, initScanPath, isNeedDeCompressChild));
        }
        return deCompressPaths;
    }

    /**
     * 将文件夹中的压缩包进行解压
     *
     * @param scanPath           扫描目录
     * @param initScanPath       扫描路径
     * @param item               DataCompactPackage类对象，包含解压包类型以及其他信息
     * @param compactPackages       所有压缩包文件集合
     * @param isNeedDeCompressChild 是否需要将压缩包内的压缩包解压出来
     * @return 解压后的目录集合
     */
    public List<IFileset> compressCompactPackageInFolder(IFileset scanPath, IFileset initScanPath, DataCompactPackage item, IFileset[] compactPackages, boolean isNeedDeCompressChild) {
        // The caller supplies the archives directly, so no naming-rule filter or pre-listed-file
        // check applies here.
        List<IFileset> deCompressPaths = new ArrayList<>();
        for (IFileset compactPackageFile : compactPackages) {
            deCompressPaths.addAll(unCompressTopCompressPag(compactPackageFile, item, initScanPath, isNeedDeCompressChild));
        }
        return deCompressPaths;
    }

    /**
     * 将压缩包进行解压
     *
     * @param archivePath           当前需要解压的压缩包路径
     * @param compactPackage        当前压缩包节点
     * @param scanFolder            扫描路径
     * @param isNeedDeCompressChild 是否需要将压缩包内的压缩包解压出来
     * @return 解压后的目录集合
     */
    public List<IFileset> unCompressTopCompressPag(IFileset archivePath, DataCompactPackage compactPackage, IFileset scanFolder, boolean isNeedDeCompressChild) {
        List<IFileset> unCompressPaths = new ArrayList<>();
        // compactVirtualFolder is where extraction writes. compactVirtualFile is the renamed
        // output folder expected afterwards; both paths come from ArchivePackagePath.
        IFileset compactVirtualFolder = ArchivePackagePath.getUnCompressFolder(archivePath, scanFolder, compactPackage.getPackageType(), dataPackage, true);
        IFileset compactVirtualFile = ArchivePackagePath.getVirtualPackagePath(archivePath, scanFolder, dataPackage, compactPackage);
        //判断是否已经解压
        boolean hasFile = false;
        List<IFileset> list = compactVirtualFile.listFiles();
        // listFiles may return null; both null and an empty list leave hasFile false.
        if (list != null && list.size() > 0) {
            hasFile = true;
        }
        // Output counts as already extracted only if it exists and is non-empty. An empty leftover
        // folder is extracted again and then replaced by renameDir. Backslashes become forward
        // slashes before the existence check.
        if (compactVirtualFile.getFileStorage().fileExist(compactVirtualFile.getFullPath().replace("\\", "/")) && hasFile) {
            unCompressPaths.add(compactVirtualFile);
            return unCompressPaths;
        }
        // Only entries matching the child nodes' extensions are requested from the archive. The
        // extracted folder then takes the archive's base name until renameDir moves it.
        decompressFilesByCompactType(archivePath, compactPackage, compactVirtualFolder);
        String originalDir = Paths.get(compactVirtualFolder.getFullPath(), ArchivePackagePath.getFileNameWithoutExtension(archivePath, compactPackage.getPackageType(), false)).toString();
        IFileset unCompressPath = compactVirtualFile.getFileStorage().getFile(renameDir(originalDir, compactPackage.getPackageType()));
        // If the renamed folder cannot be resolved, the archive file itself is returned in its
        // place and nested archives are not processed.
        if (unCompressPath != null) {
            unCompressPaths.add(unCompressPath);
        } else {
            unCompressPaths.add(archivePath);
            return unCompressPaths;
        }
        if (!isNeedDeCompressChild) {
            return unCompressPaths;
        }
        // Nested archive nodes are gathered from this node and its folder nodes. They are
        // extracted in place inside compactVirtualFolder, and only the top-level folder is
        // returned.
        List<DataCompactPackage> childCompressPackages = new ArrayList<>();
        getAllChildArchive(compactPackage, childCompressPackages);
        List<IFileset> childCompressPackagePaths = new ArrayList<>();
        childCompressPackages.forEach(item -> {
            unCompressAllArchive(scanFolder, compactVirtualFolder, item, childCompressPackagePaths, false);
        });
        return unCompressPaths;
    }

    /**
     * 获取压缩包实际地址（存在流模式，即文件名和存储位置不一致的情况）
     */
    public IFileset getCompactPagRealPath(DataCompactPackage dataCompactPackage, IFileset virtualPath, IFileset scanPath) {
        // Resolution is delegated entirely to ArchivePackagePath, using the held data package and
        // the scan path.
        return ArchivePackagePath.translateRealPackagePath(dataPackage, scanPath, virtualPath);
    }

    /**
     * 释放资源，清理中间结果文件
     */
    public void dispose() {
        // This removes the parent of the package's virtual folder, one level above it, so
        // everything extracted for this data package goes at once.
        String dirName = Paths.get(ArchivePackagePath.getVirtualFolder(dataPackage)).toString();
        File dir = new File(dirName);
        if (dir.exists()) {
            FileUtil.deleteDir(dir.getParentFile().getAbsolutePath());
        }
    }

    /**
     * 释放资源，清理中间结果文件
     */
    public void dispose(IFileset realPath, IFileset scanPath, DataCompactPackage dataCompactPackage) {
        // Unlike the no-argument dispose, this deletes only the virtual directory of the single
        // archive identified by realPath and the node.
        String targetDir = ArchivePackagePath.getVirtualPackagePathStr(realPath, scanPath, this.dataPackage, dataCompactPackage);
        File dir = new File(targetDir);
        if (dir.exists()) {
            FileUtil.deleteDir(targetDir);
        }
    }

    /**
     * 2. 解压文件，并填充都相应的虚拟目录下
     * 3.1 获取压缩包下可接受的子对象扩展名
     * 3.2 对压缩包执行最简化的解压，仅解压至可接受的子对象
     *
     * @param archivePath     包路径
     * @param compactPackage  当前节点
     * @param compactVirtualFolder 当前节点虚拟文件目录
     */
    private void decompressFilesByCompactType(IFileset archivePath, DataCompactPackage compactPackage, IFileset compactVirtualFolder) {
        // The child extensions become the entry filter, so only entries the model can use are
        // written to disk.
        List<String> childrenExtensions = getChildrenObjectExtension(compactPackage);
        decompressionFiles(archivePath, compactVirtualFolder, compactPackage.getPackageType(), childrenExtensions);
    }

    /**
     * 对压缩目录重命名
     *
     * @param originalDir 原始路径
     * @param packageType 包类型文件后缀
     * @return 重命名后的文件夹路径
     */
    private String renameDir(String originalDir, String packageType) {
        // The destination is originalDir with the extension simply appended. For example, /data/x
        // becomes /data/x followed by getExtension's result.
        String destDir = getVirtualFolderPath(originalDir, packageType);

        try {
            File dDir = new File(destDir);
            // A stale destination is removed first, so the copy cannot merge with earlier output.
            if (dDir.exists()) {
                FileUtil.deleteDir(destDir);
            }
            File oDir = new File(originalDir);
            // When nothing was extracted (for example, with extraction disabled), the destination
            // path is still returned even though it was not created.
            if (!oDir.exists()) {
                return destDir.replace("\\", "/");
            }
            // The folder is copied and then the original is deleted. Any failure is logged and
            // rethrown unchecked, which can leave both folders on disk.
            FileUtil.copy(originalDir, destDir);
            FileUtil.deleteDir(originalDir);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        // The path is returned with forward slashes, matching the normalisation used in existence
        // checks elsewhere.
        return destDir.replace("\\", "/");
    }

    /**
     * 最佳解压实践：依据包内文件类型进行选择性的解压
     *
     * @param archivePath            包路径
     * @param destFolder             解压的目标目录路径
     * @param packageType                包类型
     * @param childrenObjectExtension 需要解压的子对象扩展名
     */
    private void decompressionFiles(IFileset archivePath, IFileset destFolder, String packageType, List<String> childrenObjectExtension) {
        // Every extraction in this class that goes through here is skipped when the package
        // disables decompression.
        if (!this.dataPackage.isUncompress())
            return;
        // A folder child contributes ".*", which makes the filter an empty string instead of a
        // list.
        if (childrenObjectExtension.contains(".*"))
            DepressHelper.extract(archivePath, destFolder, packageType, "");
        else {
            // Extensions are joined by spaces; for example, [".shp", ".dbf"] gives ".shp .dbf", in
            // HashSet order, which is unspecified. An empty list also joins to "", the same
            // argument as the ".*" case.
            DepressHelper.extract(archivePath, destFolder, packageType, String.join(" ", childrenObjectExtension));
        }
    }

    /**
     * 寻找压缩包内的所有可接受的子对象类型扩展名
     *
     * @param dataObject 数据包对象
     * @return 子对象扩展名
     */
    private List<String> getChildrenObjectExtension(DataCompactPackage dataObject) {
        // File nodes add all their extensions, archive nodes add their package type, and folder
        // nodes add ".*". Other node types add nothing, and the set drops duplicates.
        List<DatumModelDataObject> childrenObjects = dataObject.getChildren();
        Set<String> childrenExtensions = new HashSet<>();//包含的子对象扩展名集合
        //将扩展名添加进扩展名集合
        childrenObjects.forEach(childObject -> {
            if (childObject instanceof DataFile) {
                childrenExtensions.addAll(((DataFile) childObject).getFileExtensionCollection());
            } else if (childObject instanceof DataCompactPackage) {
                childrenExtensions.add(((DataCompactPackage) childObject).getPackageType());
            } else if (childObject instanceof DataFolder) {
                childrenExtensions.add(".*");
            }
        });
        return new ArrayList<>(childrenExtensions);
    }

    /**
     * Plain string concatenation: no separator is inserted between the path and the extension.
     */
    private static String getVirtualFolderPath(String originalDir, String packageType) {
        return originalDir + ArchivePackagePath.getExtension(packageType);
    }

    /**
     * 解压目录下符合条件的压缩包，并对解压目录重命名
     */
    private void unCompressAllArchive(IFileset archivePath, IFileset dirInfo, DataCompactPackage dataCompact, List<IFileset> unCompressDirs, boolean isPackageCurrent) {
        String packageType = dataCompact.getPackageType();

        List<IFileset> tarFiles = new ArrayList<>();
        // The selection mirrors compressCompactPackageInFolder, but the search runs inside
        // dirInfo, the directory where the parent archive was extracted.
        if (this.dataPackage.getDataCompactPackageFiles().size() <= 0 && this.dataPackage.isUncompress()) {
            Predicate<IFileset> searchPattern = pathname -> {
                boolean needCompress = needCompress(dataCompact, pathname, dirInfo);
                return needCompress && pathname.getName().toLowerCase(Locale.ROOT).endsWith(packageType.toLowerCase(Locale.ROOT));
            };
            tarFiles = FileHelper.searchFileData(dirInfo, searchPattern, false);
        } else {
            tarFiles = this.dataPackage.getDataCompactPackageFiles();
        }
        unCompressDirs = new ArrayList<>();
        for (IFileset tarFile : tarFiles) {
            IFileset unZipDir = null;
            // Only when isPackageCurrent is false is the archive's parent chosen. With true,
            // unZipDir stays null and every archive is skipped; the sole caller here passes false.
            if (!isPackageCurrent) {
                unZipDir = tarFile.getParentFile();
            }
            if (unZipDir == null) {
                continue;
            }
            // A missing target directory is created under its own parent, using the directory's
            // name.
            if (!tarFile.getFileStorage().fileExist(unZipDir.getFullPath())) {
                tarFile.getFileStorage().createDirectory(unZipDir.getParentFile().getFullPath(), unZipDir.getName());
            }
            // Nested archives are extracted with an empty filter rather than the child-extension
            // list used for top-level archives.
            if (this.dataPackage.isUncompress())
                DepressHelper.extract(tarFile, unZipDir, packageType, "");
            String originalDir = Paths.get(unZipDir.getFullPath(), ArchivePackagePath.getFileNameWithoutExtension(tarFile, packageType, false)).toString();
            unCompressDirs.add(unZipDir.getFileStorage().getFile(renameDir(originalDir, packageType)));
        }
    }

    /**
     * 获取该压缩包内的所有子压缩包节点
     *
     * @param parentPackage       压缩包
     * @param childDataCompactPackage 结果集
     */
    private static void getAllChildArchive(DatumModelDataObject parentPackage, List<DataCompactPackage> childDataCompactPackage) {
        // The walk is depth-first in child order and recurses through folder nodes only. Archive
        // nodes are collected but not descended into, so archives nested inside child archives are
        // not gathered.
        for (int i = 0; i < parentPackage.getChildren().size(); i++) {
            DatumModelDataObject childObject = parentPackage.getChildren().get(i);
            if (childObject instanceof DataCompactPackage) {
                childDataCompactPackage.add((DataCompactPackage) childObject);
            }
            if (childObject instanceof DataFolder) {
                getAllChildArchive(childObject, childDataCompactPackage);
            }
        }
    }

    /**
     * 判断文件是否为需要解压的压缩包
     */
    public static boolean needCompress(DataCompactPackage dataCompact, IFileset fileName, IFileset packageDir) {
        boolean canAdd = false;
        // The package extension is stripped, then the name is upper-cased with Locale.ROOT so
        // comparisons ignore case regardless of the platform locale.
        String realName = FileHelper.getNameWithoutExt(fileName, dataCompact.getPackageType());
        String name = realName.toUpperCase(Locale.ROOT);
        String custom = "";
        switch (dataCompact.getFolderNameRulerType()) {
            case FixedName:
                //与规则中固定文件夹名称相同
                custom = getCustomNameByNameRule(dataCompact.getCustomNameRuler());
                if (!StringUtil.isEmpty(custom)) {
                    custom = custom.toUpperCase(Locale.ROOT);
                }
                // An exact match is required. With a script-type ruler the custom value is "", so
                // only an empty name matches.
                canAdd = name.compareTo(custom) == 0;
                break;
            case ContainsCustom:
                custom = getCustomNameByNameRule(dataCompact.getCustomNameRuler());
                if (!StringUtil.isEmpty(custom)) {
                    custom = custom.toUpperCase(Locale.ROOT);
                }
                // For example, file roads_2020 and custom value "roads" compare as ROADS_2020
                // containing ROADS, which is true. A script-type ruler yields "", which every name
                // contains.
                canAdd = name.contains(custom);
                break;
            case CustomScript:
                // Any script that mentions MainDataFileName accepts every file without being run.
                if (dataCompact.getCustomNameRuler().getCustomString().contains("MainDataFileName")) {
                    return true;
                }
                try {
                    NameRuleJsCheckDTO checkDTO = new NameRuleJsCheckDTO();
                    checkDTO.setJsContent(dataCompact.getCustomNameRuler().getCustomString());
                    // The script sees the name in its original case without the extension, plus
                    // the full path of the searched directory.
                    checkDTO.setCurrentFileName(realName);
                    checkDTO.setDataFolder(packageDir.getFullPath());
                    String checkResult = checkNameRuleJs(checkDTO);
                    // Boolean.parseBoolean accepts only "true" in any case, so null, "" or any
                    // other result rejects the file.
                    canAdd = Boolean.parseBoolean(checkResult);
                } catch (Exception ex) {
                    log.error(realName + "验证脚本失败！");
                    canAdd = false;
                }
                break;
            default:
                // Any other ruler type, including a fixed or any name not handled above, accepts
                // every file.
                canAdd = true;
                break;
        }
        return canAdd;
    }

    /**
     * 根据规则验证js是否通过
     *
     * @param checkDTO 根据规则验证js参数
     * @return js执行结果
     */
    private static String checkNameRuleJs(NameRuleJsCheckDTO checkDTO) {
        try {
            // A blank script returns "", which needCompress then reads as false.
            if (StringUtil.isEmptyOrWhiteSpace(checkDTO.getJsContent())) {
                return "";
            }
            // 创建脚本引擎，然后去创建一个js脚本绑定对象
            ScriptEngineManager manager = new ScriptEngineManager();
            // ScriptEngineManager returns null when no engine named js is available. The resulting
            // exception is wrapped below like any script error.
            ScriptEngine engine = manager.getEngineByName("js");
            Bindings bindings = engine.createBindings();
            String param = "";
            // 向脚本中传递参数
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

            // This drops the trailing comma; for example, "CurrentFileName,DataFolder," becomes
            // "CurrentFileName,DataFolder".
            if (param.length() > 0) {
                param = param.substring(0, param.length() - 1);
            }

            // The script becomes a function body, so it must use return. For example, "return
            // CurrentFileName.length>3;" becomes "function GetFileName(CurrentFileName){return
            // CurrentFileName.length>3;} GetFileName(CurrentFileName);", with the argument values
            // taken from the bindings.
            String js = String.format("function GetFileName(%s){%s} GetFileName(%s);", param, checkDTO.getJsContent(), param);
            // 调用脚本的eval方法，执行js代码
            Object result = engine.eval(js, bindings);
            return result == null ? null : result.toString();
        } catch (Exception e) {
            log.error("js脚本错误：", e);
            // Every failure, including a missing engine, surfaces as an unchecked exception, which
            // needCompress catches and treats as rejection.
            throw new RuntimeException("js脚本错误：" + e.getMessage());
        }
    }

    private static String getCustomNameByNameRule(CustomNameRuler ruler) {
        // No ruler gives null, while a script-type ruler gives "". Callers guard upper-casing with
        // StringUtil.isEmpty for both cases.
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

}
