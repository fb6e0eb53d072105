package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文件数据集字段扩展
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("文件数据集字段")
public class DatumFieldDTO extends FieldDTO {
    /**
     * 标识字段
     */
    @ApiModelProperty("是否为标识字段")
    private Boolean identify;
    /**
     * 名称字段
     */
    @ApiModelProperty("是否为名称字段")
    private Boolean datumName;
    /**
     * 系统字段
     */
    @ApiModelProperty("是否是系统字段")
    private Boolean systemField;
}
