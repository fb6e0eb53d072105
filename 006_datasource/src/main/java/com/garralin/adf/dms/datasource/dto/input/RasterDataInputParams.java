/*
 * Request holder for a raster import; Lombok @Data generates its accessors, equals, hashCode and
 * toString.
 */
package com.garralin.adf.dms.datasource.dto.input;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class RasterDataInputParams {

  @ApiModelProperty("数据集ID")
  private String datasetId;

  @ApiModelProperty("数据文件路径数组")
  private String[] dataPathArray;

  /**
   * Boxed, so it stays null when omitted.
   */
  @ApiModelProperty("是否覆盖已有数据")
  private Boolean overwrite;

  @ApiModelProperty("导入后自动创建渲染索引")
  private Boolean autoCreateIndex;
}
