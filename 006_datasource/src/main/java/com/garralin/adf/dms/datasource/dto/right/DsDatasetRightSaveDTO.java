package com.garralin.adf.dms.datasource.dto.right;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @ClassName DsDatasetRightSaveDTO
 * @Description 保存空间库数据集权限参数
 **/
@Data
@ApiModel("保存空间库数据集权限参数")
public class DsDatasetRightSaveDTO {
    /**
     * 角色ID
     */
    @ApiModelProperty(value = "角色ID", required = true)
    private String roleId;

    /**
     * 数据源key
     */
    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    /**
     * 数据集权限项
     */
    @ApiModelProperty("数据集权限项")
    private List<DsRightDTO> rights;
}
