/*
 * Lists dataset kinds, each with a description and an integer code, and maps a stored code back to
 * a constant through getByValue.
 */
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * Declaration order differs from code order: GroupDataset, code 11, comes second. The code from
 * getValue identifies a kind, not the ordinal.
 */
public enum DatasetTypeEnum implements IEnum {
    /**
     *  未知
     */
    Unknown("未知类型", 0),
    /**
     *  组合数据集
     */
    GroupDataset("组合数据集", 11),
    /**
     * 要素数据集类型
     */
    FeatureDataset("要素数据集", 1),
    /**
     * 要素类
     */
    FeatureClass("要素类", 2),
    /**
     * 表格
     */
    Table("表格", 3),
    /**
     * 瓦片数据集
     */
    TileDataset("瓦片数据集", 4),
    /**
     * 栅格数据集
     */
    RasterDataset("栅格数据集", 5),
    /**
     * 镶嵌数据集
     */
    MosaicDataset("镶嵌数据集", 6),
    /**
     * 视图
     */
    TableView("视图", 7),
    /**
     * 文件数据集
     */
    DatumDataset("文件数据集", 8),
    /**
     * 三维模型
     */
    ModelDataset("三维模型数据集", 9),
    /**
     *  服务数据集
     */
    ServiceDataset("服务数据集", 30);

    private String description;
    private int value;

    DatasetTypeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    public int getValue(){
        return value;
    }
    public String getDesc(){
        return description;
    }

    /**
     * Any code with no constant, for example 10, resolves to Unknown (code 0).
     */
    public static DatasetTypeEnum getByValue(Integer value){
        return IEnum.getByValue(DatasetTypeEnum.class, value).orElse(Unknown);
    }
}
