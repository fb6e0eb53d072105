/*
 * Builds new feature classes and tables in a target workspace by cloning each field definition of
 * a source schema into a fresh field list. OID and shape fields are renamed, and an optional name
 * map can filter and rename the other fields. Extension fields are then appended, and the class is
 * created either at workspace level or inside a named feature dataset. Feature classes also get a
 * spatial index after creation; tables go straight to the workspace.
 */
package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.Map;

public class FeatureClassUtil {

    /**
     * Keeps the source OID and shape field names, adds no extension fields, uses no dataset and no
     * field map, so every source field is copied and the class is created at workspace level.
     */
    public static IFeatureClass createFeatureClass(IFeatureClass srcFeatClass, IFeatureWorkspace tarWorkspace,
                                                   String tarFCName, ISpatialReferenceSystem tarSR) {
        return createFeatureClass(srcFeatClass, tarWorkspace, tarFCName, null, srcFeatClass.getOidFieldName(),
                srcFeatClass.getShapeFieldName(), tarSR, null);
    }

    /**
     * 创建要素类
     *
     * @param srcFeatClass     源要素类
     * @param tarWorkspace     目标工作空间
     * @param tarFCName        目标要素类名
     * @param pExFields        扩展字段
     * @param oidFieldName     目标要素类的OID字段名称
     * @param shapeFieldName   目标要素类的SHAPE字段名称
     * @param tarSR            坐标系统（可以为null）
     * @param parentDatasetName 数据集名
     * @return 创建的要素类
     */
    public static IFeatureClass createFeatureClass(IFeatureClass srcFeatClass, IFeatureWorkspace tarWorkspace,
                                                   String tarFCName, IFields pExFields, String oidFieldName, String
                                                           shapeFieldName, ISpatialReferenceSystem tarSR, String
                                                           parentDatasetName) {
        // Passes a null field map, so all non-OID, non-shape fields keep their source names.
        return createFeatureClass(srcFeatClass, tarWorkspace, tarFCName, pExFields, oidFieldName, shapeFieldName,
                tarSR, parentDatasetName, null);
    }

    /**
     * 创建指定名称、属性字段的要素类，可以输出部分字段。
     *
     * @param srcFeatClass   源要素类
     * @param tarWorkspace   目标工作空间
     * @param tarFCName      目标要素类名
     * @param pExFields      扩展字段
     * @param oidFieldName   目标要素类的OID字段名称
     * @param shapeFieldName 目标要素类的SHAPE字段名称
     * @param tarSR          coordinate system (may be null)
     * @param parentDatasetName 数据集名
     * @param fieldMap       除OID,SHAPE字段外的字段列表,为null时和源要素类保持相同
     * @return 创建的要素类
     */
    public static IFeatureClass createFeatureClass(IFeatureClass srcFeatClass,
                                                   IFeatureWorkspace tarWorkspace,
                                                   String tarFCName,
                                                   IFields pExFields,
                                                   String oidFieldName,
                                                   String shapeFieldName,
                                                   ISpatialReferenceSystem tarSR,
                                                   String parentDatasetName,
                                                   Map<String, String> fieldMap) {
        // A blank or whitespace-only name returns null before any schema work; a null name throws
        // NullPointerException from trim.
        if (tarFCName.trim().length() == 0) {
            return null;
        }

        // Target schema is built in source field order; the geometry field is kept aside so its
        // spatial reference can be replaced when a parent dataset is used.
        IFields fields = new Fields();
        GeometryField geometryField = null;
        // 复制源要素结构
        for (int i = 0; i < srcFeatClass.getFields().getFieldCount(); i++) {
            IField tempField = srcFeatClass.getFields().getField(i).clone();
            if (tempField.getFieldType() == FieldType.Shape) {
                // 几何字段
                if (fieldMap != null && fieldMap.containsKey(tempField.getName())) {
                    tempField.setName(fieldMap.get(tempField.getName()));
                    shapeFieldName = tempField.getName();
                }
                else {
                    tempField.setName(shapeFieldName);
                }

                geometryField = (GeometryField) tempField;
                // tarSR may be null and is applied as given; the coordinate type is forced to XY
                // whatever the source had.
                geometryField.setSpatialReferenceSystem(tarSR);
                geometryField.setCoordinateType(CoordinateType.XY);
                fields.addField(tempField);
            }
            else if (tempField.getFieldType() == FieldType.OID) {
                // oid字段
                if (fieldMap != null && fieldMap.containsKey(tempField.getName())) {
                    // The mapped name is used when present, otherwise the oidFieldName argument.
                    tempField.setName(fieldMap.get(tempField.getName()));
                }
                else {
                    tempField.setName(oidFieldName);
                }
                fields.addField(tempField);
            }
            else {
                // 其它字段
                if (fieldMap != null) {
                    if (!fieldMap.containsKey(tempField.getName())) {
                        continue;
                    }
                    tempField.setName(fieldMap.get(tempField.getName()));
                }
                // The first field to claim a name wins, so two fields mapped to one name, or a
                // field named like the renamed OID or shape field, add only one entry.
                if (fields.findFieldIndex(tempField.getName()) < 0) {
                    fields.addField(tempField);
                }
            }
        }

        if(pExFields != null){
            // 复制扩展字段
            for (int i = 0; i < pExFields.getFieldCount(); i++) {

                // OID extension fields are skipped so the target keeps only the OID taken from the
                // source, and extension names already present are ignored.
                if (pExFields.getField(i).getFieldType() != FieldType.OID) {
                    if (fields.findFieldIndex(pExFields.getField(i).getName()) < 0) {
                        fields.addField(pExFields.getField(i));
                    }
                }
            }
        }

        IFeatureClass iFeatClass=null;
        // A non-empty dataset name places the class inside that dataset; a dataset that fails to
        // open raises a RuntimeException rather than returning null.
        if(parentDatasetName!=null&&parentDatasetName.length()>0){
            IFeatureDataset parentDataset=tarWorkspace.openFeatureDataset(parentDatasetName);
            if (parentDataset==null)
                throw new RuntimeException(String.format("要素数据集[%s]打开失败", parentDatasetName));
            // The dataset's spatial reference replaces tarSR on the geometry field so the new
            // class matches its container.
            if (geometryField!=null) // 设置字段中的坐标系
                geometryField.setSpatialReferenceSystem(parentDataset.getSpatialReferenceSystem());

            // Feature type and subtype field name always come from the source class.
            iFeatClass=parentDataset.createFeatureClass(tarFCName,fields,srcFeatClass.getFeatureType(),
                    shapeFieldName,srcFeatClass.getSubTypeFieldName());
        }else{
            iFeatClass = tarWorkspace.createFeatureClass(tarFCName,
                    fields,
                    srcFeatClass.getFeatureType(),
                    shapeFieldName,
                    srcFeatClass.getSubTypeFieldName());
        }

        // The spatial index is built only when creation returned a class; a null result is passed
        // back unchanged.
        if (iFeatClass!=null){
            iFeatClass.createSpatialIndex();
        }
        return iFeatClass;
    }

    /**
     * 创建相同字段的表
     *
     * @param srcTable     源表
     * @param tarWorkspace 目标要素工作空间
     * @param tarTableName 目标表名
     * @param pExFields    扩展字段
     * @param oidFieldName OID字段名称
     * @return 创建的表
     */
    public static ITable createTable(ITable srcTable,
                                     IFeatureWorkspace tarWorkspace,
                                     String tarTableName,
                                     IFields pExFields,
                                     String oidFieldName) {
        // Same blank-name rule as for feature classes: whitespace-only names give null.
        if (tarTableName.trim().length() == 0) {
            return null;
        }

        IFields fields = new Fields();
        // 复制源要素结构

        for (int i = 0; i < srcTable.getFields().getFieldCount(); i++) {
            IField tempField = srcTable.getFields().getField(i).clone();
            // The source OID field is always renamed to oidFieldName; there is no field map here,
            // so every other field keeps its source name.
            if (tempField.getFieldType() == FieldType.OID) {
                // oid字段
                tempField.setName(oidFieldName);
                fields.addField(tempField);
            }
            else {
                // 其它字段
                if (fields.findFieldIndex(tempField.getName()) < 0) {
                    fields.addField(tempField);
                }
            }
        }

        if(pExFields != null){
            // 复制扩展字段
            for (int i = 0; i < pExFields.getFieldCount(); i++) {

                if (pExFields.getField(i).getFieldType() != FieldType.OID) {
                    if (fields.findFieldIndex(pExFields.getField(i).getName()) < 0) {
                        fields.addField(pExFields.getField(i));
                    }
                }
            }
        }

        // Tables are always created at workspace level, with no dataset and no spatial index.
        return tarWorkspace.createTable(tarTableName, fields);
    }

}
