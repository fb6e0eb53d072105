package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.info.RasterStorageInfo;

import java.util.Map;

/**
 * 镶嵌数据集接口
 */
public interface IMosaicDataset extends IGeoDataset, IRasterDataset {

    /**
     * 获取空间参考
     *
     * @return 空间参考
     */
    ISpatialReferenceSystem getSpatialReferenceSystem();

    /**
     * 获取空间范围
     *
     * @return 数据集的空间范围
     */
    IEnvelope getExtent();

    /**
     * 获取栅格目录
     *
     * @return 栅格目录表
     */
    IFeatureClass getCatalog();

    /**
     * 获取边界
     *
     * @return 边界表
     */
    IFeatureClass getBoundary();

    /**
     * 重新计算范围
     *
     * @return 返回范围
     */
    IEnvelope updateExtent();

    /**
     * 修改范围
     *
     * @param extent 范围
     * @return true:成功
     */
    boolean changeExtent(IEnvelope extent);

    /**
     * 注册一幅影像
     *
     * @param rasterDatasetPath 影像源路径
     * @return true:成功
     */
    boolean addRaster(String rasterDatasetPath, boolean copyRasterData);

    /**
     * 注册一幅影像
     *
     * @param rasterDataset 影像源
     * @return true:成功
     */
    boolean addRaster(IRasterDataset rasterDataset, boolean copyRasterData);

    /**
     * 注册一幅影像
     *
     * @param rasterDataset 影像源
     * @param footprint     足迹
     * @param copyRasterData 是否需要将影像数据复制出来，false则只注册其在分块存储文件中的位置
     * @return 0:成功, 1:部分失败，2:全部失败
     */
    int addRaster(IRasterDataset rasterDataset, IGeometry footprint, Boolean copyRasterData);

    /**
     * 注册一幅影像
     *
     * @param rasterDataset 影像源
     * @param footprint     足迹
     * @param cellSizeRanges     分辨率
     * @param copyRasterData 是否需要将影像数据复制出来，false则只注册其在分块存储文件中的位置
     * @return 0:成功, 1:部分失败，2:全部失败
     */
    int addRaster(IRasterDataset rasterDataset, IGeometry footprint, Map<String, Object> cellSizeRanges, Boolean copyRasterData);

    /**
     * 生成分辨率范围
     *
     * @return true:成功
     */
    boolean calculateCellSizeRanges();

    /**
     * 更新镶嵌数据集存储信息
     *
     * @param rasterStorageInfo 存储信息
     * @return true：成功，false：失败
     */
    boolean updateRasterStorageInfo(RasterStorageInfo rasterStorageInfo);
}
