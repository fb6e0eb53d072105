package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsDatum;

import java.util.List;

public interface DsDatumDao {

    /**
     * 删除
     * @param id
     * @return
     */
    int deleteByPrimaryKey(String id);

    /**
     * 新增
     * @param datumVModel
     * @return
     */
    int insert(DsDatum datumVModel);

    /**
     * 根据id查询
     * @param id
     * @return
     */
    DsDatum selectByPrimaryKey(String id);

    /**
     * 根据dsKey和name查询文件对象
     * @param dsKey
     * @param name
     * @return
     */
    public DsDatum selectByDsKeyAndName(String dsKey, String name);

    /**
     * 根据文件夹类型查询文件对象
     * @param fileModelId
     * @return
     */
    public List<DsDatum> selectByFileModelId(String fileModelId);

    /**
     * 根据dsKey查询文件对象
     * @param dsKey
     * @return
     */
    public List<DsDatum> selectByDsKey(String dsKey);

    /**
     * 更新
     * @param datumVModel
     * @return
     */
    int updateByPrimaryKey(DsDatum datumVModel);
}
