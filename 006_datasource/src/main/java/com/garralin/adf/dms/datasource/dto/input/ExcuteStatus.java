/*
 * Four import execution states, declared in order NotStarted, Running, Successed, Failed.
 */
package com.garralin.adf.dms.datasource.dto.input;

/**
 * 导入执行状态枚举
 **/
public enum ExcuteStatus {
    NotStarted, Running, Successed, Failed
}
