/*
 * Serializable pair holding the model key and display name of a flow's first task node.
 */
package com.garralin.adf.gbpm.flow.vo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 流程的首个任务节点
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskInfoVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskKey;

    private String taskName;
}
