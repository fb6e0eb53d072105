/*
 * Prunes a 3D Tiles tileset JSON to the tiles whose bounds meet a filter extent or geometry, and
 * builds TilesetObject nodes for the tiles it keeps. filterTileset handles the root and
 * parseChildren recurses. Each tile's volume is parsed with its parent's transform, turned into a
 * degree extent and tested. A tile that fails is dropped along with its subtree. Rejected children
 * are also removed from the given JSON in place.
 */
package com.garralin.adf.gis.tile.model3d.parse;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.dataset.MatrixUtils;
import com.garralin.adf.gis.tile.meta.MapExtent;

import java.util.ArrayList;
import java.util.List;

public class TilesetJsonUtil {
    /**
     * Returns null when there is no root or when the root misses the filter. A given parent lets
     * the root inherit that parent's box transform. A sphere root makes getTile3dBound throw.
     */
    public static TilesetObject filterTileset(JSONObject tilesetJson,
                                              TilesetObject parentTileset,
                                              MapExtent filterExtent,
                                              IGeometry filterGeometry){
        JSONObject rootObj = tilesetJson.getJSONObject("root");
        if(rootObj == null)
            return null;
        Tiles3dBoundingVolume boundingVolume = parseBoundingVolume(rootObj,
                parentTileset == null?null:parentTileset.getBoundingVolume());
        MapExtent extent = getTile3dBound(boundingVolume);
        if(!isIntersecting(extent,filterExtent,filterGeometry))
            return null;
        TilesetObject rootTileset = new TilesetObject();
        rootTileset.setBoundingVolume(boundingVolume);
        JSONObject contentObj = rootObj.getJSONObject("content");
        if(contentObj!=null){
            rootTileset.setContentUri(contentObj.getString("uri"));
        }
        // The list is flat and holds every kept descendant, each one directly after its parent. It
        // is null when the root has no kept children.
        List<TilesetObject> children = parseChildren(rootObj,rootTileset,filterExtent,filterGeometry);
        rootTileset.setChildren(children);
        return rootTileset;
    }

    private static List<TilesetObject> parseChildren(JSONObject rootObj,
                                                     TilesetObject parentTileset,
                                                     MapExtent filterExtent,
                                                     IGeometry filterGeometry) {
        JSONArray array = rootObj.getJSONArray("children");
        if(array != null && array.size()>0) {
            List<TilesetObject> children = new ArrayList<>();
            for(int i=0;i<array.size();i++) {
                JSONObject json = array.getJSONObject(i);
                Tiles3dBoundingVolume boundingVolume = parseBoundingVolume(json, parentTileset.getBoundingVolume());
                MapExtent extent = getTile3dBound(boundingVolume);
                if(!isIntersecting(extent,filterExtent,filterGeometry)) {
                    // The removal shifts later entries down, so i steps back to read the same
                    // index again.
                    array.remove(json);
                    i--;
                    continue;
                }
                TilesetObject o = new TilesetObject();
                children.add(o);
                o.setBoundingVolume(boundingVolume);
                JSONObject contentObj = json.getJSONObject("content");
                if(contentObj!=null){
                    o.setContentUri(contentObj.getString("uri"));
                }
                // Descendants go into this same list rather than into o, whose children field
                // stays unset.
                List<TilesetObject> childs = parseChildren(json, o,filterExtent,filterGeometry);
                if(childs!=null) {
                    children.addAll(childs);
                }
            }
            return children;
        }
        return null;
    }

    private static Tiles3dBoundingVolume parseBoundingVolume(JSONObject rootObj,
                                                             Tiles3dBoundingVolume parentBoundingVolume) {
        // Every tile is expected to carry a boundingVolume object. A box gets the parent transform
        // times its own, the parent's alone, or the identity. Region and sphere get no transform,
        // so a box beneath them starts over. If none of the three keys is present, the type stays
        // null.
        JSONObject volumeObj = rootObj.getJSONObject("boundingVolume");

        Tiles3dBoundingVolume boundingVolume = new Tiles3dBoundingVolume();
        if(volumeObj.containsKey("box")){
            boundingVolume.setType(Tiles3dBoundingVolume.Type.box);
            boundingVolume.setValues(parseDoubleArray(volumeObj.getJSONArray("box")));
            if(rootObj.containsKey("transform")) {
                double[] transform = parseDoubleArray(rootObj.getJSONArray("transform"));
                if (parentBoundingVolume==null || parentBoundingVolume.getTransform()==null) {
                    boundingVolume.setTransform(transform);
                } else{
                    boundingVolume.setTransform(MatrixUtils.multiplyMatrix4(parentBoundingVolume.getTransform(),transform));
                }
            }else{
                if (parentBoundingVolume==null || parentBoundingVolume.getTransform()==null) {
                    boundingVolume.setTransform(new double[]{
                            1,0,0,0,
                            0,1,0,0,
                            0,0,1,0,
                            0,0,0,1
                    });
                } else{
                    boundingVolume.setTransform(parentBoundingVolume.getTransform());
                }
            }
        } else if (volumeObj.containsKey("region")) {
            boundingVolume.setType(Tiles3dBoundingVolume.Type.region);
            boundingVolume.setValues(parseDoubleArray(volumeObj.getJSONArray("region")));
        } else if (volumeObj.containsKey("sphere")) {
            boundingVolume.setType(Tiles3dBoundingVolume.Type.sphere);
            boundingVolume.setValues(parseDoubleArray(volumeObj.getJSONArray("sphere")));
        }
        return boundingVolume;
    }

    /**
     * Strips a leading "/", then a leading "./", then any query, and climbs one folder per "../".
     * For "a/b/tileset.json" and "../c/1.b3dm?v" the folder "a/b" becomes "a", giving
     * "a/c/1.b3dm". A currentUri with no slash, or only a leading one, returns uri alone.
     */
    public static String getRelativeUri(String currentUri,String uri){
        if(uri.startsWith("/")){
            uri = uri.substring(1);
        }
        if(uri.startsWith("./")){
            uri = uri.substring(2);
        }
        if(uri.contains("?")){
            uri = uri.split("\\?")[0];
        }
        int index = currentUri.lastIndexOf("/");
        String path = index>0?currentUri.substring(0,index):"";
        while(uri.startsWith("../")){
            uri = uri.substring(3);
            index = path.lastIndexOf("/");
            path = index>0?path.substring(0,index):"";
        }
        return path.isEmpty()?uri:path+"/"+uri;
    }

    public static MapExtent getTile3dBound(Tiles3dBoundingVolume boundingVolume) {
        // Region radians become degrees, so [-π, -π/2, π, π/2, h1, h2] gives (-180, -90, 180, 90).
        // Heights are dropped.
        double[] region = BoundingVolumeUtil.regionValues(boundingVolume);
        double minX = Math.toDegrees(region[0]);
        double minY = Math.toDegrees(region[1]);
        double maxX = Math.toDegrees(region[2]);
        double maxY = Math.toDegrees(region[3]);
        return new MapExtent(minX, minY, maxX, maxY);
    }

    /**
     * A null first extent passes, and a null filter extent skips the box test. Extents that only
     * touch count as apart: [0,10] against [10,20] in x returns false.
     */
    private static boolean isIntersecting(MapExtent extent1,MapExtent extent2,IGeometry filterGeometry){
        if(extent1==null)
            return true;
        if (extent2 != null &&
                (extent1.getMinX().compareTo(extent2.getMaxX()) >= 0 || extent2.getMinX().compareTo(extent1.getMaxX()) >= 0
                        || extent1.getMinY().compareTo(extent2.getMaxY()) >= 0 || extent2.getMinY().compareTo(extent1.getMaxY()) >= 0))
            return false;
        if(filterGeometry != null){
            IGeometry g1 = GeometryFunc.createEnvelope(extent1.getMinX().doubleValue(), extent1.getMinY().doubleValue(), extent1.getMaxX().doubleValue(), extent1.getMaxY().doubleValue());
            if(!g1.intersects(filterGeometry))
                return false;
        }
        return true;
    }

    private static double[] parseDoubleArray(JSONArray array) {
        double[] arr = new double[array.size()];
        for(int i=0;i<array.size();i++) {
            Object o = array.get(i);
            // A null entry becomes 0.0. Other entries are parsed from their string form, so
            // numeric strings also work and other text throws NumberFormatException.
            arr[i] = null == o?0.0:Double.parseDouble(String.valueOf(o));
        }
        return arr;
    }

}
