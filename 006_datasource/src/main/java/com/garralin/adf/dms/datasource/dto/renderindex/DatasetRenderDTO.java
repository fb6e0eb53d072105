/*
 * Carries how a dataset is shown as a map service: the server and service that publish it, integer
 * codes for service type and address format, style and label settings, the zoom levels it shows
 * at, a bounding box, and a free extension string. Lombok generates the getters, setters, equals
 * and hashCode over every field.
 */
package com.garralin.adf.dms.datasource.dto.renderindex;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

/**
 * @ClassName : DatasetRenderDTO
 * @Description : 数据集渲染信息
 */
@Data
@ApiModel("数据集渲染信息")
public class DatasetRenderDTO {

    @ApiModelProperty(value = "是否当前系统创建")
    private Boolean isCreate;

    @ApiModelProperty(value = "服务器key")
    private String serverKey;

    @ApiModelProperty(value = "服务器地址")
    private String server;

    @ApiModelProperty(value = "服务地址")
    private String url;

    @ApiModelProperty(value = "服务名称")
    private String serviceName;

    @ApiModelProperty(value = "服务类型", notes = "com.garralin.adf.gis.geosrv.ServiceType")
    private Integer serviceType;

    @ApiModelProperty(value = "渲染引擎地址")
    private String mapServer;

    @ApiModelProperty(value = "样式id")
    private String styleId;

    @ApiModelProperty(value = "是否包含注记")
    private Boolean hasLabel;

    @ApiModelProperty(value = "服务能力地址")
    private Map<String, String> serviceCapabilities;

    @ApiModelProperty(value = "服务地址格式", notes = "com.garralin.adf.dms.datasource.constant.ServiceFormatEnum")
    private Integer serviceFormat;

    /**
     * minLevel and maxLevel are set independently; nothing here checks that minLevel is not above
     * maxLevel.
     */
    @ApiModelProperty(value = "最小显示级别")
    private Integer minLevel;

    @ApiModelProperty(value = "最大显示级别")
    private Integer maxLevel;

    @ApiModelProperty(value = "模糊处理")
    private Boolean serviceVague;

    /**
     * xmin, ymin, xmax and ymax together give the display extent; as boxed Doubles each can be
     * null when no extent is set.
     */
    @ApiModelProperty(value = "显示范围-xmin")
    private Double xmin;

    @ApiModelProperty(value = "显示范围-ymin")
    private Double ymin;

    @ApiModelProperty(value = "显示范围-xmax")
    private Double xmax;

    @ApiModelProperty(value = "显示范围-ymax")
    private Double ymax;

    @ApiModelProperty(value = "外部服务id")
    private String serviceId;

    /**
     * Jackson omits this field from JSON output when it is null; no other field carries this
     * annotation.
     */
    @ApiModelProperty(value = "扩展信息")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String extension;
}
