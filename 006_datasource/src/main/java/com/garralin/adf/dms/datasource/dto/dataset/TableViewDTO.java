/*
 * Dataset payload for a table or view, adding fields, view SQL and a feature type code to the
 * inherited DatasetDTO properties, with superclass state included in equals and hashCode.
 */
package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 表格或视图数据集
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("表格视图数据集")
public class TableViewDTO extends DatasetDTO {

    @ApiModelProperty("字段")
    private List<FieldDTO> fields;

    @ApiModelProperty("视图定义sql语句")
    private String definitionSql;

    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;
}
