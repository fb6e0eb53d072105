/*
 * Enumerates the file dataset kinds (plain, vector spatial and mosaic spatial), each with a
 * description and an integer code from 0 to 2.
 */
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum DatumDatasetTypeEnum implements IEnum  {
  DatumDataset("文件数据集", 0),
  GeoDatumDataset("矢量空间型文件数据集", 1),
  GeoMosaicDatumDataset("镶嵌数据集空间型文件数据集", 2);
  private final String description;
  private final int value;

  DatumDatasetTypeEnum(String description, int value) {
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
   * Unlike DataStoreTypeEnum, a code with no match, such as 3, yields null here, so callers must
   * check the result.
   */
  public static DatumDatasetTypeEnum getByValue(final Integer value) {
    return IEnum.getByValue(DatumDatasetTypeEnum.class, value).orElse(null);
  }
}
