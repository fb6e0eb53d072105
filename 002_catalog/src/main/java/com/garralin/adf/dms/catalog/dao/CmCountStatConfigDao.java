/*
 * MyBatis mapper for statistic config rows, where classes and results share one table. Name
 * lookups and ordering are scoped to the siblings under one fatherId.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.CmCountStatConfig;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmCountStatConfigDao {
    int insert(CmCountStatConfig record);

    CmCountStatConfig selectByPrimaryKey(Long id);

    int updateByPrimaryKey(CmCountStatConfig record);

    List<CmCountStatConfig> selectAll();

    /**
     * Same name among the entries of one type under fatherId (null = top level).
     */
    List<CmCountStatConfig> selectByName(@Param("name") String name, @Param("type") Integer type, @Param("fatherId") Long fatherId);

    /**
     * Integer rather than int, so the result can be null when the parent has no children yet.
     */
    Integer queryMaxOrder(@Param("fatherId") Long fatherId);

    int deleteByIds(@Param("list") List<Long> ids);
}
