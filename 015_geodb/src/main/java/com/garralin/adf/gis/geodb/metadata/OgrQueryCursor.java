/*
 * Extends the OGR cursor for S-57 style layers, reading rows and features through one path. That
 * path skips features whose geometry maps to a different feature type than the class, and gives
 * the DSID layer a rectangle built from the M_NSYS layer's extent. It copies attributes and fills
 * companion name fields from code tables. nextRow and nextFeature both end in nextFeature, which
 * calls readFeatureValues, which calls translateCode or translateCodes per field. release() runs
 * the base release and then rewinds the lookup layer.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Feature;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

class OgrQueryCursor extends OgrCursor {
    /// M_NSYS图层，为DSID图层提供范围几何
    private Layer codeLookupLayer = null;

    /**
     * 构造函数
     * @param ogrDataSource 数据源
     * @param table 主表
     */
    OgrQueryCursor(DataSource ogrDataSource, S57Table table) {
        super(ogrDataSource, table);
    }

    /**
     * 构造函数
     * @param ogrWorkspace
     * @param ogrDataSource
     * @param table
     * @param filter
     */
    OgrQueryCursor(OgrWorkspace ogrWorkspace, DataSource ogrDataSource, S57Table table, IQueryFilter filter) {
        super(ogrWorkspace, ogrDataSource, table, filter);
        // For a DSID layer, the M_NSYS layer is fetched and rewound, and nextFeature reads one
        // M_NSYS feature per DSID feature without geometry.
        if (layer.GetName().equalsIgnoreCase("DSID")) {
            //打开M_NSYS图层
            codeLookupLayer = ogrDataSource.GetLayerByName("M_NSYS");
            codeLookupLayer.ResetReading();
        }
    }

    /**
     * 构造函数
     * @param ogrWorkspace
     * @param ogrDataSource
     * @param sql
     */
    OgrQueryCursor(OgrWorkspace ogrWorkspace, DataSource ogrDataSource, String sql) {
        super(ogrWorkspace, ogrDataSource, sql);
    }

    @Override
    public void release() {
        super.release();
        try {
            if (codeLookupLayer != null)
                codeLookupLayer.ResetReading();
        }
        catch (Exception err) {
            log.error(err.getMessage(), err);
        }
    }

    @Override
    public IRow nextRow() {
        // Delegates so plain row reads get the same type filtering and translation; the returned
        // row is a Feature.
        return nextFeature();
    }

    @Override
    public IFeature nextFeature() {
        Geometry geo;
        // Loops until a feature is kept. A feature without geometry is always kept, and one with
        // geometry only when its OGR geometry type converts to the class's feature type, which
        // relies on featureClass being set. Null at the layer's end ends the read.
        do {
            currentFeature = layer.GetNextFeature();
            if (currentFeature==null)
                return null;

            geo = currentFeature.GetGeometryRef();
            if (geo!=null) {
                int geoType = geo.GetGeometryType();
                RefObject<GeometryType> refType1 = new RefObject<>();
                RefObject<CoordinateType> refType2 = new RefObject<>();
                RefObject<FeatureType> refFeatureType = new RefObject<>();
                OgrWorkspace.convertGeometryType(geoType, refFeatureType, refType1, refType2);
                //跳过不同类型的要素
                if (refFeatureType.get() != featureClass.getFeatureType()) {
                    // The mismatching feature is freed before moving on to the next one in the
                    // loop.
                    currentFeature.delete();
                    // Clearing currentFeature keeps the loop going.
                    currentFeature = null;
                }
            }
        } while (currentFeature == null);
        if (geo == null) {
            //S57的DSID图层没有图形，取M_NSYS图层几何的外包矩形
            if (layer.GetName().equalsIgnoreCase("DSID")) {
                // Each DSID feature without geometry takes the next M_NSYS feature, so the pairing
                // depends on both layers being read in step from their start.
                Feature f = codeLookupLayer.GetNextFeature();
                if (f!=null) {
                    geo = f.GetGeometryRef();
                    if (geo!=null) {
                        double [] bounds = new double[4];
                        geo.GetEnvelope(bounds);
                        // GetEnvelope fills minX, maxX, minY, maxY, so the ring runs minX minY,
                        // minX maxY, maxX maxY, maxX minY and back. Bounds 10, 20, 30, 40 give
                        // POLYGON((10.0 30.0,10.0 40.0,20.0 40.0,20.0 30.0,10.0 30.0)).
                        // String.valueOf keeps MessageFormat from applying locale number
                        // formatting with grouping and rounding.
                        geo = Geometry.CreateFromWkt(MessageFormat.format(
                            "POLYGON(({0} {1},{0} {2},{3} {2},{3} {1},{0} {1}))",
                                String.valueOf(bounds[0]),
                                String.valueOf(bounds[2]),
                                String.valueOf(bounds[3]),
                                String.valueOf(bounds[1])
                        ));
                    }
                    // The temporary M_NSYS feature is deleted after its envelope has been copied
                    // into the new polygon.
                    f.delete();
                }
            }
        }

        String s1 = OgrWorkspace.getOidColumn(layer);
        com.garralin.adf.gis.geodb.cursor.Feature feature =
                new com.garralin.adf.gis.geodb.cursor.Feature(
                        (IFeatureClass)table,
                        s1,
                        OgrWorkspace.getShapeColumn(layer),
                        fields);
        feature.setNativeObject(currentFeature);
        feature.setObjectId(currentFeature.GetFID());
        // geo is the feature's own geometry, the DSID rectangle, or null.
        feature.setGeometry( GeometryFunc.createGeometryByObject(geo));

        readFeatureValues(s1, currentFeature, feature);
        return feature;
    }

    /**
     * Copies each native field into the row by name, skipping the OID field. Integer and string
     * values are then passed to translateCode, and list values are joined with commas after
     * translateCodes. Unset integers become null, while date fields that yield no date are left
     * unset.
     */
    void readFeatureValues(String oidField, Feature ogrFeature, IRow iRow) {
        for (int i = 0; i < fieldNames.size(); i++) {
            IField fld = iRow.getFields().findField(fieldNames.get(i));
            if (fld.getName().equalsIgnoreCase(oidField))
                continue;
            switch (ogrFeature.GetFieldType(i)) {
                case ogr.OFTInteger64:
                    iRow.setValue(fld.getName(), ogrFeature.IsFieldSetAndNotNull(i) ? Long.valueOf(ogrFeature.GetFieldAsInteger64(i)) : null);
                    translateCode(fld.getName(), iRow);
                    break;
                case ogr.OFTInteger:
                    iRow.setValue(fld.getName(), ogrFeature.IsFieldSetAndNotNull(i) ? Integer.valueOf(ogrFeature.GetFieldAsInteger(i)) : null);
                    translateCode(fld.getName(), iRow);
                    break;
                case ogr.OFTReal:
                    iRow.setValue(fld.getName(), ogrFeature.GetFieldAsDouble(i));
                    break;
                case ogr.OFTRealList:
                    iRow.setValue(fld.getName(), ogrFeature.GetFieldAsString(i));
                    break;
                case ogr.OFTString:
                case ogr.OFTWideString:
                    iRow.setValue(fld.getName(), ogrFeature.GetFieldAsString(i));
                    translateCode(fld.getName(), iRow);
                    break;
                case ogr.OFTBinary:
                    iRow.setValue(fld.getName(), ogrFeature.GetFieldAsBinary(i));
                    break;
                case ogr.OFTDateTime:
                case ogr.OFTTime:
                case ogr.OFTDate:
                    Date d = OgrWorkspace.getFieldAsDate(ogrFeature, fld.getName());
                    if (d != null)
                        iRow.setValue(fld.getName(), d);
                    break;
                case ogr.OFTIntegerList:
                case ogr.OFTInteger64List: {
                    // Example: a list 1, 3 is stored as "1,3", and its name field, if present,
                    // gets the two looked-up names joined the same way.
                    int[] values = ogrFeature.GetFieldAsIntegerList(i);
                    if (values != null) {
                        String[] valueStr = new String[values.length];
                        for (int k = 0; k < values.length; k++)
                            valueStr[k] = String.valueOf(values[k]);

                        translateCodes(fld.getName(), iRow, valueStr);
                        iRow.setValue(fld.getName(), String.join(",", valueStr));
                    }
                    break;
                }
                case ogr.OFTStringList:
                case ogr.OFTWideStringList: {
                    String[] values = ogrFeature.GetFieldAsStringList(i);
                    if (values != null) {
                        translateCodes(fld.getName(), iRow, values);
                        iRow.setValue(fld.getName(), String.join(",", values));
                    }
                    break;
                }
            }
        }
    }

    /**
     * 翻译枚举字段的编码
     * @param fieldName
     * @param iRow
     */
    void translateCode(String fieldName, IRow iRow) {
        // Uses the upper-cased field name as the code-table key and the NAME_M field as target.
        // For a field COLOUR with value 3, COLOUR_M receives the entry under "3" in the COLOUR
        // table. Nothing happens when there is no table, no such field or a null value.
        String attrName = fieldName.toUpperCase();
        if (S57Workspace.s57Attributes.containsKey(attrName)) {
            String nameField = attrName + "_M";
            Object codeObj = iRow.getValue(attrName);
            if (iRow.getFields().contains(nameField) && codeObj != null) {
                iRow.setValue(nameField, S57Workspace.s57Attributes.get(attrName).get(codeObj.toString()));
            }
        }
    }

    /**
     * 翻译枚举字段的编码
     * @param fieldName
     * @param iRow
     * @param values
     */
    void translateCodes(String fieldName, IRow iRow, String[] values) {
        // List form of translateCode: each code is looked up separately and unknown codes become
        // empty strings, so positions stay aligned; the names are then joined with commas. For
        // example, codes 1 and 99 with only 1 known give the name of 1 followed by a trailing
        // comma.
        String attrName = fieldName.toUpperCase();
        if (S57Workspace.s57Attributes.containsKey(attrName)) {
            String nameField = attrName + "_M";
            if (iRow.getFields().contains(nameField)&&values != null) {
                List<String> names = new ArrayList<String>();
                for(String s : values) {
                    String code = S57Workspace.s57Attributes.get(attrName).get(s);
                    names.add(code!=null ? code : "");
                }

                iRow.setValue(nameField, String.join(",", names));
            }
        }
    }
}
