/*
 * Holds the settings of one catalog tree node as a plain serializable bean with no logic of its
 * own. Each node points to its parent by id, and a node-type code tells whether it is a directory,
 * a dataset or a service. The type-specific codes, the 0/1 flags, the zoom range, the X/Y bounds
 * and the start view are only meaningful for the matching kind of node. Every field is a boxed
 * type or a String, so any of them may be null when unset.
 */
package com.garralin.adf.dms.catalog.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * Lombok generates a getter and a setter for every field here, since none is final, along with a
 * no-argument constructor. It also generates equals and hashCode over all fields, so two nodes
 * with the same id but any other differing value are unequal. The generated toString includes the
 * long String fields as well.
 */
@Data
public class ResCatalogNode implements Serializable {

    /**
     * 目录节点id，不能为空并且唯一
     */
    private String id;
    /**
     * 数据集id；例如dlsjem
     */
    private String datasetId;
    /**
     * 数据集名称
     */
    private String datasetName;
    /**
     * 节点名称；数据集名称
     */
    private String nodeName;
    /**
     * 节点类型 0=目录，1=数据集，2=服务
     */
    private Integer nodeType;
    /**
     * 数据集类型 1=版本，2=逻辑视图，3=fdb表，4=mdb表
     */
    private Integer datasetType;
    /**
     * 服务子类型
     2=矢量切片，5=wmts，8=wfs，9=wms（影像），10=wms（要素），
     11=wms（地形），12=wms（三维），13=wcs，502=静态影像（wmts），503=静态影像（wms），
     501=静态影像（mapFile，依赖TOMCAT中间件），3=数据总线 ++++++++++++++++++++++++++++++++
     201=客户端静态文件（切片），+++++++++++++++++++++++++++++++++
     504=扩展服务（切片目录的资源服务）++++++++++++++++++++++++++
     601=其他
     */
    private Integer serviceType;
    /**
     * 切片类型  0=要素，1=影像，2=地形，3=三维
     */
    private Integer tileType;

    /**
     * 基准面
     */
    private Integer datumType;
    /**
     * 模型类型  0=要素，5=wmts，9=wms（影像），10=wms（要素），11=wms（地形），12=wms（三维，需要有投影面、底图、向南）
     */
    private Integer modelType;

    /**
     * 要素类型  0=要素，1=注记
     */
    private Integer featureType;

    /**
     * 描述(即说明)
     */
    private String des;
    /**
     * 父节点；指的是insight_catalog的节点id
     */
    private String fatherId;
    /**
     * 顺序
     */
    private Integer order;
    /**
     * 是否直接自动加载；0=否，1=是
     */
    private Short autoload;
    /**
     * 是否可加载，0=否，1=是
     */
    private Short canChoose;

    /**
     * 是否可查询，0=否，1=是
     */
    private Short canQuery;
    /**
     * 服务级别
     */
    private Integer serviceZoom;
    /**
     * 结束级别
     */
    private Integer serviceEndZoom;
    /**
     * styie，参数名为style，参数值为底图、向北
     */
    private String styleId;

    /**
     * 最小X
     */
    private Double serviceMinX;
    /**
     * 最小Y
     */
    private Double serviceMinY;
    /**
     * 最大X
     */
    private Double serviceMaxX;
    /**
     * 最大Y
     */
    private Double serviceMaxY;
    /**
     * 是否进行坐标数据模糊展示
     */
    private Short serviceVague;
    /**
     * 起始x；
     */
    private Double startCenterX;
    /**
     * 起始y；
     */
    private Double startCenterY;
    /**
     * 起始比例尺；
     */
    private Double startScale;
    /**
     * 字段信息
     */
    private String fields;
    /**
     * 所属项目信息
     */
    private String dataPhase;
    /**
     * 可视化配置
     */
    private String render;
    /**
     * 转换为服务时的格式
     */
    private Integer serviceFormat;
    /**
     * 扩展配置信息
     */
    private String extendConfig;
    /**
     * 其他信息
     */
    private String otherConfig;

}
