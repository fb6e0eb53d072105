/*
 * Feature class dataset for hot districts, naming the field whose values give each district its
 * name.
 */
package com.garralin.adf.dms.datasource.dto.district;

import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("热点区域数据集")
public class HotDistrictDatasetDTO extends FeatureClassDTO {
    @ApiModelProperty("名称字段")
    private String nameField;
}
