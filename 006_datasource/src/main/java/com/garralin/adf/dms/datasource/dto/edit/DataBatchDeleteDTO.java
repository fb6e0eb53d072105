/*
 * Holds a batch delete request: a dataset id and a render-index flag, on top of the fields
 * inherited from FilterDTO.
 */
package com.garralin.adf.dms.datasource.dto.edit;

import com.garralin.adf.dms.datasource.dto.query.FilterDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DataBatchDeleteDTO extends FilterDTO {

    @ApiModelProperty(value = "数据集id")
    private String datasetId;

    @ApiModelProperty("是否更新渲染索引")
    private Boolean updateRenderIndex;
}
