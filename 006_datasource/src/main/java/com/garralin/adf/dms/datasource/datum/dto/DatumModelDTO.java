package com.garralin.adf.dms.datasource.datum.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

/**
 * @Description: 资料模型
 */
@ApiModel("资料模型")
@Data
public class DatumModelDTO {
}
