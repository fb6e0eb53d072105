/*
 * Input for creating a file structure model. It has no check method, so the required flag on name
 * only documents the API.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("创建文件结构模型")
public class FileModelCreateDTO {

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("描述")
    private String desc;

    @ApiModelProperty("分类")
    private String category;

    /**
     * Integer code of ModelNameRulerEnum; it is not range-checked here.
     */
    @ApiModelProperty(value = "数据命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.ModelNameRulerEnum")
    private Integer modelNameRuler;
}
