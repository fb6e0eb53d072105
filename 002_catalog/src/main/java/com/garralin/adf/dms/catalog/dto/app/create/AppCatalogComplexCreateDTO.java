/*
 * Request for creating a combination or time-sequence node under a parent node, optionally with an
 * uploaded picture; Lombok @Data generates the accessors, equals and hashCode.
 */
package com.garralin.adf.dms.catalog.dto.app.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

@Data
@ApiModel("新增应用目录组合节点（时序节点）")
public class AppCatalogComplexCreateDTO {

    /**
     * Only codes 2 and 4 are documented; nothing in this class checks the value.
     */
    @ApiModelProperty("节点类型（2-组合节点，4-时序节点）")
    private Integer nodeType;

    @ApiModelProperty("应用目录唯一标识")
    private String appCatalogId;

    @ApiModelProperty(value = "父节点唯一标识", required = true)
    private String fatherId;

    @ApiModelProperty("节点名称")
    private String nodeName;

    @ApiModelProperty("节点图片")
    private MultipartFile picture;

    @ApiModelProperty("时序节点是否显示时间轴")
    private Boolean showTimeLine;

    @ApiModelProperty("节点时相")
    private String nodePhase;
}
