/*
 * Pairs a Spring bean name with its implementing class name, offered in the designer when a
 * multi-instance task's assignee source is chosen.
 */
package com.garralin.adf.gbpm.flow.vo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 可在流程设计中选用的会签执行人类（MultiInstanceAssignee）：Spring 中的 bean 名称及其实现类名
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultiSignClassVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String className;
}
