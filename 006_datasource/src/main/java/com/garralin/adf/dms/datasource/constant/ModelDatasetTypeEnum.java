/*
 * Enumerates the model dataset kinds (generic, oblique, point cloud, white and BIM), each with a
 * description and an integer code from 0 to 4.
 */
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ModelDatasetTypeEnum implements IEnum {
  GenericModelDataset("通用模型数据集", 0),
  ObliqueModelDataset("倾斜模型数据集", 1),
  PointCloudModelDataset("点云模型数据集", 2),
  WhiteModelDataset("白模模型数据集", 3),
  BIMModelDataset("BIM模型数据集", 4);
  private final String description;
  private final int value;

  ModelDatasetTypeEnum(String description, int value) {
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
   * Codes outside 0 to 4 have no constant and resolve to null.
   */
  public static ModelDatasetTypeEnum getByValue(final Integer value) {
    return IEnum.getByValue(ModelDatasetTypeEnum.class, value).orElse(null);
  }
}
