package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsBackup;

import java.util.List;

/**
 * MyBatis mapper for backup records. It only inserts and reads, never updates or deletes.
 */
public interface DsBackupDao {

    /**
     * 根据数据源标识，查询备份
     * @param datastoreKey
     * @return
     */
    List<DsBackup> selectByDsKey(String datastoreKey);

    /**
     * 查询每个embedded数据源的最后备份情况
     * @return
     */
    List<DsBackup> queryLatest();

    /**
     * 新增
     * @param backupVModel
     * @return
     */
    int insert(DsBackup backupVModel);
}
