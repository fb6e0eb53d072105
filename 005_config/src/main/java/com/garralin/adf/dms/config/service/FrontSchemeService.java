package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.frontscheme.FrontSchemeDTO;

import java.util.List;

/**
 * <p/>Description:FrontSchemeService 客户端方案管理接口类
 */
public interface FrontSchemeService {

    /**
     * 获取方案列表
     *
     * @param type    方案类型
     * @param keyword 方案名称（支持模糊搜索）
     * @return 方案列表
     */
    List<FrontSchemeDTO> list(String type, String keyword);

    /**
     * 获取方案详情
     *
     * @param type 方案类型
     * @param name 方案名称
     * @return 方案DTO
     */
    FrontSchemeDTO getDetail(String type, String name);

    /**
     * 获取方案详情
     *
     * @param key 方案key
     * @return 方案DTO
     */
    FrontSchemeDTO getDetailByKey(String key);

    /**
     * 根据方案类型，方案名称删除方案
     *
     * @param type 方案类型
     * @param name
     */
    void deleteByName(String type, String name);

    /**
     * 根据key删除方案
     *
     * @param key
     */
    void deleteByKey(String key);

    /**
     * 添加方案
     *
     * @param dto 方案信息DTO
     * @return 当前添加的方案id
     */
    String add(FrontSchemeDTO dto);

    /**
     * 更新方案
     *
     * @param dto 方案信息DTO
     */
    String update(FrontSchemeDTO dto);

    /**
     * 移动方案
     *
     * @param id       方案id
     * @param position 目标位置
     */
    void move(String id, Integer position);
}
