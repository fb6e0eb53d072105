/*
 * Dataset that groups other datasets. Since it is itself a DatasetDTO, a subset may again be a
 * group.
 */
package com.garralin.adf.dms.datasource.dto.dataset;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("分组数据集")
public class GroupDatasetDTO extends DatasetDTO {
    @ApiModelProperty("子数据集")
    private List<DatasetDTO> subsets;
}
