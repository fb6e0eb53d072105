package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.query.AttributeQueryDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureFieldQueryResultDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.IdentifyQueryExtentFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.IdentifyQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByFieldValueDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByObjectIdDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQuerySingleResultDTO;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 图件查询服务
 */
public interface AppCatalogLayerQueryService {

    /**
     * 查询数据查询
     *
     * @param queryDTO
     * @param nodeDTO
     * @return
     */
    DataQueryResult queryData(FeatureQueryFilterDTO queryDTO, AppCatalogNodeDTO nodeDTO);

    /**
     * 查询记录条数
     *
     * @param queryDTO
     * @return
     */
    Long queryDataCount(FeatureQueryFilterDTO queryDTO);

    /**
     * 导出数据查询结果
     * @param queryDTO
     * @return
     */
    String exportQueryResult(FeatureQueryFilterDTO queryDTO);

    /**
     * 下载导出的查询结果
     * @param exportId
     */
    void downloadQueryResult(String exportId);

    /**
     * 属性查询
     *
     * @param queryDTO
     * @return
     */
    DataQueryResult queryAttribute(AttributeQueryDTO queryDTO);

    /**
     * 查询要素
     *
     * @param queryDTO
     * @return
     */
    List<DataQueryResult> identifyQuery(IdentifyQueryFilterDTO queryDTO);

    /**
     * 查询Feature根据OBJECTID
     *
     * @param queryDTO
     * @return
     */
    DataQueryResult queryByObjectId(QueryByObjectIdDTO queryDTO);

    /**
     * 根据字段值查询Feature
     *
     * @param queryDTO
     * @return
     */
    List<FeatureFieldQueryResultDTO> queryByFieldValue(QueryByFieldValueDTO queryDTO);

    /**
     * 获取数据目录图层的字段信息
     *
     * @param nodeId
     * @param onlyNumber 是否只查询数值型字段
     * @return
     */
    List<CatalogDataNodeFieldsDTO> queryDataNodeFields(String nodeId, Boolean onlyNumber);

    /**
     * 查询统计
     *
     * @param queryDTO
     * @return
     */
    Map<String, List<StatQuerySingleResultDTO>> queryStat(StatQueryFilterDTO queryDTO);

    /**
     * 单次查询多组统计
     *
     * @param queryDTO
     * @return
     */
    List<StatQueryResultDTO> queryStatMulti(StatQueryFilterDTO queryDTO);

    /**
     * 统计某一字段不同值
     *
     * @param nodeId
     * @param field
     * @param returnItemCount 返回前几项，若为空则返回全部
     * @return
     */
    List<Object> queryDataFieldUniqValues(String nodeId, String field, Integer returnItemCount);

    /**
     * 点查询光栅，返回带波段值的attributes
     *
     * @param extentFilterDTO
     * @return
     */
    Map<String, Object> queryRasterBandValue(IdentifyQueryExtentFilterDTO extentFilterDTO);

    /**
     * 查询基准面数字目录
     *
     * @param queryByObjectIdDTO
     * @return
     */
    FileDataUnitDTO getDatumDataCatalog(QueryByObjectIdDTO queryByObjectIdDTO);

    /**
     * 判断用户下载文件数据单元的合法性
     *
     * @param nodeId 目录节点id
     * @param objectId 数据对象id
     * @param storagePath
     * @return
     */
    Boolean fileDataUnitDownloadCheck(String nodeId, String objectId, String storagePath);

    /**
     * 下载文件数据单元
     *
     * @param nodeId 目录节点id
     * @param objectId 数据对象id
     * @param storagePath
     */
    void downloadFileDataUnit(String nodeId, String objectId, String storagePath);

    /**
     * 查看文件数据单元
     *
     * @param nodeId 目录节点id
     * @param objectId 数据对象id
     * @param storagePath
     * @param request
     * @param response
     */
    void viewFileDataUnit(String nodeId, String objectId, String storagePath,
                          HttpServletRequest request, HttpServletResponse response);

    /**
     * 查询扩展属性
     *
     * @param nodeId
     * @param extendConfigId 关联配置（关联数据集）标识
     * @param fieldValue 关联字段值
     * @param rowCount 关联数据数量限制
     * @param returnGeometry 是否返回几何图形
     * @return
     */
    DataQueryResult queryExtendAttribute(String nodeId, String extendConfigId, String fieldValue, Integer rowCount, Boolean returnGeometry);
}
