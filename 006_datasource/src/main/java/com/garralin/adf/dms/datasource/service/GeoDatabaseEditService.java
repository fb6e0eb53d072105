package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;

import java.util.List;

/**
 * batchInsertData returns one entry per input, and a failed insert leaves null in its place.
 * Callers must check each element, not the list size. Filter-based update and delete return a long
 * instead of a boolean.
 */
public interface GeoDatabaseEditService {
	
	/**
	 * 插入数据
	 * @param geoDataEditParam
	 * @return
	 */
	Object insertData(GeoDataEditDTO geoDataEditParam);
	
	/**
	 * 批量插入数据
	 * @param geoDataEditParams
	 * @return objectId列表, 插入失败的objectId为null
	 */
	List<Object> batchInsertData(List<GeoDataEditDTO> geoDataEditParams);
	
	/**
	 * 更新数据
	 * @param geoDataEditParam
	 * @return
	 */
	boolean updateData(GeoDataEditDTO geoDataEditParam);
	
	/**
	 * 批量更新数据
	 * @param geoDataEditParams
	 * @return
	 */
	boolean batchUpdateData(List<GeoDataEditDTO> geoDataEditParams);
	
	/**
	 * 删除数据
	 * @param datasetId 数据集id
	 * @param objectId 要素id
	 * @return
	 */
    boolean deleteData(String datasetId, String objectId, Boolean updateRenderIndex);

	/**
	 * 根据过滤器批量更新数据
	 * @param updateFilter
	 * @return
	 */
	long batchUpdateDataByFilter(DataBatchUpdateDTO updateFilter);

	/**
	 * 根据过滤器批量删除数据
	 * @param dataBatchDeleteDTO 批量删除条件
	 * @return
	 */
	long deleteDataByFilter(DataBatchDeleteDTO dataBatchDeleteDTO);
}
