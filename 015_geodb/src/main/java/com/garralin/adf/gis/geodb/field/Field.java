/*
 * A mutable description of one table column: its logical, physical and alias names, type, length,
 * scale, nullability and default value. The constructors differ in which of these they fill, and
 * clone gives a shallow copy through Object.clone, so the default value object is shared between
 * the original and the copy.
 */
package com.garralin.adf.gis.geodb.field;

import lombok.SneakyThrows;

public class Field implements IField, Cloneable {
    private String name;
    private String physicalName;
    private String aliasName;

    private FieldType fieldType;
    private Integer length;

    private Integer scale;
    private Boolean nullable;

    private Object defaultValue;

    /**
     * Only nullability gets a default here; name, type and length stay null.
     */
    public Field(){
        this.nullable = true;
    }

    public Field(String name, String aliasName, FieldType fieldType) {
        this.name = name;
        this.aliasName = aliasName;
        this.fieldType = fieldType;
        // A length of 50 is assumed when the caller gives none, and scale stays null.
        this.length = 50;
        this.nullable = true;
    }

    public Field(String name, String aliasName, FieldType fieldType, int length) {
        this.name = name;
        this.aliasName = aliasName;
        this.fieldType = fieldType;
        this.length = length;
        this.nullable = true;
    }

    /**
     * The only constructor that takes scale, nullability and the default value from the caller; no
     * constructor sets physicalName, which only its setter assigns.
     */
    public Field(String name, String aliasName, FieldType fieldType, int length, int scale, boolean nullable, Object defVal) {
        this.name = name;
        this.aliasName = aliasName;
        this.fieldType = fieldType;
        this.length = length;
        this.scale = scale;
        this.nullable = nullable;
        this.defaultValue = defVal;
    }

    /**
     * Prints only the name, which is null when the default constructor was used and no name was
     * set.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPhysicalName() {
        return physicalName;
    }

    @Override
    public void setPhysicalName(String physicalName) {
        this.physicalName = physicalName;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    public FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public Integer getLength() {
        return length;
    }

    @Override
    public void setLength(Integer length) {
        this.length = length;
    }

    @Override
    public Integer getScale() {
        return scale;
    }

    @Override
    public void setScale(Integer scale) {
        this.scale = scale;
    }

    @Override
    public Boolean getNullable() {
        return nullable;
    }

    @Override
    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    @SneakyThrows
    public IField clone() {
        return (IField)super.clone();
    }
}
