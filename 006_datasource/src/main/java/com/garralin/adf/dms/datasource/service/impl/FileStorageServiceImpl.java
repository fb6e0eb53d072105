/*
 * Spring service that presents file-storage data sources for browsing, uploading, downloading,
 * previewing and deleting files, and for reading vector, raster and tile dataset metadata held in
 * files. The data sources are configured file servers plus, when enabled, the local disk roots.
 * Most public methods follow one pattern: resolve a DataSourceDTO through DataSourceManager, open
 * an IFileStorage with FileStorageUtil, do the work, and close the storage in a finally block, so
 * a storage handle opened here does not outlive the call. Paths that arrive without a data-source
 * key are matched to a data source by getFileDataSourceByFilePath, and upload-area paths are
 * expanded through UploadPathConfig. Successful deletions, uploads and downloads are written to
 * the audit log through SysLogService.
 */
package com.garralin.adf.dms.datasource.service.impl;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.unit.DataSizeUtil;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.ZipAndRarUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.config.FileStorageProperties;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.RasterDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDTO;
import com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum;
import com.garralin.adf.dms.datasource.dto.file.FileDetailDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePermissionDTO;
import com.garralin.adf.dms.datasource.dto.file.SelectFileDataDTO;
import com.garralin.adf.dms.datasource.dto.file.VectorLayerDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.FileStorageUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.dms.datasource.util.SelectFileDataUtil;
import com.garralin.adf.dms.datasource.util.SpatailQueryUtil;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;
import com.garralin.adf.gis.fs.os.IObjectStorage;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.mbtiles.MBTilesTileDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.multipart.MultipartFile;

/**
 * EnableConfigurationProperties binds FileStorageProperties as a bean. It supplies the three
 * settings read throughout the class: the local-disk switch, the delete password, and the download
 * and preview size limit in megabytes.
 */
@Service
@EnableConfigurationProperties(value = {FileStorageProperties.class})
public class FileStorageServiceImpl implements FileStorageService {
    private static final Logger log = LoggerFactory.getLogger(FileStorageServiceImpl.class);

    @Resource
    private FileStorageProperties fileStorageProperties;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private SysLogService sysLogService;

    // Orders names by Chinese-locale collation rather than by raw char codes. It is used by the
    // directory listing sort and the vector layer sort.
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    // Reports whatever connect returns for an unsaved or edited DTO. The storage is closed in
    // finally even when connect throws.
    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            return fileStorage.connect();
        } finally {
            fileStorage.close();
        }
    }

    // Same listing with no category filter.
    @Override
    public List<DataSourceDTO> listFileStorage(List<DataSourceTypeEnum> dataSourceTypes, String keyword) {
        return listFileStorage(dataSourceTypes, keyword, null);
    }

    // Local disk roots come first in the result, one DTO per File.listRoots entry. They are added
    // only when showLocalDisk is exactly TRUE, so a null setting counts as off. Configured
    // file-storage data sources, filtered by type, keyword and category, follow after them.
    @Override
    public List<DataSourceDTO> listFileStorage(List<DataSourceTypeEnum> dataSourceTypes, String keyword, String category) {
        List<DataSourceDTO> dataSourceDTOList = new ArrayList<>();
        if (Boolean.TRUE.equals(fileStorageProperties.getShowLocalDisk())) {
            // 添加本地磁盘作为文件系统
            File[] files = File.listRoots();
            for (File file : files) {
                DataSourceDTO localDataSource = dataSourceManager.buildLocalFileDataSource(file);
                dataSourceDTOList.add(localDataSource);
            }
        }

        // 获取所有文件系统
        dataSourceDTOList.addAll(dataSourceManager.listDataSource(Arrays.asList(DataStoreTypeEnum.FileStorageSystem), dataSourceTypes, keyword, category));
        return dataSourceDTOList;
    }

    // Lists only the direct children of serverPath (the false flag means not recursive), sorts
    // them, and maps each one to a FileDTO through toFileDTO.
    @Override
    public List<FileDTO> listFile(String key, String serverPath) {
        IFileStorage fileStorage = openFileStorage(key);
        try {
            List<IFileset> filesetList = fileStorage.listFile(serverPath, false);
            filesetList.sort((f1, f2) -> {
                // f2 is compared before f1 so that directories (1) sort ahead of files (0). For
                // example, directory f1 against file f2 gives compare(0, 1) = -1, which puts f1
                // first. Entries of the same kind fall through to a name comparison by the
                // collator.
                int result = Integer.compare(f2.getIsDirectory() ? 1 : 0, f1.getIsDirectory() ? 1 : 0);
                if (result == 0) {
                    result = collator.compare(f1.getName(), f2.getName());
                }
                return result;
            });
            return ListUtil.convertAll(filesetList, f -> {
                FileDTO fileDTO = new FileDTO();
                toFileDTO(fileDTO, f);
                return fileDTO;
            });
        } finally {
            fileStorage.close();
        }
    }

    @Override
    public FileDetailDTO getFileDetail(String key, String path) {
        // The DTO is kept here, not just the storage, because it is attached to the result further
        // down.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            IFileset fileset = fileStorage.getFile(path);
            if (fileset == null) {
                throw new RuntimeException(path + " 不存在");
            }
            FileDetailDTO fileDetailDTO = new FileDetailDTO();
            toFileDTO(fileDetailDTO, fileset);
            fileDetailDTO.setOwner(fileset.getOwnerName());
            fileDetailDTO.setSize(fileset.getSize());
            if (!fileset.getIsDirectory()) {
                // Only files get a human-readable size string; directories keep the numeric size
                // alone.
                fileDetailDTO.setSizeStr(DataSizeUtil.format(fileset.getSize()));
            }
            // The password is cleared only after the storage was opened with it, and before the
            // DTO leaves through the result.
            dataSourceManager.clearDataSourcePassword(dataSourceDTO);
            fileDetailDTO.setDataSource(dataSourceDTO);
            // The resource id joins a fixed prefix, the data source name and the relative path
            // with backslashes turned into slashes, so Windows-style paths produce the same id
            // form as others.
            fileDetailDTO.setResourceId(String.format("Atlas://数据资源/%s/%s", dataSourceDTO.getName(), fileset.getRelativePath().replace("\\", "/")));
            return fileDetailDTO;
        } finally {
            fileStorage.close();
        }
    }

    // Copies the fields shared by FileDTO and its FileDetailDTO subtype, so listing, detail and
    // createDirectory fill them identically.
    private void toFileDTO(FileDTO fileDTO, IFileset file) {
        fileDTO.setName(file.getName());
        fileDTO.setExt(file.getExt());
        fileDTO.setFullPath(file.getFullPath());
        fileDTO.setRelativePath(file.getRelativePath());
        fileDTO.setIsDirectory(file.getIsDirectory());
        fileDTO.setModifyTime(file.getModifyTime());
    }

    // Reads the execute, read and write flags of one path. A missing path raises a
    // RuntimeException naming it.
    @Override
    public FilePermissionDTO getFilePermission(String key, String path) {
        IFileStorage fileStorage = openFileStorage(key);
        try {
            IFileset fileset = fileStorage.getFile(path);
            if (fileset == null) {
                throw new RuntimeException(path + " 不存在");
            }
            FilePermissionDTO filePermissionDTO = new FilePermissionDTO();
            filePermissionDTO.setCanExecute(fileset.canExecute());
            filePermissionDTO.setCanRead(fileset.canRead());
            filePermissionDTO.setCanWrite(fileset.canWrite());
            return filePermissionDTO;
        } finally {
            fileStorage.close();
        }
    }

    // A directory that has children may be removed only when recursive is true. Files, and
    // directories deleted non-recursively, go through fileStorage.deleteFile instead.
    @Override
    public boolean deleteFile(String key, String path, boolean recursive) {
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            IFileset fileset = fileStorage.getFile(path);
            if (fileset == null) {
                throw new RuntimeException(path + " 不存在");
            }
            if (fileset.getIsDirectory()) {
                if (!recursive) {
                    // Only the direct children are listed; a single entry is enough to block the
                    // delete.
                    if (fileStorage.listFile(fileset.getFullPath(), false).size() > 0) {
                        throw new RuntimeException("非空文件夹不允许删除");
                    }
                }
            } else {
                // A file always takes the single-delete branch, so deleteFileRecursive only ever
                // runs on directories here.
                recursive = false;
            }
            boolean result;
            if (recursive) {
                result = deleteFileRecursive(fileStorage, fileset);
            } else {
                result = fileStorage.deleteFile(path);
            }
            // The audit entry is written only on success; a false result is returned without any
            // log entry.
            if (result) {
                sysLogService.addLog(LogEventIdConstants.Event_FileStorage, String.format("删除文件：%s > %s", dataSourceDTO.getName(), path));
            }
            return result;
        } finally {
            fileStorage.close();
        }
    }

    // For directories, the configured filePassword decides what happens. When one is set, the
    // caller's password must equal StringUtil.MD5 of it, and the directory is then removed
    // recursively whatever it contains. When none is set, only an empty directory can be deleted.
    // Files are deleted directly without a password check.
    @Override
    public boolean deleteFile(String key, String path, String password) {
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            IFileset fileset = fileStorage.getFile(path);
            if (fileset == null) {
                throw new RuntimeException(path + " 不存在");
            }
            boolean recursive = false;
            if (fileset.getIsDirectory()) {
                String filePassword = fileStorageProperties.getFilePassword();
                if (StringUtil.isNotEmpty(filePassword)) {
                    // The client sends the digest, so it is compared with StringUtil.MD5 of the
                    // configured value and not with the plain value.
                    if (StringUtil.isEmpty(filePassword)
                            || !StringUtil.MD5(filePassword).equals(password)) {
                        throw new RuntimeException("删除口令不正确");
                    }
                    recursive = true;
                } else if (fileStorage.listFile(fileset.getFullPath(), false).size() > 0) {
                    throw new RuntimeException("非空文件夹不允许删除");
                }
            } else {
                recursive = false;
            }
            boolean result;
            if (recursive) {
                result = deleteFileRecursive(fileStorage, fileset);
            } else {
                result = fileStorage.deleteFile(path);
            }
            if (result) {
                sysLogService.addLog(LogEventIdConstants.Event_FileStorage, String.format("删除文件：%s > %s", dataSourceDTO.getName(), path));
            }
            return result;
        } finally {
            fileStorage.close();
        }
    }

    // Unlike the single delete, a password is required here, and an unset filePassword rejects
    // every call. Each path that resolves is deleted through deleteFileRecursive, file or
    // directory alike. Paths that do not resolve are skipped silently, and the boolean results of
    // the individual deletions are not checked.
    @Override
    public void batchDeleteFile(String key, List<String> paths, String password) {
        Assert.isTrue(StringUtil.isNotEmpty(password), "删除口令不能为空");
        String filePassword = fileStorageProperties.getFilePassword();
        // Same digest comparison as in the single delete. Because this check comes before the
        // path-list check, a wrong password is reported even when the list is empty.
        if (StringUtil.isEmpty(filePassword) || !StringUtil.MD5(filePassword).equals(password)) {
            throw new RuntimeException("删除口令不正确");
        }
        Assert.isTrue((paths != null && !paths.isEmpty()), "文件列表不能为空");
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            for (String path : paths) {
                IFileset fileset = fileStorage.getFile(path);
                if (fileset != null) {
                    deleteFileRecursive(fileStorage, fileset);
                }
            }
            log.warn("批量删除文件：" + String.join(",", paths));
            // The audit entry names only the first path followed by an ellipsis, while the
            // application log line before it carries the full comma-joined list.
            sysLogService.addLog(LogEventIdConstants.Event_FileStorage, String.format("批量删除文件：%s > %s ...", dataSourceDTO.getName(), paths.get(0)));
        } finally {
            fileStorage.close();
        }
    }

    // Creates dirName under path. A null result from the storage becomes an
    // IllegalArgumentException through Assert, after which the storage is still closed.
    @Override
    public FileDTO createDirectory(String key, String path, String dirName) {
        IFileStorage fileStorage = openFileStorage(key);
        try {
            IFileset fileset = fileStorage.createDirectory(path, dirName);
            Assert.notNull(fileset, "文件夹创建失败");
            FileDTO fileDTO = new FileDTO();
            toFileDTO(fileDTO, fileset);
            return fileDTO;
        } finally {
            fileStorage.close();
        }
    }

    @Override
    public void uploadFile(MultipartFile file, String dbKey, String tarPath, Boolean overwrite) {
        String fileName = file.getOriginalFilename();
        if (StringUtil.isEmptyOrWhiteSpace(fileName)) {
            throw new RuntimeException("文件上传失败！未识别到文件名！");
        }
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dbKey);
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            // Trailing slashes are trimmed from tarPath so the join never doubles them. For
            // example, tarPath "/data/" with file name "a.tif" gives "/data/a.tif".
            String targetFile = StringUtil.trimEnd(tarPath, "/") + "/" + fileName;

            // The multipart stream is closed by try-with-resources before the storage is closed in
            // the outer finally. Any failure during upload or audit logging is rethrown wrapped
            // with the file name.
            try (InputStream inputStream = file.getInputStream()) {
                IFileset fileset = fileStorage.upload(inputStream, targetFile, overwrite);
                sysLogService.addLog(LogEventIdConstants.Event_FileStorage, String.format("上传文件：%s > %s", dataSourceDTO.getName(), fileset.getFullPath()));
            } catch (Exception e) {
                throw new RuntimeException("文件: " + fileName + "上传失败", e);
            }
        } finally {
            fileStorage.close();
        }
    }

    // Copies a file from the local upload area into the given data source and always overwrites.
    // The storage is opened from the DTO passed in, without a lookup by key.
    @Override
    public IFileset uploadFile(DataSourceDTO fileDataSource, String srcFile, String targetFile) {
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(fileDataSource);
        try {
            // srcFile arrives relative to the upload area and is turned into a full local path
            // before the copy.
            srcFile = UploadPathConfig.getFullPath(srcFile).toString();
            if (StringUtil.isEmptyOrWhiteSpace(targetFile)) {
                // 目标文件为空，则上传到路径下
                if (fileDataSource.getDataSourceType() == DataSourceTypeEnum.ShareFolder.getValue()) {
                    // With no target given, the file keeps its name directly under the data source
                    // URL. Share folders join with the platform separator, every other type with
                    // "/". For example, URL "/srv/share/" and source ".../x.shp" give
                    // "/srv/share/x.shp".
                    targetFile = StringUtil.trimEnd(fileDataSource.getUrl(), File.separator)
                            + File.separator
                            + FileUtil.getFileName(srcFile);
                } else {
                    targetFile = StringUtil.trimEnd(fileDataSource.getUrl(), "/")
                            + "/"
                            + FileUtil.getFileName(srcFile);
                }
            }
            return fileStorage.upload(srcFile, targetFile, true);
        } finally {
            fileStorage.close();
        }
    }

    // Sends one file, or a whole directory as a zip, in the HTTP response. Errors that already
    // carry an HTTP status keep it, and everything else becomes 500. The storage is opened inside
    // the try and closed in finally only if opening succeeded.
    @Override
    public void downloadFile(String dsKey, String filePath, HttpServletRequest request, HttpServletResponse response) {
        IFileStorage fileStorage = null;
        try {
            DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
            fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
            IFileset srcFile = fileStorage.getFile(filePath);
            if (srcFile == null) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, filePath + " 不存在");
            }
            // Object storages serve a plain file by redirecting to a presigned URL that is valid
            // for 4*60*60 = 14400 seconds. The method returns before the size check and the
            // server-side copy, so the bytes do not pass through this service.
            if (fileStorage instanceof IObjectStorage) {
                if (!srcFile.getIsDirectory()) {
                    // 获取预签名url，重定向到指定链接
                    IObjectStorage objectStorage = (IObjectStorage) fileStorage;
                    // 在指定时间内有效
                    String getUrl = objectStorage.generatePresignedGetUrl(srcFile.getFullPath(), 4 * 60 * 60, null, null);
                    try {
                        response.setHeader("Cache-Control", "no-cache");
                        response.sendRedirect(getUrl);
                        sysLogService.addLog(LogEventIdConstants.Event_FileStorage, String.format("下载文件：%s > %s", dataSourceDTO.getName(), srcFile.getFullPath()));
                        return;
                    } catch (IOException e) {
                        log.error(filePath + " 文件读取异常", e);
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, e.getMessage());
                    }
                }
            }
            Integer sizeLimit = fileStorageProperties.getFileDownloadSizeLimit();
            // The limit is configured in megabytes. For example, 100 becomes 100*1024*1024 =
            // 104857600 bytes, and the trailing 1024L makes the last multiplication long. A
            // negative return from checkFileSize means the file or the directory tree exceeds the
            // limit, and the response is 403.
            if (sizeLimit != null && sizeLimit > 0
                    && checkFileSize(srcFile, sizeLimit.intValue() * 1024 * 1024L) < 0) {
                throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "下载文件大小不能超过" + sizeLimit + "MB");
            }
            // resetBuffer drops any buffered body content but keeps the headers and status. It
            // must come before the stream is obtained and written.
            response.resetBuffer();
            OutputStream outputStream = response.getOutputStream();
            try {
                if (!srcFile.getIsDirectory()) {
                    DownloadUtil.setDownloadFileName(srcFile.getName(), request, response);
                    response.setContentType("application/octet-stream");
                    try (InputStream inputStream = srcFile.openFileStream()) {
                        IoUtil.copy(inputStream, outputStream);
                    }
                } else {
                    // A directory is offered as "<name without extension>.zip", and the entries
                    // inside it are built from the full name.
                    String zipFileName = FileUtil.getFileNameWithoutExtension(srcFile.getName()) + ".zip";
                    DownloadUtil.setDownloadFileName(zipFileName, request, response);
                    response.setContentType("application/octet-stream");
                    // Entry names are encoded in GBK instead of the ZipOutputStream default of
                    // UTF-8.
                    try (ZipOutputStream out = new ZipOutputStream(outputStream, Charset.forName("GBK"))) {
                        // The root folder gets its own directory entry first. compress then adds
                        // everything beneath it prefixed with the folder name, so folder "maps"
                        // yields "maps/", then "maps/a.shp" and so on.
                        String inZipPath = srcFile.getName() + "/";
                        out.putNextEntry(new ZipEntry(inZipPath));
                        compress(srcFile, out, srcFile.getName(), true);
                        out.closeEntry();
                    } catch (Exception e) {
                        throw new RuntimeException("文件压缩失败：" + e.getMessage(), e);
                    }
                }
                sysLogService.addLog(LogEventIdConstants.Event_FileStorage, String.format("下载文件：%s > %s", dataSourceDTO.getName(), srcFile.getFullPath()));
            } finally {
                // The servlet stream is closed once the body is complete, also when writing fails.
                ObjectCloseUtil.close(outputStream);
            }
        } catch (Exception e) {
            // Client-error and server-error exceptions raised above, such as the 404 and 403
            // cases, are rethrown unchanged. Only other exceptions are logged and turned into 500.
            if (e instanceof HttpStatusCodeException) {
                throw (HttpStatusCodeException) e;
            }
            log.error(filePath + " 文件下载失败", e);
            throw new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR, filePath + " 下载失败：" + e.getMessage());
        } finally {
            if (fileStorage != null) {
                fileStorage.close();
            }
        }
    }

    // Bundles every path that resolves into one zip named after the current time (yyyyMMddHHmmss).
    // Unknown paths are dropped, and only a selection where nothing resolves is a 404.
    @Override
    public void batchDownloadFile(String dsKey, List<String> filePaths, HttpServletRequest request, HttpServletResponse response) {
        IFileStorage fileStorage = null;
        try {
            // This check sits inside the try so that the 404 passes through the status-exception
            // branch below unchanged.
            if (filePaths == null || filePaths.isEmpty()) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "没有可下载的文件");
            }
            DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
            fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
            List<IFileset> srcFiles = new ArrayList<>();
            for (String filePath : filePaths) {
                IFileset fileset = fileStorage.getFile(filePath);
                if (fileset != null) {
                    srcFiles.add(fileset);
                }
            }
            if (srcFiles.isEmpty()) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "没有可下载的文件");
            }

            // 判断文件下载大小限制
            Integer sizeLimit = fileStorageProperties.getFileDownloadSizeLimit();
            if (sizeLimit != null && sizeLimit > 0) {
                // All items draw on one shared budget. checkFileSize returns what is left, so with
                // a 10 MB limit and two 6 MB files, the first call leaves about 4 MB, the second
                // goes negative, and the request is refused with 403.
                long srcFileSize = sizeLimit.intValue() * 1024 * 1024L;
                for (IFileset fileset : srcFiles) {
                    // 判断文件大小是否超过限制
                    srcFileSize = checkFileSize(fileset, srcFileSize);
                    if (srcFileSize < 0) {
                        // 返回403错误码
                        throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "下载文件大小不能超过" + sizeLimit + "MB");
                    }
                }
            }

            response.resetBuffer();
            OutputStream outputStream = response.getOutputStream();
            try {
                String fileName = DateTimeUtil.dateString("yyyyMMddHHmmss");
                DownloadUtil.setDownloadFileName(fileName + ".zip", request, response);
                response.setContentType("application/octet-stream");

                try (ZipOutputStream out = new ZipOutputStream(outputStream, Charset.forName("GBK"))) {
                    for (IFileset fileset : srcFiles) {
                        // Each item goes at the zip root under its own name. Unlike the single
                        // download, no separate top-level folder entry is written.
                        compress(fileset, out, fileset.getName(), true);
                    }
                    out.closeEntry();
                } catch (Exception e) {
                    throw new RuntimeException("文件压缩下载失败：" + e.getMessage(), e);
                }
            } finally {
                ObjectCloseUtil.close(outputStream);
            }
        } catch (Exception e) {
            if (e instanceof HttpStatusCodeException) {
                throw (HttpStatusCodeException) e;
            }
            log.error("文件下载失败", e);
            throw new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            if (fileStorage != null) {
                fileStorage.close();
            }
        }
    }

    // Previews one file in the response. Without a data-source key, filePath is matched to a data
    // source by the path alone and then expanded to a full path if it lies in the upload area.
    @Override
    public void viewFile(String dsKey, String filePath, HttpServletRequest request, HttpServletResponse response) {

        DataSourceDTO dataSourceDTO;
        if (StringUtil.isEmptyOrWhiteSpace(dsKey)) {
            dataSourceDTO = getFileDataSourceByFilePath(filePath);
            if (dataSourceDTO == null) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, filePath + " 文件不存在");
            }
            // The lookup above uses the path as given; only afterwards is an upload-relative path
            // turned into the full path that the storage expects.
            filePath = UploadPathConfig.getFileFullPath(filePath);
        } else {
            dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        }

        IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
        try {
            IFileset file = fileStorage.getFile(filePath);
            // A missing file and a directory are both reported as 404.
            if (file == null || file.getIsDirectory()) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, filePath + " 文件不存在");
            }
            Integer sizeLimit = fileStorageProperties.getFileDownloadSizeLimit();
            // Only the file's own size is checked against the limit, in megabytes as for
            // downloads. An oversize file raises a plain RuntimeException rather than an HTTP
            // status exception.
            if (sizeLimit != null && sizeLimit > 0 && file.getSize() > sizeLimit.intValue() * 1024 * 1024L) {
                throw new RuntimeException("文件大小超过限制，不支持预览");
            }

            // Share folders are previewed through a java.io.File built from the full path, so that
            // path has to be reachable from this server's file system. Other storages are
            // streamed, with the name and size passed along to the viewer.
            if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.ShareFolder.getValue()) {
                // 共享文件夹，使用文件预览
                FileViewerUtil.viewFile(new File(file.getFullPath()), request, response);
            } else {
                try (InputStream inputStream = file.openFileStream()) {
                    FileViewerUtil.viewFileStream(inputStream, file.getName(), file.getSize(), request, response);
                } catch (Exception e) {
                    log.error(file.getFullPath());
                    throw new RuntimeException("文件读取异常：" + e.getMessage(), e);
                }
            }
        } finally {
            fileStorage.close();
        }
    }

    // Lists the data items found at path, such as vector, raster and tile data, filtered by type
    // and by custom extensions, and stamps each item with its data-source key.
    @Override
    public List<SelectFileDataDTO> selectFiles(String dsKey, String path, List<FileDataTypeEnum> filterTypes, String customFileExts) {
        List<SelectFileDataDTO> lstChildObject = new ArrayList<>();

        DataSourceDTO fileDataSource;
        // Without a key, a path that matches no data source yields an empty list instead of an
        // error.
        if (StringUtil.isEmptyOrWhiteSpace(dsKey)) {
            fileDataSource = getFileDataSourceByFilePath(path);
            if (fileDataSource == null) {
                // 文件不存在
                return lstChildObject;
            }
            path = UploadPathConfig.getFileFullPath(path);
        } else {
            fileDataSource = dataSourceManager.getDataSourceDetail(dsKey);
        }

        IFileStorage fileStorage = FileStorageUtil.openFileStorage(fileDataSource);
        try {
            // The path is classified first, because the listing rules in SelectFileDataUtil depend
            // on the kind of data it points to.
            FileDataTypeEnum parentDataTypeEnum = SelectFileDataUtil.getDataType(fileStorage, path);
            lstChildObject = SelectFileDataUtil.getDataFromFile(fileStorage, path, parentDataTypeEnum, filterTypes, customFileExts);

            // fileDataSource is assigned exactly once in each branch, which keeps it effectively
            // final for this lambda. The key lets later calls reopen the item through the same
            // source.
            lstChildObject.forEach(item -> item.setDsKey(fileDataSource.getKey()));
            return lstChildObject;
        } finally {
            fileStorage.close();
        }
    }

    // Saves a multipart upload into a per-upload folder named by uuid under the upload root. A
    // random UUID is generated when none is given, and calls that reuse the same uuid collect
    // their files in one folder. Returns a path relative to the upload root: the stored file, or,
    // after unzipping, the folder it was extracted into.
    @Override
    public String uploadSelectFile(MultipartFile file, String uuid, Boolean unzip) {
        String fileName = file.getOriginalFilename();
        Assert.notNull(fileName, "文件上传失败！未识别到文件名！");
        if (StringUtil.isEmptyOrWhiteSpace(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        Path uploadDir = UploadPathConfig.getUploadPath().resolve(uuid);
        // uuid values that normalize outside the upload root, such as "../x", or onto the root
        // itself are rejected before anything is written.
        if (!isChildPath(UploadPathConfig.getUploadPath(), uploadDir)) {
            throw new RuntimeException("文件上传失败！目录无效：" + uuid);
        }
        // The client file name may contain separators. "sub/a.shp" is kept as a subfolder inside
        // the uuid folder, while "../../a" fails the check below.
        Path path = uploadDir.resolve(Paths.get(fileName));
        if (!isChildPath(uploadDir, path)) {
            throw new RuntimeException("文件上传失败！文件名无效：" + fileName);
        }
        try {
            File fileDir = new File(path.getParent().toString());
            // A failed mkdirs is only logged. Any write failure it causes surfaces through the
            // catch below, wrapped with the file name.
            if (!fileDir.exists() && !fileDir.mkdirs()) {
                log.error("文件夹: " + fileDir.getName() + "创建失败！");
            }
            file.transferTo(path);

            String resultPath = path.toString();
            if (unzip) {
                // 解压文件
                File targetFile = new File(resultPath);
                // Only a name ending in .zip, in any case, is extracted, into the folder that
                // holds the archive. The archive is then deleted, and that folder becomes the
                // result.
                if (!targetFile.isDirectory() && fileName.toUpperCase().endsWith(".ZIP")) {
                    Path unZipPath = Paths.get(targetFile.getParentFile().getPath());
                    ZipAndRarUtil.unZipFiles(targetFile, unZipPath + File.separator);
                    resultPath = unZipPath.toString();
                    // 删除压缩文件，返回解压目录
                    targetFile.delete();
                }
            }
            // Converted back to a path relative to the upload root so callers can pass it to the
            // methods that take upload paths.
            resultPath = UploadPathConfig.getUploadRelativePath(resultPath);
            return resultPath;
        } catch (Exception e) {
            throw new RuntimeException("文件: " + fileName + "上传失败", e);
        }
    }

    // Walks the uuid folder recursively through a DirectoryFileStorage rooted at it. A folder that
    // does not exist yields an empty list, and a uuid that escapes the upload root is rejected.
    @Override
    public List<SelectFileDataDTO> listUploadFile(String uuid, List<FileDataTypeEnum> filterTypes, String customFileExts) {
        Path uploadDir = UploadPathConfig.getUploadPath().resolve(uuid);
        if (!isChildPath(UploadPathConfig.getUploadPath(), uploadDir)) {
            throw new RuntimeException("目录无效：" + uuid);
        }
        String uploadPath = uploadDir.toString();
        if (!new File(uploadPath).exists()) {
            return new ArrayList<>();
        }
        IFileStorage fileStorage = new DirectoryFileStorage(uploadPath, null, null);
        try {
            List<SelectFileDataDTO> lstChildObject = SelectFileDataUtil.getDataFromFolderRecursion(fileStorage, uploadPath, filterTypes, customFileExts);
            // Each item gets relativePath relative to the uuid folder, then fullPath is replaced
            // by a path relative to the upload root. For example, uuid folder "/up/u1" and
            // "/up/u1/d/a.shp" give relativePath "d/a.shp". relativePath has to be computed first,
            // because fullPath is overwritten afterwards.
            lstChildObject.forEach(s -> {
                // 设置相对路径
                s.setRelativePath(getRelativeFilePath(uploadPath, s.getFullPath()));
                // 转为上传目录下的相对路径
                String uploadFilePath = UploadPathConfig.getUploadRelativePath(s.getFullPath());
                s.setFullPath(uploadFilePath);
            });

            return lstChildObject;
        } finally {
            fileStorage.close();
        }
    }

    // Opens the path as a file geodatabase and returns one VectorLayerDTO per dataset it contains,
    // sorted by collated name.
    @Override
    public List<VectorLayerDTO> listFileVectorLayer(String dsKey, String path, Boolean withFields) {
        // The upload-area expansion is computed for both branches, while the data-source lookup
        // without a key uses the unexpanded path.
        String fileFullPath = UploadPathConfig.getFileFullPath(path);
        List<VectorLayerDTO> lstChildObject = new ArrayList<>();
        IFeatureWorkspace workspace = null;
        try {
            DataSourceDTO fileDataSource;
            if (StringUtil.isEmptyOrWhiteSpace(dsKey)) {
                fileDataSource = getFileDataSourceByFilePath(path);
                // Without a key, an unknown path is logged and yields an empty list, not an
                // exception.
                if (fileDataSource == null) {
                    log.error("未配置路径：" + path);
                    return lstChildObject;
                }
            } else {
                fileDataSource = dataSourceManager.getDataSourceDetail(dsKey);
            }

            workspace = GeoDatabaseUtil.openFileGeoDatabase(fileDataSource, fileFullPath);
            List<IGeoDataset> enumDataset = workspace.getDatasets();
            // Each layer is converted with or without its field list, depending on withFields.
            for (IGeoDataset dataset : enumDataset) {
                lstChildObject.add(toVectorLayerDTO(dataset, withFields));
            }

            // 图层名称排序
            lstChildObject.sort((o1, o2) -> collator.compare(o1.getName(), o2.getName()));

            return lstChildObject;
        } catch (Exception e) {
            // Any failure, including while reading datasets, is rethrown wrapped with the path.
            // The workspace is still closed in finally.
            throw new RuntimeException(path + " 读取失败！", e);
        } finally {
            if (workspace != null) {
                workspace.close();
            }
        }
    }

    // Describes a single layer. The path may name something that does not exist as a file, such as
    // a layer inside a container; getFileWorkspacePath then falls back to the parent, the
    // workspace is opened there, and the layer is chosen by the path's base name.
    @Override
    public VectorLayerDTO getFileVectorLayer(String dsKey, String path, Boolean withFields) {
        IFileStorage fileStorage = null;
        IFeatureWorkspace workspace = null;
        try {
            DataSourceDTO fileDataSource;
            if (StringUtil.isEmptyOrWhiteSpace(dsKey)) {
                fileDataSource = getFileDataSourceByFilePath(path);
                if (fileDataSource == null) {
                    throw new RuntimeException("数据不存在：" + path);
                }

                path = UploadPathConfig.getFileFullPath(path);
            } else {
                fileDataSource = dataSourceManager.getDataSourceDetail(dsKey);
            }

            fileStorage = FileStorageUtil.openFileStorage(fileDataSource);
            fileStorage.connect();
            IFileset parentFileset = getFileWorkspacePath(fileStorage, path);
            // Text files skip the geodatabase entirely; their fields come from the header line in
            // getTxtFileLayer.
            if (".txt".equalsIgnoreCase(parentFileset.getExt())) {
                // 处理txt文件
                return getTxtFileLayer(parentFileset, withFields);
            } else {
                String geoDataPath = parentFileset.getFullPath();
                String layerName = FileUtil.getFileNameWithoutExtension(path);
                String ext = FileUtil.getExtension(path);
                // For .xls and .xlsx paths, an empty layer name is passed to openTable instead of
                // the file's base name.
                if (".xls".equalsIgnoreCase(ext) || ".xlsx".equalsIgnoreCase(ext)) {
                    // Excel数据不指定图层名称
                    layerName = "";
                }
                workspace = GeoDatabaseUtil.openFileGeoDatabase(fileStorage, geoDataPath);
                // openTable is used instead of openFeatureClass so that non-spatial tables can be
                // described as well. A null result becomes a RuntimeException.
                IGeoDataset dataset = workspace.openTable(layerName);
                if (dataset == null) {
                    throw new RuntimeException(path + " 数据打开失败！");
                }

                return toVectorLayerDTO(dataset, withFields);
            }
        } catch (Exception e) {
            throw new RuntimeException(path + " 读取失败！", e);
        } finally {
            if (workspace != null) {
                workspace.close();
            }
            if (fileStorage != null) {
                fileStorage.close();
            }
        }
    }

    // Reads the layer with its fields included and returns only the field list.
    @Override
    public List<FieldDTO> listFileLayerField(String dsKey, String path) {
        VectorLayerDTO vectorLayer = getFileVectorLayer(dsKey, path, true);
        if (vectorLayer != null) {
            return vectorLayer.getFields();
        } else {
            return new ArrayList<>();
        }
    }

    // Lists the feature, raster and tile datasets directly under path as SimpleDatasetDTOs, each
    // with an id built by DatasetUtil. The switch folds the many file formats into these three
    // categories.
    @Override
    public List<SimpleDatasetDTO> listDatasets(String dsKey, String path) {
        IFileStorage fileStorage;
        // Without a key, the storage is opened from the data source matched by path, and path is
        // then expanded if it lies in the upload area.
        if (StringUtil.isEmptyOrWhiteSpace(dsKey)) {
            DataSourceDTO fileDataSource = getFileDataSourceByFilePath(path);
            if (fileDataSource == null) {
                // 文件不存在
                throw new RuntimeException("数据不存在：" + path);
            }
            fileStorage = FileStorageUtil.openFileStorage(fileDataSource);

            path = UploadPathConfig.getFileFullPath(path);
        } else {
            fileStorage = openFileStorage(dsKey);
        }

        try {
            IFileset parentFile = fileStorage.getFile(path);
            if (parentFile == null) {
                throw new RuntimeException(path + " 不存在");
            }
            FileDataTypeEnum parentDataTypeEnum = SelectFileDataUtil.getDataType(fileStorage, path);

            List<FileDataTypeEnum> filterTypes = new ArrayList<>();
            filterTypes.add(FileDataTypeEnum.FeatureClass);
            filterTypes.add(FileDataTypeEnum.RasterDataset);
            filterTypes.add(FileDataTypeEnum.TileDataset);
            // Only the three dataset categories are requested, and there are no custom extensions.
            List<SelectFileDataDTO> lstChildObject = SelectFileDataUtil.getDataFromFile(fileStorage, path, parentDataTypeEnum, filterTypes, null);
            List<SimpleDatasetDTO> datasetDTOS = new ArrayList<>();
            for (SelectFileDataDTO selectFileDataDTO : lstChildObject) {
                // Items that SelectFileDataUtil marks as not choosable are left out.
                if (!selectFileDataDTO.getCanChoose()) {
                    continue;
                }
                SimpleDatasetDTO datasetDTO = new SimpleDatasetDTO();
                datasetDTO.setName(selectFileDataDTO.getName());
                datasetDTO.setAliasName(selectFileDataDTO.getName());
                datasetDTO.setFullName(selectFileDataDTO.getFullPath());
                // 数据集类型，矢量、栅格、瓦片
                DatasetTypeEnum datasetTypeEnum = DatasetTypeEnum.Unknown;

                // Generic vector formats leave featureType unset, while the point, line and
                // polygon variants also record their geometry kind. Raster file formats all map to
                // RasterDataset.
                switch (FileDataTypeEnum.getByValue(selectFileDataDTO.getType())) {
                    case Shapefile:
                    case GeoJSON:
                    case GML:
                    case MapInfo:
                    case E00:
                    case Dxf:
                    case FeatureClass:
                        datasetTypeEnum = DatasetTypeEnum.FeatureClass;
                        break;
                    case PointFeatureClass:
                        datasetTypeEnum = DatasetTypeEnum.FeatureClass;
                        datasetDTO.setFeatureType(FeatureType.Point.getValue());
                        break;
                    case LineFeatureClass:
                        datasetTypeEnum = DatasetTypeEnum.FeatureClass;
                        datasetDTO.setFeatureType(FeatureType.Polyline.getValue());
                        break;
                    case PolygonFeatureClass:
                        datasetTypeEnum = DatasetTypeEnum.FeatureClass;
                        datasetDTO.setFeatureType(FeatureType.Polygon.getValue());
                        break;
                    case RasterDataset:
                    case RasterTifFile:
                    case RasterImgFile:
                    case RasterGridFile:
                    case RasterDemFile:
                        datasetTypeEnum = DatasetTypeEnum.RasterDataset;
                        break;
                    case TileDataset:
                        datasetTypeEnum = DatasetTypeEnum.TileDataset;
                        break;
                    // MBTiles defaults to terrain tiles, and then the actual tile type is read
                    // from the file's own dataset when it opens. A file that cannot be read keeps
                    // the default and is only logged.
                    case MBTiles:
                        datasetTypeEnum = DatasetTypeEnum.TileDataset;
                        datasetDTO.setTileType(TileType.TerrainTile.getValue());
                        try {
                            // The MBTiles file is opened by its full path directly, not through
                            // fileStorage.
                            MBTilesTileDataSource tileDataSource = new MBTilesTileDataSource(selectFileDataDTO.getFullPath());
                            try {
                                if (tileDataSource.connect()) {
                                    ITileDataset tileDataset = tileDataSource.getDataset(null);
                                    if (tileDataset != null) {
                                        datasetDTO.setTileType(tileDataset.getType().getValue());
                                    }
                                }
                            } finally {
                                tileDataSource.close();
                            }
                        } catch (Exception e) {
                            // 文件错误，不支持
                            log.error(selectFileDataDTO.getFullPath() + " 打开失败", e);
                        }
                        break;
                    case ArcgisTile:
                        datasetTypeEnum = DatasetTypeEnum.TileDataset;
                        datasetDTO.setTileType(TileType.RasterTile.getValue());
                        break;
                    case Tiles3d:
                        datasetTypeEnum = DatasetTypeEnum.TileDataset;
                        datasetDTO.setTileType(TileType.Model3DTile.getValue());
                        break;
                    default:
                        break;
                }

                datasetDTO.setType(datasetTypeEnum.getValue());
                datasetDTO.setTypeDesc(datasetTypeEnum.getDesc());
                // When the storage was found by path alone, dsKey is empty here, and the id is
                // built from it as given.
                datasetDTO.setId(DatasetUtil.getDatasetId(dsKey, datasetTypeEnum, datasetDTO.getFullName()));
                datasetDTOS.add(datasetDTO);
            }
            return datasetDTOS;
        } finally {
            fileStorage.close();
        }
    }

    // Builds a detailed DTO for one dataset of the given type, then fills in the shared id, name,
    // type and source fields. Feature classes reuse getFileVectorLayer, rasters are opened only
    // long enough to copy their RasterInfo, and tiles are classified by the same rules as
    // listDatasets. Any other type throws.
    @Override
    public DatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, DatasetTypeEnum datasetType, String fullName) {
        String datasetId = DatasetUtil.getDatasetId(dataSourceDTO.getKey(), datasetType, fullName);
        DatasetDTO datasetDTO = null;
        if (datasetType == DatasetTypeEnum.FeatureClass) {
            VectorLayerDTO vectorLayerDTO = getFileVectorLayer(dataSourceDTO.getKey(), fullName, true);
            FeatureClassDTO featureClassDTO = new FeatureClassDTO();
            featureClassDTO.setName(vectorLayerDTO.getName());
            featureClassDTO.setAliasName(vectorLayerDTO.getName());
            featureClassDTO.setFeatureType(vectorLayerDTO.getFeatureType());
            featureClassDTO.setExtent(vectorLayerDTO.getExtent());
            featureClassDTO.setSpatialRef(vectorLayerDTO.getSpatialRef());
            featureClassDTO.setFields(vectorLayerDTO.getFields());
            datasetDTO = featureClassDTO;
        } else if (datasetType == DatasetTypeEnum.RasterDataset) {
            IRasterDataset rasterDataset = null;
            RasterInfo rasterInfo;
            try {
                // 打开栅格文件
                rasterDataset = GeoDatabaseUtil.openRasterDataset(dataSourceDTO, fullName);
                if (rasterDataset == null) {
                    throw new RuntimeException("栅格文件打开失败：" + fullName);
                }
                // RasterInfo is read inside the try so the raster is closed even if reading fails.
                // Its values are used only after closing.
                rasterInfo = rasterDataset.getRasterInfo();
            } finally {
                // 关闭栅格文件
                if (rasterDataset != null) {
                    rasterDataset.closeRaster();
                }
            }

            RasterDatasetDTO rasterDatasetDTO = new RasterDatasetDTO();
            rasterDatasetDTO.setName(FileUtil.getFileName(fullName));
            rasterDatasetDTO.setAliasName(rasterDatasetDTO.getName());
            rasterDatasetDTO.setExtent(GeoDatasetUtil.toExtentDTO(rasterInfo.getExtent()));
            rasterDatasetDTO.setSpatialRef(GeoDatasetUtil.toSpatialRefDTO(rasterInfo.getSpatialReferenceSystem()));
            rasterDatasetDTO.setBandCount(rasterInfo.getBandCount());
            // Only the first entry of the invalid-value array is kept, and null stays null.
            rasterDatasetDTO.setInvalidValue(rasterInfo.getInvalidValue() == null ? null : rasterInfo.getInvalidValue()[0]);
            rasterDatasetDTO.setPixelDataType(rasterInfo.getPixelDataType().getValue());
            datasetDTO = rasterDatasetDTO;
        } else if (datasetType == DatasetTypeEnum.TileDataset) {
            TileDatasetDTO tileDatasetDTO = new TileDatasetDTO();
            tileDatasetDTO.setName(FileUtil.getFileName(fullName));
            tileDatasetDTO.setAliasName(tileDatasetDTO.getName());

            // MBTiles、arcgis切片、3dTiles等
            // 打开数据源
            IFileStorage fileStorage = FileStorageUtil.openFileStorage(dataSourceDTO);
            // The storage is opened only to classify the path; it is closed in finally whatever
            // happens.
            try {
                FileDataTypeEnum parentDataTypeEnum = SelectFileDataUtil.getDataType(fileStorage, fullName);
                if (parentDataTypeEnum == FileDataTypeEnum.MBTiles) {
                    tileDatasetDTO.setTileType(TileType.TerrainTile.getValue());
                    try {
                        // MBTiles文件需要进一步处理
                        MBTilesTileDataSource tileDataSource = new MBTilesTileDataSource(fullName);
                        try {
                            if (tileDataSource.connect()) {
                                ITileDataset tileDataset = tileDataSource.getDataset(null);
                                if (tileDataset != null) {
                                    tileDatasetDTO.setTileType(tileDataset.getType().getValue());
                                }
                            }
                        } finally {
                            tileDataSource.close();
                        }
                    } catch (Exception e) {
                        // 文件错误，不支持
                        log.error(fullName + " 打开失败", e);
                    }
                } else if (parentDataTypeEnum == FileDataTypeEnum.ArcgisTile) {
                    tileDatasetDTO.setTileType(TileType.RasterTile.getValue());
                } else if (parentDataTypeEnum == FileDataTypeEnum.Tiles3d) {
                    tileDatasetDTO.setTileType(TileType.Model3DTile.getValue());
                }
            } catch (Exception e) {
                log.error(fullName + " 获取瓦片类型失败", e);
            } finally {
                // 关闭数据源
                fileStorage.close();
            }

            datasetDTO = tileDatasetDTO;
        } else {
            throw new RuntimeException("暂不支持数据：" + fullName);
        }

        // The id is computed at the start from the key, type and fullName, so it matches what
        // listDatasets produces for the same dataset.
        datasetDTO.setId(datasetId);
        datasetDTO.setFullName(fullName);
        datasetDTO.setType(datasetType.getValue());
        datasetDTO.setTypeDesc(datasetType.getDesc());
        datasetDTO.setDsKey(dataSourceDTO.getKey());
        datasetDTO.setDataSource(dataSourceDTO);
        // The password is cleared on the same object that was just attached, so the returned
        // detail carries no password. The caller's DTO is changed as well.
        dataSourceManager.clearDataSourcePassword(dataSourceDTO);
        return datasetDTO;
    }

    // DatasetNameInfo decodes the id into the data-source key, type and full name. Only feature
    // classes can be queried; any other type throws.
    @Override
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilterDTO) {
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);
        String fullName = datasetNameInfo.getName();
        if (datasetNameInfo.getType() == DatasetTypeEnum.FeatureClass.getValue()) {
            IFileStorage fileStorage = null;
            IFeatureWorkspace workspace = null;
            try {
                fileStorage = openFileStorage(datasetNameInfo.getDsKey());
                // If the full name does not exist as a file, its parent is used as the workspace,
                // and the feature class is opened by the base name of the full name.
                IFileset parentFileset = getFileWorkspacePath(fileStorage, fullName);
                String geoDataPath = parentFileset.getFullPath();
                String datasetName = FileUtil.getFileNameWithoutExtension(fullName);
                workspace = GeoDatabaseUtil.openFileGeoDatabase(fileStorage, geoDataPath);
                IFeatureClass featureClass = workspace.openFeatureClass(datasetName);
                Assert.notNull(featureClass, datasetName + "数据集打开失败！");

                // The default filter values are applied to queryFilterDTO before the query runs,
                // and the result is tagged with the dataset id.
                SpatailQueryUtil.initDefaultQueryFilter(queryFilterDTO);
                DataQueryResult queryResult = SpatailQueryUtil.queryFeatureClass(featureClass, queryFilterDTO);
                queryResult.setId(datasetId);

                return queryResult;

            } finally {
                if (workspace != null) {
                    workspace.close();
                }
                if (fileStorage != null) {
                    fileStorage.close();
                }
            }
        } else {
            throw new RuntimeException("暂不支持数据：" + fullName);
        }
    }

    // Uses the same lookup as queryGeoDataset, but counts the rows that match a filter built for
    // the dataset instead of returning them.
    @Override
    public long queryDataCount(String datasetId, QueryFilterBasicDTO queryFilterDTO) {
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);
        String fullName = datasetNameInfo.getName();
        if (datasetNameInfo.getType() == DatasetTypeEnum.FeatureClass.getValue()) {
            IFileStorage fileStorage = null;
            IFeatureWorkspace workspace = null;
            try {
                fileStorage = openFileStorage(datasetNameInfo.getDsKey());
                IFileset parentFileset = getFileWorkspacePath(fileStorage, fullName);
                String geoDataPath = parentFileset.getFullPath();
                String datasetName = FileUtil.getFileNameWithoutExtension(fullName);
                workspace = GeoDatabaseUtil.openFileGeoDatabase(fileStorage, geoDataPath);
                // openGeoDataset is used here because only counting is needed.
                IGeoDataset geoDataset = workspace.openGeoDataset(datasetName);
                Assert.notNull(geoDataset, datasetName + "数据集打开失败！");

                IQueryFilter filter = SpatailQueryUtil.buildQueryFilter(queryFilterDTO, geoDataset);
                // The cast requires the opened dataset to implement ITable; otherwise a
                // ClassCastException is thrown.
                long result = ((ITable) geoDataset).count(filter);

                return result;

            } finally {
                if (workspace != null) {
                    workspace.close();
                }
                if (fileStorage != null) {
                    fileStorage.close();
                }
            }
        } else {
            throw new RuntimeException("暂不支持数据：" + fullName);
        }
    }

    // Returns an open storage that the caller owns and must close. Every use inside this class
    // closes it in finally.
    @Override
    public IFileStorage openFileStorage(String key) {
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
        return FileStorageUtil.openFileStorage(dataSourceDTO);
    }

    // Finds the data source a path belongs to, or returns null when none matches.
    @Override
    public DataSourceDTO getFileDataSourceByFilePath(String filePath) {
        // Upload-area paths never match configured servers. They get a local-folder source built
        // around the folder that holds the file.
        if (UploadPathConfig.isUploadPath(filePath)) {
            // 上传路径，构造本地文件系统
            return getLocalPathDataSource(UploadPathConfig.getFileFullPath(filePath));
        }

        // Passwords are included because the result is used to open storage, unlike the listing
        // shown to users.
        List<DataSourceDTO> fileServers = dataSourceManager.listDataSourceWithPassword(Arrays.asList(DataStoreTypeEnum.FileStorageSystem), null);

        // Local disk roots become candidates only under the same setting that the storage list
        // uses.
        if (Boolean.TRUE.equals(fileStorageProperties.getShowLocalDisk())) {
            // 添加本地磁盘作为文件系统
            File[] files = File.listRoots();
            for (File file : files) {
                DataSourceDTO localDataSource = dataSourceManager.buildLocalFileDataSource(file);
                fileServers.add(localDataSource);
            }
        }

        DataSourceDTO fileDataSource = ListUtil.find(fileServers, s -> {
                // 去掉数据源路径末尾的"/"或"\"后，再判断文件路径是否位于其下
                String url = s.getUrl();
                url = StringUtil.trimEnd(url, "/");
                url = StringUtil.trimEnd(url, "\\");
                // The URL is trimmed of a trailing "/" and "\". A match is then the exact URL, the
                // trimmed URL, or the URL followed by a separator. For example, URL "D:/data/"
                // matches "D:/data/a.shp", but "D:/database/x" does not, because a separator is
                // required after the prefix.
                return filePath.equals(s.getUrl())
                    || filePath.equals(url) || filePath.startsWith(url + "\\") || filePath.startsWith(url + "/");
                }
        );

        if (fileDataSource == null) {
            // 文件不存在
            return null;
        }
        return fileDataSource;
    }

    // When no configured source matches, it falls back to a local folder around the path. That
    // fallback throws when the location does not exist.
    @Override
    public IFileStorage openFileStorageByFilePath(String filePath) {
        DataSourceDTO fileDataSource = getFileDataSourceByFilePath(filePath);
        if (fileDataSource == null) {
            fileDataSource = getLocalPathDataSource(filePath);
        }
        Assert.notNull(fileDataSource, "未找到数据源：" + filePath);
        return FileStorageUtil.openFileStorage(fileDataSource);
    }

    // Opens a feature workspace for filePath, or for its parent when the path itself is not found.
    @Override
    public IFeatureWorkspace openFileLayerWorkspace(String filePath) {
        DataSourceDTO fileDataSource = null;
        if (UploadPathConfig.isUploadPath(filePath)) {
            // 上传路径
            filePath = UploadPathConfig.getFileFullPath(filePath);
            // Upload paths use a local source rooted at the whole upload folder, so every file
            // under it is reachable.
            fileDataSource = dataSourceManager.buildLocalFileDataSource(UploadPathConfig.getUploadPath().toFile());
        } else {
            fileDataSource = getFileDataSourceByFilePath(filePath);
            if (fileDataSource == null) {
                // 本地文件
                fileDataSource = getLocalPathDataSource(filePath);
            }
        }

        // The storage is closed once the workspace has been opened, so the caller owns only the
        // returned workspace.
        IFileStorage fileStorage = FileStorageUtil.openFileStorage(fileDataSource);
        try {
            IFileset parentFileset = getFileWorkspacePath(fileStorage, filePath);
            String geoDataPath = parentFileset.getFullPath();
            return GeoDatabaseUtil.openFileGeoDatabase(fileStorage, geoDataPath);
        } finally {
            fileStorage.close();
        }
    }

    // Chooses the folder that serves as an ad hoc local data source. Normally this is the parent
    // of the path; a root with no parent uses the path itself.
    private DataSourceDTO getLocalPathDataSource(String localFilePath) {
        File localFile = new File(localFilePath);
        File parentFile = localFile.getParentFile();
        if (parentFile == null) {
            parentFile = localFile;
        }
        if (!parentFile.exists()) {
            throw new RuntimeException("数据不存在：" + localFilePath);
        }
        // If the parent is itself a file, as when a layer name follows a container file, it climbs
        // one more level. For example, "/data/db.sqlite/roads" resolves to "/data".
        if (parentFile.isFile()) {
            parentFile = parentFile.getParentFile();
        }

        // 本地文件夹数据源
        return dataSourceManager.buildLocalFileDataSource(parentFile);
    }

    // Returns the fileset for the path, or for its parent when the path itself does not exist,
    // such as a layer name appended to a container path. A missing parent triggers an
    // IllegalArgumentException through Assert.
    private IFileset getFileWorkspacePath(IFileStorage fileStorage, String fileFullName) {
        IFileset fileset = fileStorage.getFile(fileFullName);
        if (fileset != null) {
            return fileset;
        }
        IFileset parentFileset = fileStorage.getParentFile(fileFullName);
        Assert.notNull(parentFileset, fileFullName + " 路径不存在");
        return parentFileset;
    }

    private VectorLayerDTO toVectorLayerDTO(IGeoDataset dataset, Boolean withFields) {
        VectorLayerDTO vectorLayerDTO = new VectorLayerDTO();
        // The feature type defaults to Unknown and is replaced only for feature classes. Those
        // also supply the extent and spatial reference; plain tables get neither.
        vectorLayerDTO.setFeatureType(FeatureType.Unknown.getValue());
        vectorLayerDTO.setName(dataset.getName());
        vectorLayerDTO.setAliasName(dataset.getAliasName());

        // 获取图层范围、空间参考等
        if (dataset instanceof IFeatureClass) {
            IFeatureClass featureClass = (IFeatureClass) dataset;
            vectorLayerDTO.setFeatureType(featureClass.getFeatureType().getValue());
            vectorLayerDTO.setSpatialRef(GeoDatasetUtil.toSpatialRefDTO(featureClass.getSpatialReferenceSystem()));
            vectorLayerDTO.setExtent(GeoDatasetUtil.toExtentDTO(featureClass.getExtent()));
        }

        // 获取字段信息
        if (dataset instanceof ITable && withFields) {
            // Fields are converted only when requested, and only for datasets that implement
            // ITable.
            List<FieldDTO> fieldDTOS = ListUtil.convertAll(((ITable) dataset).getFields().toArray(), FieldUtil::convertField);
            vectorLayerDTO.setFields(fieldDTOS);
        }
        return vectorLayerDTO;
    }

    // Both paths are made absolute and normalized so that ".." segments are resolved before
    // comparing. Path.startsWith matches whole name elements, so "/up/abc" is not inside "/up/ab".
    // The parent itself does not count as its own child.
    private static boolean isChildPath(Path parent, Path child) {
        Path parentPath = parent.toAbsolutePath().normalize();
        Path childPath = child.toAbsolutePath().normalize();
        return childPath.startsWith(parentPath) && !childPath.equals(parentPath);
    }

    private String getRelativeFilePath(String parentPath, String uploadFilePath) {
        String resultPath = uploadFilePath.substring(parentPath.length() + 1);
        resultPath = StringUtil.trim(resultPath.replace("\\", "/"), "/");
        return resultPath;
    }

    // Breadth-first walk that subtracts each file size from the remaining budget and returns as
    // soon as the budget drops below zero, so a large tree stops being walked once the limit is
    // passed. It returns the budget left, which batchDownloadFile carries over to the next item.
    private long checkFileSize(IFileset file, long sizeLimit) {
        Queue<IFileset> queue = new LinkedList<>();
        queue.add(file);
        while (!queue.isEmpty()) {
            file = queue.poll();
            if (file.getIsDirectory()) {
                List<IFileset> subFiles = file.listFiles();
                // A null listing is treated as an empty directory.
                if (subFiles != null) {
                    for (IFileset subFile : subFiles) {
                        if (subFile.getIsDirectory()) {
                            queue.add(subFile);
                        } else {
                            sizeLimit -= subFile.getSize();
                            if (sizeLimit < 0) {
                                return sizeLimit;
                            }
                        }
                    }
                }
            } else {
                // A plain file passed in directly is charged once, at its own size.
                sizeLimit -= file.getSize();
                if (sizeLimit < 0) {
                    return sizeLimit;
                }
            }

        }

        return sizeLimit;
    }

    // Depth-first delete. Children are listed through the storage and removed first,
    // subdirectories recursively, then the item itself. The results of deleting children are not
    // checked; only the final delete of file decides the return value.
    private boolean deleteFileRecursive(IFileStorage fileStorage, IFileset file) {
        List<IFileset> list = fileStorage.listFile(file.getFullPath(), false);
        if (list != null) {
            for (IFileset f : list) {
                if (f.getIsDirectory()) {
                    deleteFileRecursive(fileStorage, f);
                } else {
                    f.delete();
                }
            }
        }
        return file.delete();
    }

    // Writes sourceFile into the zip under name. A file becomes one entry with its bytes, and a
    // directory recurses into its children. With keepDirStructure, nested paths such as
    // "dir/sub/a.txt" are kept and empty folders get their own "name/" entry. Without it, each
    // file is placed at the root under its bare name.
    private static void compress(IFileset sourceFile, ZipOutputStream zos, String name, boolean keepDirStructure) throws Exception {
        if (!sourceFile.getIsDirectory()) {
            //压缩单个文件
            zos.putNextEntry(new ZipEntry(name));
            // Each file entry is closed after its bytes are copied, so no entry is left open when
            // compress returns.
            try (InputStream inputStream = sourceFile.openFileStream()) {
                IoUtil.copy(inputStream, zos);
            }
            zos.closeEntry();
        } else {
            List<IFileset> listFiles = sourceFile.listFiles();
            // A null or empty listing both count as an empty folder.
            if (listFiles == null || listFiles.size() == 0) {
                //空文件夹
                if (keepDirStructure) {
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    zos.closeEntry();
                }
            } else {
                for (IFileset file : listFiles) {
                    if (keepDirStructure) {
                        compress(file, zos, name + "/" + file.getName(), true);
                    } else {
                        compress(file, zos, file.getName(), false);
                    }
                }
            }
        }
    }

    // Builds a layer description from a tab-separated text file. The extent and spatial reference
    // stay null and the feature type stays Unknown. Fields are read only when withFields is true.
    private VectorLayerDTO getTxtFileLayer(IFileset txtFile, Boolean withFields) {
        String layerName = FileUtil.getFileNameWithoutExtension(txtFile.getName());
        VectorLayerDTO vectorLayer = new VectorLayerDTO();
        vectorLayer.setName(layerName);
        vectorLayer.setAliasName(layerName);
        vectorLayer.setExtent(null);
        vectorLayer.setSpatialRef(null);
        vectorLayer.setFeatureType(FeatureType.Unknown.getValue());
        if (withFields) {
            List<String> data = new ArrayList<>();
            // InputStreamReader without an explicit charset decodes with the platform default
            // charset. All lines are read into memory, but only the first is used.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(txtFile.openFileStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    data.add(line);
                }
            } catch (Exception e) {
                throw new RuntimeException(txtFile.getFullPath() + " 读取失败：" + e.getMessage(), e);
            }

            // 第一行为字段名，以制表符分隔
            List<FieldDTO> fields = new ArrayList<>();
            // The header line gives the field names. For example, "x\ty\tname" yields three
            // fields, each of Unknown type. An empty file makes data.get(0) throw
            // IndexOutOfBoundsException.
            String[] fieldArr = data.get(0).split("\t");
            // Fewer than three tab-separated columns fail with an IllegalStateException from
            // Assert.state.
            Assert.state(fieldArr.length >= 3, "txt格式不正确");
            for (String field : fieldArr) {
                FieldDTO fieldDTO = new FieldDTO();
                fieldDTO.setName(field);
                fieldDTO.setAliasName(field);
                fieldDTO.setFieldType(FieldType.Unknown.getValue());
                fields.add(fieldDTO);
            }
            vectorLayer.setFields(fields);
        }

        return vectorLayer;
    }
}
