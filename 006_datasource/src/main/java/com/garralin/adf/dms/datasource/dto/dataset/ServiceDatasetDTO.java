/*
 * Service dataset payload extending DatasetDTO. Because equals and hashCode call the superclass,
 * two instances match only when their inherited fields match too.
 */
package com.garralin.adf.dms.datasource.dto.dataset;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Map;

/**
 * 服务数据集
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("服务数据集")
public class ServiceDatasetDTO extends DatasetDTO {

    @ApiModelProperty("服务地址")
    private String serviceUrl;

    /**
     * Held as a plain Integer code. The notes name the class that documents the allowed values,
     * but nothing here checks that a value belongs to it.
     */
    @ApiModelProperty(value = "服务类型", notes = "com.garralin.adf.gis.geosrv.ServiceType")
    private Integer serviceType;

    @ApiModelProperty("地图服务器地址（矢量瓦片）")
    private String mapServerUrl;

    @ApiModelProperty("渲染样式（矢量瓦片）")
    private String styleId;

    @ApiModelProperty("是否包含注记")
    private Boolean hasLabel;

    @ApiModelProperty("服务能力地址")
    private Map<String, String> serviceCapabilities;

    @ApiModelProperty(value = "服务地址格式", notes = "com.garralin.adf.dms.datasource.constant.ServiceFormatEnum")
    private Integer serviceFormat;

    @ApiModelProperty("数据服务表名的列表")
    private List<String> dataServiceTableNames;

    /**
     * Omitted from Jackson output when null.
     */
    @ApiModelProperty("扩展信息")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String extension;
}
