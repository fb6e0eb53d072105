/*
 * Import and export form of a color item, without the id and colorId that CmColorItem carries.
 */
package com.garralin.adf.dms.config.dto.colorscheme;

import lombok.Data;

/**
 * 颜色项的导入导出内容
 */
@Data
public class ColorItemDTO {

    private String name;

    private String code;

    private String color;
}
