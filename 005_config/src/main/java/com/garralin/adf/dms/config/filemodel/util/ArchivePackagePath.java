/*
 * Maps a data package's archive files between their real place under a scan folder and a virtual
 * place under the upload root's Archive folder, and back again. getVirtualFolder gives the
 * per-package root, upload/Archive/<guid directory>/<package name>. getUnCompressFolder and
 * getVirtualPackagePath swap the scan-folder prefix of a real path for that root and create the
 * folder through a DirectoryFileStorage on the upload root. A virtual archive folder is named
 * N___Archive___T, where N is the file name minus the package type T. translateRealPackagePath
 * reverses the prefix swap and strips the ___Archive___ marker.
 */
package com.garralin.adf.dms.config.filemodel.util;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.config.filemodel.DataCompactPackage;
import com.garralin.adf.dms.config.filemodel.DataPackage;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.fs.directory.DirectoryFileStorage;

import java.nio.file.Paths;

public class ArchivePackagePath {
    /**
     * Joined with ArchivePackageExtension by getPrefixInfo into the marker "___Archive___". Both
     * fields are public and mutable, and the marker is rebuilt from them on each call.
     */
    public static String ArchivePackageSeparator = "___";

    /**
     * translateRealPackagePath tests for the upload root plus this value. That matches the literal
     * "Archive" written by getVirtualFolder as long as this field keeps its value.
     */
    public static String ArchivePackageExtension = "Archive";

    /**
     * 获取数据包解压的文件夹
     * @param realPath
     * @param scanPath
     * @param packageType
     * @param dataPackage
     * @param isFile
     * @return
     */
    public static IFileset getUnCompressFolder(IFileset realPath, IFileset scanPath, String packageType, DataPackage dataPackage,boolean isFile) {
        // For a file the containing folder is mapped, for a folder the folder itself. Example:
        // upload root /up, guid directory g, package p, scan path /scan and real file
        // /scan/a/x.zip give parent /scan/a and folder /up/Archive/g/p/a.
        String folderName="";
        if(isFile){
            // Backslashes become slashes on both sides so Windows paths match. When the scan path
            // ends in a slash, that slash is part of the replaced text, so it is put back after
            // the virtual folder.
            folderName =  realPath.getParentFile().getFullPath().replace("\\","/").replace(scanPath.getFullPath().replace("\\","/"), getVirtualFolder(dataPackage) + (scanPath.getFullPath().replace("\\","/").endsWith("/") ? "/" : "")) ;
        }
        else {
             folderName = realPath.getFullPath().replace("\\","/") .replace(scanPath.getFullPath().replace("\\","/"), getVirtualFolder(dataPackage) + (scanPath.getFullPath().replace("\\","/").endsWith("/") ? "/" : "")) ;
         }
        // The folder is created, if needed, through a storage rooted at the upload path, then
        // fetched back as the returned file set.
        IFileStorage fileStorage = new DirectoryFileStorage(UploadPathConfig.getUploadPath().toString().replace("\\","/"),null,null);
        fileStorage.createDirectory(folderName,"");
        return fileStorage.getFile(folderName);
    }
    /**
     * 获取虚拟数据包路径
     * @param realPath
     * @param scanPath
     * @param dataPackage
     * @param compactPackage
     * @return
     */
    public   static IFileset getVirtualPackagePath(IFileset realPath, IFileset scanPath, DataPackage dataPackage, DataCompactPackage compactPackage) {
        // Builds the same path as getVirtualPackagePathStr, then creates that folder in upload
        // storage so callers can write into it.
        String virtualPackagePath = getVirtualPackagePathStr(realPath,scanPath,dataPackage,compactPackage);
        IFileStorage fileStorage = new DirectoryFileStorage(UploadPathConfig.getUploadPath().toString().replace("\\","/"),null,null);
        fileStorage.createDirectory(virtualPackagePath,"");
        return fileStorage.getFile(virtualPackagePath);
    }
    /**
     * 获取虚拟数据包路径
     * @param realPath
     * @param scanPath
     * @param dataPackage
     * @param compactPackage
     * @return
     */
    public   static String getVirtualPackagePathStr(IFileset realPath, IFileset scanPath, DataPackage dataPackage, DataCompactPackage compactPackage) {
        // Strips the trailing package type from the file name.
        String compactPackageFileName = getFileNameWithoutExtension(realPath, compactPackage.getPackageType(), false);

        String folderName =  realPath.getParentFile().getFullPath().replace("\\","/").replace(scanPath.getFullPath().replace("\\","/"), getVirtualFolder(dataPackage) + (scanPath.getFullPath().replace("\\","/").endsWith("/") ? "/" : ""));
        // Example: package type zip and stripped name N under /up/Archive/g/p/a give
        // /up/Archive/g/p/a/N___Archive___zip. combinePaths comes from the real file's own
        // storage, and any backslashes it adds are turned into slashes on the next line.
        String virtualPackagePath = realPath.getFileStorage().combinePaths(folderName,String.format("%s%s%s%s%s",compactPackageFileName, ArchivePackageSeparator, ArchivePackageExtension, ArchivePackageSeparator,compactPackage.getPackageType()));
        virtualPackagePath = virtualPackagePath.replace("\\","/");
        return virtualPackagePath;
    }
    /**
     * 将虚拟数据包全路径转为实际数据包全路径
     * @param dataPackage
     * @param scanFolder
     * @param virtualPackagePath
     * @return
     */
    public  static IFileset translateRealPackagePath(DataPackage dataPackage, IFileset scanFolder, IFileset virtualPackagePath) {
        // Paths outside upload/Archive are not virtual and come back untouched, so callers may
        // pass real and virtual paths alike.
        String archivePackage = Paths.get(UploadPathConfig.getUploadPath().toString(), ArchivePackageExtension).toString().replace("\\","/");
        if(!virtualPackagePath.getFullPath().replace("\\","/").startsWith(archivePackage)){
            return virtualPackagePath;
        }
        String virtualFolder = getVirtualFolder(dataPackage);
        // Mirrors the forward mapping: a scan folder ending in a slash was replaced together with
        // that slash, so the slash is added here too.
        if(   scanFolder.getFullPath().endsWith("/")){
            virtualFolder =  virtualFolder+"/";
        }
        // Example: /up/Archive/g/p/a/N___Archive___zip with scan folder /scan becomes
        // /scan/a/N___Archive___zip, and the marker is removed afterwards.
        String realPackagePath = virtualPackagePath.getFullPath().replace("\\","/").replace(virtualFolder, scanFolder.getFullPath());
        IFileStorage  fileStorage = null;
        // The storage is chosen by where the result lies. It is the scan folder's storage when the
        // result now sits under the scan folder, otherwise the storage the virtual path came from.
        if(realPackagePath.startsWith(scanFolder.getFullPath())){
            fileStorage = scanFolder.getFileStorage();
        }
        else {
            fileStorage = virtualPackagePath.getFileStorage();
        }
        return createRealPackagePath(fileStorage,realPackagePath);
    }

    /**
     * 判断是否包括虚拟数据包前缀
     * @param path
     * @return
     */
    public static   boolean isContainVirtualPackagePath(String path){
        // True when the marker ___Archive___ appears anywhere in the path, not only at its end.
        return path.contains(getPrefixInfo());
    }

    /**
     * 创建实际数据包路径
     *
     * @param realPackage
     * @return
     */
    private static IFileset createRealPackagePath(IFileStorage fileStorage,String realPackage) {
        // Removes every occurrence of the marker, so N___Archive___T turns into NT before the file
        // is looked up in the chosen storage.
        String fileName = realPackage.replace(getPrefixInfo(), "");
        return fileStorage.getFile(fileName.replace("\\","/"));
    }
    /*
     * 获取文件名不带扩展名
     *
     * @param fileName
     * @return
     */
    public static   String getFileNameWithoutExtension(IFileset fileName, String extension, boolean isNeedAllPath) {
        // The flag chooses whether the extension is stripped from the whole path or only from the
        // bare name. FileHelper.removeTrailingExtension does the actual work.
        if (isNeedAllPath) {
            return FileHelper.removeTrailingExtension(fileName.getFullPath(), extension);
        }
        return FileHelper.removeTrailingExtension(fileName.getName(), extension);
    }

    /**
     * 获取扩展名，包括前置信息
     * @return
     */
    public static  String getExtension(String extension){
        // Example: extension zip gives ___Archive___zip, the same suffix that
        // getVirtualPackagePathStr appends after the stripped name.
        return  getPrefixInfo() + extension;
    }

    /**
     * 获取前置信息
     *
     * @return
     */
    private static String getPrefixInfo() {
        return ArchivePackageSeparator + ArchivePackageExtension + ArchivePackageSeparator;
    }
    /**
     * 获取当前数据包虚拟文件夹
     *
     * @param dataPackage
     * @return
     */
    public static  String getVirtualFolder(DataPackage dataPackage) {
        // Paths.get joins with the platform separator, so the backslashes are converted to keep
        // the string comparisons elsewhere in this class consistent.
        return Paths.get(UploadPathConfig.getUploadPath().toString(), "Archive", dataPackage.getArchiveEnvironment().getGuidDirectory(), dataPackage.getName()).toString().replace("\\","/");
    }
}
