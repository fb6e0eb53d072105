/*
 * Describes how a template reads a table: its format, a keyword row, the row holding valid data
 * and the characters to treat as invalid.
 */
package com.garralin.adf.dms.config.dto.geotemplate;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("表格参数")
public class TemplateTableParameters {
    @ApiModelProperty("表格格式")
    private String format;

    @ApiModelProperty("关键字")
    private String keyword;

    @ApiModelProperty("关键字是否是数据行")
    private Boolean keywordIsDataRow;

    /**
     * Boxed Integer, so it may be null, which is distinct from row 0.
     */
    @ApiModelProperty("有效数据所在行")
    private Integer dataRowIndex;

    @ApiModelProperty("无效字符")
    private String invalidKeyword;
}
