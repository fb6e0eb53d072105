/*
 * Pairs each file-record column name with its display alias. The columns cover the thumbnail,
 * storage node ID, data ID, name, size and size unit, the source and target directories, and the
 * publish flag.
 */
package com.garralin.adf.dms.datasource.constant;

/**
 * 文件字段
 */
public class DatumFieldConstants {
    /**
     * 缩略图
     */
    public final static String FIELD_THUMB = "F_THUMB";
    /**
     * Each FIELD_ALIAS_ constant is the display label for the FIELD_ constant just above it, so
     * renaming one means checking the other.
     */
    public final static String FIELD_ALIAS_THUMB = "缩略图";

    /**
     * 存储节点ID
     */
    public final static String FIELD_SERVER_ID = "F_SERVERID";
    public final static String FIELD_ALIAS_SERVER_ID = "存储节点ID";


    /**
     * 数据ID
     */
    public final static String FIELD_DATA_ID = "F_DATAID";
    public final static String FIELD_ALIAS_DATA_ID = "数据ID";

    /**
     * 数据名称
     */
    public final static String FIELD_DATA_NAME = "F_DATANAME";
    public final static String FIELD_ALIAS_DATA_NAME = "数据名称";

    /**
     * 数据大小
     */
    public final static String FIELD_DATA_SIZE = "F_DATASIZE";
    public final static String FIELD_ALIAS_DATA_SIZE = "数据大小";

    /**
     * 数据大小单位
     */
    public final static String FIELD_DATA_UNIT = "F_DATAUNIT";
    public final static String FIELD_ALIAS_DATA_UNIT = "数据大小单位";


    /**
     * 源文件目录
     */
    public final static String FIELD_SRC_DATA_PATH = "F_SRCDATAPATH";
    public final static String FIELD_ALIAS_SRC_DATA_PATH = "源文件目录";

    /**
     * 目标文件目录
     */
    public final static String FIELD_LOCATION = "F_LOCATION";
    /**
     * This is the target directory, as distinct from the source directory held in F_SRCDATAPATH
     * above.
     */
    public final static String FIELD_ALIAS_LOCATION = "目标文件目录";

    /**
     * 是否发布
     */
    public final static String FIELD_IS_PUBLISH = "F_ISPUBLISH";
    public final static String FIELD_ALIAS_IS_PUBLISH = "是否发布";

}
