/*
 * Names a render-index service by server key and service name and pairs it with a style id. Lombok
 * generates the accessors, and its equals and hashCode cover all three fields. Only the first two
 * fields are flagged as required.
 */
package com.garralin.adf.dms.datasource.dto.renderindex;

import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class VTileServiceDefaultStyleDTO {
    /**
     * 服务器key
     */
    @ApiModelProperty(value = "服务器key", required = true)
    @Getter
    @Setter
    private String serverKey;

    /**
     * 渲染索引服务名称
     */
    @ApiModelProperty(value = "渲染索引服务名称", required = true)
    @Getter
    @Setter
    private String serviceName;

    @ApiModelProperty(value = "样式id")
    @Getter
    @Setter
    private String styleId;
}
