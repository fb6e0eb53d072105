/*
 * Serializable bean that joins a flow definition with the group it belongs to, for list rows and
 * for filtering. Jackson writes and reads the three dates as text in the yyyy-MM-dd HH:mm:ss
 * pattern at GMT+8 rather than as epoch numbers.
 */
package com.garralin.adf.gbpm.flow.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 流程及其所属分组；作为查询条件时，非空字段参与筛选（名称为模糊匹配）
 */
@Data
public class FlowAndGroupVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String procDefName;

    private String procDefKey;

    private String groupId;

    private String groupName;

    private String groupCode;

    private String mainPublishId;

    private Integer status;

    private Integer flowType;

    private Integer versionNum;

    /**
     * The zone fixes how an instant is rendered: 00:00 UTC is written as 08:00, and parsed text is
     * read back at the same offset.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date latestPublishTime;

    private String createUserId;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
