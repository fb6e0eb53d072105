/*
 * File entry with details: the owner, the size both as a byte count and as a display string, the
 * data source holding it and a resource id.
 */
package com.garralin.adf.dms.datasource.dto.file;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("文件详情")
public class FileDetailDTO extends FileDTO {
    @ApiModelProperty("所有者")
    private String owner;

    @ApiModelProperty("大小（字节）")
    private Long size;

    @ApiModelProperty("大小")
    private String sizeStr;

    @ApiModelProperty("数据源")
    private DataSourceDTO dataSource;

    @ApiModelProperty("资源标识")
    private String resourceId;
}
