/*
 * Declares a mutable field definition: name, optional physical name, alias, type, length, scale,
 * nullability and default value, with clone to copy the definition.
 */
package com.garralin.adf.gis.geodb.field;

/**
 * 字段
 */
public interface IField {

    String getName();

    void setName(String name);

    /**
     * 数据库中的字段名，与名称不同时使用
     */
    String getPhysicalName();

    void setPhysicalName(String physicalName);

    String getAliasName();

    void setAliasName(String aliasName);

    FieldType getFieldType();

    void setFieldType(FieldType fieldType);

    Integer getLength();

    void setLength(Integer length);

    Integer getScale();

    void setScale(Integer scale);

    Boolean getNullable();

    void setNullable(Boolean nullable);

    Object getDefaultValue();

    void setDefaultValue(Object defaultValue);

    IField clone();
}
