/*
 * Holds a batch update request: a dataset id, the name of the field to change, a script giving its
 * new value and a render-index flag, plus the fields inherited from FilterDTO.
 */
package com.garralin.adf.dms.datasource.dto.edit;

import com.garralin.adf.dms.datasource.dto.query.FilterDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DataBatchUpdateDTO extends FilterDTO {

    @ApiModelProperty(value = "数据集id")
    private String datasetId;

    @ApiModelProperty("待更新字段名称")
    private String updateField;

    @ApiModelProperty("更新字段值脚本")
    private String updateValueScript;

    @ApiModelProperty("是否更新渲染索引")
    private Boolean updateRenderIndex;
}
