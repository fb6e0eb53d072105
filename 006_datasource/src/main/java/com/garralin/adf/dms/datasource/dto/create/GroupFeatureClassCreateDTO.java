/*
 * Describes one feature class to create from a source found by srcPath and srcName, stored under
 * targetName with srid as its spatial reference. Unlike the other DTOs here, it has no ApiModel
 * annotation.
 */
package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class GroupFeatureClassCreateDTO {

    @Getter
    @Setter
    @ApiModelProperty(value = "空间参考srid", required = true)
    private Integer srid = 0;

    @Getter
    @Setter
    @ApiModelProperty(value = "源数据路径")
    private String srcPath;

    @Getter
    @Setter
    @ApiModelProperty(value = "源名称")
    private String srcName;

    @Getter
    @Setter
    @ApiModelProperty(value = "目标名称")
    private String targetName;

}
