/*
 * Enumerates the kinds of data source the module knows. Each constant carries a display
 * description and an integer code, and getByValue turns a stored code back into a constant.
 */
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Value ranges group the kinds: 0-8 relational, 21-23 unstructured, 31-33 big-data and file
 * storage, 34-37 object storage, 41-44 network services, 51 file archive, 61 graph.
 */
public enum DataSourceTypeEnum implements IEnum {
    /**
     * Code -1 lies outside every group. It is what getByValue returns for an unmatched code such
     * as 9 or 24.
     */
    NotSupport("不支持的类型", -1),
    //关系型数据库
    OracleSpatial("OracleSpatial", 0),
    PostgreSql("PostgreSQL", 1),
    KingBase("KingBase", 2),
    Highgo("HighGo", 3),
    HighgoSecurity("HighGo安全版", 4),
    SqlServer("SqlServer", 5),
    MySql("MySql", 6),
    Sqlite("Sqlite", 7),
    GaussDB("GaussDB", 8),
    //非结构化
    MongoDB("Mongo", 21),
    HBase("HBase", 22),
    ElasticSearch("ElasticSearch", 23),
    //大数据存储
    HDFS("HDFS", 31),
    ShareFolder("共享目录", 32),
    FTP("FTP", 33),
    //对象存储
    MinIO("MinIO", 34),
    OBS("OBS", 35),
    OSS("OSS", 36),
    S3("S3", 37),
    //网络服务数据源
    IMEServer("IME服务器", 41),
    VTileServer("矢量瓦片服务器", 42),
    AtlasServer("Atlas服务器", 43),
    AnalyseServer("应用分析服务器", 44),
    //文件资料库
    DatumDatabase("文件资料数据库", 51),
    //图数据库
    Neo4j("Neo4j", 61);

    private final int value;
    private final String description;

    /**
     * Takes the description first and the value second, the reverse of the field order above.
     */
    DataSourceTypeEnum(String description, int value){
        this.description = description;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDesc(){
        return description;
    }

    /**
     * Falls back to NotSupport instead of an empty Optional, so callers receive a constant rather
     * than an empty result.
     */
    public static DataSourceTypeEnum getByValue(Integer value){
        return IEnum.getByValue(DataSourceTypeEnum.class, value).orElse(NotSupport);
    }
}
