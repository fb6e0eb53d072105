/*
 * Opens S-57 chart data through OGR and publishes each OGR layer as one dataset per geometry kind
 * found in its features, named with a _P, _L or _A suffix, or unsuffixed when features carry no
 * recognised geometry. Datasets are built by scanning every feature of a layer, so listing and
 * opening cost a full layer read. A static map, loaded once from two CSV-style files in the GDAL
 * data directory, lists attribute names that get an extra string field with the "_M" suffix. The
 * first constructor sets the S-57 driver options and loads that map; later instances reuse it.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.util.StringUtils;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.gdal.gdal.gdal;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.osr.SpatialReference;

public class S57Workspace extends OgrWorkspace {
    /**
     * Layer names are upper-cased before this check, so these two layers are skipped in listings
     * whatever their case.
     */
    private final List<String> ignoredLayerNames = Arrays.asList("C_ASSO","C_AGGR");
    /**
     * Keyed by the upper-cased value in column 2 of the attributes sheet; each value maps column 1
     * to column 2 of the expected-input rows whose first column equals that sheet row's column 0.
     */
    public static volatile Map<String, Map<String, String>> s57Attributes;

    public S57Workspace(IWorkspaceFactory workspaceFactory, String szConnString, Map options) {
        super(workspaceFactory, szConnString, options);

        //先初始化属性
        try {
            if(s57Attributes == null) {
                // Set process-wide through GDAL, and only while the map is still null, which in
                // practice is the first construction.
                gdal.SetConfigOption("OGR_S57_OPTIONS","SPLIT_MULTIPOINT=ON,ADD_SOUNDG_DEPTH=ON,RETURN_LINKAGES=ON,LNAM_REFS=ON");
                loadS57Attributes();
            }
        }catch (Exception ex) {
            // A failed load is only logged, so the constructor still completes.
            log.error("s57属性初始化异常", ex);
        }
    }

    @Override
    public List<IGeoDataset> getDatasets() {
        List<IGeoDataset> datasets = new ArrayList<>();
        int layerCount = dataSource.GetLayerCount();
        for(int i = 0; i < layerCount; i++) {
            Layer layer = dataSource.GetLayerByIndex(i);
            // One layer can add several datasets, one per feature type seen in its features.
            if(ignoredLayerNames.contains(layer.GetName().toUpperCase()))
                continue;
            datasets.addAll(createDatasetsFromLayer(layer));
        }

        return datasets;
    }

    @Override
    public List<String> getDatasetNames(GeoDatasetType eType) {
        List<IGeoDataset> datasets = getDatasets(eType);
        List<String> listNames = new ArrayList<>();
        for(int i = 0; i < datasets.size(); i++)
            listNames.add(datasets.get(i).getName());
        return listNames;
    }

    @Override
    public boolean datasetExist(String datasetName) {
        // Existence is tested by fully opening the dataset, which scans every feature of the
        // layer.
        return openGeoDataset(datasetName) != null;
    }

    @Override
    public IGeoDataset openGeoDataset(String datasetName) {
        FeatureType ft = FeatureType.Unknown;
        // Suffix matching ignores case, so "depare_a" is treated as a polygon request.
        if(datasetName.toUpperCase().endsWith("_P"))
            ft = FeatureType.Point;
        else if(datasetName.toUpperCase().endsWith("_L"))
            ft = FeatureType.Polyline;
        else if(datasetName.toUpperCase().endsWith("_A"))
            ft = FeatureType.Polygon;

        // A known suffix is cut, so "SOUNDG_P" opens layer "SOUNDG". A name without a known
        // suffix is used whole.
        String ogrDatasetName = ft == FeatureType.Unknown ? datasetName : datasetName.substring(0, datasetName.length() - 2);
        Layer oLayer = dataSource.GetLayerByName(ogrDatasetName);
        if(oLayer == null)
            return null;

        List<IGeoDataset> datasets = createDatasetsFromLayer(oLayer);
        if(datasets.size() == 0)
            return null;

        // Feature classes match on feature type, other tables only when the name had no known
        // suffix; a layer without features of the requested kind yields null.
        for(IGeoDataset ds : datasets) {
            if(ds instanceof IFeatureClass) {
                if (((IFeatureClass) ds).getFeatureType() == ft)
                    return ds;
            }
            else if(ds instanceof ITable) {
                if(ft == FeatureType.Unknown)
                    return ds;
            }
        }

        return null;
    }

    @Override
    public IFeatureClass openFeatureClass(String featureClassName) {
        IGeoDataset ds = openGeoDataset(featureClassName);
        if(ds instanceof IFeatureClass)
            return (IFeatureClass)ds;
        return null;
    }

    @Override
    public ITable openTable(String tableName) {
        IGeoDataset ds = openGeoDataset(tableName);
        if(ds instanceof ITable)
            return (ITable)ds;
        return null;
    }

    /**
     * The first feature of each feature type creates that dataset from its own field definitions;
     * e.g. 3 point and 2 line features give two datasets with cached counts 3 and 2, and an empty
     * layer gives an empty list.
     */
    private List<IGeoDataset> createDatasetsFromLayer(Layer oLayer) {
        List<IGeoDataset> datasets = new ArrayList<>();
        int geomType = oLayer.GetGeomType();

        //先扫描
        Map<Integer,Long> countMap = new HashMap<>();
        oLayer.ResetReading();
        Feature fe = oLayer.GetNextFeature();
        while(fe != null) {
            Geometry geom = fe.GetGeometryRef();
            FeatureType fType = FeatureType.Unknown;
            GeometryType gtType = GeometryType.Unknown;

            CoordinateType ct = CoordinateType.XY;
            if(geom != null) {
                //1. 转换类型
                int geomT = geom.GetGeometryType();
                RefObject<FeatureType> ref1 = new RefObject<>();
                RefObject<GeometryType> ref2 = new RefObject<>();
                RefObject<CoordinateType> ref3 = new RefObject<>();
                convertGeometryType(geomT, ref1, ref2, ref3);
                fType = ref1.get();
                gtType = ref2.get();
                ct = ref3.get();
                geom.delete();
            }


            // DSID is always published as a polygon dataset, so its features count under Polygon.
            if(oLayer.GetName().equalsIgnoreCase("DSID"))
                fType = FeatureType.Polygon;

            // countMap doubles as the record of which feature types already have a dataset, so
            // this check must run before the count is stored.
            if (!countMap.containsKey(fType.getValue()))
                datasets.add(createDataset(oLayer, fe, fType, gtType, ct));

            if(!countMap.containsKey(fType.getValue()))
                countMap.put(fType.getValue(), 0L);
            countMap.replace(fType.getValue(), countMap.get(fType.getValue()) + 1);

            fe.delete();
            fe = oLayer.GetNextFeature();
        }

        for(IGeoDataset ds : datasets) {
            // createDataset returns an OgrFeatureClass2 in both of its branches, so this cast
            // holds for every dataset built here.
            OgrFeatureClass2 fds = (OgrFeatureClass2)ds;
            fds.cachedFeatureCount = countMap.get(fds.getFeatureType().getValue());
        }
        return datasets;
    }

    private IGeoDataset createDataset(Layer oLayer, Feature oFeature, FeatureType featureType, GeometryType geometryType, CoordinateType ct) {
        List<IField> fds = new ArrayList<>();

        //1. 属性字段
        int fieldCount = oFeature.GetFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            FieldDefn oField = oFeature.GetFieldDefnRef(i);
            IField fd = toField(oField);
            fds.add(fd);
            oField.delete();

            // Relies on s57Attributes having been assigned by the constructor; a matching name
            // gets a string companion named with "_M" placed right after it.
            if(s57Attributes.containsKey(fd.getName().toUpperCase())) {
                IField fact = new Field();
                fact.setName(fd.getName() + "_M");
                fact.setAliasName(fact.getName());
                fact.setLength(0);
                fact.setFieldType(com.garralin.adf.gis.geodb.field.FieldType.String);
                fds.add(fact);
            }
            oField.delete();
        }

        //2. 第一列为OID
        String oidName = getOidColumn(oLayer);
        // An existing field whose name equals the OID column ignoring case is reused and retyped
        // as OID; otherwise a new one is put first.
        IField oidField = fds.stream().filter(p->p.getName().equalsIgnoreCase(oidName)).findFirst().orElse(null);
        if(oidField == null) {
            oidField = new Field();
            fds.add(0, oidField);
        }
        oidField.setName(oidName);
        oidField.setAliasName(oidName);
        oidField.setFieldType(FieldType.OID);

        //3. 属性
        String name = oLayer.GetName();
        String aliasName = oLayer.GetDescription() == null ? name : oLayer.GetDescription();
        String shapeFieldName = oLayer.GetGeometryColumn();

        //4. 空间参考
        SpatialReference spatialRef = oLayer.GetSpatialRef();


        //特殊处理
        if(oLayer.GetName().equalsIgnoreCase("DSID")) {
            featureType = FeatureType.Polygon;
            geometryType = GeometryType.Polygon;
            Layer temp = dataSource.GetLayerByName("M_NSYS");
            if(temp != null)
                spatialRef = temp.GetSpatialRef();
        }

        // Unrecognised geometry gives a dataset with the plain layer name and no shape field.
        if(featureType == FeatureType.Unknown) {
            OgrFeatureClass2 ds = new OgrFeatureClass2(this, oLayer, name, aliasName, featureType);

            ds.setOidFieldName(oidName);
            ds.setFields(new Fields(fds));

            return ds;
        }
        else {
            // Feature types other than these three keep the plain layer name.
            switch (featureType) {
                case Point:
                    name += "_P";
                    break;
                case Polyline:
                    name += "_L";
                    break;
                case Polygon:
                    name += "_A";
                    break;
            }

            OgrFeatureClass2 fds1 = new OgrFeatureClass2(this, oLayer, name, aliasName, featureType);
            fds1.setGeometryType(geometryType);
            fds1.setCoordinateType(ct);

            //临时记录，这里返回不用delete
            if (spatialRef != null) {
                fds1.setSpatialReferenceSystem(SpatialReferenceSystemFunc.createSpatialReferenceByObject(spatialRef));
            }

            //6. 创建一条几何字段
            String shapeFieldName1 = oLayer.GetGeometryColumn();
            // An empty or null geometry column name falls back to "Shape".
            if (shapeFieldName1 == null || shapeFieldName1.isEmpty())
                shapeFieldName1 = "Shape";

            IField shape = new GeometryField();
            shape.setName(shapeFieldName1);
            shape.setAliasName(shapeFieldName1);
            shape.setFieldType(FieldType.Shape);
            ((GeometryField) shape).setGeometryType(geometryType);
            ((GeometryField) shape).setCoordinateType(ct);
            ((GeometryField) shape).setSpatialReferenceSystem(fds1.getSpatialReferenceSystem());
            // Inserted at index 1, so when the OID field was newly added at position 0 the shape
            // field follows it directly.
            fds.add(1, shape);

            fds1.setOidFieldName(oidName);
            fds1.setShapeFieldName(shapeFieldName1);
            fds1.setFields(new Fields(fds));

            double[] extent = oLayer.GetExtent();
            if (extent != null)
                fds1.setExtent(GeometryFunc.createEnvelope(extent[0], extent[2], extent[1], extent[3]));

            return fds1;
        }
    }

    //加载S57属性文件
    private static synchronized void loadS57Attributes() throws IOException {
        // The second null check inside the lock stops two threads that both saw null in the
        // constructor from loading twice.
        if(s57Attributes != null)
            return;

        // Filled locally and assigned once complete or failed. A missing file still leaves an empty
        // map, and later constructors will not retry.
        Map<String, Map<String, String>> attrs = new LinkedHashMap<>();
        try {
            readS57Attributes(attrs);
        } finally {
            s57Attributes = attrs;
        }
    }

    private static void readS57Attributes(Map<String, Map<String, String>> attrs) throws IOException {
        // Without a GDAL_DATA option the fixed system path is used; both files must exist there or
        // a RuntimeException ends the load.
        String gdalDataPath = gdal.GetConfigOption("GDAL_DATA");
        if(gdalDataPath == null)
            gdalDataPath = "/usr/share/gdal";

        File s57attributes = new File(gdalDataPath, "s57attributes.csv");
        if(!s57attributes.exists()) {
            throw new RuntimeException(s57attributes.getName()+" 属性文件不存在");
        }

        File s57expectedinput =  new File(gdalDataPath, "s57expectedinput.csv");
        if(!s57expectedinput.exists()) {
            throw new RuntimeException(s57expectedinput.getName()+" 属性文件不存在");
        }

        Map<String, Map<String, String>> tempMap  = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>();
        String line;
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(s57expectedinput.toPath()), StandardCharsets.UTF_8))) {
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }

        for(String s : lines) {
            // The split limit of 3 keeps commas inside the third column, so A,B,"x, y" yields the
            // name x, y once the quotes are stripped.
            String[] arr = s.split(",", 3);
            if(arr.length != 3)
                continue;

            String objCode = arr[0];
            String attrRef = arr[1];
            String name = arr[2];

            if(!tempMap.containsKey(objCode))
                tempMap.put(objCode, new LinkedHashMap<>());

            if(name.startsWith("\""))
                name = name.substring(1);
            if(name.endsWith("\""))
                name = name.substring(0,name.length() - 1);
            // Escaped quotes inside the name are turned into plain quotes.
            if(name.contains("\\\""))
                name = name.replace("\\\"", "\"");

            tempMap.get(objCode).put(attrRef, name);
        }

        //读取excel
        EasyExcel.read(s57attributes).sheet().sheetNo(0).headRowNumber(1).<Map<Integer, String>>doReadSync().forEach(m->{
            String attrRef = m.get(0);
            String attrName = m.get(2);

            if(StringUtils.isEmpty(attrRef) || StringUtils.isEmpty(attrName))
                return;

            if(tempMap.containsKey(attrRef)) {
                attrs.put(attrName.toUpperCase(), tempMap.get(attrRef));
            }
        });
    }
}
