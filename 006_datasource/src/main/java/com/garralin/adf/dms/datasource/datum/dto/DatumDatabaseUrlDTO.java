/*
 * Names a file database's parts by key only: one storage database key and a list of storage-node
 * keys.
 */
package com.garralin.adf.dms.datasource.datum.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class DatumDatabaseUrlDTO {
  @ApiModelProperty("存储数据库key")
  private String geoDatabaseKey;
  @ApiModelProperty("存储节点key数组")
  private List<String> fileStorageKeys;
}
