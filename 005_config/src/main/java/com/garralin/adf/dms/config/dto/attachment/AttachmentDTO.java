/*
 * Attachment as returned to clients: the same fields as CmAttachment, plus an access url.
 */
package com.garralin.adf.dms.config.dto.attachment;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class AttachmentDTO {

    @ApiModelProperty("标识")
    private String id;

    @ApiModelProperty("关联类型")
    private String relatedType;

    @ApiModelProperty("关联标识")
    private String relatedId;

    @ApiModelProperty("文件名")
    private String fileName;

    @ApiModelProperty("创建时间")
    private Date createTime;

    /**
     * Extra information that CmAttachment documents as JSON, such as a video's duration and size.
     */
    @ApiModelProperty("附加信息")
    private String tag;

    @ApiModelProperty("访问地址")
    private String url;
}
