package com.garralin.adf.gis.geodb;

import java.util.Map;

/**
 * 工作空间工厂接口
 */
public interface IWorkspaceFactory {

    /**
     * 工厂名称(连接类型)
     */
    String getName();

    /**
     * 打开工作空间
     *
     * @param url      连接地址或文件路径
     * @param userName 用户名
     * @param password 密码
     * @param options  连接参数
     * @return 工作空间，打开失败为null
     */
    IFeatureWorkspace openWorkspace(String url, String userName, String password, Map<String, String> options);

    /**
     * 创建工作空间
     */
    IFeatureWorkspace createWorkspace(String url, String userName, String password, Map<String, String> options);
}
