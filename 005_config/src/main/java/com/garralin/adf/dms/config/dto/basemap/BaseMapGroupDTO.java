/*
 * Base map configuration group with its services. Lombok equality also compares the inherited id,
 * name, type and order.
 */
package com.garralin.adf.dms.config.dto.basemap;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class BaseMapGroupDTO extends BaseMapDTO {

    @ApiModelProperty(value = "是否默认分组")
    private Boolean isDefault;

    /**
     * CmBaseMap stores this same Data URI text as UTF-8 bytes.
     */
    @ApiModelProperty(value = "分组图片（Base64 Data URI）")
    private String pictureBase64;

    @ApiModelProperty(value = "分组下的服务")
    private List<BaseMapDTO> services;
}
