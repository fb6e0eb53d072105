/*
 * Dictionary value as a tree node. It inherits every DmDictValue field and adds children, so
 * nested values come back as one tree.
 */
package com.garralin.adf.dms.config.dto.dict;

import com.garralin.adf.dms.config.entity.DmDictValue;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 字典值树节点
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DmDictValueDTO extends DmDictValue {

    @ApiModelProperty(value = "子节点")
    private List<DmDictValueDTO> children;
}
