/*
 * Add-or-update request for a display scheme: the base scheme fields plus an uploaded picture,
 * which makes the request a multipart form.
 */
package com.garralin.adf.dms.catalog.dto.view;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.web.multipart.MultipartFile;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("新增或更新显示方案")
public class ViewSchemaCreateDTO extends ViewSchemaBaseDTO {
    @ApiModelProperty("图片")
    private MultipartFile picture;
}
