/*
 * Lists the tile file formats (ArcGIS discrete or compact, MbTiles and 3dtiles), each with a
 * description and a code from 1 to 3.
 */
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum TileFileSourceFormatEnum implements IEnum {
  ArcGIS("ArcGIS(离散/紧凑)", 1),
  MbTiles("MbTiles", 2),
  Tiles3d("3dtiles", 3);

  private final String description;
  private final int value;

  TileFileSourceFormatEnum(String description, int value){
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
   * Any unmatched code, including 0, resolves to ArcGIS rather than null.
   */
  public static TileFileSourceFormatEnum getByValue(final Integer value){
    return IEnum.getByValue(TileFileSourceFormatEnum.class, value).orElse(ArcGIS);
  }
}
