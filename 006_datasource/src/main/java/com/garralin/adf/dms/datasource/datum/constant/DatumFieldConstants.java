/*
 * Holds column names and their display aliases for the fields that describe a stored file: storage
 * node id, data id, name, size, size unit, source directory, target directory and publish flag.
 */
package com.garralin.adf.dms.datasource.datum.constant;

public class DatumFieldConstants {

    /**
     * Each F_ column name is followed by its alias constant; keep the pairs together when adding
     * fields.
     */
    public static final String FIELD_SERVER_ID = "F_SERVERID";
    public static final String FIELD_ALIAS_SERVER_ID = "存储节点ID";
    public static final String FIELD_DATA_ID = "F_DATAID";
    public static final String FIELD_ALIAS_DATA_ID = "数据ID";
    public static final String FIELD_DATA_NAME = "F_DATANAME";
    public static final String FIELD_ALIAS_DATA_NAME = "数据名称";
    public static final String FIELD_DATA_SIZE = "F_DATASIZE";
    public static final String FIELD_ALIAS_DATA_SIZE = "数据大小";
    public static final String FIELD_DATA_UNIT = "F_DATAUNIT";
    public static final String FIELD_ALIAS_DATA_UNIT = "数据大小单位";
    public static final String FIELD_SRC_DATA_PATH = "F_SRCDATAPATH";
    public static final String FIELD_ALIAS_SRC_DATA_PATH = "源文件目录";
    public static final String FIELD_LOCATION = "F_LOCATION";
    public static final String FIELD_ALIAS_LOCATION = "目标文件目录";
    public static final String FIELD_IS_PUBLISH = "F_ISPUBLISH";
    public static final String FIELD_ALIAS_IS_PUBLISH = "是否发布";
}
