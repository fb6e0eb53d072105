package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateCreateDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateEditDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateFieldGroupEditDTO;

import java.util.List;

/**
 * Service for metadata templates and their fields. Template and field IDs are Long for add, detail
 * and field lookup, but String for deleteMetaTemplate and deleteMetaTemplateField,
 * so callers convert between the two. Fields can be read as a flat list or as a tree.
 * moveMetaTemplateField places a field under targetPId using frontId. getMetaTemplateDetail returns
 * full information only when withFields is set, and the one-argument list applies no category
 * filter.
 */
public interface MetaTemplateService {

    /**
     * 添加模板信息
     *
     * @param createDTO
     */
    Long addMetaTemplate(MetaTemplateCreateDTO createDTO);
    /**
     * 更新模板信息
     *
     * @param editDTO
     */
    void updateMetaTemplate(MetaTemplateEditDTO editDTO);
    /**
     * 获取模板信息列表
     *
     * @param keyword 关键字
     * @return
     */
    List<MetaTemplateDTO> list(String keyword);

    /**
     * 根据模板名称搜索模板信息列表
     *
     * @param keyword 关键字
     * @param category 分类
     * @return
     */
    List<MetaTemplateDTO> list(String keyword, String category);
    /**
     * 获取模板信息详情
     *
     * @param id
     * @param withFields 是否获取模板字段
     * @return
     */
    MetaTemplateDTO getMetaTemplateDetail(Long id, Boolean withFields);


    /**
     * 删除模板
     *
     * @param templateIds 模板ID，多个以逗号分隔
     */
    void deleteMetaTemplate(String templateIds);

    /**
     * 获取模板对应字段值列表
     * @param path excel文件路径
     * @return
     */
    List<MetaDataValueDTO> readMetaData(String path);

    /**
     * 获取模板下的字段
     *
     * @param projectMetaTemplateId
     * @return
     */
    List<MetaTemplateFieldDTO> getMetaMetaTemplateFields(Long projectMetaTemplateId);

    /**
     * 获取模板下的字段，树形结构
     *
     * @param projectMetaTemplateId
     * @return
     */
    List<MetaTemplateFieldDTO> getMetaMetaTemplateFieldTree(Long projectMetaTemplateId);

    /**
     * 保存模板下的字段组
     *
     * @param projectMetaTemplateFieldGroupDTO
     * @return
     */
    Long saveMetaTemplateFieldGroup(MetaTemplateFieldGroupEditDTO projectMetaTemplateFieldGroupDTO);

    /**
     * 添加模板字段
     *
     * @param field       实体模板字段
     * @return
     */
    Long addMetaTemplateField(MetaTemplateFieldDTO field);

    /**
     * 批量添加模板字段
     *
     * @param dto
     */
    void batchAddMetaTemplateField(List<MetaTemplateFieldDTO> dto);

    /**
     * 编辑模板字段
     *
     * @param field       实体模板字段
     * @return
     */
    Long editMetaTemplateField(MetaTemplateFieldDTO field);

    /**
     * 删除模板字段
     *
     * @param fieldIds 字段ID，多个以逗号分隔
     */
    void deleteMetaTemplateField(String fieldIds);


    /**
     * 排序移动
     *
     * @param id
     * @param targetPId
     * @param frontId
     */
    void moveMetaTemplateField(Long id,Long targetPId,Long frontId);
}
