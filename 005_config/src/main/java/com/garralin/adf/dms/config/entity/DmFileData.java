/*
 * Serializable Lombok data holder for a data record's identity, users, dates, package, paths and
 * flags, plus a list of FileDataUnit entries that is created on first append. Jackson leaves
 * catalogFiles out of JSON.
 */
package com.garralin.adf.dms.config.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 目录类和文件夹类写入数据时的待转换Entity
 */
@Data
public class DmFileData implements Serializable {

    private String dataId;

    private String dataName;

    /**
     * 数据类型
     */
    private String datatype;

    private String datumDatasetId;

    private String serverId;

    private String registerUser;

    private String updateUser;

    private Date registerDate;

    private Date updateDate;

    private Long dataAmount;

    private Long flag;

    private Long packageId;

    private String realPkgName;

    private String mainPath;

    /**
     * 是否为临时文件，0表示常规文件，1表示临时文件
     */
    private Long isTemp;

    /**
     * 服务配置目录ID
     */
    private Long dirId;

    /**
     * 1本地，0远程
     */
    private Long isOnServer;

    private String srcMainPath;

    /**
     * 主文件是否在根目录下
     */
    private Long containsRootFolder;

    /**
     * 目录文件信息，不参与JSON序列化
     */
    @JsonIgnore
    private String catalogFiles;

    /**
     * Starts null and stays null until set or until addTempCatalogDataFile creates it.
     */
    private List<FileDataUnit> files;

    /**
     * Creates the list on first use so appending works on a fresh instance, then appends every
     * unit in order, keeping duplicates. A null unitList makes ArrayList.addAll throw
     * NullPointerException.
     */
    public void addTempCatalogDataFile(List<FileDataUnit> unitList) {
        if (this.files == null) {
            this.files = new ArrayList<>();
        }
        this.files.addAll(unitList);
    }

}
