/*
 * Declares single-row insert, read, update and delete for DsDatumField records, each addressed by
 * a Long key.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsDatumField;

public interface DmDatumFieldsDao
{
  int deleteByPrimaryKey(Long id);
  
  int insert(DsDatumField record);
  
  int insertSelective(DsDatumField record);
  
  DsDatumField selectByPrimaryKey(Long id);
  
  int updateByPrimaryKeySelective(DsDatumField record);
  
  int updateByPrimaryKey(DsDatumField record);
}
