/*
 * Empty data transfer type, documented as a Swagger API model.
 */
package com.garralin.adf.dms.datasource.datum.dto.create;

import io.swagger.annotations.ApiModel;
import lombok.Data;

/**
 * With no fields, Lombok adds only equals, hashCode and toString.
 */
@Data
@ApiModel("编辑文件数据包")
public class FileDataEditDTO {
}
