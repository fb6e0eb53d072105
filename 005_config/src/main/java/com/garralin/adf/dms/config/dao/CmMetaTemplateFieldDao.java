/*
 * MyBatis mapper for metadata template fields, queried by templateId and by pid. It supports batch
 * inserts, batch deletes by field ids or by template ids, and updates to each field's order.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmMetaTemplateField;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmMetaTemplateFieldDao {

    int deleteByPrimaryKey(Long id);

    int deleteByTemplateId(Long id);

    int insert(CmMetaTemplateField record);

    CmMetaTemplateField selectByPrimaryKey(Long id);

    int updateByPrimaryKey(CmMetaTemplateField record);

    List<CmMetaTemplateField> selectByTemplateId(Long templateId);

    int batchInsert(@Param("list") List<CmMetaTemplateField> fields);

    int batchDelete(@Param("list") List<Long> ids);

    /**
     * Takes template ids, not the field ids that batchDelete takes, although both bind their list
     * under the same name.
     */
    int batchDeleteByTemplateId(@Param("list") List<Long> ids);

    List<CmMetaTemplateField> selectByPid(@Param("templateId") Long templateId, @Param("pid") Long pid);

    int updateOrderByPrimaryKey(@Param("id") Long id, @Param("order") Integer order);
}
