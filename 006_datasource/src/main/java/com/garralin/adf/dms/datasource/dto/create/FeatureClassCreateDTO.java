/*
 * Carries the input for creating a feature class. It names the target data source by key and gives
 * the class a name, an optional alias, a feature type code, a spatial reference id and its field
 * list. The data phase, parent feature dataset id and schema name are optional. The required flags
 * are only API documentation, and Lombok generates the accessors.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("要素类创建对象")
public class FeatureClassCreateDTO {

    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    /**
     * Integer value of com.garralin.adf.gis.geodb.FeatureType, not the enum.
     */
    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType", required = true)
    private Integer featureType;

    /**
     * A new object starts with 0 rather than null, so a request that never sets srid still carries
     * 0.
     */
    @ApiModelProperty(value = "空间参考srid", required = true)
    private Integer srid = 0;

    @ApiModelProperty(value = "数据时相")
    private String dataPhase;

    @ApiModelProperty(value = "字段集合", required = true)
    private List<FieldDTO> fields;

    @ApiModelProperty("父要素数据集id")
    private String parentId;

    @ApiModelProperty("模式名称")
    private String schemaName;
}
