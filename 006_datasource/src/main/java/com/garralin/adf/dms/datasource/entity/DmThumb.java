/*
 * A serializable record of one thumbnail image with its width and height, linked to a data file
 * and a dataset.
 */
package com.garralin.adf.dms.datasource.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class DmThumb implements Serializable {
    private String id; //唯一键

    private Object image; //二进制缩略图

    private Long dataId;//文件标识

    private Integer xSize;//宽

    private Integer ySize;//高

    private Integer offset;

    private String datasetId;//相关数据集标识

}
