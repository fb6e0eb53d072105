/*
 * Carries one edit of a dataset, identified by id. Scalar changes sit directly on this class, and
 * field-level changes are grouped in the nested DatumFieldsEditDTO. Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.garralin.adf.dms.datasource.dto.datum.create;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class DatumDatasetEditDTO {

    @ApiModelProperty(value = "数据集id")
    private String id;

    @ApiModelProperty(value = "别名")
    private String aliasName;

    @ApiModelProperty(value = "文件结构模型标识数组")
    private List<Long> fileModelIds;

    @ApiModelProperty(value = "数据时相")
    private String dataPhase;

    @ApiModelProperty(value = "更新字段集合",dataType = "DatumFieldsEditDTO")
    private DatumFieldsEditDTO fields;
}
