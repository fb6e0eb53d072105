/*
 * Lists metadata template field types, each tied to a fixed int code through IEnum so a stored
 * code can be mapped back to its constant.
 */
package com.garralin.adf.dms.config.dto.meta;

import com.garralin.adf.gis.basic.IEnum;

public enum MetaTemplateFieldType implements IEnum {
    Group(-1),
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
    Shape(14),
    /**
     * Code 0x1001 (4097) sits far from the small codes of the other constants.
     */
    OID(0x00001001),
    DateRange(20),
    Attachment(21);

    private final int value;

    MetaTemplateFieldType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Codes with no matching constant fall back to Unknown; for example, 13 gives Unknown.
     */
    public static MetaTemplateFieldType getByValue(Integer value) {
        return IEnum.getByValue(MetaTemplateFieldType.class, value)
                .orElse(Unknown);
    }
}
