package com.garralin.adf.gis.basic;

import java.util.Arrays;
import java.util.Optional;

/**
 * An enum whose constants carry a stored integer value and a display text.
 */
public interface IEnum {
    /**
     * 枚举值
     */
    int getValue();

    /**
     * 描述，未提供时为常量名
     */
    default String getDesc() {
        return toString();
    }

    /**
     * 按枚举值查找常量；值为空或未找到时为空
     */
    static <T extends IEnum> Optional<T> getByValue(Class<T> enumClass, Integer value) {
        if (value == null) {
            return Optional.empty();
        }
        return Arrays.stream(enumClass.getEnumConstants()).filter(e -> e.getValue() == value).findFirst();
    }
}
