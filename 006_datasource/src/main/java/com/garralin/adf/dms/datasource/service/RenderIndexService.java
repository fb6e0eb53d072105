package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.RenderIndexResultDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.RenderIndexSelectDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;

import java.util.List;

/**
 * @Description 数据集渲染相关Service
 */
public interface RenderIndexService {

    /**
     * 创建矢量渲染索引
     */
    DatasetRenderDTO createVectorRenderIndex(VTileServiceCreateDTO createDTO);

    /**
     * 批量创建矢量渲染索引
     */
    List<RenderIndexResultDTO> createVectorRenderIndex(List<VTileServiceCreateDTO> createDTO);

    /**
     * 创建栅格渲染索引
     */
    DatasetRenderDTO createRasterRenderIndex(IMEServiceCreateDTO createDTO);

    /**
     * 创建栅格渲染索引
     */
    DatasetRenderDTO createRasterRenderIndex(IMEServiceCreateDTO createDTO, Boolean withCatalogRenderIndex);

    /**
     * 批量创建栅格渲染索引
     */
    List<RenderIndexResultDTO> createRasterRenderIndex(List<IMEServiceCreateDTO> createDTO);

    /**
     * 创建瓦片渲染索引
     */
    DatasetRenderDTO createTileRenderIndex(IMEServiceCreateDTO createDTO);

    /**
     * 重载数据集渲染缓存
     */
    void reloadRenderIndexCache(DatasetRenderDTO renderIndex);

    /**
     * 获取临时渲染缓存信息
     */
    DatasetRenderDTO createTempRenderIndex(String datasetId);

    /**
     * 创建选择区渲染索引
     */
    List<RenderIndexResultDTO> saveSelectRenderIndex(List<RenderIndexSelectDTO> param);

    /**
     * 创建选择区渲染索引
     */
    DatasetRenderDTO saveSelectRenderIndex(RenderIndexSelectDTO param);

    /**
     * 删除渲染缓存信息
     */
    void deleteDatasetRender(String datasetId);

    /**
     * 获取发布数据集
     */
    PublishDataset getPublishDataset(DatasetDTO dataset, ServiceType targetType);

}
