/*
 * Defines the string keys that tag where a data source comes from: the system default, an external
 * service, a third-party tile file or a local file.
 */
package com.garralin.adf.dms.datasource.constant;

public class DataSourceConstants {
  /**
   * 数据源-系统默认
   */
  public final static String  DATASOURCE_SYSTEM          = "key";
  /**
   * 数据源-外部服务
   */
  public final static String DATASOURCE_EXTERNAL_SERVER  =   "service";
  /**
   * 数据源-第三方瓦片文件
   */
  public final static String DATASOURCE_TILE_FILE  =   "tile";
  /**
   * 数据源-本地文件
   */
  public final static String DATASOURCE_FILE_LOCAL = "file";

}
