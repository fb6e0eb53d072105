package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.entity.DsGraphLabel;

import java.util.List;

/**
 * @Description 图数据库标签
 */
public interface GraphLabelService {

    /**
     * 列出标签
     * @param datasourceId 数据源Id
     * @return List<DsGraphLabel> 标签列表
     */
    List<DsGraphLabel> list(String datasourceId);

    /**仅数据库内不存在时添加
     * @param label
     * @return
     */
    Boolean tryAddLabel(DsGraphLabel label);

    /**
     * 删除标签
     * @param paramId 标签Id
     */
    void delete(String paramId);
}
