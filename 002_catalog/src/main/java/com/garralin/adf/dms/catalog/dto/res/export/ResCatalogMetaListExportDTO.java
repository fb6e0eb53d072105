package com.garralin.adf.dms.catalog.dto.res.export;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Columns of the resource list export: metadata of a template, then data size and data count.
 */
@Data
@ApiModel("资源清单导出")
public class ResCatalogMetaListExportDTO {
    @ApiModelProperty("元数据模板标识")
    private Long metaTemplateId;

    @ApiModelProperty("数据量列名")
    private String dataSizeName = "数据量";

    @ApiModelProperty("数据量单位（GB、MB，其他按字节）")
    private String dataSizeUnit = "MB";

    @ApiModelProperty("数据条数列名")
    private String dataCountName = "数据条数";

    @ApiModelProperty("数据条数单位")
    private String dataCountUnit = "条";

    @ApiModelProperty("是否重新统计")
    private Boolean reStatistics = false;
}
