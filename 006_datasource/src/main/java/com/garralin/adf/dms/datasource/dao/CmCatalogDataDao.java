/*
 * Declares single-row insert, read, update and delete for CmCatalogData records, each addressed by
 * a Long key.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.CmCatalogData;

public interface CmCatalogDataDao
{
  int deleteByPrimaryKey(Long id);
  
  int insert(CmCatalogData record);
  
  int insertSelective(CmCatalogData record);
  
  CmCatalogData selectByPrimaryKey(Long id);
  
  int updateByPrimaryKeySelective(CmCatalogData record);
  
  int updateByPrimaryKey(CmCatalogData record);
}
