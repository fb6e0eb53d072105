package com.garralin.atlas.gis.toolkit.meta.bean;

/**
 * Part of the stand-in for the Atlas GIS toolkit: one attribute of a feature type. The callers copy
 * it by property name onto their field DTO, so the names and the field type codes are theirs.
 */
public class FeatureField {
    private String name;
    private String aliasName;
    private Integer fieldType;
    private Integer length;
    private Integer scale;
    private Boolean nullable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public void setFieldType(Integer fieldType) {
        this.fieldType = fieldType;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }
}
