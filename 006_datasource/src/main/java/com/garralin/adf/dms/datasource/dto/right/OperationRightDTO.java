package com.garralin.adf.dms.datasource.dto.right;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @ClassName OperationRightDTO
 * @Description 数据权限操作权限
 **/
@Data
@ApiModel("数据操作权限")
public class OperationRightDTO {
    /**
     * 是否可显示
     */
    @ApiModelProperty("是否可展示")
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
