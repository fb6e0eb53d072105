/*
 * Maps export vector formats to sparse integer codes for the export DTOs' Integer format fields;
 * GeoPackage has ordinal 1 but code 2, so lookups must use the code.
 */
package com.garralin.adf.dms.datasource.dto.output;

import com.garralin.adf.gis.basic.IEnum;

public enum OutputVectorFormatEnum implements IEnum {
    Unknown(0),
    GeoPackage(2),
    FileGDB(3),
    MDB(4),
    Shapefile(5),
    GeoJSON(10),
    GML(11),
    KML(12),
    Excel(42),
    Csv(44),
    Dbf(45);

    private int value;

    OutputVectorFormatEnum(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * An unmatched code yields Unknown rather than an empty result.
     */
    public static OutputVectorFormatEnum getByValue(Integer value) {
        return IEnum.getByValue(OutputVectorFormatEnum.class, value).orElse(OutputVectorFormatEnum.Unknown);
    }
}
