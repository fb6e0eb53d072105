package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsStatistic;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for statistics, keyed by a String id. batchInsert binds its list as list.
 * selectByDsKey returns every statistic of one data source as a list. Selective methods skip null
 * fields, the others write them.
 */
public interface DsStatisticDao {

    /**
     * 删除
     * @param id
     * @return
     */
    int deleteByPrimaryKey(String id);

    /**
     * 新增：包含空值
     * @param dataStatisticVModel
     * @return
     */
    int insert(DsStatistic dataStatisticVModel);

    /**
     * 新增：忽略空值
     * @param dataStatisticVModel
     * @return
     */
    int insertSelective(DsStatistic dataStatisticVModel);

    /**
     * 根据id查询
     * @param id
     * @return
     */
    DsStatistic selectByPrimaryKey(String id);

    /**
     * 根据id更新：忽略空值
     * @param dataStatisticVModel
     * @return
     */
    int updateByPrimaryKeySelective(DsStatistic dataStatisticVModel);

    /**
     * 根据id更新：包含空值
     * @param dataStatisticVModel
     * @return
     */
    int updateByPrimaryKey(DsStatistic dataStatisticVModel);

    /**
     * 批量新增
     * @param dataStatisticsVModelList
     * @return
     */
    int batchInsert(@Param("list") List<DsStatistic> dataStatisticsVModelList);

    /**
     * 根据dsKey查询摘要信息
     * @param dsKey
     * @return
     */
    List<DsStatistic> selectByDsKey(@Param("dsKey") String dsKey);
}
