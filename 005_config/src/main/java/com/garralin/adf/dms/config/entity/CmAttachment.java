/*
 * Attachment entity whose storage path follows from relatedType, relatedId and fileName, so
 * changing any of them detaches the row from its stored file.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 附件：按关联类型与关联标识归属，文件存于 project.attachment-path/关联类型/关联标识/文件名
 */
@Data
public class CmAttachment implements Serializable {

    private String id;

    private String relatedType;

    private String relatedId;

    private String fileName;

    private Date createTime;

    /**
     * 附加信息（JSON），如视频的时长与宽高
     */
    private String tag;
}
