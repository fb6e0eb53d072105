/*
 * Declares the persistence operations for DsSignature records: inserting them, and reading,
 * updating or deleting them by a String primary key.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsSignature;

public interface DsSignatureDao {
    int deleteByPrimaryKey(String id);

    int insert(DsSignature record);

    int insertSelective(DsSignature record);

    DsSignature selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(DsSignature record);

    int updateByPrimaryKey(DsSignature record);
}
