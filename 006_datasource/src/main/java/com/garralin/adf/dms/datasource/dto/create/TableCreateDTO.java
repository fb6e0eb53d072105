/*
 * Request body for creating a table dataset. Lombok's @Data supplies the accessors, equals,
 * hashCode and toString, and the Swagger annotations only describe the fields in the API docs
 * without validating them.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 表格数据集创建对象
 *
 */
@Data
@ApiModel("表格数据集创建对象")
public class TableCreateDTO {

    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "别名")
    private String aliasName;

    /**
     * Required is stated in the docs only; nothing here rejects a null or empty list.
     */
    @ApiModelProperty(value = "字段集合", required = true)
    private List<FieldDTO> fields;

    @ApiModelProperty("模式名称")
    private String schemaName;

    @ApiModelProperty("数据时相")
    private String dataPhase;
}
