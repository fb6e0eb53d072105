/*
 * Lombok data holder for a pixel width and height, kept as public int fields.
 */
package com.garralin.adf.gis.raster.info;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 栅格（金字塔）的像素宽高
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Size {
    public int width;
    public int height;
}
