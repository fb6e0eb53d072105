/*
 * Carries the parameters that select one render-index service and its dataset. Lombok generates a
 * getter and setter for each field, plus equals, hashCode and toString over all five fields. Only
 * datasetId is flagged as required in the Swagger model.
 */
package com.garralin.adf.dms.datasource.dto.renderindex;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@ApiModel(value = "渲染索引选择对象")
public class RenderIndexSelectDTO {
    @ApiModelProperty(value = "数据集id", required = true)
    @Getter
    @Setter
    private String datasetId;

    @ApiModelProperty(value = "服务器key", required = false)
    @Getter
    @Setter
    private String serverKey;

    @ApiModelProperty(value = "服务名称", required = false)
    @Getter
    @Setter
    private String serviceName;

    @ApiModelProperty(value = "样式id")
    @Getter
    @Setter
    private String styleId;

    @ApiModelProperty(value = "渲染索引服务数据集Id", required = false, notes = "如果不为空，根据serviceId获取服务信息，如果为空，根据serverKey和serviceName获取服务信息")
    @Getter
    @Setter
    private String serviceId;
}
