/*
 * Request body that saves the data source permissions of one role as a list of permission items.
 */
package com.garralin.adf.dms.datasource.dto.right;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("保存数据源权限参数")
public class DsDataSourceRightSaveDTO {
    @ApiModelProperty("角色ID")
    private String roleId;

    @ApiModelProperty("数据源权限项")
    private List<DsRightDTO> rights;
}
