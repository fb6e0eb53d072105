/*
 * Model dataset view that adds a model type code and a partition-range render index to the
 * inherited dataset fields, with equals and hashCode also comparing the superclass fields.
 */
package com.garralin.adf.dms.datasource.dto.model;

import com.garralin.adf.dms.datasource.dto.datum.GeoDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("模型数据集")
@Data
@EqualsAndHashCode(callSuper = true)
public class ModelDatasetDTO extends GeoDatumDatasetDTO {

    /**
     * Kept as a raw integer code rather than as the enum named in the notes.
     */
    @ApiModelProperty(value = "模型数据集类型", notes = "com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum")
    private Integer modelType;

    @ApiModelProperty("分区范围渲染索引")
    private DatasetRenderDTO rangeRender;
}
