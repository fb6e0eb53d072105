/*
 * Recursive node of a file scan result tree. Each node holds its children, so a whole scanned
 * structure returns as one object.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("扫描结果节点")
public class ScanResultNodeDTO {

    @ApiModelProperty("节点路径（不含模型名称）")
    private String path;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("节点类型：模型节点类型，9为缺失，10为扫描到的文件")
    private Integer nodeType;

    @ApiModelProperty("子节点")
    private List<ScanResultNodeDTO> children;
}
