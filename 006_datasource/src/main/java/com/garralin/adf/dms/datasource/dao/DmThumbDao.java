/*
 * MyBatis mapper for thumbnails keyed by a String id. Thumbnails can also be looked up or removed
 * by the data ids they belong to, or removed by dataset.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmThumb;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DmThumbDao {
    int deleteByPrimaryKey(String id);

    int deleteByDataIds(@Param("list") List<String> list);

    int deleteByDatasetId(String datasetId);

    int insert(DmThumb record);

    int insertSelective(DmThumb record);

    DmThumb selectByPrimaryKey(String id);

    /**
     * xSize is bound alongside dataId, and selectByDataIds takes it the same way for a list of
     * ids.
     */
    DmThumb selectByDataId(@Param("dataId") String dataId, @Param("xSize") Integer xSize);

    List<DmThumb> selectByDataIds(@Param("list") List<String> list, @Param("xSize") Integer xSize);

    int updateByPrimaryKeySelective(DmThumb record);

    int updateByPrimaryKey(DmThumb record);

}
