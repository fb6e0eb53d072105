/*
 * Holds the minimum, maximum, mean and standard deviation of raster values, and overrides toString
 * to print all four as key:value pairs.
 */
package com.garralin.adf.gis.raster.info;

import lombok.Data;

@Data
public class RasterStatisticInfo {
    private double minValue;
    private double maxValue;
    private double meanValue;
    private double stdValue;

    @Override
    public String toString(){
        return String.format("minValue:%s,maxValue:%s,meanValue:%s,stdValue:%s",minValue,maxValue,meanValue,stdValue);
    }
}
