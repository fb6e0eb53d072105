/*
 * MyBatis mapper for metadata records keyed by Long ids, each tied to a related object by a
 * relatedIdType and relatedId pair. It supports batch insert and lookups or deletes over lists of
 * related ids.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmMetaData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmMetaDataDao {

    int deleteByPrimaryKey(Long id);

    int insert(CmMetaData record);

    int insertSelective(CmMetaData record);

    CmMetaData selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(CmMetaData record);

    int updateByPrimaryKey(CmMetaData record);

    List<CmMetaData> selectByIds(@Param("list") List<Long> fields);

    List<CmMetaData> selectByRelatedType(Integer relatedIdType);

    List<CmMetaData> selectByRelatedIds(@Param("relatedIdType") Integer relatedIdType, @Param("list") List<String> relatedIds);

    /**
     * Returns a single record: null when no row matches, and a MyBatis TooManyResultsException
     * when several rows do.
     */
    CmMetaData selectByRelatedId(@Param("relatedIdType") Integer relatedIdType, @Param("relatedId") String relatedId);

    int deleteByRelatedIds(@Param("relatedIdType") Integer relatedIdType, @Param("list") List<String> relatedIds);

    int batchInsert(@Param("list") List<CmMetaData> cmMetaDataList);
}
