/*
 * Reports the outcome of a render index step for one dataset: the dataset's id and name, a success
 * flag with a message, and the resulting render settings.
 */
package com.garralin.adf.dms.datasource.dto.renderindex;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("渲染索引结果")
public class RenderIndexResultDTO {
    @ApiModelProperty("数据集id")
    private String datasetId;

    @ApiModelProperty("数据集名称")
    private String datasetName;

    @ApiModelProperty("是否成功")
    private Boolean success;

    @ApiModelProperty("消息")
    private String message;

    @ApiModelProperty("渲染索引")
    private DatasetRenderDTO render;
}
