/*
 * Enumerates the kinds of data store, each with a display description and an integer code that is
 * resolved through the IEnum helper.
 */
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum DataStoreTypeEnum implements IEnum {
  GeoDatabase("空间数据库", 0),
  NoSQLDatabase("NoSQL数据库", 1),
  FileStorageSystem("文件存储", 2),
  ServiceServer("空间服务引擎", 3),
  DatumDatabase("文件资料数据库 ", 4),
  GraphDatabase("图数据库", 6),
  AtlasDataSource("atlas大数据资源池", 7),
  ModelDatabase("模型数据库", 8),
  TileFileSource("瓦片文件数据源", 9);

  private final String description;
  private final int value;

  DataStoreTypeEnum(String description, int value) {
    this.description = description;
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public String getDesc() {
    return this.description;
  }

  /**
   * Any code with no matching constant, 5 for example, resolves to GeoDatabase rather than null.
   */
  public static DataStoreTypeEnum getByValue(final Integer value) {
    return IEnum.getByValue(DataStoreTypeEnum.class, value).orElse(GeoDatabase);
  }
}
