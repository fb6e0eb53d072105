/*
 * Carries the request data for creating a feature dataset: the data source key, name, spatial
 * reference, optional template and schema, and the list of feature classes to create in it. Lombok
 * generates accessors for each field, plus equals, hashCode and toString over all fields. The
 * Swagger annotations only describe the fields in the API documentation.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.NameMapping;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ApiModel("要素数据集创建对象")
@EqualsAndHashCode
@ToString
public class FeatureDatasetCreateDTO {

    @Getter
    @Setter
    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    @Getter
    @Setter
    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @Getter
    @Setter
    @ApiModelProperty(value = "别名")
    private String aliasName;

    @Getter
    @Setter
    @ApiModelProperty(value = "空间参考srid", required = true)
    private Integer srid = 0;

    @Getter
    @Setter
    @ApiModelProperty(value = "数据时相")
    private String dataPhase;

    @Getter
    @Setter
    @ApiModelProperty(value = "模板文件")
    private String templateFile;

    @Getter
    @Setter
    @ApiModelProperty(value = "数据模板id")
    private String geoTemplateId;

    @Getter
    @Setter
    @ApiModelProperty(value = "待创建的要素类名称映射列表")
    private List<NameMapping> featureClassNameList;

    @Getter
    @Setter
    @ApiModelProperty(value = "模式名称")
    private String schemaName;

}
