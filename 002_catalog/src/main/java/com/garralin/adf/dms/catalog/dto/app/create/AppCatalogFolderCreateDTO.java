/*
 * Request for creating a folder node in an app catalog under a given parent, with optional
 * description and picture; the MultipartFile field expects a multipart form submission.
 */
package com.garralin.adf.dms.catalog.dto.app.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

@Data
@ApiModel("新增应用目录节点")
public class AppCatalogFolderCreateDTO {

    @ApiModelProperty("应用目录唯一标识")
    private String appCatalogId;

    @ApiModelProperty(value = "父节点唯一标识", required = true)
    private String fatherId;

    @ApiModelProperty("节点名称")
    private String nodeName;

    @ApiModelProperty("描述")
    private String describe;

    @ApiModelProperty("目录图片")
    private MultipartFile picture;

}
