/*
 * Holds a naming rule as a type plus a custom string; a new instance defaults to the String type
 * and is otherwise built from a type and its content.
 */
package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum;
import lombok.Data;

@Data
public class CustomNameRuler {
    private CustomNameRulerTypeEnum type;

    private String customString;

    public CustomNameRuler(){
        this.type = CustomNameRulerTypeEnum.String;
    }

    /**
     * Content is turned into customString with toString only for the String type; any other type
     * throws a RuntimeException after type has already been set.
     */
    public CustomNameRuler(CustomNameRulerTypeEnum type, Object content){
        this.type = type;
        switch (type) {
            case String:
                this.customString = content.toString();
                break;
            default:
                throw new RuntimeException("不支持的格式");
        }
    }
}
