/*
 * Holds one tile level's ID, scale and resolution, and turns a list of levels into a JSON array
 * string and back using fastjson; clone gives a shallow copy.
 */
package com.garralin.adf.gis.tile.meta;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import lombok.SneakyThrows;

import java.util.List;

@Data
public class LODInfo implements Cloneable {

    public static String toJsonString(List<LODInfo> LODInfoList){
        JSONArray levelInfos = new JSONArray();
        for (LODInfo lod : LODInfoList) {
            // The true flag makes fastjson keep insertion order, so each entry is written as
            // LevelID, Scale, Resolution; an empty list gives "[]".
            JSONObject jsonLodInfo = new JSONObject(true);
            jsonLodInfo.put("LevelID", lod.getLevelID());
            jsonLodInfo.put("Scale", lod.getScale());
            jsonLodInfo.put("Resolution", lod.getResolution());
            levelInfos.add(jsonLodInfo);
        }
        return JSONArray.toJSONString(levelInfos);
    }

    public static List<LODInfo> parseJsonString(String LODInfoJsonStr){
        return JSONArray.parseArray(LODInfoJsonStr, LODInfo.class);
    }

    @Override
    @SneakyThrows
    public LODInfo clone() {
        try {
            return (LODInfo) super.clone();
        } catch (java.lang.CloneNotSupportedException e) {
            throw e;
        }
    }

    private Integer levelID;
    private Double scale;
    private Double resolution;
}
