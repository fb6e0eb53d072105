/*
 * Lists field data types, each tied to a fixed integer code: getValue exposes the code and
 * getByValue maps a code back to its type.
 */
package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 字段类型；取值与配置部分的 MetaTemplateFieldType 相同
 */
public enum FieldType implements IEnum {
    Unknown(0),
    Boolean(1),
    Byte(2),
    DateTime(3),
    Decimal(4),
    Double(5),
    Short(6),
    Int(7),
    Long(8),
    Float(9),
    String(10),
    Blob(11),
    Text(12),
    /**
     * 几何
     */
    Shape(14),
    /**
     * 唯一标识(主键)
     */
    OID(0x00001001);

    private final int value;

    FieldType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * A code with no matching constant, such as 13, resolves to Unknown instead of failing.
     */
    public static FieldType getByValue(Integer value) {
        return IEnum.getByValue(FieldType.class, value).orElse(Unknown);
    }
}
