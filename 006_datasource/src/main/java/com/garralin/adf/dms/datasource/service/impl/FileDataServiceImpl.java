/*
 * Stores file data package records, turns each record's JSON catalog into a display tree, and
 * serves catalog units by checking them, showing a single file, or packaging them into a file or
 * zip archive. Records come from DmFileDataDao, and FileStorageService opens an IFileStorage by
 * the record's server id. When the record's on-server flag equals ConstantsValue.TRUE_VALUE, paths
 * are built from a storage or data source url plus the unit's relative fileLocation. Otherwise
 * each unit's stored fileSourceLocation is used. The streaming variants read the current request
 * and response from RequestContextHolder, so they only work on a thread bound to an HTTP request.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.DmFileDataDao;
import com.garralin.adf.dms.config.dto.filepackage.create.FileDataCreateDTO;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataDTO;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class FileDataServiceImpl implements FileDataService {
    private final static Logger log = LoggerFactory.getLogger(FileDataServiceImpl.class);

    @Resource
    private DmFileDataDao dmFileDataDao;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private FileStorageService fileStorageService;

    @Override
    public FileDataUnitDTO getFileDataTree(String dataId) {
        DmFileData dmFileData = dmFileDataDao.selectByPrimaryKey(dataId);
        Assert.notNull(dmFileData, "数据包不存在！");
        // The catalog is stored as a flat JSON array of units; the tree is rebuilt from their
        // paths, not from any stored nesting.
        List<FileDataUnit> fileDataUnits = JSONArray.parseArray(dmFileData.getCatalogFiles(), FileDataUnit.class);

        //根节点
        FileDataUnitDTO rootUnit = new FileDataUnitDTO();
        rootUnit.setDataId(dataId);
        rootUnit.setCatalogFileType("根节点");
        rootUnit.setNodeType(FileModelNodeTypeEnum.DataFolder.getValue());
        rootUnit.setName("资料目录");
        rootUnit.setDataAmount("");
        // An empty or blank main path makes the root "\", which the next line turns into "/".
        // Children are then matched against "/" or the normalized main path.
        rootUnit.setFileLocation(StringUtil.isEmptyOrWhiteSpace(dmFileData.getMainPath()) ? "\\" : dmFileData.getMainPath());
        rootUnit.setFileLocation(rootUnit.getFileLocation().replace("\\", "/"));
        rootUnit.setChildren(new ArrayList<>());
        //递归树形结构
        return completeCatalogFileDTO(rootUnit, fileDataUnits);
    }

    @Override
    public DmFileData getFileData(String dataId) {
        return dmFileDataDao.selectByPrimaryKey(dataId);
    }

    @Override
    public List<DmFileData> getFileDataList(List<String> dataIdList) {
        return dmFileDataDao.selectByDataIds(dataIdList);
    }

    @Override
    public List<DmFileData> getFileDataListByDatasetId(String datumDatasetId) {
        return dmFileDataDao.selectByDatumDatasetId(datumDatasetId);
    }

    @Override
    public void updateFileData(DmFileData fileData) {
        dmFileDataDao.updateByPrimaryKey(fileData);
    }

    @Override
    public FileDataDTO getFileDataDetail(String dataId) {
        DmFileData dmFileData = dmFileDataDao.selectByPrimaryKey(dataId);
        Assert.notNull(dmFileData, "数据包不存在！");

        FileDataDTO fileDataDTO = new FileDataDTO();
        // copyProperties copies only properties whose names and types match. packageId and
        // fileModelId differ in name, so the next line maps them by hand. getFileDataTree loads
        // the same record a second time.
        BeanUtils.copyProperties(dmFileData, fileDataDTO);
        fileDataDTO.setFileModelId(dmFileData.getPackageId());
        fileDataDTO.setFileCatalog(getFileDataTree(dataId));
        return fileDataDTO;
    }

    @Override
    public String addFileData(FileDataCreateDTO createDTO) {
        DmFileData dmFileData = new DmFileData();
        BeanUtils.copyProperties(createDTO, dmFileData);
        dmFileData.setPackageId(createDTO.getFileModelId());
        dmFileData.setRegisterDate(new Date());
        // The boolean flag is stored as the long form of the TRUE/FALSE constants, which is the
        // same form the readers compare with intValue().
        dmFileData.setIsOnServer(createDTO.getIsOnServer() ? ConstantsValue.TRUE_VALUE.longValue() : ConstantsValue.FALSE_VALUE.longValue());
        dmFileData.setCatalogFiles(JSONArray.toJSONString(createDTO.getFiles()));
        // A random UUID string has 36 characters; removing its four hyphens gives a 32-character
        // id, which is both stored and returned.
        dmFileData.setDataId(UUID.randomUUID().toString().replace("-", ""));
        dmFileDataDao.insert(dmFileData);
        return dmFileData.getDataId();
    }

    @Override
    public void deleteFileData(String dataId) {
        dmFileDataDao.deleteByPrimaryKey(dataId);
    }

    @Override
    public void deleteFileDataByDataset(String datumDatasetId) {
        dmFileDataDao.deleteByDatumDatasetId(datumDatasetId);
    }

    /**
     * Returns true or throws; the RuntimeException message tells the caller why the download
     * cannot proceed.
     */
    @Override
    public Boolean fileDataUnitDownloadCheck(String dataId, String fileLocation) {
        // 1.查找数据包配置
        DmFileData dmFileData = dmFileDataDao.selectByPrimaryKey(dataId);
        Assert.notNull(dmFileData, "数据包不存在！");
        String srcPath = dmFileData.getSrcMainPath();

        // A null storage means no storage node is registered for the record's server id.
        IFileStorage fileStorage = fileStorageService.openFileStorage(dmFileData.getServerId());
        if (fileStorage == null) {
            log.error("serverId:" + dmFileData.getServerId());
            throw new RuntimeException("未找到对应存储节点！");
        }
        // The storage is connected here, and it is closed in the finally block below.
        fileStorage.connect();
        try {
        String serviceUrl = "";
        // For on-server packages, the package root is rebuilt from the data source url plus the
        // main path. The non-empty serviceUrl then switches each later path to url plus relative
        // location instead of the unit's source location.
        if (dmFileData.getIsOnServer() != null
                && dmFileData.getIsOnServer().intValue() == ConstantsValue.TRUE_VALUE) {
            //文件在服务器上
            String serverId = dmFileData.getServerId();
            DataSourceDTO serverDataSource = dataSourceManager.getDataSourceDetail(serverId);
            serviceUrl = serverDataSource.getUrl();
            srcPath = fileStorage.combinePaths(serviceUrl, dmFileData.getMainPath());
        }
        // The package root must exist before any single unit is checked.
        if (!fileStorage.fileExist(srcPath)) {
            log.error(srcPath);
            throw new RuntimeException("数据包路径不存在，请检查数据包的源路径！");
        }

        // An empty location or "/" means the whole package and is mapped to the main path.
        if (StringUtil.isEmptyOrWhiteSpace(fileLocation) || "/".equals(fileLocation)) {
            fileLocation = dmFileData.getMainPath();
        }

        fileLocation = fileLocation.replace("\\", "/");
        // This effectively-final copy lets the lambda below capture the normalized location.
        String relFileLocation = fileLocation;
        List<FileDataUnit> fileDataUnits =
                JSONArray.parseArray(dmFileData.getCatalogFiles(), FileDataUnit.class);

        // Matching is exact string equality on the normalized location, so no prefix or parent
        // lookup takes place here.
        FileDataUnit targetUnit = ListUtil.find(fileDataUnits, x
                -> x.getFileLocation().equals(relFileLocation));
        if (targetUnit != null) {
            String targetPath = targetUnit.getFileSourceLocation();
            if (StringUtil.isNotEmpty(serviceUrl))
                targetPath = fileStorage.combinePaths(serviceUrl, relFileLocation);

            if (!fileStorage.fileExist(targetPath)) {
                log.error(targetPath);
                throw new RuntimeException("目标数据不存在！");
            }

            IFileset fileset = fileStorage.getFile(targetPath);
            // A directory unit passes only if it lists at least one entry; a file unit passes as
            // soon as it exists.
            if (fileset.getIsDirectory()) {
                // 目标数据为文件夹，需要校验是否空文件夹
                if (fileset.listFiles().size() == 0) {
                    log.error(targetPath);
                    throw new RuntimeException("目标文件夹为空！");
                }
            }
        } else {
            // 无目标数据默认下载全部，则校验其子目录是否全为空目录
            int fileCount = 0;
            for (FileDataUnit fileDataUnit : fileDataUnits) {
                String targetPath = fileDataUnit.getFileSourceLocation();
                if (StringUtil.isNotEmpty(serviceUrl))
                    targetPath = fileStorage.combinePaths(serviceUrl, fileDataUnit.getFileLocation());
                if (fileStorage.fileExist(targetPath)) {
                    fileCount++;
                }
            }
            if (fileCount == 0) {
                throw new RuntimeException("目标文件夹为空！");
            }
        }
        return true;
        } finally {
            fileStorage.close();
        }
    }

    @Override
    public void downloadFileDataUnit(String dataId, String fileLocation) {
        // The configured output path is only used to name a zip; in download mode the result is
        // streamed to the response and the returned fileset is discarded.
        String packageDir = OutputPathConfig.getOutputPath().toString();
        packageFileDataUnitFilesets(dataId, fileLocation, packageDir, true);
    }

    @Override
    public String packageFileDataUnit(String dataId, String fileLocation, String packageDir) {
        // The result is the single file's own path, or the path of the zip built under packageDir.
        IFileset tempDirZip = packageFileDataUnit2Fileset(dataId, fileLocation, packageDir);
        return tempDirZip.getFullPath();
    }

    @Override
    public IFileset packageFileDataUnit2Fileset(String dataId, String fileLocation, String packageDir) {
        return packageFileDataUnitFilesets(dataId, fileLocation, packageDir, false);
    }

    @Override
    public void viewFileDataUnit(String dataId, String fileLocation,
                                 HttpServletRequest request, HttpServletResponse response) {
        //1.查找数据包配置
        DmFileData dmFileData = dmFileDataDao.selectByPrimaryKey(dataId);
        Assert.notNull(dmFileData, "数据包不存在！");
        String filePath = "";

        // As in the check method, an empty location or "/" falls back to the main path.
        if (StringUtil.isEmptyOrWhiteSpace(fileLocation) || "/".equals(fileLocation)) {
            fileLocation = dmFileData.getMainPath();
        }

        fileLocation = fileLocation.replace("\\", "/");
        String relFileLocation = fileLocation;
        List<FileDataUnit> fileDataUnits =
                JSONArray.parseArray(dmFileData.getCatalogFiles(), FileDataUnit.class);

        // Exact match on the normalized location; a location absent from the catalog fails the
        // assertion below.
        FileDataUnit dataUnit = ListUtil.find(fileDataUnits, f -> f.getFileLocation()
                .equals(relFileLocation));
        Assert.notNull(dataUnit, "未找到数据包！");

        String serverId = dmFileData.getServerId();
        IFileStorage fileStorage = fileStorageService.openFileStorage(serverId);
        if (fileStorage == null) {
            log.error("serverId:" + serverId);
            throw new RuntimeException("未找到对应存储节点！");
        }

        // Here the on-server path uses the storage's own url, whereas fileDataUnitDownloadCheck
        // uses the data source url.
        String url = fileStorage.getStorageUrl();
        if (dmFileData.getIsOnServer() != null
                && dmFileData.getIsOnServer().intValue() == ConstantsValue.TRUE_VALUE) {
            //文件在服务器上
            filePath = fileStorage.combinePaths(url, dataUnit.getFileLocation());

        } else {
            filePath = dataUnit.getFileSourceLocation();
        }
        if (!fileStorage.fileExist(filePath)) {
            log.error(filePath);
            throw new RuntimeException("文件不存在！");
        }

        IFileset fileset = fileStorage.getFile(filePath);

        // Only single files can be viewed; directories are rejected before any stream is opened.
        if (fileset.getIsDirectory()) {
            log.error(filePath);
            throw new RuntimeException("该节点为文件夹！");
        }

        try {
            // Any failure while streaming is logged with the path and rethrown unchecked.
            FileViewerUtil.viewFileStream(fileset.openFileStream(), fileset.getName(), fileset.getSize(), request, response);
        } catch (Exception e) {
            log.error(filePath);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null after streaming a single file when download is true; otherwise it returns the
     * file itself or a zip under packageDir.
     */
    private IFileset packageFileDataUnitFilesets(String dataId, String fileLocation, String packageDir, boolean download) {
        //1.查找数据包配置
        DmFileData dmFileData = dmFileDataDao.selectByPrimaryKey(dataId);
        Assert.notNull(dmFileData, "数据包不存在！");

        if (StringUtil.isEmptyOrWhiteSpace(fileLocation) || "/".equals(fileLocation)) {
            fileLocation = dmFileData.getMainPath();
        }

        fileLocation = fileLocation.replace("\\", "/");

        String relFileLocation = fileLocation;
        List<FileDataUnit> fileDataUnits =
                JSONArray.parseArray(dmFileData.getCatalogFiles(), FileDataUnit.class);

        FileDataUnit targetUnit = ListUtil.find(fileDataUnits, unit
                -> unit.getFileLocation().equals(relFileLocation));

        // When the request names the package root, a synthetic SingleFolder unit replaces any
        // catalog match. Its packagePath is the data name, so the zip is named after the package
        // and every catalog unit under the main path is collected. Its source location is the
        // package's source main path.
        if ((dmFileData.getMainPath()).equals(relFileLocation)) {
            // The synthetic unit is built only when the request names the main path, even if the
            // catalog also contains an entry for it.
            targetUnit = new FileDataUnit();
            targetUnit.setFileLocation(relFileLocation);
            targetUnit.setFileSourceLocation(dmFileData.getSrcMainPath());
            targetUnit.setDataId(dataId);
            targetUnit.setCatalogFileType(CatalogFileTypeEnum.SingleFolder);
            targetUnit.setPackagePath(dmFileData.getDataName());
        }

        // Fails when the location is neither a catalog entry nor the package root.
        Assert.notNull(targetUnit, "未找到数据包！");

        //获取需要打包文件
        List<IFileset> downloadPaths = new ArrayList<>();
        // Selects the target and its descendants, accepting a prefix match only at a path
        // boundary. For relFileLocation "a/b", "a/b" and "a/b/c.txt" match but "a/bc.txt" does
        // not. An empty location or one ending in "/" accepts any prefix match.
        List<FileDataUnit> downloadUnits = ListUtil.findAll(fileDataUnits, unit
                -> unit.getFileLocation().startsWith(relFileLocation)
                && (relFileLocation.isEmpty() || relFileLocation.endsWith("/")
                || unit.getFileLocation().length() == relFileLocation.length()
                || unit.getFileLocation().charAt(relFileLocation.length()) == '/'));
        // With more than one match the target is dropped, leaving only its descendants. A lone
        // match is kept so that a unit with no descendants still yields itself.
        if (downloadUnits.size() > 1) {
            downloadUnits.remove(targetUnit);
        }

        String downloadPath = "";
        // 创建IFileStorage实例
        String serverId = dmFileData.getServerId();
        IFileStorage fileStorage = fileStorageService.openFileStorage(serverId);
        if (fileStorage == null) {
            log.error("serverId:" + serverId);
            throw new RuntimeException("未找到对应存储节点！");
        }

        String url = fileStorage.getStorageUrl();
        // On-server units are looked up under the storage url. FolderWithChildren units also add
        // every nested entry through getWholePath. Local units add only their own source location,
        // with no recursion. In both branches, units whose path does not exist are skipped
        // silently.
        if (dmFileData.getIsOnServer() != null
                && dmFileData.getIsOnServer().intValue() == ConstantsValue.TRUE_VALUE) {
            //文件在服务器上
            downloadUnits.forEach(unit -> {
                String filePath = fileStorage.combinePaths(url, unit.getFileLocation());
                if (fileStorage.fileExist(filePath)) {
                    downloadPaths.add(fileStorage.getFile(filePath));
                    if (unit.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren) {
                        downloadPaths.addAll(getWholePath(fileStorage.getFile(filePath)));
                    }
                }

            });
            downloadPath = fileStorage.combinePaths(url, targetUnit.getFileLocation());

        } else {
            downloadUnits.forEach(unit -> {
                if (fileStorage.fileExist(unit.getFileSourceLocation())) {
                    downloadPaths.add(fileStorage.getFile(unit.getFileSourceLocation()));
                }
            });
            downloadPath = targetUnit.getFileSourceLocation();
        }

        //2.打包下载
        try {
            // Each branch works from the target's catalog type. Every exception raised inside,
            // including the explicit "file not found" and "unsupported type" errors, is logged and
            // replaced by one generic packaging failure.
            switch (targetUnit.getCatalogFileType()) {
                case SingleFile:
                    if (!fileStorage.fileExist(downloadPath)) {
                        log.error(downloadPath);
                        throw new RuntimeException("文件不存在！");
                    }

                    IFileset fileset = fileStorage.getFile(downloadPath);
                    // Sends the file with a Content-Length header taken from the fileset size.
                    if (download) {
                        //下载文件
                        downloadFile(fileset.openFileStream(), fileset.getSize(), fileset.getName());
                        return null;
                    }
                    return fileset;
                case SingleFolder:
                    List<IFileset> srcFile = new ArrayList<>();
                    for (IFileset fileItem : downloadPaths) {
                        // Duplicates are removed through IFileset equality, because the recursive
                        // listing can collect the same entry that a catalog unit already added.
                        if (srcFile.contains(fileItem))
                            continue;
                        if (fileItem != null) {
                            srcFile.add(fileItem);
                        } else {
                            log.error("文件不存在，跳过下载！");
                        }
                    }

                    // A folder that resolves to exactly one entry is sent or returned as that
                    // entry, not zipped.
                    if (srcFile.size() == 1) {
                        if (download) {
                            //下载文件
                            downloadFile(srcFile.get(0).openFileStream(), srcFile.get(0).getSize(), srcFile.get(0).getName());
                            return null;
                        } else {
                            return srcFile.get(0);
                        }
                    } else {
                        //打包下载
                        String zipName = FileUtil.getFileName(targetUnit.getPackagePath());
                        String tempZipPath = Paths.get(packageDir, zipName + ".zip").toString();
                        File zipFile = new File(tempZipPath);
                        // Entry names are made relative to downloadPath, the target folder's
                        // resolved path.
                        onlyZipSrcFileList(srcFile, zipFile, downloadPath, download);
                        IFileStorage zipFileStorage = new DirectoryFileStorage(packageDir, null, null);
                        // Wraps the zip path as an IFileset through a directory storage rooted at
                        // packageDir.
                        return zipFileStorage.getFile(tempZipPath);
                    }
                case FolderWithChildren:
                    // The whole directory tree is zipped recursively, with every entry prefixed by
                    // the directory's own name.
                    IFileset dirFileset = fileStorage.getFile(downloadPath);
                    String zipName = FileUtil.getFileName(targetUnit.getPackagePath());
                    String zipPathStr = Paths.get(packageDir, zipName + ".zip").toString();
                    File zipFile = new File(zipPathStr);
                    zipDir(dirFileset, zipFile, download, true);
                    IFileStorage zipFileStorage = new DirectoryFileStorage(packageDir, null, null);
                    return zipFileStorage.getFile(zipPathStr);
                default:
                    throw new RuntimeException("不支持的文件结构模型节点类型！");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("文件数据打包失败！");
        }
    }

    private FileDataUnitDTO completeCatalogFileDTO(FileDataUnitDTO rootUnit, List<FileDataUnit> fileList) {
        String dirPath = rootUnit.getFileLocation().replace("\\", "/");
        // A trailing slash is stripped, except for "/" itself, so that it equals the
        // parent-directory strings computed below; "/data/" becomes "/data".
        if (dirPath.endsWith("/") && dirPath.length() > 1)
            dirPath = dirPath.substring(0, dirPath.length() - 1);
        String finalDir = dirPath;
        // A unit is a direct child when its parent directory, normalized to "/", equals dirPath;
        // "/data/a.txt" is a child of "/data". Each level scans the whole list again.
        List<FileDataUnit> files = ListUtil.findAll(fileList, f ->
                FileUtil.getDirectoryName(f.getFileLocation()).replace("\\", "/").equals(finalDir));
        if (files.size() > 0) {
            for (FileDataUnit item : files) {
                FileDataUnitDTO fileDTO = new FileDataUnitDTO();
                fileDTO.setFileLocation(item.getFileLocation());
                fileDTO.setFileLocation(fileDTO.getFileLocation().replace("\\", "/"));
                fileDTO.setName(FileUtil.getFileName(item.getFileLocation()));
                fileDTO.setDataId(rootUnit.getDataId());
                fileDTO.setChildren(new ArrayList<>());
                switch (item.getCatalogFileType()) {
                    case SingleFile:
                        // The extension is upper-cased, and substring(1) drops its first
                        // character, the dot the label expects. An empty extension gives the plain
                        // label "文件".
                        String extension = FileUtil.getExtension(item.getFileLocation())
                                .toUpperCase(Locale.ROOT);
                        fileDTO.setCatalogFileType(
                                StringUtil.isEmptyOrWhiteSpace(extension) ? "文件" : extension.substring(1) + "文件");

                        fileDTO.setNodeType(FileModelNodeTypeEnum.DataFile.getValue());
                        // The byte count is divided by 1024 while it is strictly above 1024, each
                        // time rounded HALF_UP to two decimals. 1536 becomes "1.50 KB", 3145728
                        // becomes 3072.00 and then "3.00 MB", and exactly 1024 stays "1024 B" with
                        // no decimals.
                        BigDecimal bigDecimal = new BigDecimal(item.getDataAmount().longValue());
                        String[] unit = {"B", "KB", "MB", "GB", "TB"};
                        int index = 0;
                        while (bigDecimal.compareTo(new BigDecimal(1024)) > 0) {
                            bigDecimal = bigDecimal.divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
                            index++;
                        }
                        fileDTO.setDataAmount(bigDecimal + " " + unit[index]);
                        break;
                    case SingleFolder:
                    case FolderWithChildren:
                        fileDTO.setCatalogFileType("文件夹");
                        fileDTO.setNodeType(FileModelNodeTypeEnum.DataFolder.getValue());
                        // The recursion fills this folder DTO's own children from the same flat
                        // list, using its location as the new parent path.
                        completeCatalogFileDTO(fileDTO, fileList);
                        break;
                    default:
                        break;
                }

                rootUnit.getChildren().add(fileDTO);
            }
        }

        return rootUnit;
    }

    /**
     * 获取目录下所有文件(递归搜索子目录)
     */
    private List<IFileset> getWholePath(IFileset fileset) {
        List<IFileset> filePaths = new ArrayList<>();
        try {
            List<IFileset> subFiles = fileset.listFiles();
            if (subFiles == null || subFiles.size() == 0) {
                return filePaths;
            }

            for (IFileset file : subFiles) {
                filePaths.add(file);
                // 目录可能需要继续浏览
                if (file.getIsDirectory()) {
                    filePaths.addAll(getWholePath(file));
                }
            }

            return filePaths;
        } catch (Exception ex) {
            log.error(fileset.getFullPath() + " 搜索文件异常", ex);
            return filePaths;
        }
    }

    /**
     * Every entry goes into one archive; closing the ZipOutputStream in finally writes the
     * archive's central directory.
     */
    private void onlyZipSrcFileList(List<IFileset> srcFile, File zipFile, String rootDir, boolean download) {
        byte[] buf = new byte[1024];
        InputStream in = null;
        ZipOutputStream out = null;
        try {
            out = getOutputStream(zipFile, download);

            for (IFileset file : srcFile) {
                if (file == null) {
                    continue;
                }
                String inZipPath = file.getName();
                // Entries under rootDir keep their relative path: for rootDir "/srv/pkg",
                // "/srv/pkg/a/b.txt" becomes "/a/b.txt" and then "a/b.txt". Directories get a
                // trailing "/". Other entries are stored flat under their bare name.
                if (file.getFullPath().contains(rootDir)) {
                    inZipPath = file.getFullPath().substring(rootDir.length());
                    inZipPath = file.getIsDirectory() ? inZipPath + "/" : inZipPath;
                    inZipPath = StringUtil.trimStart(inZipPath.replace("\\", "/"),
                            "/");
                }

                out.putNextEntry(new ZipEntry(inZipPath));
                // Directory entries carry no data; only files are copied, through the 1 KB buffer.
                if (!file.getIsDirectory()) {
                    in = file.openFileStream();
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // The input is closed and nulled after each file, so the finally block closes
                    // at most the stream left open by a failure.
                    in.close();
                    in = null;
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            throw new RuntimeException("文件压缩失败：" + e.getMessage(), e);
        } finally {
            ObjectCloseUtil.close(in, out);
        }
    }

    /**
     * The archive's top-level folder is the directory's own name, so every entry starts with
     * "<dirName>/".
     */
    private void zipDir(IFileset dirFileset, File zipFile, boolean download, boolean keepDirStructure) {
        byte[] buf = new byte[1024];
        InputStream in = null;
        ZipOutputStream out = null;
        try {
            out = getOutputStream(zipFile, download);
            compress(dirFileset, out, dirFileset.getName(), keepDirStructure);
        } catch (Exception e) {
            throw new RuntimeException("文件压缩失败：" + e.getMessage(), e);
        } finally {
            ObjectCloseUtil.close(in, out);
        }
    }

    /**
     * In download mode the archive is written straight to the response with attachment headers;
     * otherwise it is written to zipFile. Both modes encode entry names in GBK.
     */
    private ZipOutputStream getOutputStream(File zipFile, boolean download) {
        ZipOutputStream out = null;
        try {
            if (download) {
                // 文件流写入zip包
                String zipFileName = zipFile.getName();
                ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
                HttpServletRequest request = servletRequestAttributes.getRequest();
                HttpServletResponse response = servletRequestAttributes.getResponse();
                // resetBuffer clears any pending body without clearing headers already set.
                response.resetBuffer();
                //设置响应头
                String userAgent = request.getHeader("User-Agent");
                // IE 浏览器
                String[] IE_BROWSERS = {"MSIE", "Trident", "Edge"};
                // User agents containing MSIE, Trident or Edge get a URL-encoded UTF-8 name. For
                // others, the UTF-8 bytes are reinterpreted as ISO-8859-1, so the header carries
                // the raw UTF-8 bytes.
                if (userAgent != null && Arrays.stream(IE_BROWSERS).anyMatch(userAgent::contains)) {
                    zipFileName = URLEncoder.encode(zipFileName, "UTF-8");
                } else {
                    zipFileName = new String(zipFileName.getBytes("UTF-8"), "ISO-8859-1");
                }
                response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", zipFileName));
                // Exposing Content-disposition lets cross-origin browser scripts read the file
                // name. No Content-Length is set, because the zip's size is not known in advance.
                response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
                response.setHeader("Accept-Ranges", "none");
                response.setContentType("application/x-download");
                response.setCharacterEncoding("UTF-8");
                return new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()), Charset.forName("GBK"));
            } else {
                return new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName("GBK"));
            }
        } catch (Exception e) {
            throw new RuntimeException("文件读取失败：" + e.getMessage(), e);
        }
    }

    /**
     * Sends one file to the current response, using the same header and file-name handling as the
     * zip download plus an explicit Content-Length.
     */
    private void downloadFile(InputStream is, long contentLength, String fileName) {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = servletRequestAttributes.getRequest();
        HttpServletResponse response = servletRequestAttributes.getResponse();

        OutputStream out = null;
        BufferedInputStream buff = null;
        try {
            response.resetBuffer();
            //设置响应头
            String userAgent = request.getHeader("User-Agent");
            // IE 浏览器
            String[] IE_BROWSERS = {"MSIE", "Trident", "Edge"};
            if (userAgent != null && Arrays.stream(IE_BROWSERS).anyMatch(userAgent::contains)) {
                fileName = URLEncoder.encode(fileName, "UTF-8");
            } else {
                fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
            }
            response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", fileName));
            response.setHeader("Access-Control-Expose-Headers", "Content-disposition");
            response.setHeader("Accept-Ranges", "none");
            response.setHeader("Content-Length", String.valueOf(contentLength));
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");
            // A HEAD request receives only the headers; the finally block still closes the input
            // streams.
            if ("HEAD".equalsIgnoreCase(request.getMethod())) {
                return;
            }

            out = response.getOutputStream();
            buff = new BufferedInputStream(is);
            byte[] b = new byte[2048];
            long l = 0;

            // Copies in chunks of up to 2048 bytes until the running count reaches contentLength,
            // the size the fileset reported.
            while (l < contentLength) {
                int j = buff.read(b, 0, 2048);
                l += j;
                out.write(b, 0, j);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ObjectCloseUtil.close(out, is, buff);
        }
    }

    // 递归压缩IFileset的方法
    private static void compress(IFileset sourceFile, ZipOutputStream zos,
                                 String name, boolean keepDirStructure) throws Exception {
        byte[] buf = new byte[2048];
        // 单个文件直接写入压缩包
        if (!sourceFile.getIsDirectory()) {
            // 压缩文件
            zos.putNextEntry(new ZipEntry(name));
            InputStream in = sourceFile.openFileStream();
            try {
                int len;
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                zos.closeEntry();
            } finally {
                in.close();
            }
        } else {
            // A non-empty directory gets no entry of its own; its path appears only as the prefix
            // of its children's entry names.
            List<IFileset> listFiles = sourceFile.listFiles();
            // 空文件夹
            if (listFiles == null || listFiles.size() == 0) {
                // 需要保留原来的文件结构时, 需要对空文件夹进行处理
                if (keepDirStructure) {
                    // 空文件夹的处理
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    // 没有文件，不需要文件的copy
                    zos.closeEntry();
                }
            } else {
                for (IFileset file : listFiles) {
                    // 判断是否需要保留原来的文件结构
                    if (keepDirStructure) {
                        // 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
                        // 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了
                        compress(file, zos, name + "/" + file.getName(), true);
                    } else {
                        compress(file, zos, file.getName(), false);
                    }
                }
            }

        }
    }
}
