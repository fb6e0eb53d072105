/*
 * Describes a naming rule as a type plus custom text; the no-argument constructor defaults the
 * type to String and leaves the text unset.
 */
package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.datasource.datum.constant.CustomNameRulerTypeEnum;
import lombok.Data;

@Data
public class CustomNameRuler {
    private CustomNameRulerTypeEnum type;
    private String customString;

    public CustomNameRuler()
    {
        type = CustomNameRulerTypeEnum.String;
    }

    public CustomNameRuler(CustomNameRulerTypeEnum type, Object content)
    {
        this.type = type;
        switch (type)
        {
            case String -> {
                customString = content.toString();
            }
            // Every type other than String throws, and the type field has already been assigned
            // when it does.
            default -> {
                throw new RuntimeException("不支持的格式");
            }
        }

    }

}
