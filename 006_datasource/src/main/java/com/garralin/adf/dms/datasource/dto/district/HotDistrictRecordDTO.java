/*
 * Lombok-backed record of a hot district, tying it by datasetId to a source dataset and naming the
 * field that holds district codes.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class HotDistrictRecordDTO {
    @ApiModelProperty(value = "热点区域标识")
    private Integer id;
    @ApiModelProperty(value = "热点区域名称")
    private String name;
    @ApiModelProperty(value = "热点区域来源数据集标识")
    private String datasetId;
    @ApiModelProperty(value = "政区代码字段")
    private String districtFieldName;
    /**
     * Held as one String rather than a collection; this class imposes no format on its contents.
     */
    @ApiModelProperty(value = "行政区代码")
    private String districtValues;
}
