package com.garralin.adf.dms.catalog.dao;

import org.apache.ibatis.annotations.Param;

/**
 * The saved resource list config, one JSON text.
 */
public interface ResDataInventoryConfigDao {
    String selectConfig();

    int deleteConfig();

    int insertConfig(@Param("config") String config);
}
