/*
 * Carries one file data package's metadata as a plain transfer object; Lombok's @Data generates
 * accessors, equals, hashCode and toString, while the Swagger annotations only describe the fields
 * in API docs.
 */
package com.garralin.adf.dms.config.dto.filepackage.data;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
@ApiModel("文件数据包")
public class FileDataDTO {

    @ApiModelProperty("数据包id")
    private Long dataId;

    @ApiModelProperty("数据名称")
    private String dataName;

    @ApiModelProperty("数据类型")
    private String datatype;

    @ApiModelProperty("文件数据集id")
    private String datumDatasetId;

    @ApiModelProperty("服务器id")
    private String serverId;

    @ApiModelProperty("注册用户")
    private String registerUser;

    @ApiModelProperty("更新用户")
    private String updateUser;

    @ApiModelProperty("注册日期")
    private Date registerDate;

    @ApiModelProperty("更新时间")
    private Date updateDate;

    @ApiModelProperty("数据量")
    private Long dataAmount;

    @ApiModelProperty("文件结构模型ID")
    private Long fileModelId;

    @ApiModelProperty("主路径")
    private String mainPath;

    /**
     * This flag is a nullable Long rather than a boolean, so it can be left unset.
     */
    @ApiModelProperty("是否临时数据")
    private Long isTemp;

    @ApiModelProperty("文件夹id")
    private Long dirId;

    @ApiModelProperty("是否在服务器上")
    private Long isOnServer;

    @ApiModelProperty("源路径")
    private String srcMainPath;

    @ApiModelProperty("数据包id")
    private Long containsRootFolder;
    
    @ApiModelProperty("文件目录")
    private FileDataUnitDTO fileCatalog;
}
