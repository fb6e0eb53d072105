/*
 * Declares the MyBatis mapper for application catalog records: primary-key insert, read, update
 * and delete, name lookup, ordering through the highest stored order, and a default-catalog flag.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.AppCatalog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppCatalogDao {
    int deleteByPrimaryKey(String id);

    /**
     * 根据目录Id删除目录得所有节点
     *
     * @param catalogId
     * @return
     */
    int deleteCatalogNodeByCatalogId(String catalogId);

    int insert(AppCatalog record);

    int insertSelective(AppCatalog record);


    List<AppCatalog> selectAll();


    List<AppCatalog> queryByName(String name);

    AppCatalog selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(AppCatalog record);

    int updateByPrimaryKey(AppCatalog record);


    /**
     * Declared as Integer so that a null can come back; callers computing the next order must
     * handle null before adding to it.
     */
    Integer queryMaxOrder();

    int updateOrderByPrimaryKey(AppCatalog record);

    /**
     * 取消默认目录标识
     *
     * @return
     */
    int cancelDefaultCatalog();

    /**
     * Writes the isDefault flag on the catalog with the given id only. cancelDefaultCatalog clears
     * the flag without taking any id.
     */
    int setDefaultCatalog(@Param("id") String id, @Param("isDefault") Short isDefault);
}
