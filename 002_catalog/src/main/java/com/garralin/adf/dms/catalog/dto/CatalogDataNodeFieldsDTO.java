/*
 * Describes one field of a catalog data node as a Lombok @Data bean with Swagger annotations. It
 * covers name, alias, order, type code, visibility, a name-field flag and a dictionary key.
 */
package com.garralin.adf.dms.catalog.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class CatalogDataNodeFieldsDTO {

    @ApiModelProperty(value = "字段名")
    private String name;

    @ApiModelProperty(value = "字段别名")
    private String aliasName;

    /**
     * Position of the field among the node's fields.
     */
    @ApiModelProperty(value = "字段顺序")
    private Integer order;

    /**
     * Integer code of com.garralin.adf.gis.geodb.field.FieldType.
     */
    @ApiModelProperty(value = "字段类型", notes = "com.garralin.adf.gis.geodb.field.FieldType")
    private Integer fieldType;

    @ApiModelProperty(value = "是否显示")
    private Boolean display;

    /**
     * Starts as false, so a freshly built object marks the field as a non-name field until set
     * otherwise.
     */
    @ApiModelProperty(value = "是否数据名称字段")
    private Boolean dataName = false;

    /**
     * Optional key of the dictionary that the field's values refer to.
     */
    @ApiModelProperty(value = "字典标识")
    private String dictionaryKey;
}
