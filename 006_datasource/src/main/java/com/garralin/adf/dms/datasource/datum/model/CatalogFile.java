/*
 * Holds one file entry of a data catalog: its size, paths, server, format, properties, and whether
 * it is the main file and on the local server.
 */
package com.garralin.adf.dms.datasource.datum.model;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString; for the boolean fields it drops the
 * "is" prefix, giving isMainFile() and setMainFile(boolean).
 */
@Data
public class CatalogFile {
    /**
     * 文件id
     */
    private int id;
    /**
     * 数据目录id
     */
    private int dataId;
    /**
     * 文件大小
     */
    private Long dataAmount;
    /**
     * 文件原始相对路径
     */
    private String fileLocation;
    /**
     * 服务器端绝对路径
     */
    private String fileSourceLocation;
    /**
     * 文件路径
     */
    private String packagePath;
    /**
     * 服务器id
     */
    private String serverId;
    /**
     * 是否为主要文件
     */
    private boolean isMainFile = false;
    /**
     * 是否在本地服务器
     */
    private boolean isOnServer = false;
    /**
     * 文件格式
     */
    private String catalogFileType;
    /**
     * 属性
     */
    private List<String> properties;

}
