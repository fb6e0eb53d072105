/*
 * Holds ArcGIS cache settings on top of the shared tile metadata, with defaults of compression
 * quality 0, antialiasing on, exploded storage, packet size 128 and a "LeftTop" origin. copyFrom
 * first copies the base fields. Only when the source is also an ArcGISTileMeta does it then take
 * that source's ArcGIS fields and reduce its data format to one of WEBP, PNG, JPG or MIXED.
 */
package com.garralin.adf.gis.tile.arcgis;

import com.garralin.adf.gis.tile.TileMeta;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * arcgis瓦片元数据
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ArcGISTileMeta extends TileMeta {

    public static final String StorageModeExploded = "esriMapCacheStorageModeExploded";
    public static final String StorageModeCompact = "esriMapCacheStorageModeCompact";
    public static final String StorageModeCompactV2 = "esriMapCacheStorageModeCompactV2";

    /**
     * 压缩质量
     */
    private Integer compressionQuality = 0;
    /**
     * 抗锯齿
     */
    private Boolean antialiasing = true;

    private ArcGISTileStorageFormat storageFormat = ArcGISTileStorageFormat.Exploded;
    /**
     * 压缩瓦片包大小
     */
    private Integer packetSize = 128;
    /**
     * 原点位置
     */
    private String tileOriginPosition = "LeftTop";

    @Override
    public void copyFrom(TileMeta meta){
        // Base fields are copied first so the ArcGIS branch below can overwrite dataFormat with
        // its normalized value.
        super.copyFrom(meta);

        if(meta instanceof ArcGISTileMeta){
            ArcGISTileMeta arcGISMeta = (ArcGISTileMeta) meta;

            this.compressionQuality = arcGISMeta.compressionQuality;
            this.antialiasing = arcGISMeta.antialiasing;
            this.storageFormat = arcGISMeta.storageFormat;
            this.packetSize = arcGISMeta.packetSize;
            this.tileOriginPosition = arcGISMeta.tileOriginPosition;


            // WEBP, JPG and JPEG match in any case, but the PNG test is a case-sensitive
            // substring. So "PNG32" becomes PNG, while "png" falls through to MIXED, as does any
            // unrecognized format.
            if("WEBP".equalsIgnoreCase(meta.getDataFormat())){
                this.dataFormat = "WEBP";
            }
            else if(meta.getDataFormat().contains("PNG")){
                this.dataFormat = "PNG";
            }
            else if("JPG".equalsIgnoreCase(meta.getDataFormat())
                    || "JPEG".equalsIgnoreCase(meta.getDataFormat())){
                this.dataFormat = "JPG";
            }
            else{
                this.dataFormat = "MIXED";
            }

        }
    }
}
