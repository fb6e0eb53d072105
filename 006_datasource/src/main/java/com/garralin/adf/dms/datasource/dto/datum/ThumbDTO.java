/*
 * Thumbnail image for a data item, sent inline as a Base64 string together with its own id, the
 * data id and a size.
 */
package com.garralin.adf.dms.datasource.dto.datum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("缩略图")
public class ThumbDTO {
    @ApiModelProperty("缩略图id")
    private String id;

    @ApiModelProperty("数据id")
    private String dataId;

    @ApiModelProperty("尺寸")
    private Integer size;

    @ApiModelProperty("图片base64")
    private String imageBase64;
}
