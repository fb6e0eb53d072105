/*
 * Request to reposition one dictionary value, using one of four operation codes.
 */
package com.garralin.adf.dms.config.dto.dict.edit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DmDictValueSortDTO {

    @ApiModelProperty(value = "字典值标识", required = true)
    private Long id;

    @ApiModelProperty(value = "操作：0置顶，1置底，2上移，3下移", required = true)
    private Integer operate;
}
