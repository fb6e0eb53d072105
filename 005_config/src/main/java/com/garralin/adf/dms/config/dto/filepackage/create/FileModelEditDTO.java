/*
 * Input for editing an existing file structure model, found by modelId.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑文件结构模型")
public class FileModelEditDTO {

    @ApiModelProperty(value = "模型标识", required = true)
    private Long modelId;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("描述，为空时不修改")
    private String desc;

    /**
     * Boxed Integer, so null can mean no change, distinct from every rule code.
     */
    @ApiModelProperty(value = "数据命名规则，为空时不修改", notes = "com.garralin.adf.dms.config.filemodel.constant.ModelNameRulerEnum")
    private Integer modelNameRuler;
}
