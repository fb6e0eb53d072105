/*
 * MyBatis mapper for metadata keywords, with primary-key operations and lookups by keyword text,
 * by metaDataId or in full.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmMetaKeyword;

import java.util.List;

public interface CmMetaKeywordDao {

    int deleteByPrimaryKey(String id);

    int insert(CmMetaKeyword record);

    CmMetaKeyword selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(CmMetaKeyword record);

    int updateByPrimaryKey(CmMetaKeyword record);

    List<CmMetaKeyword> selectByKeyword(String keyword);

    /**
     * metaDataId is a String here, while CmMetaDataDao keys metadata records by Long.
     */
    List<CmMetaKeyword> selectByMetaDataId(String metaDataId);

    List<CmMetaKeyword> selectAll();

}
