/*
 * Names the formats a published map service can use, each with a description and an integer code,
 * and resolves codes back to constants.
 */
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ServiceFormatEnum implements IEnum {
    /**
     * 地图切图服务
     */
    WMTS("wmts",0),
    MapServer("MapServer",1),
    XYZ("XYZ",2),
    Model3DTile("3dtiles",3),
    GLB("glb地质体服务",4),
    S3M("s3m三维场景服务",5),
    S3MData("s3m三维数据服务",6),
    Baidu("百度地图服务",7),
    TMS("TMS瓦片服务",8),
    I3S("I3S瓦片服务",9);

    private final int value;
    private final String description;
    ServiceFormatEnum(String description, int value){
        this.description = description;
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public String getDesc(){
        return description;
    }

    public static ServiceFormatEnum getByValue(Integer value){
        // An unmatched code resolves to WMTS, the same result as code 0, so an unknown format
        // cannot be told apart from WMTS here.
        return IEnum.getByValue(ServiceFormatEnum.class, value).orElse(WMTS);
    }
}
