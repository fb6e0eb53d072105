package com.garralin.adf.dms.datasource.dto.right;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @ClassName DsFieldRightSaveDTO
 * @Description 保存空间库字段权限参数
 **/
@Data
@ApiModel("保存空间库字段权限参数")
public class DsFieldRightSaveDTO {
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
     * 数据集ID
     */
    @ApiModelProperty(value = "数据集ID", required = true)
    private String datasetId;

    /**
     * 字段权限
     */
    @ApiModelProperty("字段权限项")
    private List<DsRightDTO> rights;
}
