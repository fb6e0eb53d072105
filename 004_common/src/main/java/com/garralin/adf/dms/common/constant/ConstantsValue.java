/*
 * Converts between Boolean flags and 1/0 Integer or Short codes. Any Boolean other than TRUE, null
 * included, maps to 0, and any code other than 1, such as null or 2, maps to false.
 */
package com.garralin.adf.dms.common.constant;

/**
 * @description 常量
 *
 */
public class ConstantsValue {
    public static final Integer TRUE_VALUE = 1;

    public static final Short TRUE_SHORT = 1;

    public static final Integer FALSE_VALUE = 0;

    public static final Short FALSE_SHORT = 0;

    public static final String SEPARATOR = ",";

    public static Short shortValue(Boolean bValue) {
      return Boolean.TRUE.equals(bValue) ? TRUE_SHORT : FALSE_SHORT;
    }

    public static Integer integerValue(Boolean bValue) {
        return Boolean.TRUE.equals(bValue) ? TRUE_VALUE : FALSE_VALUE;
    }

    public static Boolean boolValue(Short sValue) {
        return TRUE_SHORT.equals(sValue);
    }

    public static Boolean boolValue(Integer sValue) {
        return TRUE_VALUE.equals(sValue);
    }
}
