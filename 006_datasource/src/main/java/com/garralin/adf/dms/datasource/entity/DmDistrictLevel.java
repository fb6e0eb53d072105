package com.garralin.adf.dms.datasource.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class DmDistrictLevel implements Serializable {
    private Long districtId;//行政区id

    private Short index;//行政层级

    private String name;//级别名称

    private String desc;//详细描述

    private String datasetId;//数据集名 唯一

    private String codeFldName;//编码字段

    private String nameFldName;//名称字段

    private String datasetRender;//渲染参数
}
