/*
 * Defines three import strategies, each pairing a Chinese description with a fixed int code
 * exposed through IEnum, with a lookup by code that falls back to Skip.
 */
package com.garralin.adf.dms.config.dto.material;

import com.garralin.adf.gis.basic.IEnum;

public enum MaterialImportStrategy implements IEnum {

    Overwrite("覆盖", 0),
    Skip("跳过", 1),
    Append("追加", 2);
    private final String description;
    private final int value;

    MaterialImportStrategy(String description, int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.description;
    }

    /**
     * Looks up the constant by its int code; a code with no match, such as 7, resolves to Skip
     * rather than failing.
     */
    public static MaterialImportStrategy getByValue(Integer value) {
        return IEnum.getByValue(MaterialImportStrategy.class, value).orElse(MaterialImportStrategy.Skip);
    }
}
