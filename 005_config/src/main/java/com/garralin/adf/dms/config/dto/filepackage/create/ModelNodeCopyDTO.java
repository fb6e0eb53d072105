/*
 * Carries a request to copy a node, found by source model id and path, into a target model under
 * the given parent path; unlike the folder DTOs it has no @ApiModel title.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @className: ModelNodeCopyDTO
 * @description: 模型节点复制DTO
 */
@Data
public class ModelNodeCopyDTO {
    @ApiModelProperty(value = "待复制节点的模型标识", required = true)
    private Long sourceModelId;
    @ApiModelProperty(value = "待复制节点的路径（标识）", required = true)
    private String sourceNodePath;
    @ApiModelProperty(value = "目标模型标识", required = true)
    private Long targetModelId;
    @ApiModelProperty("父节点路径（标识）")
    private String fatherNodePath;
}
