/*
 * Pairs the bean name that a process model refers to with its implementing class name, for the
 * designer's pick list.
 */
package com.garralin.adf.gbpm.flow.vo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 可在流程设计中选用的监听类或抄送人类：Spring 中的 bean 名称及其实现类名
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListenerClassVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String className;
}
