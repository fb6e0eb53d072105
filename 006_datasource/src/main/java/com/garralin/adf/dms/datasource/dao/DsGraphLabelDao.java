package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsGraphLabel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for graph labels, keyed by a String id. selectByName filters on dsKey, name and
 * labelType together and returns a list, so one name can yield several labels. There is no
 * insertSelective, so insert writes null fields too.
 */
public interface DsGraphLabelDao {

    /**
     * 根据id删除
     * @param id
     * @return
     */
    int deleteByPrimaryKey(String id);

    /**
     * 新增：包含空值
     * @param graphLabelVModel
     * @return
     */
    int insert(DsGraphLabel graphLabelVModel);

    /**
     * 根据id查询
     * @param id
     * @return
     */
    DsGraphLabel selectByPrimaryKey(String id);

    /**
     * 根据dsKey查询所有tag
     * @param dsKey
     * @return
     */
    List<DsGraphLabel> selectByDsKey(String dsKey);

    /**
     * 根据dsKey, name查询label, labelType
     * @param dsKey
     * @param name
     * @param labelType
     * @return
     */
    List<DsGraphLabel> selectByName(@Param("dsKey") String dsKey,
                                    @Param("name") String name,
                                    @Param("labelType")Integer labelType);

    /**
     * 更新：忽略空值
     * @param graphLabelVModel
     * @return
     */
    int updateByPrimaryKeySelective(DsGraphLabel graphLabelVModel);

    /**
     * 更新：包含空值
     * @param graphLabelVModel
     * @return
     */
    int updateByPrimaryKey(DsGraphLabel graphLabelVModel);
}
