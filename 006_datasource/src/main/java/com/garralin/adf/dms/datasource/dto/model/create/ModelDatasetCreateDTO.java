/*
 * Request body for creating a model dataset, bundling its data source key, names, spatial
 * reference, feature type and field definitions; Lombok supplies accessors and toString.
 */
package com.garralin.adf.dms.datasource.dto.model.create;

import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;

import java.util.List;

@ApiModel("创建模型数据集")
@Data
@ToString
public class ModelDatasetCreateDTO {

    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "别名")
    private String aliasName;

    @ApiModelProperty(value = "文件结构模型标识数组")
    private List<Long> fileModelIds;

    @ApiModelProperty(value = "数据时相")
    private String dataPhase;

    /**
     * Holds a numeric code whose meanings are defined by the enum named in notes.
     */
    @ApiModelProperty(value = "模型数据集类型", notes = "com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum")
    private Integer modelDatasetType;

    /**
     * Defaults to 0 when the request omits it, so it is null only if a caller sets it null
     * explicitly.
     */
    @ApiModelProperty(value = "空间参考srid", required = true)
    private Integer srid = 0;

    @ApiModelProperty(value = "要素类型", required = true, notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;

    @ApiModelProperty(value = "字段集合", required = true)
    private List<DatumFieldDTO> fields;
}
