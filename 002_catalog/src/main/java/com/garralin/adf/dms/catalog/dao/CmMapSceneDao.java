/*
 * Declares the MyBatis mapper for map scene records, with keyed reads and writes, single and bulk
 * deletes, and lookups by name within a pid, by user, or over all scenes.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.CmMapScene;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmMapSceneDao {
    int deleteByPrimaryKey(String id);

    /**
     * Deletes all the listed ids in one statement, bound as "list".
     */
    int deleteByIdList(@Param("list") List<String> ids);

    int insert(CmMapScene record);

    CmMapScene selectByPrimaryKey(String id);

    /**
     * Takes both name and pid, so a name is looked up among the scenes of one parent.
     */
    List<CmMapScene> selectByName(@Param("name") String name, @Param("pid") String pid);

    List<CmMapScene> selectAllByUser(@Param("userId") String userId);

    List<CmMapScene> selectAll();

    int updateByPrimaryKey(CmMapScene record);
}
