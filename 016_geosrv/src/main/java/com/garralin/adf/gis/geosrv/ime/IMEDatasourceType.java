/*
 * Maps each supported data source kind to the numeric code the server uses, and resolves a
 * constant from that code given as text; a string matching no code raises
 * IllegalArgumentException.
 */
package com.garralin.adf.gis.geosrv.ime;

/**
 * IME数据源类型
 *
 */
public enum IMEDatasourceType {
    oracle(1),
    postgresql(2),
    mysql(3),
    gbTiles(4),
    arcgisTiles(5),
    mbTiles(6),
    mongodb(7),
    TDT2Tiles(8),
    kingbase(21),
    dameng(22),
    highgo(26),
    gaussdb(27),
    file3dtiles(34);

    public final Integer value;

    IMEDatasourceType(final int value) {
        this.value = value;
    }

    public static IMEDatasourceType getByValue(final String value) {
        for (IMEDatasourceType dbType : IMEDatasourceType.values()) {
            if (String.valueOf(dbType.value).equals(value)) {
                return dbType;
            }
        }
        throw new IllegalArgumentException("不支持的数据源类型: " + value);
    }


}
