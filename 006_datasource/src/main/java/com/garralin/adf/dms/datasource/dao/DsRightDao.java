/*
 * MyBatis mapper for rights rows tied to a role, a dsKey, a dataset id and a type. Rows are read
 * per role or per list of roles, and are removed at three levels of detail, from role and type
 * down to a single dataset.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsRight;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DsRightDao {
    List<DsRight> selectByRoleId(@Param("roleId") String roleId, @Param("dsKey") String dsKey);

    List<DsRight> selectByRoleIds(@Param("roleIds") List<String> roleIds, @Param("dsKey") String dsKey);

    int deleteByRoleIdAndType(@Param("roleId") String roleId, @Param("type") Integer type);

    int deleteByRoleIdAndDsKeyAndType(@Param("roleId") String roleId, @Param("dsKey") String dsKey, @Param("type") Integer type);

    int deleteByRoleIdAndDsKeyAndDatasetAndType(@Param("roleId") String roleId, @Param("dsKey") String dsKey, @Param("datasetId") String datasetId, @Param("type") Integer type);

    int batchInsert(@Param("list") List<DsRight> list);
}
