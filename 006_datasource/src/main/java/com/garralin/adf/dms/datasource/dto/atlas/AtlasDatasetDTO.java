/*
 * Atlas dataset as a DatasetDTO with an integer format code; Lombok equality includes the
 * inherited fields.
 */
package com.garralin.adf.dms.datasource.dto.atlas;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("atlas数据集")
public class AtlasDatasetDTO extends DatasetDTO {
    /**
     * Holds an AtlasDatasetFormatEnum value as an integer.
     */
    @ApiModelProperty("数据格式 com.garralin.adf.dms.datasource.dto.atlas.AtlasDatasetFormatEnum")
    private Integer format;
}
