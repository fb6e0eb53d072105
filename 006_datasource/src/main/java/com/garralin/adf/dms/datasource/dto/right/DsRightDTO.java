package com.garralin.adf.dms.datasource.dto.right;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * @ClassName DsRightDTO
 * @Description 数据角色权限项
 **/
@Data
@ApiModel("数据角色权限项")
public class DsRightDTO {

    /**
     * 数据源key
     */
    @ApiModelProperty("数据源key")
    private String dsKey;

    /**
     * 数据集ID
     */
    @ApiModelProperty("数据集ID")
    private String datasetId;

    /**
     * 字段名称
     */
    @ApiModelProperty("字段名称")
    private String fieldName;

    /**
     * 有效截止日期
     */
    @ApiModelProperty("权限有效截止日期，格式：yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date validDate;

    /**
     * 是否可显示
     */
    @ApiModelProperty("是否可显示")
    private Boolean canDisplay;

    /**
     * 是否可读
     */
    @ApiModelProperty("是否可读")
    private Boolean readable;

    /**
     * 是否可写
     */
    @ApiModelProperty("是否可写")
    private Boolean writable;
}
