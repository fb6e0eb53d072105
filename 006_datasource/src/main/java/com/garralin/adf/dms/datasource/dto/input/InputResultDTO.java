/*
 * Result of an import: an overall ExcuteStatus, a message, and a list of results for the single
 * data items.
 */
package com.garralin.adf.dms.datasource.dto.input;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("导入结果")
public class InputResultDTO {
    @ApiModelProperty("状态")
    private ExcuteStatus status;

    @ApiModelProperty("消息")
    private String message;

    @ApiModelProperty("各数据导入结果")
    private List<InputDataResultDTO> dataResult;
}
