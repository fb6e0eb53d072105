/*
 * Adds three flags to a common field: whether it identifies a record, whether it holds the name,
 * and whether it is a system field. As Boolean wrappers, each flag may be null.
 */
package com.garralin.adf.dms.datasource.datum.dto;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("文件数据集字段")
public class DatumFieldDTO extends FieldDTO {
  @ApiModelProperty("是否为标识字段")
  private Boolean identify;
  @ApiModelProperty("是否为名称字段")
  private Boolean datumName;
  @ApiModelProperty("是否是系统字段")
  private Boolean systemField;
}
