/*
 * Mirrors material files on local disk. Every public method builds its path through
 * getMaterialPath and catches any exception, so a cache fault is only logged. Writes come from an
 * upload or a byte array. Reads either open a stream or hand the file to FileViewerUtil, and
 * report a miss as null or false. Deletes and moves keep the disk copy in step when a material or
 * a whole group is removed, or a material changes group and name. getMaterialPath refuses names
 * that normalize to their parent directory or outside it.
 */
package com.garralin.adf.dms.config.component;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.entity.CmMaterial;
import com.garralin.adf.dms.config.properties.MaterialProperties;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 素材库的本地文件缓存：素材内容存于数据库，按 分组标识/素材文件名 缓存到
 * project.material.file_path 下的 material 目录（未配置时为工作目录下的 material/material）。
 * 缓存读写失败只记日志，调用方再回退到数据库中的内容。
 */
@Component
public class MaterialCacheManager {

    private static final Logger log = LoggerFactory.getLogger(MaterialCacheManager.class);

    /**
     * The injected MaterialProperties supplies the cache root.
     */
    @Resource
    private MaterialProperties materialProperties;

    public void saveMaterial(String groupId, String sourceName, MultipartFile file) {
        try {
            Path filePath = getMaterialPath(groupId, sourceName);
            // The group directory may not exist yet, so it is created first.
            Files.createDirectories(filePath.getParent());
            file.transferTo(filePath.toFile());
        } catch (Exception e) {
            log.error(sourceName + " 素材缓存保存失败", e);
        }
    }

    public void saveMaterial(String groupId, String sourceName, byte[] content) {
        try {
            Path filePath = getMaterialPath(groupId, sourceName);
            Files.createDirectories(filePath.getParent());
            // With default options the file is created or truncated, so a re-save replaces the old
            // copy.
            Files.write(filePath, content);
        } catch (Exception e) {
            log.error(sourceName + " 素材缓存保存失败", e);
        }
    }

    /**
     * 缓存中的素材流；不在缓存中时为 null
     */
    public InputStream getMaterialInputStream(String groupId, String sourceName) {
        try {
            Path filePath = getMaterialPath(groupId, sourceName);
            // A missing path and a directory both count as a miss and give null.
            if (Files.isRegularFile(filePath)) {
                // The caller owns the stream and must close it.
                return Files.newInputStream(filePath);
            }
        } catch (Exception e) {
            log.error(sourceName + " 素材缓存读取失败", e);
        }
        return null;
    }

    /**
     * 从缓存输出素材；不在缓存中时返回 false
     */
    public boolean viewMaterial(String groupId, String sourceName, HttpServletRequest request, HttpServletResponse response) {
        try {
            File file = getMaterialPath(groupId, sourceName).toFile();
            // FileViewerUtil is reached only for an existing file, so a miss returns false before
            // the response is touched. A failure inside viewFile is logged and also reported as
            // false.
            if (file.isFile()) {
                FileViewerUtil.viewFile(file, request, response);
                return true;
            }
        } catch (Exception e) {
            log.error(sourceName + " 素材缓存读取失败", e);
        }
        return false;
    }

    public void deleteMaterial(CmMaterial material) {
        try {
            // A file that is not cached is no error.
            Files.deleteIfExists(getMaterialPath(material.getGroupId(), material.getSourceName()));
        } catch (Exception e) {
            log.error(material.getSourceName() + " 素材缓存删除失败", e);
        }
    }

    public void deleteGroup(String groupId) {
        try {
            // A null sourceName makes getMaterialPath return the group directory itself.
            Path groupPath = getMaterialPath(groupId, null);
            if (Files.exists(groupPath)) {
                FileUtil.deleteDir(groupPath.toString());
            }
        } catch (Exception e) {
            log.error(groupId + " 素材分组缓存删除失败", e);
        }
    }

    /**
     * 素材移到新分组（newMaterial 带新的分组与文件名）后移动缓存文件
     */
    public void move2Group(CmMaterial newMaterial, String oldGroupId, String oldSourceName) {
        try {
            Path oldPath = getMaterialPath(oldGroupId, oldSourceName);
            // Only a cached old file is moved; otherwise nothing happens, and the next read falls
            // back.
            if (Files.isRegularFile(oldPath)) {
                Path newPath = getMaterialPath(newMaterial.getGroupId(), newMaterial.getSourceName());
                Files.createDirectories(newPath.getParent());
                // An existing file at the new path is overwritten.
                Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            log.error(oldSourceName + " 素材缓存移动失败", e);
        }
    }

    /**
     * 分组目录或其中的素材文件；结果须位于缓存目录之内
     */
    private Path getMaterialPath(String groupId, String sourceName) {
        String rootPath = materialProperties.getFile_path();
        if (StringUtil.isEmptyOrWhiteSpace(rootPath)) {
            // With no configured root the cache sits in material/material, made absolute against
            // the working directory below.
            rootPath = "material";
        }
        Path baseDir = Paths.get(rootPath, "material").toAbsolutePath().normalize();
        // A null groupId throws from resolve, and the caller's catch logs it.
        Path groupDir = baseDir.resolve(groupId).normalize();
        // groupId "" or "." resolves to baseDir itself, and ".." leaves it; both are refused, so
        // deleteGroup can never remove the whole cache.
        if (!groupDir.startsWith(baseDir) || groupDir.equals(baseDir)) {
            throw new IllegalArgumentException("素材分组路径无效：" + groupId);
        }
        if (sourceName == null) {
            return groupDir;
        }
        Path filePath = groupDir.resolve(sourceName).normalize();
        // "a/../../x.png" leaves the group and is refused. A nested name such as "sub/x.png" stays
        // inside and is accepted.
        if (!filePath.startsWith(groupDir) || filePath.equals(groupDir)) {
            throw new IllegalArgumentException("素材文件路径无效：" + sourceName);
        }
        return filePath;
    }
}
