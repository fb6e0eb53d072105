package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.raster.info.RasterInfo;

import org.gdal.gdal.Dataset;

/**
 * 栅格数据集
 */
public interface IRasterDataset {

    /**
     * 数据集名称
     */
    String getName();

    /**
     * 数据集全名（文件全路径）
     */
    String getFullName();

    /**
     * 栅格基本信息
     */
    RasterInfo getRasterInfo();

    /**
     * 底层GDAL栅格，没有时为null
     */
    Dataset getRaster();

    /**
     * 关闭栅格，释放底层资源
     */
    void closeRaster();

    /**
     * 计算统计信息
     * @param bExistsSkip 已有统计信息时跳过
     * @return 是否成功
     */
    boolean calculateStatisticInfo(boolean bExistsSkip);

    /**
     * 设置所有波段的无效值
     * @param noDataValue 无效值
     * @return 是否成功
     */
    boolean defineNoDataValue(Double noDataValue);

    /**
     * 另存为栅格文件
     * @param newRasterPath 新文件路径
     * @return 是否成功
     */
    boolean saveAs(String newRasterPath);
}
