/*
 * Describes a request to create a mosaic dataset. It sets the spatial reference, band count, pixel
 * type, invalid value and attribute fields in the data source given by dsKey.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("镶嵌数据集创建对象")
@Data
public class MosaicDatasetCreateDTO {
    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    /**
     * The field starts at 0, so if a request leaves it out, it stays 0 rather than null, even
     * though it is documented as required.
     */
    @ApiModelProperty(value = "空间参考srid", required = true)
    private Integer srid = 0;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    @ApiModelProperty("波段数")
    private Integer bandCount;

    /**
     * Holds an integer code. The notes entry names the class that defines the meaning of each
     * code.
     */
    @ApiModelProperty(value = "像素类型", notes = "com.garralin.adf.gis.raster.info.PixelDataType")
    private Integer pixelDataType;

    @ApiModelProperty("无效值")
    private Double invalidValue;

    @ApiModelProperty("模式名称")
    private String schemaName;

    @ApiModelProperty(value = "字段集合", required = true)
    private List<FieldDTO> fields;
}
