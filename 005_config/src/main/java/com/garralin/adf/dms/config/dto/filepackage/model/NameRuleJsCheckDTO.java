/*
 * Carries a JavaScript naming-rule script together with the names it is checked against: the
 * current file, the master-data file and the data folder.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class NameRuleJsCheckDTO {
    @ApiModelProperty(value = "javaScript脚本内容")
    private String jsContent;

    @ApiModelProperty(value = "当前名称")
    private String currentFileName;

    @ApiModelProperty(value = "主数据文件名称")
    private String mainDataFileName;

    @ApiModelProperty(value = "数据文件夹名称")
    private String dataFolder;

}
