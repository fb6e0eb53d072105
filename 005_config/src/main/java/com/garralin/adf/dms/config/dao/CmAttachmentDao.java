/*
 * MyBatis mapper for attachment records: each method is bound by name to a mapped SQL statement,
 * and each int result is the affected-row count MyBatis reports.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmAttachment;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmAttachmentDao {
    int deleteByPrimaryKey(String id);

    int insert(CmAttachment record);

    int insertSelective(CmAttachment record);

    CmAttachment selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(CmAttachment record);

    int updateByPrimaryKey(CmAttachment record);

    int batchInsert(@Param("list") List<CmAttachment> record);

    /**
     * Finds attachments by the pair of relatedType and relatedId, the same pair that the two
     * delete methods below take.
     */
    List<CmAttachment> selectByRelated(@Param("relatedType") String relatedType, @Param("relatedId") String relatedId);

    List<CmAttachment> selectByIds(@Param("ids") List<String> ids);

    int deleteByRelated(@Param("relatedType") String relatedType, @Param("relatedId") String relatedId);

    int deleteByRelatedFileName(@Param("relatedType") String relatedType, @Param("relatedId") String relatedId, @Param("fileName") String fileName);
}
