/*
 * Converts field definitions between the FieldDTO of the service layer and the geodatabase IField
 * model, builds the object-id and shape fields a feature class needs, and maps FieldType values to
 * and from Chinese display labels. The two label methods round-trip: every label from
 * getFieldTypeStr except the unknown one is accepted by getFieldTypeByStr.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;

public class FieldUtil {

    public static IField convertField(FieldDTO fieldDTO) {
        // The DTO's name must be non-null because it is trimmed, while the alias falls back to the
        // untrimmed name when empty, so a name of " a " gives name "a" and alias " a ".
        Field sFld = new Field();
        sFld.setName(fieldDTO.getName().trim());
        sFld.setAliasName(StringUtil.isEmpty(fieldDTO.getAliasName()) ?
                fieldDTO.getName() : fieldDTO.getAliasName());
        sFld.setFieldType(FieldType.getByValue(fieldDTO.getFieldType()));
        // A null nullable flag is stored as false, so fields are non-nullable unless the DTO says
        // otherwise.
        sFld.setNullable(fieldDTO.getNullable() == null ? false : fieldDTO.getNullable());
        sFld.setDefaultValue(fieldDTO.getDefaultValue());
        sFld.setLength(fieldDTO.getLength());
        sFld.setScale(fieldDTO.getScale());
        return sFld;
    }

    public static FieldDTO convertField(IField iField){
        FieldDTO fieldDTO=new FieldDTO();
        fieldDTO.setName(iField.getName().trim());
        // In this direction the alias is copied as is, with no fallback to the name.
        fieldDTO.setAliasName(iField.getAliasName());
        fieldDTO.setFieldType(iField.getFieldType().getValue());
        fieldDTO.setNullable(iField.getNullable());
        // The default value is turned into text with toString, so a numeric default of 0 becomes
        // "0"; a null default stays null.
        fieldDTO.setDefaultValue(iField.getDefaultValue() == null ?
                null : iField.getDefaultValue().toString());
        // Length and scale are copied only when positive; null or 0 leaves the DTO's own values
        // untouched.
        if (iField.getLength() != null && iField.getLength() > 0)
            fieldDTO.setLength(iField.getLength());
        if (iField.getScale() != null && iField.getScale() > 0)
            fieldDTO.setScale(iField.getScale());
        return fieldDTO;
    }

    public static IField buildObjectIdField(String name, String aliasName) {
        Field oidFld = new Field();
        oidFld.setName(name.trim());
        // Object-id fields carry only a name, an alias and type OID; an empty alias falls back to
        // the name as passed, before trimming.
        oidFld.setAliasName(StringUtil.isEmpty(aliasName) ? name : aliasName);
        oidFld.setFieldType(FieldType.OID);
        return oidFld;
    }

    public static IField buildShapeField(String name, String aliasName, GeometryType geometryType, int srid) {
        GeometryField geoField = new GeometryField();
        geoField.setName(name.trim());
        geoField.setAliasName(StringUtil.isEmpty(aliasName) ? name : aliasName);
        geoField.setFieldType(FieldType.Shape);
        geoField.setGeometryType(geometryType);
        // The spatial reference is created from the srid through SpatialReferenceSystemFunc, and
        // the geometry type is stored as given.
        geoField.setSpatialReferenceSystem(SpatialReferenceSystemFunc.createSpatialReference(srid));
        return geoField;
    }

    public static String getFieldTypeStr(FieldType fieldType) {
        switch (fieldType) {
            case Boolean:
                return "布尔型";
            case Byte:
                return "字节型";
            case DateTime:
                return "日期型";
            case Decimal:
                return "高精度型";
            case Double:
                return "双精度浮点型";
            case Short:
                return "短整型";
            case Int:
                return "整型";
            case Long:
                return "长整型";
            case Float:
                return "单精度浮点型";
            case String:
                return "字符型";
            case Blob:
                return "二进制";
            case Text:
                return "文本型";
            case Shape:
                return "几何型";
            case OID:
                return "主键Id";
            default:
                return "未知类型";
        }
    }

    public static FieldType getFieldTypeByStr(String typeStr) {
        // Input that is empty or unmatched, including the unknown label, resolves to String.
        FieldType fieldType = FieldType.String;
        if (StringUtil.isNotEmpty(typeStr)) {
            // Only ASCII spaces are removed before matching, so "整 型" still matches "整型".
            typeStr = typeStr.replace(" ", "");
            switch (typeStr) {
                case "布尔型":
                    fieldType = FieldType.Boolean;
                    break;
                case "字节型":
                    fieldType = FieldType.Byte;
                    break;
                case "短整型":
                    fieldType = FieldType.Short;
                    break;
                case "整型":
                    fieldType = FieldType.Int;
                    break;
                case "长整型":
                    fieldType = FieldType.Long;
                    break;
                // Several labels in this switch are extra aliases accepted only on input;
                // getFieldTypeStr never produces them.
                case "浮点型":
                case "单精度浮点型":
                    fieldType = FieldType.Float;
                    break;
                case "双精度浮点型":
                    fieldType = FieldType.Double;
                    break;
                case "高精度型":
                    fieldType = FieldType.Decimal;
                    break;
                case "日期":
                case "日期型":
                    fieldType = FieldType.DateTime;
                    break;
                case "字符":
                case "字符型":
                case "字符串":
                    fieldType = FieldType.String;
                    break;
                case "文本型":
                    fieldType = FieldType.Text;
                    break;
                case "二进制":
                    fieldType = FieldType.Blob;
                    break;
                case "几何型":
                    fieldType = FieldType.Shape;
                    break;
                case "主键Id":
                    fieldType = FieldType.OID;
                    break;
            }
        }

        return fieldType;
    }

}
