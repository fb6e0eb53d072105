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
 * and field lookup, but String for deleteMetaTemplate, readMetaData and deleteMetaTemplateField,
 * so callers convert between the two. Fields can be read as a flat list or as a tree.
 * moveMetaTemplateField places a field under targetPId using frontId. getMetaTemplateDetail returns
 * full information only when isListAll is set, and the one-argument list applies no name filter.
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
     * @param projectId
     * @return
     */
    List<MetaTemplateDTO> list(String projectId);

    /**
     * 根据模板名称搜索模板信息列表
     *
     * @param projectId
     * @param name
     * @return
     */
    List<MetaTemplateDTO> list(String projectId, String name);
    /**
     * 获取模板信息详情
     *
     * @param id
     * @param isListAll 是否获取全部信息
     * @return
     */
    MetaTemplateDTO getMetaTemplateDetail(Long id, Boolean isListAll);


    /**
     * 删除模板
     *
     * @param id
     */
    void deleteMetaTemplate(String id);

    /**
     * 获取模板对应字段值列表
     * @param id
     * @return
     */
    List<MetaDataValueDTO> readMetaData(String id);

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
     * @param id
     */
    void deleteMetaTemplateField(String id);


    /**
     * 排序移动
     *
     * @param id
     * @param targetPId
     * @param frontId
     */
    void moveMetaTemplateField(Long id,Long targetPId,Long frontId);
}
