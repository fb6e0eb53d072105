/*
 * Form data for editing an application catalog folder node. Because it holds a MultipartFile
 * picture, it binds from a multipart request, not a JSON body. deletePicture asks for the stored
 * image to be dropped.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import org.springframework.web.multipart.MultipartFile;

@Data
@ApiModel("编辑应用目录分类节点")
public class AppCatalogFolderEditDTO {
    @ApiModelProperty(value = "目录节点唯一标识", required = true)
    private String nodeId;

    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;

    @ApiModelProperty("描述")
    private String describe;

    @ApiModelProperty("扩展信息")
    private String extension;

    @ApiModelProperty("节点图片")
    private MultipartFile picture;

    @ApiModelProperty("是否删除节点图片")
    private Boolean deletePicture;
}
