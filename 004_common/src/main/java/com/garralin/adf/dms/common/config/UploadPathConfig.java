/*
 * Keeps a static upload root and converts between stored paths and real filesystem paths. A stored
 * path that begins with "../" is read as relative to the upload root. getFullPath and
 * getFileFullPath resolve such paths against the root, and getUploadRelativePath builds them from
 * a full path. Every root lookup goes through getUploadPath, which creates the directory if it is
 * absent.
 */
package com.garralin.adf.dms.common.config;

import com.garralin.adf.dms.common.util.StringUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传路径管理：支持读取配置、运营修改
 *
 */
public class UploadPathConfig {

    private static final Logger log = LoggerFactory.getLogger(UploadPathConfig.class);

    private static final String PATH_PREFIX = "../";

    private static String uploadStoragePath = "upload";

    public static void setUploadPath(String uploadPath){
        uploadStoragePath = uploadPath;
    }

    public static boolean isUploadPath(String path){
        return path.startsWith(PATH_PREFIX);
    }

    public static Path getUploadPath() {
        Path uploadPath = Paths.get(uploadStoragePath).toAbsolutePath();
        try {
            File file = uploadPath.toFile();
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            log.error("上传目录创建失败", e);
        }
        return uploadPath;
    }

    /**
     * 获取文件全路径
     */
    public static Path getFullPath(String path){
        Path fileFullPath;
        if (path.startsWith(PATH_PREFIX)) {
            // With root /srv/upload, "../a/b.png" loses its three-character prefix and becomes
            // /srv/upload/a/b.png.
            fileFullPath = Paths.get(getUploadPath().toString(), path.substring(PATH_PREFIX.length()));
        } else {
            fileFullPath = Paths.get(path);
        }
        return fileFullPath.toAbsolutePath();
    }
    /**
     * 获取文件全路径
     */
    public static String getFileFullPath(String path){
        if (path.startsWith(PATH_PREFIX)) {
           return Paths.get(getUploadPath().toString(), path.substring(PATH_PREFIX.length())).toAbsolutePath().toString();
        }else {
            // Unlike getFullPath, an unprefixed path comes back unchanged rather than made
            // absolute.
            return path;
        }
    }

    /**
     * 获取上传路径的相对路径
     */
    public static String getUploadRelativePath(String uploadFullPath) {
        Path uploadPath = UploadPathConfig.getUploadPath();
        // Requires the argument to start with the root's string form, since that many characters
        // are cut off unchecked: /srv/upload/a\b.png leaves /a\b.png, which becomes ../a/b.png.
        String resultPath = uploadFullPath.substring(uploadPath.toString().length());
        resultPath = PATH_PREFIX + StringUtil.trim(resultPath.replace("\\", "/"), "/");
        return resultPath;
    }
}
