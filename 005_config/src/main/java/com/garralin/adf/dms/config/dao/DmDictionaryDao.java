/*
 * MyBatis mapper for dictionaries, loaded by id, by a single key, by an array of keys, or all at
 * once.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.DmDictionary;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DmDictionaryDao {

    int deleteByPrimaryKey(Long id);

    int insert(DmDictionary record);

    int insertSelective(DmDictionary record);

    DmDictionary selectByPrimaryKey(Long id);

    /**
     * Single-row result: null when no row matches, and a TooManyResultsException when several do.
     */
    DmDictionary selectByKey(String key);

    List<DmDictionary> selectByKeys(@Param("keys") String[] keys);

    List<DmDictionary> queryAll();

    int updateByPrimaryKeySelective(DmDictionary record);

    int updateByPrimaryKey(DmDictionary record);
}
