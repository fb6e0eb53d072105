/*
 * Carries the input for registering a new file data package: its names, type, dataset and server
 * ids, size, file model id, paths and contained file units, with accessors generated by Lombok.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import com.garralin.adf.dms.config.filemodel.FileDataUnit;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.util.List;

/**
 * @description: 文件数据包的创建传输类
 */
@ApiModel(value = "新增文件数据包")
@Data
public class FileDataCreateDTO {
    private String dataName;
    private String datatype;
    private String datumDatasetId;
    private String serverId;
    private String registerUser;
    private Long dataAmount;
    private Long fileModelId;
    private String realPkgName;
    private String mainPath;
    /**
     * Boxed Boolean, so null can mean unset, unlike false.
     */
    private Boolean isOnServer;
    private String srcMainPath;
    private List<FileDataUnit> files;
}
