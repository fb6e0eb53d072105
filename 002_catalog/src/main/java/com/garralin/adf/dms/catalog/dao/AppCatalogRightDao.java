package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.AppCatalogRight;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

public interface AppCatalogRightDao {

    List<AppCatalogRight> selectAll();

    List<AppCatalogRight> queryCatalog(int isNode);

    List<AppCatalogRight> selectByRoleIds(@Param("list") List<String> list);

    int batchInsert(@Param("list") List<AppCatalogRight> list);

    /**
     * Removes rights of one role for the given ids, filtered by isNode as in queryCatalog.
     */
    int delete(@Param("roleId") String roleId, @Param("list") Set<String> ids,
               @Param("isNode") int isNode);

    void deleteByRole(String roleId);

    /**
     * Sets the validity period of the rights with the record's role, catalog id and isNode.
     */
    int updateValidTime(AppCatalogRight record);
}
