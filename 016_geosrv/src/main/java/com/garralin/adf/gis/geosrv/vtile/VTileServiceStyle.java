/*
 * Builds the default rendering style JSON for a single data service and also describes a saved
 * style record through its Lombok fields. getRenderStyle assembles a background, an empty
 * GlobalStyle, a one-layer array and a styles object. getStyles picks a color per geometry type,
 * and getUnitStyles wraps the matching symbol array from the point, line or polygon builder. Most
 * objects are created as ordered, so keys serialize in insertion order.
 */
package com.garralin.adf.gis.geosrv.vtile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;

@Data
public class VTileServiceStyle {

    /** id */
    private String id;

    /** 风格id */
    private String styleId;

    /** 风格名称 */
    private String name;

    /** 绑定服务名称 */
    private String belongService;

    /**
     * Geometry type strings expected by getStyles and getUnitStyles.
     */
    public static final String POINT = "point-mark";
    public static final String POLYGON = "polygon";
    public static final String LINE = "line";

    public static JSONObject getRenderStyle(String dataServiceName, String type) {
        // The true flag keeps insertion order, so keys come out as background, GlobalStyle,
        // layers, styles.
        JSONObject styleJson = new JSONObject(true);

        JSONObject background = getBackground();
        styleJson.put("background", background);

        JSONObject globalStyle = new JSONObject();
        styleJson.put("GlobalStyle", globalStyle);

        JSONArray layers = getLayers(dataServiceName, type);
        styleJson.put("layers", layers);

        JSONObject styles = getStyles(dataServiceName, type);
        styleJson.put("styles", styles);

        return styleJson;
    }

    public static JSONObject getBackground() {
        JSONObject background = new JSONObject(true);
        background.put("backgroundColor", "");
        background.put("watermark", "");
        background.put("fillOpacity", 100);
        background.put("waterMarkOpacity", 100);
        background.put("rule", "across");
        return background;
    }

    /**
     * Returns one visible leaf layer whose id, name and data all equal the service name; the style
     * entry points back to it through its layer field.
     */
    public static JSONArray getLayers(String dataServiceName, String type) {
        JSONArray layers = new JSONArray();
        JSONObject layer = new JSONObject(true);
        layer.put("filter", "");
        layer.put("avoidWeight", 0);
        layer.put("data", dataServiceName);
        layer.put("isVisible", true);
        layer.put("query", "");
        layer.put("name", dataServiceName);
        layer.put("avoid", "");
        layer.put("id", dataServiceName);
        layer.put("isleaf", true);
        layer.put("type", type);
        layer.put("status", 0);
        layers.add(layer);
        return layers;
    }

    public static JSONObject getStyles(String dataServiceName, String type) {
        JSONObject styles = new JSONObject(true);
        JSONArray styleArray = new JSONArray();
        JSONObject style = new JSONObject();
        // A null type throws NullPointerException at this switch; an unknown type leaves an empty
        // object, which is still added under 1-30.
        switch (type) {
            case POINT:
                style = getUnitStyles(dataServiceName, type, dataServiceName, "", "", "#e60606", false);
                break;
            case POLYGON:
                // Only polygons ask for a stroke, and only the polygon builder reads the flag.
                style = getUnitStyles(dataServiceName, type, dataServiceName, "", "", "#f5dcbb", true);
                break;
            case LINE:
                style = getUnitStyles(dataServiceName, type, dataServiceName, "", "", "#ef261f", false);
                break;
            default:
                break;
        }
        styleArray.add(style);
        // The key matches the parentId and id prefix set in getUnitStyles, tying the style to this
        // group.
        styles.put("1-30", styleArray);

        return styles;
    }

    public static JSONObject getUnitStyles(String dataServiceName, String type, String name, String query, String filter, String color, boolean stroke) {
        JSONObject styleObj = new JSONObject(true);

        styleObj.put("data", dataServiceName);
        styleObj.put("query", query);
        styleObj.put("type", "style");
        styleObj.put("layer", dataServiceName);
        styleObj.put("parentId", "1-30");
        styleObj.put("filter", filter);
        styleObj.put("expanded", true);
        styleObj.put("children", new JSONArray());
        styleObj.put("isVisible", true);
        styleObj.put("iconType", type);
        styleObj.put("name", name);

        // Unlike getStyles, an unknown type throws here; polygon and line entries gain avoid and
        // styleError keys, point entries get neither.
        switch (type) {
            case POINT:
                JSONArray pointStyle = getPointStyle(color);
                styleObj.put("style", pointStyle);
                break;
            case POLYGON:
                JSONArray polygonStyle = getPolygonStyle(color, stroke);
                styleObj.put("style", polygonStyle);
                JSONObject avoid = new JSONObject(true);
                styleObj.put("avoid", avoid);
                styleObj.put("styleError", false);
                break;
            case LINE:
                JSONArray lineStyle = getLineStyle(color);
                styleObj.put("style", lineStyle);
                JSONObject avoidObj = new JSONObject(true);
                avoidObj.put("avoidWeight", 0);
                avoidObj.put("avoidField", "");
                styleObj.put("avoid", avoidObj);
                styleObj.put("styleError", false);
                break;
            default:
                throw new RuntimeException("无该类型样式");
        }

        // Built from the name, so service roads gives id 1-30_roads, unique only while names
        // differ.
        styleObj.put("id", String.format("1-30_%s", name));
        styleObj.put("isleaf", true);
        styleObj.put("status", 0);

        return styleObj;
    }

    /**
     * Draws each point as a circle of radius 2.5 filled with the given color, outlined in #cccccc,
     * both at opacity 1.
     */
    public static JSONArray getPointStyle(String color) {
        JSONArray style = new JSONArray();
        JSONObject unit = new JSONObject(true);
        unit.put("imageWidth", 0);
        unit.put("circleWidth", 0);
        unit.put("texture", "");
        unit.put("labelType", "散点图");
        unit.put("circleR", 2.5);
        unit.put("fillAlpha", 1);
        unit.put("type", "scatter");
        unit.put("imageHeight", 0);
        unit.put("defaultRadius", 25);
        unit.put("fillColor", color);
        unit.put("fillType", "circle");
        unit.put("strokeAlpha", 1);
        unit.put("strokeColor", "#cccccc");
        style.add(unit);
        return style;
    }

    /**
     * Produces a solid stroke of width 1 in the given color with butt caps and miter joins.
     */
    public static JSONArray getLineStyle(String color) {
        //线
        JSONArray style = new JSONArray();
        //unit
        JSONObject unit = new JSONObject(true);
        unit.put("strokeWidth", 1);
        unit.put("lineCap", "butt");
        unit.put("lineJoin", "miter");
        unit.put("sparsity", 1);
        unit.put("strokeColor", color);
        unit.put("dash", "");
        unit.put("stroke", true);
        unit.put("strokeOpacity", 1);
        style.add(unit);
        return style;
    }

    /**
     * The fill is half transparent at 0.5, while the outline, drawn only when stroke is true,
     * always uses #ef261f whatever fillColor is.
     */
    public static JSONArray getPolygonStyle(String fillColor, boolean stroke) {
        //面
        JSONArray style = new JSONArray();
        JSONObject unit = new JSONObject(true);
        unit.put("strokeWidth", 1);
        unit.put("xspace", 0);
        unit.put("fillOpacity", 0.5D);
        unit.put("cross", false);
        unit.put("sparsity", 1);
        unit.put("fill", true);
        unit.put("stroke", stroke);
        unit.put("yspace", 0);
        unit.put("fillColor", fillColor);
        unit.put("shadowHight", 0);
        unit.put("textureratio", 1);
        unit.put("textureOpacity", 1);
        unit.put("strokeColor", "#ef261f");
        unit.put("dash", "");
        unit.put("shadowColor", "");
        unit.put("strokeOpacity", 1);
        style.add(unit);
        return style;
    }

}
