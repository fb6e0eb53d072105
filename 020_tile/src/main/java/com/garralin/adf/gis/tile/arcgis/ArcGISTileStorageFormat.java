/*
 * Maps the StorageFormat values read from a cache's conf.xml to one of three storage layouts, each
 * holding the matching ArcGISTileMeta constant. Looking up a value that matches no layout falls
 * back to Exploded.
 */
package com.garralin.adf.gis.tile.arcgis;

/**
 * ArcGIS瓦片缓存的存储格式
 */
public enum ArcGISTileStorageFormat {
    /**
     * 松散型：每个瓦片一个文件
     */
    Exploded(ArcGISTileMeta.StorageModeExploded),
    /**
     * 紧凑型
     */
    Compact(ArcGISTileMeta.StorageModeCompact),
    /**
     * 紧凑型V2
     */
    CompactV2(ArcGISTileMeta.StorageModeCompactV2);

    /**
     * conf.xml中StorageFormat的取值
     */
    public final String storageMode;

    ArcGISTileStorageFormat(String storageMode) {
        this.storageMode = storageMode;
    }

    /**
     * 无法识别时按松散型处理
     */
    public static ArcGISTileStorageFormat getByStorageMode(String storageMode) {
        for (ArcGISTileStorageFormat format : values()) {
            if (format.storageMode.equals(storageMode)) {
                return format;
            }
        }
        // A null or unmatched argument ends here. The caller therefore cannot tell an unknown mode
        // from a real exploded one.
        return Exploded;
    }
}
