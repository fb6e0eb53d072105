/*
 * Declares the persistence operations for DmFileData records: delete by numeric id or by dataset
 * id, insert, select by id, and update by id.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmFileData;

public interface DmFileDataDao {
    int deleteByPrimaryKey(Long id);

    int deleteByDatumDatasetId(String datumDatasetId);

    int insert(DmFileData record);

    int insertSelective(DmFileData record);

    DmFileData selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(DmFileData record);

    int updateByPrimaryKey(DmFileData record);
}
