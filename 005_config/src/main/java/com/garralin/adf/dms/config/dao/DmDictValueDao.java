/*
 * MyBatis mapper for dictionary values held under a dictionaryId and a fatherId. Besides the CRUD
 * operations, it finds one value by code and name, reads the highest order, lists children and
 * updates order.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.DmDictValue;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DmDictValueDao {
    int deleteByPrimaryKey(Long id);

    /**
     * 删除字典下的所有字典值
     * @param directoryId
     * @return
     */
    int deleteByDictionaryId(Long directoryId);

    /**
     * 删除字典下的字典值
     * @param deleteIds
     * @return
     */
    int deleteByIds(@Param("list") List<Long> deleteIds);

    int insert(DmDictValue record);

    int insertSelective(DmDictValue record);

    DmDictValue selectByPrimaryKey(Long id);

    /**
     * Returns one row, so MyBatis throws if the combination of dictionaryId, fatherId, code and
     * name matches several.
     */
    DmDictValue queryValue(@Param("dictionaryId") Long dictionaryId, @Param("fatherId")  Long fatherId,@Param("code") String code, @Param("name") String name);

    /**
     * The dictionary id is bound as dictionaryId although the Java parameter is did, and the Long
     * wrapper lets a null maximum come back.
     */
    Long queryMaxOrder(@Param("dictionaryId") Long did ,@Param("fatherId")  Long fatherId);

    List<DmDictValue> queryAllDictValue(Long dictionaryId);

    List<DmDictValue> queryByPid(@Param("dictionaryId") Long dictionaryId, @Param("fatherId") Long fatherId);

    int updateByPrimaryKeySelective(DmDictValue record);

    int updateByPrimaryKey(DmDictValue record);

    int updateOrderByPrimaryKey(@Param("id") Long id, @Param("order") Long order);
}
