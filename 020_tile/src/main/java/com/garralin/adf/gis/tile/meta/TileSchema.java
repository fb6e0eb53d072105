/*
 * Describes a tile pyramid: spatial reference, origin, tile pixel size, Y-axis direction, dpi and
 * one LODInfo per zoom level. Four preset layouts are built once in the static initializer, each
 * with its own list of levels whose resolution and scale halve at every step from a fixed base.
 * The presets are shared static final objects that still have Lombok setters, so a change made
 * through a setter reaches every user of the constant. clone() gives an independent copy.
 */
package com.garralin.adf.gis.tile.meta;

import lombok.Data;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName TileSchema
 * @Description 瓦片结构描述对象
 **/
@Data
public class TileSchema implements Cloneable {
    /**
     * 空间参考
     */
    private SpatialReference spatialReference;
    /**
     * 原点X
     */
    private Double originX;
    /**
     * 原点Y
     */
    private Double originY;
    /**
     * 瓦片宽
     */
    private Integer width;
    /**
     * 瓦片高
     */
    private Integer height;
    /**
     * Y轴方向
     */
    private YAxis yaxis = YAxis.OSM;
    /**
     * 分辨率/屏幕dpi
     */
    private Integer dpi = 96;
    /**
     * 各层分层描述
     */
    private List<LODInfo> lodInfos;

    @SneakyThrows
    @Override
    public TileSchema clone() {
        try {
            // super.clone() is shallow; the Double, Integer and enum fields can be shared, but the
            // list and spatial reference would still be the original's objects, so both are
            // replaced below.
            TileSchema result = (TileSchema) super.clone();
            // 深度复制列表属性
            if (lodInfos != null) {
                // A new list of cloned entries keeps edits to the copy's levels away from the
                // original; a null list stays null.
                result.lodInfos = new ArrayList<>();
                for(LODInfo info : lodInfos){
                    result.lodInfos.add(info.clone());
                }
            }

            if (spatialReference != null) {
                result.spatialReference = spatialReference.clone();
            }

            return result;
        } catch (CloneNotSupportedException e) {
            throw e;
        }
    }


    /**
     * 天地图
     */
    public static final TileSchema Tianditu;
    /**
     * 标准WebMercator
     */
    public static final TileSchema WebMercator;
    /**
     * ArcGIS
     */
    public static final TileSchema ArcGIS;
    /**
     * 地形V20
     */
    public static final TileSchema TerrainV20;


    static {
        // 天地图切片规范
        double resolution = 0.703125;
        double scaleDenominator = 2.9582935545E08;
        List<LODInfo> lodInfos = new ArrayList<>();
        // Tianditu: 23 levels numbered 1 to 23, level k having resolution 0.703125 / 2^(k-1), e.g.
        // level 3 gets 0.17578125; scale halves the same way.
        for (int i = 0; i < 23; i++) {
            LODInfo lodInfo = new LODInfo();
            lodInfo.setLevelID(i + 1);
            lodInfo.setResolution(resolution / Math.pow(2, i));
            lodInfo.setScale((scaleDenominator / Math.pow(2, i)));
            lodInfos.add(lodInfo);
        }
        Tianditu = new TileSchema();
        Tianditu.spatialReference = SpatialReference.CGCS2000;
        Tianditu.dpi = 96;
        Tianditu.originX = -180d;
        Tianditu.originY = 90d;
        Tianditu.width = 256;
        Tianditu.height = 256;
        Tianditu.yaxis = YAxis.OSM;
        Tianditu.lodInfos = lodInfos;

        resolution = 0.7031250000000002;
        scaleDenominator = 2.9549759305875003E08;
        // A fresh list is required; reusing the previous one would append these levels to
        // Tianditu's. Levels here start at 0, so level 0 carries the undivided base.
        lodInfos = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
            LODInfo info = new LODInfo();
            info.setLevelID(i);
            info.setResolution(resolution / Math.pow(2, i));
            info.setScale((scaleDenominator / Math.pow(2, i)));
            lodInfos.add(info);
        }
        ArcGIS = new TileSchema();
        ArcGIS.spatialReference = SpatialReference.WGS84;
        ArcGIS.dpi = 96;
        ArcGIS.originX = -180d;
        ArcGIS.originY = 90d;
        ArcGIS.width = 256;
        ArcGIS.height = 256;
        ArcGIS.yaxis = YAxis.OSM;
        ArcGIS.lodInfos = lodInfos;

        // web墨卡托切片规范
        resolution = 156543.032;
        scaleDenominator = 5.916587109091299E08;
        lodInfos = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
            LODInfo info = new LODInfo();
            info.setLevelID(i);
            info.setResolution(resolution / Math.pow(2, i));
            info.setScale((scaleDenominator / Math.pow(2, i)));
            lodInfos.add(info);
        }
        WebMercator = new TileSchema();
        WebMercator.spatialReference = SpatialReference.WGS84WebMercator;
        WebMercator.dpi = 96;
        // Uses the level-0 resolution still held in resolution, so it must run before the
        // reassignment below: -156543.032 / 2 * 256 = -20037508.096, with originY the positive
        // value.
        WebMercator.originX = -resolution / 2 * 256d;
        WebMercator.originY = resolution / 2 * 256d;
        WebMercator.width = 256;
        WebMercator.height = 256;
        WebMercator.yaxis = YAxis.OSM;
        WebMercator.lodInfos = lodInfos;

        resolution = 5.45454545454545;
        scaleDenominator = 2.9549759305875003E08;
        lodInfos = new ArrayList<>();
        // 22 levels numbered 1 to 22 on 33 by 33 tiles.
        for (int i = 0; i < 22; i++) {
            LODInfo lodInfo = new LODInfo();
            lodInfo.setLevelID(i + 1);
            lodInfo.setResolution(resolution / Math.pow(2, i));
            lodInfo.setScale((scaleDenominator / Math.pow(2, i)));
            lodInfos.add(lodInfo);
        }
        TerrainV20 = new TileSchema();
        TerrainV20.spatialReference = SpatialReference.CGCS2000;
        TerrainV20.dpi = 96;
        TerrainV20.originX = -180d;
        TerrainV20.originY = 90d;
        TerrainV20.width = 33;
        TerrainV20.height = 33;
        TerrainV20.yaxis = YAxis.OSM;
        TerrainV20.lodInfos = lodInfos;
    }
}
