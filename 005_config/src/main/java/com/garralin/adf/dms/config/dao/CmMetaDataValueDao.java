/*
 * MyBatis mapper for metadata values, addressed by metaDataId or by templateId. Alongside inserts
 * and deletes, it can rename a field across all of one template's values and update one value by
 * id.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmMetaDataValue;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmMetaDataValueDao {

    int insert(CmMetaDataValue record);

    int insertSelective(CmMetaDataValue record);

    int batchInsert(@Param("list") List<CmMetaDataValue> cmMetaDataValueList);

    CmMetaDataValue selectById(String id);

    List<CmMetaDataValue> selectByMetaDataId(Long metaDataId);

    /**
     * Declared as Integer, so a null result maps without error where a primitive int would fail.
     */
    Integer selectCountByMetaDataId(Long metaDataId);

    int deleteByMetaDataId(Long metaDataId);

    int deleteByMetaDataIds(@Param("list") List<Long> metaDataIds);

    int deleteByTemplate(@Param("templateId") Long templateId, @Param("fields") List<String> fields);

    List<CmMetaDataValue> selectByTemplateId(Long templateId);

    int renameFieldNameByTemplate(@Param("oldName") String oldName, @Param("newName") String newName, @Param("templateId") Long templateId);

    int updateValue(@Param("id") String id, @Param("value") String value);
}
