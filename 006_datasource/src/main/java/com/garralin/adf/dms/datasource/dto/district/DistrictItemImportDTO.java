/*
 * Describes a request to import district units from a dataset into one level of a district scheme.
 * The required flags only mark the fields in the Swagger docs and do not check them.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("导入区域单元")
public class DistrictItemImportDTO {

    @ApiModelProperty(value = "区域方案标识", required = true)
    private Long districtId;

    @ApiModelProperty(value = "级别索引", required = true)
    private Short levelIndex;

    /**
     * This and the next two properties name dataset fields to read from, rather than holding codes
     * or names themselves.
     */
    @ApiModelProperty(value = "区域编码字段", required = true)
    private String codeField;

    @ApiModelProperty(value = "区域名称字段", required = true)
    private String nameField;

    @ApiModelProperty(value = "父级编码字段", required = true)
    private String pCodeField;

    @ApiModelProperty(value = "数据集标识", required = true)
    private String datasetId;
}
