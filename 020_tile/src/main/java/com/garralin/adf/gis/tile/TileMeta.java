/*
 * Holds the descriptive metadata of a tile set: its names, tile type and schema, extent, data
 * format, level range and list, tag, version and update time. Lombok's @Data generates the
 * accessors. clone and copyFrom both give the copy its own levels list and its own tileSchema
 * clone. All other fields are shared references, including the updateTime Date.
 */
package com.garralin.adf.gis.tile;

import com.garralin.adf.gis.tile.meta.TileSchema;
import lombok.Data;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Data
public class TileMeta implements Cloneable{
    // 瓦片集名称
    protected String name;

    // 瓦片集别名
    protected String aliasName;

    // 类别
    protected TileType tileType = TileType.RasterTile;

    // 模式
    protected TileSchema tileSchema;

    // 范围 xmin
    protected Double xmin;

    // 范围 xmax
    protected Double xmax;

    // 范围 ymin
    protected Double ymin;

    // 范围 ymax
    protected Double ymax;

    // 数据格式
    protected String dataFormat;

    // 起始层级
    protected Integer startLevel;

    // 终止层级
    protected Integer endLevel;

    // 层级数组
    protected List<Integer> levels;

    // 瓦片集标记
    protected String tag;

    protected String version;

    protected Date updateTime;

    @Override
    @SneakyThrows
    public TileMeta clone() {
        // super.clone copies every field shallowly. @SneakyThrows lets CloneNotSupportedException
        // pass undeclared, and Cloneable is implemented.
        TileMeta clone =  (TileMeta)super.clone();
        if (this.tileSchema != null) {
            clone.tileSchema = tileSchema.clone();
        }
        if(this.levels != null)
        {
            clone.levels = new ArrayList<>(this.levels);
        }
        return clone;
    }

    /**
     * A null meta throws NullPointerException. When meta has null levels or a null tileSchema,
     * this object keeps its previous values for them rather than clearing them.
     */
    public void copyFrom(TileMeta meta)
    {
        this.name = meta.name;
        this.aliasName = meta.aliasName;
        this.dataFormat = meta.dataFormat;
        this.tileType = meta.tileType;
        this.xmin = meta.xmin;
        this.ymin = meta.ymin;
        this.xmax = meta.xmax;
        this.ymax = meta.ymax;
        this.startLevel = meta.startLevel;
        this.endLevel = meta.endLevel;
        if (meta.levels != null) {
            // A fresh list, so later changes to either object's levels do not affect the other.
            this.levels = new ArrayList<>(meta.getLevels());
        }
        if (meta.getTileSchema() != null) {
            this.tileSchema = meta.getTileSchema().clone();
        }
        this.tag = meta.tag;
        this.version = meta.version;
        this.updateTime = meta.updateTime;
    }
}
