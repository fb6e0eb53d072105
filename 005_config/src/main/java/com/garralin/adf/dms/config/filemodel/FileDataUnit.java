package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import lombok.Data;

import java.util.List;

/**
 * @Description 文件数据单元 对应数据库存储的数据
 */
@Data
public class FileDataUnit {

    /**
     * 数据编号
     */
    private String dataId;

    /**
     * 数据份数
     */
    private Long dataAmount;

    /**
     * 当前对应的真实文件地址
     */
    private String fileLocation;

    /**
     * 文件在原始文件系统地址
     */
    private String fileSourceLocation;

    /**
     * 压缩包路径
     */
    private String packagePath;

    /**
     * 文件中心Id
     */
    private String serverId;

    private boolean isMainFile = false;

    private boolean isOnServer = false;

    private CatalogFileTypeEnum catalogFileType;

    private List<String> properties;

    /**
     * Backslashes become forward slashes, for example "a\b" becomes "a/b". All three getters return
     * null when their field is null.
     */
    public String getFileLocation() {
        return fileLocation == null ? null : fileLocation.replace("\\","/");
    }

    public String getFileSourceLocation() {
        return fileSourceLocation == null ? null : fileSourceLocation.replace("\\","/");
    }

    public String getPackagePath() {
        return packagePath == null ? null : packagePath.replace("\\","/");
    }
}
