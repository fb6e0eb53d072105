package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

@Data
public class DmDistrictItem {
    /** 区域单元id */
    private Long id;

    /** 区域方案id */
    private Long districtId;

    /** 上级单元id */
    private Long pid;

    /** 名称 */
    private String name;

    /** 编码 */
    private String code;

    /** 扩展信息（拼音名称） */
    private String ext;

    /** 级别 */
    private Short levelIndex;

    /** 名称路径 */
    private String namePaths;

    /** 是否默认 */
    private Short isDefault;

    /** 中心x */
    private Double centerX;

    /** 中心y */
    private Double centerY;

    /** 最小x */
    private Double xmin;

    /** 最小y */
    private Double ymin;

    /** 最大x */
    private Double xmax;

    /** 最大y */
    private Double ymax;
}
