package com.garralin.adf.gbpm.flow.component;

import com.garralin.adf.gbpm.flow.config.SpringContextUtils;

/**
 * 工作流部分的服务定位 bean：由 GbpmServiceConfig 注册后把 Spring 上下文交给 SpringContextUtils。
 */
public class GbpmServiceLocator extends SpringContextUtils {
}
