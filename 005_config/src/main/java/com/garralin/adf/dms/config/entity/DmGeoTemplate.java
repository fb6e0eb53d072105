/*
 * Data template row identified by id and code; its dataset layer definitions are stored together
 * as one JSON string.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 数据模板
 */
@Data
public class DmGeoTemplate implements Serializable {

    private String id;

    private String code;

    private String name;

    /**
     * 数据集图层定义（GeoTemplateDatasetDTO 列表的JSON）
     */
    private String datasets;
}
