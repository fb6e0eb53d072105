/*
 * MyBatis mapper for data-store records keyed by a String id. Records can be looked up by name, by
 * category, or by lists of store and source type codes.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsDataStore;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DsDataStoreDao {
    int deleteByPrimaryKey(String id);

    int insert(DsDataStore record);

    int insertSelective(DsDataStore record);

    DsDataStore selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(DsDataStore record);

    int updateByPrimaryKey(DsDataStore record);

    List<DsDataStore> selectAll();

    List<DsDataStore> selectByName(@Param("name") String name);

    List<DsDataStore> selectByNameAndCategory(@Param("name") String name, @Param("category") String category);

    /**
     * Both type filters are lists of integer codes, so a caller passes every store type and source
     * type code it wants together in one call.
     */
    List<DsDataStore> selectByType(@Param("dataStoreTypes") List<Integer> dataStoreTypes, @Param("dataSourceTypes") List<Integer> dataSourceTypes, @Param("category") String category, @Param("keyword") String keyword);

    /**
     * selectDefaultDataStore and cancelDefaultDataStore take the same store type and source type
     * pair. setDefaultDataStore instead addresses a single store by key, with an explicit
     * isDefault flag.
     */
    DsDataStore selectDefaultDataStore(@Param("dataStoreType") Integer dataStoreType, @Param("dataSourceType") Integer dataSourceType);

    int cancelDefaultDataStore(@Param("dataStoreType") Integer dataStoreType, @Param("dataSourceType") Integer dataSourceType);

    int setDefaultDataStore(@Param("key") String key, @Param("isDefault") Integer isDefault);
}
