package com.garralin.adf.dms.config.entity;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 素材：三级结构，类型（groupId 为空）、分组（groupId 为类型）、素材（groupId 为分组）
 */
@Data
public class CmMaterial implements Serializable {

    private String id;

    private String name;

    private String desc;

    private String groupId;

    /**
     * 素材类型（文件扩展名，小写，无点）
     */
    private String type;

    /**
     * 素材文件名：名称 + 标识 + 扩展名
     */
    private String sourceName;

    private Date createTime;

    private byte[] content;

    /**
     * 导出包 metadata.json 中为 Base64 文本，导入时由 MaterialServiceImpl.decodeThumbnail 另行解码
     */
    @JSONField(deserialize = false)
    private byte[] thumbnail;
}
