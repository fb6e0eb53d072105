package com.garralin.adf.dms.config.dto.filepackage.data;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("文件数据单元")
public class FileDataUnitDTO {

    @ApiModelProperty("文件（夹）相对路径，唯一标识")
    private String fileLocation;
    @ApiModelProperty("文件数据单元名称，带后缀名")
    private String name;
    @ApiModelProperty("数据大小")
    private String dataAmount;
    @ApiModelProperty("文件类型")
    private String catalogFileType;
    @ApiModelProperty("数据包标识")
    private String dataId;
    @ApiModelProperty(value = "节点类型", notes = "com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum")
    private Integer nodeType;
    /**
     * Lombok's equals and hashCode walk this list recursively, so comparing or hashing a root
     * visits every descendant unit.
     */
    @ApiModelProperty("子节点")
    private List<FileDataUnitDTO> children;
}
