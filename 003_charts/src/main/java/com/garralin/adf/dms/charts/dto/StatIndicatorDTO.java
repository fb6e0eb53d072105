/*
 * Full indicator or indicator class as exchanged with clients. ChartIndicator keeps the field
 * lists and business info as JSON text, but this DTO carries them as typed objects. enable and
 * isPublic are Booleans here, while ChartIndicator holds them as numbers.
 */
package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class StatIndicatorDTO {
    @ApiModelProperty("标识")
    private String id;

    @ApiModelProperty("分类标识")
    private String pid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String des;

    /**
     * 0 marks a class and 1 an indicator, as in ChartIndicator.
     */
    @ApiModelProperty("类型（0-分类，1-指标）")
    private Integer type;

    @ApiModelProperty("顺序")
    private Integer order;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("创建时间")
    private Date createTime;

    /**
     * Numeric data type code. The valid codes are those of StatDataTypeEnum, which the notes name.
     */
    @ApiModelProperty(value = "数据类型", notes = "com.garralin.adf.dms.charts.dto.StatDataTypeEnum")
    private Integer dataType;

    @ApiModelProperty("统计结果数据集标识")
    private String datasetId;

    @ApiModelProperty("数据源标识")
    private String dsKey;

    @ApiModelProperty("查询语句")
    private String dataSql;

    @ApiModelProperty("API参数")
    private String apiParams;

    /**
     * Group fields use the plain FieldDTO, whereas indicator fields use IndicatorFieldDTO.
     */
    @ApiModelProperty("分组字段")
    private List<FieldDTO> groupFields;

    @ApiModelProperty("指标字段")
    private List<IndicatorFieldDTO> indicatorFields;

    @ApiModelProperty("时间字段")
    private String timeField;

    @ApiModelProperty("行政区代码字段")
    private String districtField;

    @ApiModelProperty("行政区名称字段")
    private String districtNameField;

    @ApiModelProperty("原始数据过滤条件")
    private String filterStr;

    @ApiModelProperty("是否启用")
    private Boolean enable;

    @ApiModelProperty("是否公开")
    private Boolean isPublic;

    @ApiModelProperty("业务信息")
    private StatIndicatorBusinessDTO businessInfo;

    /**
     * ChartIndicator has no field of this type; its schedule data sits in its stat-prefixed
     * fields.
     */
    @ApiModelProperty("定时统计配置")
    private StatScheduleDTO statSchedule;
}
