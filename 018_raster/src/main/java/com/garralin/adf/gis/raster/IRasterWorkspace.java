package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.raster.info.RasterInfo;

/**
 * 栅格工作空间
 */
public interface IRasterWorkspace {

    /**
     * 工作空间路径
     */
    String getPath();

    /**
     * 打开栅格数据集
     * @param datasetName 数据集路径
     * @return 数据集，打不开时为null
     */
    IRasterDataset openRasterDataset(String datasetName);

    /**
     * 创建栅格数据集
     * @param rasterInfo 栅格信息
     * @return 数据集
     */
    IRasterDataset createRasterDataset(RasterInfo rasterInfo);
}
