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
    boolean addRaster(String rasterDatasetPath, boolean overwrite);

    /**
     * 注册一幅影像
     *
     * @param rasterDataset 影像源
     * @return true:成功
     */
    boolean addRaster(IRasterDataset rasterDataset, boolean overwrite);

    /**
     * 注册一幅影像
     *
     * @param rasterDataset 影像源
     * @param footprint     足迹
     * @param overwrite     是否覆盖已有
     * @return 0:成功, 1:部分失败，2:全部失败
     */
    int addRaster(IRasterDataset rasterDataset, IGeometry footprint, Boolean overwrite);

    /**
     * 注册一幅影像
     *
     * @param rasterDataset 影像源
     * @param footprint     足迹
     * @param attFieldValues 要素属性字段值
     * @param overwrite     是否覆盖已有
     * @return 0:成功, 1:部分失败，2:全部失败
     */
    int addRaster(IRasterDataset rasterDataset, IGeometry footprint, Map<String, Object> attFieldValues, Boolean overwrite);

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
