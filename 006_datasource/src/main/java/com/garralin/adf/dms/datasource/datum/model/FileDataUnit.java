package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.datasource.datum.constant.CatalogFileTypeEnum;
import lombok.Data;

import java.util.List;

/**
 * 文件资料单元描述模型
 */
@Data
public class FileDataUnit {

    /**
     * 数据ID
     */
    private Long dataId;

    /**
     * 数据数量
     */
    private Long dataAmount;

    /**
     * 物理路径
     */
    private String fileLocation;

    /**
     * 物理路径
     */
    private String fileSourceLocation;

    /**
     * 归档包相对路径
     */
    private String packagePath;

    /**
     * 服务ID
     */
    private String serverId;

    /**
     * 是否主文件
     */
    private boolean isMainFile = false;

    /**
     * 是否服务路径
     */
    private boolean isOnServer = false;

    /**
     * 文件类型
     */
    private CatalogFileTypeEnum catalogFileType;

    /**
     * 属性信息
     */
    private List<String> properties;

    /**
     * 获取文件绝对路径
     *
     * @return 文件绝对路径
     */
    public String getFileLocation() {
        // Backslashes become forward slashes, e.g. "a\b\c.tif" gives "a/b/c.tif"; returns
        // null if the field was never set.
        return fileLocation == null ? null : fileLocation.replace("\\", "/");
    }

    public String getFileSourceLocation() {
        // Same slash normalization as getFileLocation; also returns null if unset.
        return fileSourceLocation == null ? null : fileSourceLocation.replace("\\", "/");
    }

    /**
     * 获取归档包相对路径
     *
     * @return 归档包相对路径
     */
    public String getPackagePath() {
        // Normalized the same way; returns null if unset.
        return packagePath == null ? null : packagePath.replace("\\", "/");
    }
}
