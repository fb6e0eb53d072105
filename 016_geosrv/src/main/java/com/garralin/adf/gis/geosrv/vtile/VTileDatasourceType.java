/*
 * Maps each supported datasource kind to a numeric code and finds a kind again from that code
 * given as text.
 */
package com.garralin.adf.gis.geosrv.vtile;

public enum VTileDatasourceType {
    oracle(1),
    postgresql(2),
    mysql(3),
    mongodb(7),
    filegdb(12),
    shapefile(13),
    kingbase(21),
    highgo(22),
    gaussdb(23);

    public final Integer value;

    VTileDatasourceType(int value) {
        this.value = value;
    }

    // 使用 values 方法完成查找
    public static VTileDatasourceType getByValue(String value) {
        // Compares decimal text, so "7" finds mongodb, while "07", an unknown code or null matches
        // nothing and throws.
        for (VTileDatasourceType type : VTileDatasourceType.values()) {
            if (String.valueOf(type.value).equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("不支持的数据源类型: " + value);
    }
}
