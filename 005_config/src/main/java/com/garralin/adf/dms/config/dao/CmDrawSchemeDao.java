/*
 * MyBatis mapper interface for draw schemes, giving primary-key CRUD, lookups by user and by
 * group, and bulk deletes by an id list or a group. MybatisMapperTableRegister maps it to
 * tbcm_draw_scheme.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmDrawScheme;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmDrawSchemeDao {
    int deleteByPrimaryKey(String id);

    int insert(CmDrawScheme record);

    int insertSelective(CmDrawScheme record);

    CmDrawScheme selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(CmDrawScheme record);

    int updateByPrimaryKey(CmDrawScheme record);

    List<CmDrawScheme> selectAll(@Param("userId") String userId);

    List<CmDrawScheme> selectByGroupId(@Param("groupId") String groupId);

    /**
     * The list is bound under the name ids for the mapper statement.
     */
    int deleteByIds(@Param("ids") List<String> ids);

    int deleteByGroupId(@Param("groupId") String groupId);
}
