/*
 * Serves administrative-district data as JSON strings: a code tree, a list of levels and
 * per-parent GeoJSON boundaries, all for a district set chosen by getDefaultDistrict from an
 * optional year filter. getXzqhTree and getXzqhLevels build their JSON directly from
 * DistrictService results. getXzqhGeojson looks up a cache of generated file paths and otherwise
 * calls createGeojson. createGeojson writes the features with GDAL/OGR, stores the path in the
 * shared geojsonCache and returns the file's text.
 */
package com.garralin.adf.dms.charts.service.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelDTO;
import com.garralin.adf.dms.datasource.dto.district.DmDistrictDTO;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class XzqhQueryService {

    private static final Logger log = LoggerFactory.getLogger(XzqhQueryService.class);

    @Resource
    private DistrictService districtService;

    /**
     * Maps a cache key ("<districtId>_<parentId>") to the absolute path of a GeoJSON file already
     * written. The shown code only adds entries. A concurrent map lets getXzqhGeojson read it
     * without taking the lock that createGeojson holds. If a cached file has since been removed,
     * reading it throws, and the caller's catch turns that into null.
     */
    private Map<String, String> geojsonCache = new ConcurrentHashMap<>();

    /**
     * 获取行政区划编码树
     *
     * @return 行政区划编码树结构
     */
    public String getXzqhTree(String yearFilter) {
        DmDistrictDTO defaultDistrict = getDefaultDistrict(yearFilter);
        if (defaultDistrict == null) {
            return null;
        }
        // Each returned top-level item becomes one key of the root object, its code, and
        // convertDistrictItem recurses into its children.
        List<DistrictItemDTO> districtItemDTOS = districtService.getDistrictItem(defaultDistrict.getId(), null, null, null, true, null);
        List<DistrictLevelDTO> levelDTOS = districtService.getDistrictLevels(defaultDistrict.getId());
        // Maps level index to level name so each tree node can carry a levelName. A node whose
        // index is not among the levels gets a null levelName.
        Map<Short, String> levelMap = new HashMap<>();
        levelDTOS.forEach(l->{
            String s = levelMap.put(l.getIndex(), l.getName());
        });

        JSONObject rootObject = new JSONObject();
        for (DistrictItemDTO itemDTO : districtItemDTOS) {
            rootObject.put(itemDTO.getCode(), convertDistrictItem(itemDTO, levelMap));
        }

        // MapSortField writes object keys in sorted order, so sibling district codes come out
        // ordered.
        return rootObject.toString(SerializerFeature.MapSortField);
    }

    /**
     * 获取行政区划层级
     *
     * @return 行政区划层级
     */
    public String getXzqhLevels(String yearFilter) {
        DmDistrictDTO defaultDistrict = getDefaultDistrict(yearFilter);
        if (defaultDistrict == null) {
            return null;
        }
        List<DistrictLevelDTO> levelDTOS = districtService.getDistrictLevels(defaultDistrict.getId());
        // One {level, name} object is written per level, in the order DistrictService returns
        // them.
        JSONArray rootArray = new JSONArray();
        for (DistrictLevelDTO itemDTO : levelDTOS) {
            JSONObject levelObject = new JSONObject();
            levelObject.put("level", itemDTO.getIndex());
            levelObject.put("name", itemDTO.getName());
            rootArray.add(levelObject);
        }

        return rootArray.toString(SerializerFeature.MapSortField);
    }

    /**
     * 获取默认行政区划
     *
     * @return 默认行政区划，按年份筛选时返回同名称中最接近的
     */
    public DmDistrictDTO getDefaultDistrict(String yearFilter) {
        // 1.先获取默认的行政区划数据
        List<DmDistrictDTO> list = districtService.list();
        // A missing or empty district list gives null, which every public method here passes
        // straight back to its caller.
        if (list == null || list.size() == 0) {
            return null;
        }
        // The district flagged by getIsDefault is taken; with none flagged, the first listed one
        // is used.
        DmDistrictDTO defaultDistrict = ListUtil.find(list, DmDistrictDTO::getIsDefault);
        if (defaultDistrict == null) {
            defaultDistrict = list.get(0);
        }

        // 2.判断时间是否一致，如果不一致，获取同名称中最接近的
        if (defaultDistrict != null && StringUtil.isNotEmpty(yearFilter)) {
            // 2.1.得到名称相同的数据
            String key = defaultDistrict.getName();
            // Only districts sharing the default's name are candidates for the year match.
            List<DmDistrictDTO> districtList = ListUtil.findAll(list, d -> StringUtil.equals(d.getName(), key));

            // 2.2.按年份排序
            districtList.sort((d2, d1) -> StringUtil.compare(d1.getDataPhase(), d2.getDataPhase()));

            // 2.3.如果yearFilter大于等于该年份，则返回
            DmDistrictDTO latestDistrict = null;
            // Scanning from the greatest, the first dataPhase not above yearFilter is the latest
            // one at or before the filter. For example, with phases 2022, 2020 and 2018 and filter
            // 2021, the scan stops at 2020.
            for (DmDistrictDTO district : districtList) {
                if (StringUtil.compare(yearFilter, district.getDataPhase()) >= 0) {
                    latestDistrict = district;
                    break;
                }
            }
            if (latestDistrict != null) {
                defaultDistrict = latestDistrict;
            } else {
                // When every phase is above the filter (filter 2015 in the example), the last
                // element, the smallest phase, is used instead.
                if (districtList.size() > 0) {
                    // 如果都不满足，则返回最小年份的数据
                    defaultDistrict = districtList.get(districtList.size() - 1);
                }
            }
        }
        return defaultDistrict;
    }

    /**
     * Builds one node with name, centre "cp" [x, y], bounding "box" [xmin, ymin, xmax, ymax],
     * level index and level name. Null children add no "children" key, while an empty list adds an
     * empty object.
     */
    private JSONObject convertDistrictItem(DistrictItemDTO itemDTO, Map<Short, String> levelMap) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", itemDTO.getName());
        JSONArray center = new JSONArray();
        center.add(itemDTO.getCenterX());
        center.add(itemDTO.getCenterY());
        jsonObject.put("cp", center);
        JSONArray box = new JSONArray();
        box.add(itemDTO.getExtent().getXmin());
        box.add(itemDTO.getExtent().getYmin());
        box.add(itemDTO.getExtent().getXmax());
        box.add(itemDTO.getExtent().getYmax());
        jsonObject.put("box", box);
        jsonObject.put("level", itemDTO.getLevelIndex());
        jsonObject.put("levelName", levelMap.get(itemDTO.getLevelIndex()));
        if (itemDTO.getChildren() != null) {
            JSONObject childrenObject = new JSONObject();
            jsonObject.put("children", childrenObject);
            for (DistrictItemDTO subItem : itemDTO.getChildren()) {
                childrenObject.put(subItem.getCode(), convertDistrictItem(subItem, levelMap));
            }
        }
        return jsonObject;
    }

    public String getXzqhGeojson(String yearFilter, String parentCode) {
        try {
            DmDistrictDTO defaultDistrict = getDefaultDistrict(yearFilter);
            if (defaultDistrict == null) {
                return null;
            }
            // The parentCode selects which items are listed; the false flag here differs from the
            // true passed by getXzqhTree.
            List<DistrictItemDTO> districtItemDTOS = districtService.getDistrictItem(defaultDistrict.getId(), null, parentCode, null, false, null);
            if (districtItemDTOS == null || districtItemDTOS.size() == 0) {
                return null;
            }
            // The cache entry and file name use the district id and the first item's parent id, so
            // every item in this list is written and cached under that one key. The top-level
            // items of every district have the parent -1.
            String cacheKey = defaultDistrict.getId() + "_" + districtItemDTOS.get(0).getPid();
            // This check runs outside the lock as a fast path; createGeojson repeats it under the
            // lock so two callers missing together write the file only once.
            if (geojsonCache.containsKey(cacheKey)) {
                return new String(Files.readAllBytes(Paths.get(geojsonCache.get(cacheKey))), StandardCharsets.UTF_8);
            }
            return createGeojson(cacheKey, districtItemDTOS);
        } catch (Exception e) {
            // Any failure, including one from createGeojson that is not caught there, is logged
            // with both inputs and reported as null.
            log.error("读取行政区数据失败：" + yearFilter + "," + parentCode, e);
            return null;
        }
    }

    /**
     * Synchronized so only one file is generated at a time and the map is filled only after a file
     * is complete.
     */
    private synchronized String createGeojson(String cacheKey, List<DistrictItemDTO> districtItemDTOS) throws IOException {
        if (geojsonCache.containsKey(cacheKey)) {
            return new String(Files.readAllBytes(Paths.get(geojsonCache.get(cacheKey))), StandardCharsets.UTF_8);
        }
        File districPath = OutputPathConfig.getOutputPath().resolve("xzqh").toFile();
        if (!districPath.exists()) {
            districPath.mkdirs();
        }
        String fileName = cacheKey + ".geojson";
        String geojsonFile = new File(districPath, fileName).getAbsolutePath();
        File file = new File(geojsonFile);
        // Any earlier file with this name is removed so the new data source starts without it.
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        DataSource oDS = null;
        try {
            // Without GDAL this returns null and nothing is cached, so a later call tries again.
            if (!gdalFunc.isAvailable()){
                return null;
            }
            // 获取GeoJSON驱动
            Driver oDriver = ogr.GetDriverByName("GeoJSON");
            // 创建数据集
            oDS = oDriver.CreateDataSource(geojsonFile, null);
            if (oDS == null) {
                log.error("创建矢量文件【" + geojsonFile + "】失败");
                return null;
            }

            // 创建图层
            Layer oLayer = oDS.CreateLayer(fileName, null, ogr.wkbPolygon, null);
            if (oLayer == null) {
                log.error("图层创建失败");
                return null;
            }

            // 创建字段
            createField(oLayer, "NAME_CHN", ogr.OFTString);
            createField(oLayer, "SOC", ogr.OFTString);
            createField(oLayer, "adcode", ogr.OFTString);
            createField(oLayer, "adcode_county", ogr.OFTString);
            createField(oLayer, "adcode_cit", ogr.OFTString);
            createField(oLayer, "adcode_pro", ogr.OFTString);
            createField(oLayer, "level", ogr.OFTString);
            createField(oLayer, "x", ogr.OFTReal);
            createField(oLayer, "y", ogr.OFTReal);
            // The position in which fields are created fixes their indexes, which the
            // SetFieldDoubleList call below relies on.
            createField(oLayer, "id", ogr.OFTString);
            createField(oLayer, "name", ogr.OFTString);
            createField(oLayer, "cp", ogr.OFTRealList);
            createField(oLayer, "level", ogr.OFTInteger);

            // 写入要素
            FeatureDefn oDefn = oLayer.GetLayerDefn();
            for (DistrictItemDTO itemDTO : districtItemDTOS) {
                IGeometry geometry = districtService.getDistrictItemGeometry(itemDTO.getId());
                if (geometry == null) {
                    log.error(itemDTO.getCode()+"("+itemDTO.getId()+")未读取到范围");
                    continue;
                }
                Feature oFeature = new Feature(oDefn);
                oFeature.SetField("NAME_CHN", itemDTO.getName());
                oFeature.SetField("SOC", "CHN");
                oFeature.SetField("adcode", itemDTO.getCode());
                // These substrings need codes of at least six characters; a shorter code makes
                // substring throw, the catch below logs it and the whole call returns null.
                oFeature.SetField("adcode_county", itemDTO.getCode().substring(0, 6));
                // The city and province codes keep the first four or two characters and pad them
                // to six with zeros, so code 110105 gives 110100 and 110000.
                oFeature.SetField("adcode_cit", StrUtil.fillAfter(itemDTO.getCode().substring(0, 4), '0', 6));
                oFeature.SetField("adcode_pro", StrUtil.fillAfter(itemDTO.getCode().substring(0, 2), '0', 6));
                oFeature.SetField("level", getCodeLevel(itemDTO.getCode()));
                oFeature.SetField("x", itemDTO.getCenterX().doubleValue());
                oFeature.SetField("y", itemDTO.getCenterY().doubleValue());
                oFeature.SetField("id", itemDTO.getCode());
                oFeature.SetField("name", itemDTO.getName());
                // Index 11 is the twelfth field created above, "cp", which holds the centre as a
                // list of two reals.
                oFeature.SetFieldDoubleList(11, new double[]{itemDTO.getCenterX(), itemDTO.getCenterY()});
                oFeature.SetField("level", itemDTO.getLevelIndex().shortValue());

                Geometry geom = (Geometry)geometry.getObject();
                //过程处理
                //使用Simplify方法，依据按级别确定的公差容限对输入的几何对象进行简化
                String level = getCodeLevel(itemDTO.getCode());
                double tolerance = 0.000001;
                if("country".equals(level)){
                    tolerance = 0.01;
                }else if("province".equals(level)){
                    tolerance = 0.005;
                }else if("city".equals(level)){
                    tolerance = 0.001;
                }else if("county".equals(level)){
                    tolerance = 0.0005;
                }else if("town".equals(level)){
                    tolerance = 0.0001;
                }else if("village".equals(level)){
                    tolerance = 0.00005;
                }
                geom = geom.Simplify(tolerance);

                oFeature.SetGeometry(geom);
                oLayer.CreateFeature(oFeature);
            }

            // 关闭图层
            oLayer.delete();
            // The GeoJSON driver completes the file only when its data source is closed, so it is
            // closed before the file is read.
            oDS.delete();
            // Clearing the reference stops the finally block from closing the data source a second
            // time.
            oDS = null;

            // The path is cached only after the file is closed and complete.
            geojsonCache.put(cacheKey, geojsonFile);
            return new String(Files.readAllBytes(Paths.get(geojsonCache.get(cacheKey))), StandardCharsets.UTF_8);
        } catch (Exception e){
            log.error(fileName+"写入失败", e);
            return null;
        } finally {
            // 关闭数据集
            if (oDS != null) {
                // Closes the data source on every early return or exception that happens after it
                // was opened.
                oDS.delete();
            }
        }
    }

    private void createField(Layer oLayer, String name, int type) {
        FieldDefn oField = new FieldDefn();
        oField.SetName(name);
        oField.SetType(type);
        oLayer.CreateField(oField, 1);
    }

    /**
     * Classifies a code by its length and trailing zeros: 000000 is country, 110000 province,
     * 110100 city, 110101 county, seven to nine characters town, ten to twelve village. Blank
     * input gives "" and anything longer than twelve gives null.
     */
    private String getCodeLevel(String code) {
        if (StringUtil.isEmptyOrWhiteSpace(code)) {
            return "";
        }
        String level = null;
        if (code.length() <= 6) {
            if (code.endsWith("000000")) {
                level = "country";
            } else if (code.endsWith("0000")) {
                level = "province";
            } else if (code.endsWith("00")) {
                level = "city";
            } else if (code.startsWith("11") || code.startsWith("12") || code.startsWith("50") || code.startsWith("81") || code.startsWith("82")) {
                // 11:北京市、12:天津市、50:重庆市、81:香港、82:澳门
                level = "county";
            } else {
                // Every code of up to six characters that does not end in 00 is a county, whether
                // or not it starts with one of the listed prefixes.
                level = "county";
            }
        } else if (code.length() <= 9) {
            level = "town";
        } else if (code.length() <= 12) {
            level = "village";
        }
        return level;
    }
}
