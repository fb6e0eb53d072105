package com.garralin.adf.dms.config.dto.baselayermap;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 底图方案中的服务，与底图配置的服务同属性
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BaseMapServiceDTO extends com.garralin.adf.dms.config.dto.basemap.BaseMapServiceDTO {
}
