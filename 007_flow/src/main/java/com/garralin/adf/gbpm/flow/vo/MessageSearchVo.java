/*
 * Serializable filter for flow messages. Each non-null field narrows the search, and start and end
 * bound the creation time with both ends inclusive. Both dates are parsed from JSON in the
 * yyyy-MM-dd HH:mm:ss pattern at GMT+8.
 */
package com.garralin.adf.gbpm.flow.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 流程消息查询条件；只有非空字段参与筛选
 */
@Data
public class MessageSearchVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String procDefKey;

    private String procDefName;

    private String procInstId;

    private String procTitle;

    private String taskId;

    private String taskDefKey;

    private String taskDefName;

    private String messageTitle;

    private Integer messageType;

    private Integer readed;

    private String toUser;

    /**
     * 创建时间起（含）
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date start;

    /**
     * 创建时间止（含）
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date end;
}
