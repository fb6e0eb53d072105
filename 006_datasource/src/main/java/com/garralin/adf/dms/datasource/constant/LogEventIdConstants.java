/*
 * Assigns integer IDs to logged operations, grouped in tens by data store family. The database or
 * source takes the round number and its datasets or services take the next one, e.g. 110 for file
 * databases and 111 for their datasets.
 */
package com.garralin.adf.dms.datasource.constant;

public class LogEventIdConstants {

  /**
   * 空间数据库 操作
   */
  public final static int Event_GeoDatabase = 100;

  /**
   * 空间数据集 操作
   */
  public final static int Event_GeoDataset = 101;


  /**
   * 文件资料数据库
   */
  public final static int Event_DatumDatabase = 110;

  /**
   * 文件资料数据集
   */
  public final static int Event_DatumDataset = 111;

  /**
   * 瓦片数据库 操作
   */
  public final static int Event_TileDatabase = 120;

  /**
   * 瓦片数据集 操作
   */
  public final static int Event_TileDataset = 121;

  /**
   * 图模型数据库操作
   */
  public final static int Event_GraphDatabase = 130;

  /**
   * 空间服务引擎操作
   */
  public final static int Event_Server = 140;

  /**
   * 空间数据服务操作
   */
  public final static int Event_Service = 141;

  /**
   * 文件存储 操作
   */
  public final static int Event_FileStorage = 150;

  /**
   * atlas大数据数据源
   */
  public final static int Event_AtlasDataSource = 160;

  /**
   * atlas大数据数据集
   */
  public final static int Event_AtlasDataset = 161;

  /**
   * 模型数据库
   */
  public final static int Event_ModelDataSource = 170;

  /**
   * 模型数据集
   */
  public final static int Event_ModelDataset = 171;

}
