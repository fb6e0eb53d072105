/*
 * Holds one region scheme with its descriptive columns, a Short default flag, and the id of the
 * region unit it uses by default.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

@Data
public class DmDistrict {
    /** 区域方案id */
    private Long id;

    /** 名称 */
    private String name;

    /** 编码 */
    private String code;

    /** 类型 */
    private String type;

    /** 数据时相 */
    private String dataPhase;

    /** 描述 */
    private String desc;

    /** 是否默认 */
    private Short isDefault;

    /** 默认区域单元id */
    private Long defaultItemId;
}
