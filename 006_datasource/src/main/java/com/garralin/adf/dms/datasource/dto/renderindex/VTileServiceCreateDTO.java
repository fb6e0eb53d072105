/*
 * Holds the request for creating a vector-tile render-index service. It names the source dataset,
 * the target server and service name, the tile cache, the grid, the cut levels, the fields and the
 * style. Lombok generates a getter and setter on every field, plus equals, hashCode and toString
 * over all of them.
 */
package com.garralin.adf.dms.datasource.dto.renderindex;

import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Field initializers set gridId to null and the cut range to levels 4 through 14 when an instance
 * is created. Setters accept any value, including null, and nothing here checks that the start
 * level does not exceed the end level.
 */
@EqualsAndHashCode
@ToString
public class VTileServiceCreateDTO {
    /**
     * 空间数据集id
     */
    @ApiModelProperty(value = "空间数据集id", required = true)
    @Getter
    @Setter
    private String datasetId;

    /**
     * 渲染索引服务名称
     */
    @ApiModelProperty(value = "渲染索引服务名称", required = true)
    @Getter
    @Setter
    private String serviceName;

    /**
     * 服务器key
     */
    @ApiModelProperty(value = "服务器key", required = true)
    @Getter
    @Setter
    private String serverKey;

    @ApiModelProperty(value = "瓦片缓存数据库")
    @Getter
    @Setter
    private String cacheDatasourceId;

    /**
     * 金字塔模型id，可为"-1"
     */
    @ApiModelProperty(value = "金字塔模型id", example = "-1")
    @Getter
    @Setter
    private String gridId = null;

    /**
     * 起始级别
     */
    @ApiModelProperty(value = "起始级别")
    @Getter
    @Setter
    private Integer cutStartLevel = 4;

    /**
     * 最高级别
     */
    @ApiModelProperty(value = "最高级别")
    @Getter
    @Setter
    private Integer cutEndLevel = 14;

    /**
     * 字段名称数组
     */
    @ApiModelProperty(value = "字段名称数组")
    @Getter
    @Setter
    private List<String> fields;

    /**
     * 样式
     */
    @ApiModelProperty(value = "样式")
    @Getter
    @Setter
    private String styleJson;

    @ApiModelProperty(value = "样式id")
    @Getter
    @Setter
    private String styleId;

    /**
     * This is a Boolean wrapper with no initializer, so it holds null until set, and null is
     * distinct from false.
     */
    @ApiModelProperty(value = "是否创建地图服务缓存")
    @Getter
    @Setter
    private Boolean createMapCache;
}
