/*
 * Manages metadata templates, their fields and field groups, and keeps the stored metadata values
 * in step with field renames and deletions. Templates and fields are read and written through
 * three DAOs: one for templates, one for template fields, and one for metadata values, which are
 * keyed by template id and field name. Fields form a tree: a field's pid points at a group entry
 * in the same template, and order numbers give sibling order. Every public method runs in one
 * transaction that rolls back on any exception, so a validation failure late in a method also
 * undoes the writes made before it. Private converters fill in defaults when mapping between
 * entities and DTOs.
 */
package com.garralin.adf.dms.config.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmMetaDataValueDao;
import com.garralin.adf.dms.config.dao.CmMetaTemplateDao;
import com.garralin.adf.dms.config.dao.CmMetaTemplateFieldDao;
import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldType;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateCreateDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateEditDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaTemplateFieldGroupEditDTO;
import com.garralin.adf.dms.config.entity.CmMetaTemplate;
import com.garralin.adf.dms.config.entity.CmMetaTemplateField;
import com.garralin.adf.dms.config.service.MetaTemplateService;
import com.garralin.adf.gis.geodb.field.FieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * 元数据模板
 *
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class MetaTemplateServiceImpl implements MetaTemplateService {
    private static final Logger log = LoggerFactory.getLogger(MetaTemplateServiceImpl.class);
    @Resource
    private CmMetaTemplateDao metaTemplateDao;
    @Resource
    private CmMetaTemplateFieldDao metaTemplateFieldDao;
    @Resource
    private CmMetaDataValueDao metaDataValueDao;

    /**
     * Matches a first spreadsheet cell made only of digits, including an empty cell, so
     * readMetaData can treat it as a row number and skip it.
     */
    private static Pattern pattern = Pattern.compile("[0-9]*");

    /**
     * 添加模板
     *
     * @param createDTO
     * @return
     */
    @Override
    public Long addMetaTemplate(MetaTemplateCreateDTO createDTO) {
        CmMetaTemplate metaTemplate = new CmMetaTemplate();
        // Both checks run before any database access, so a missing name or key fails without
        // writing anything.
        Assert.notNull(createDTO.getName(), "元数据模板名称不能为空！");
        Assert.notNull(createDTO.getKey(), "元数据模板标识不能为空！");
        metaTemplate.setName(createDTO.getName());
        metaTemplate.setKey(createDTO.getKey());
        metaTemplate.setDes(createDTO.getDes());
        metaTemplate.setCategory(createDTO.getCategory());
        // The key must be unique across templates; a key that already exists fails here, before
        // the insert.
        CmMetaTemplate sameTemplate = metaTemplateDao.selectByKey(createDTO.getKey());
        Assert.isNull(sameTemplate, "元数据模板" + createDTO.getKey() + "已存在！");
        // The field name check below runs after this insert; a duplicate name throws and the
        // transaction rollback removes this template row again.
        metaTemplateDao.insert(metaTemplate);
        if (createDTO.getFields() != null && createDTO.getFields().size() > 0) {
            List<String> fieldNameList = new ArrayList<>();
            for (MetaTemplateFieldDTO fieldDTO : createDTO.getFields()) {
                // Names are compared exactly, so "Title" and "title" both pass, while a second
                // "Title" throws.
                if (fieldNameList.contains(fieldDTO.getName())) {
                    throw new RuntimeException("不允许包含同名字段！ " + fieldDTO.getName());
                }
                fieldNameList.add(fieldDTO.getName());
            }
            metaTemplateFieldDao.batchInsert(ListUtil.convertAll(createDTO.getFields(), f -> {
                CmMetaTemplateField field = convertToField(f);
                // Uses the id read back from the template entity after the insert, so the insert
                // must fill that id in for the fields to point at the new template.
                field.setTemplateId(metaTemplate.getId());
                return field;
            }));
        }
        return metaTemplate.getId();
    }

    /**
     * 编辑元数据模板
     *
     * @param editDTO
     */
    @Override
    public void updateMetaTemplate(MetaTemplateEditDTO editDTO) {
        // 判断元数据模板是否存在，更新元数据模板名称、描述
        CmMetaTemplate cmMetaTemplate = metaTemplateDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(cmMetaTemplate, "元数据模板不存在！");
        if (editDTO.getName() != null) {
            cmMetaTemplate.setName(editDTO.getName());
        }
        if (editDTO.getDes() != null) {
            cmMetaTemplate.setDes(editDTO.getDes());
        }
        // The uniqueness lookup runs only when the key actually changes, so resubmitting the
        // current key does not collide with the template itself.
        if (editDTO.getKey() != null && !editDTO.getKey().equals(cmMetaTemplate.getKey())) {
            CmMetaTemplate sameTemplate = metaTemplateDao.selectByKey(editDTO.getKey());
            Assert.isNull(sameTemplate, "标识：" + editDTO.getKey() + "重复！");
            cmMetaTemplate.setKey(editDTO.getKey());
        }
        // 编辑字段
        if (editDTO.getFields() != null) {
            // 原来模板字段
            List<CmMetaTemplateField> originalFields = metaTemplateFieldDao.selectByTemplateId(editDTO.getId());
            // 新增字段
            if (editDTO.getFields().getAddFields() != null && editDTO.getFields().getAddFields().size() > 0) {
                metaTemplateFieldDao.batchInsert(ListUtil.convertAll(editDTO.getFields().getAddFields(), f -> {
                    CmMetaTemplateField field = convertToField(f);
                    field.setTemplateId(editDTO.getId());
                    return field;
                }));
            }
            // 更新字段
            if (editDTO.getFields().getUpdateFields() != null && editDTO.getFields().getUpdateFields().size() > 0) {
                Map<String, String> renameFields = new HashMap<>(0);
                for (MetaTemplateFieldDTO fieldDTO : editDTO.getFields().getUpdateFields()) {
                    // Forces every updated field onto the template being edited, whatever template
                    // id the request carried.
                    fieldDTO.setTemplateId(editDTO.getId());
                    CmMetaTemplateField field = convertToField(fieldDTO);
                    // An update entry without an id is skipped entirely: it is neither inserted
                    // nor renamed.
                    if (field.getId() != null) {
                        metaTemplateFieldDao.updateByPrimaryKey(field);
                        // 需判断字段是否改名，若有改名，同步更新元数据值表中的字段名
                        CmMetaTemplateField targetField = ListUtil.find(originalFields, f -> f.getId().equals(fieldDTO.getId()));
                        if (targetField != null) {
                            // Compares against the name stored before this request. For example,
                            // if field 7 was "a" and now arrives as "b", the map gets a→b and the
                            // values are renamed below.
                            if (!targetField.getName().equals(fieldDTO.getName())) {
                                renameFields.put(targetField.getName(), fieldDTO.getName());
                            }
                        }
                    }
                }
                // Old names are first moved to temporary names, so names swapped in one request keep their own values.
                Map<String, String> tempFields = new HashMap<>(0);
                for (Map.Entry<String, String> entry : renameFields.entrySet()) {
                    // A random suffix keeps each temporary name distinct from real field names and
                    // from the other temporary names.
                    String tempName = "tmp_" + UUID.randomUUID();
                    metaDataValueDao.renameFieldNameByTemplate(entry.getKey(), tempName, editDTO.getId());
                    tempFields.put(tempName, entry.getValue());
                }
                for (Map.Entry<String, String> entry : tempFields.entrySet()) {
                    metaDataValueDao.renameFieldNameByTemplate(entry.getKey(), entry.getValue(), editDTO.getId());
                }
            }
            // 删除字段
            if (editDTO.getFields().getDeleteFields() != null && editDTO.getFields().getDeleteFields().size() > 0) {
                // Field rows are deleted by id, but the values table is keyed by name, so the
                // names come from the earlier snapshot because these rows no longer exist
                // afterwards.
                metaTemplateFieldDao.batchDelete(editDTO.getFields().getDeleteFields());
                // 取出被删除字段的名称
                List<CmMetaTemplateField> targetFields = ListUtil.findAll(originalFields, f -> editDTO.getFields().getDeleteFields().contains(f.getId()));
                if (targetFields.size() > 0) {
                    // 删除元数据值表中的字段值
                    List<String> deleteNames = ListUtil.convertAll(targetFields, CmMetaTemplateField::getName);
                    metaDataValueDao.deleteByTemplate(editDTO.getId(), deleteNames);
                }
            }

            // 校验名称是否重复
            List<CmMetaTemplateField> allFields = metaTemplateFieldDao.selectByTemplateId(editDTO.getId());
            List<String> fieldNameList = new ArrayList<>();
            for (CmMetaTemplateField field : allFields) {
                if (fieldNameList.contains(field.getName())) {
                    throw new RuntimeException("不允许包含同名字段！ " + field.getName());
                }
                fieldNameList.add(field.getName());
            }
        }

        // The template row itself is written last, after field validation has passed.
        metaTemplateDao.updateByPrimaryKey(cmMetaTemplate);
    }

    /**
     * 获取模板列表（按关键字过滤）
     *
     * @param keyword
     * @return
     */
    @Override
    public List<MetaTemplateDTO> list(String keyword) {
        // Passes null as the category, so this overload filters by keyword only.
        List<CmMetaTemplate> templates = metaTemplateDao.selectByKeyword(keyword,null);
        return ListUtil.convertAll(templates, this::convertToTdo);
    }

    /**
     * 获取模板列表 (按类别和关键字过滤)
     * @param keyword
     * @param category
     * @return
     */
    @Override
    public List<MetaTemplateDTO> list(String keyword, String category) {
        List<CmMetaTemplate> templates = metaTemplateDao.selectByKeyword(keyword,category);
        return ListUtil.convertAll(templates, this::convertToTdo);
    }

    /**
     * 获取模板信息，可带字段
     *
     * @param templateId
     * @param withFields
     * @return
     */
    @Override
    public MetaTemplateDTO getMetaTemplateDetail(Long templateId, Boolean withFields) {
        CmMetaTemplate cmMetaTemplate = metaTemplateDao.selectByPrimaryKey(templateId);
        Assert.notNull(cmMetaTemplate, "元数据模板不存在！");
        MetaTemplateDTO metaTemplate = convertToTdo(cmMetaTemplate);
        // Boolean.TRUE.equals treats a null flag as false, so fields are loaded only when true is
        // passed explicitly.
        if (Boolean.TRUE.equals(withFields)) {
            List<CmMetaTemplateField> cmFields = metaTemplateFieldDao.selectByTemplateId(templateId);
            metaTemplate.setFields(ListUtil.convertAll(cmFields, this::convertToDto));
        }
        return metaTemplate;
    }

    /**
     * 删除模板
     *
     * @param templateIds
     */
    @Override
    public void deleteMetaTemplate(String templateIds) {
        // The ids arrive as one comma-separated string, for example "3,8" becomes [3, 8].
        List<Long> templateIdList = StringUtil.split(templateIds, ",", Long::parseLong);
        metaTemplateDao.batchDelete(templateIdList);
        metaTemplateFieldDao.batchDeleteByTemplateId(templateIdList);
        // 删除元数据值表中的字段值
        for (Long id : templateIdList) {
            // Values are removed per template with a null name list, unlike the field-level
            // deletion in updateMetaTemplate, which passes the deleted names.
            metaDataValueDao.deleteByTemplate(id, null);
        }
    }

    /**
     * 读取excel中总的元数据内容
     *
     * @param path
     * @return
     */
    @Override
    public List<MetaDataValueDTO> readMetaData(String path) {
        List<MetaDataValueDTO> metaData = new ArrayList<>();
        List<List<String>> dataList = ExcelUtil.readExcelDataList(path);
        // Each row is a list of cell strings. Rows with fewer than two cells carry no name–value
        // pair and are skipped.
        for (List<String> values : dataList) {
            if (values.size() < 2) {
                continue;
            }
            String fldName;
            String fldValue;
            if (values.size() == 2) {
                fldName = values.get(0);
                fldValue = values.get(1);
            } else {
                // With three or more cells, a null or all-digit first cell is taken as a row
                // number. For example, ["3","Title","Map"] gives name "Title" and value "Map",
                // while ["Title","Map","x"] gives "Title" and "Map".
                if (values.get(0) == null || pattern.matcher(values.get(0)).matches()) {
                    fldName = values.get(1);
                    fldValue = values.get(2);
                } else {
                    fldName = values.get(0);
                    fldValue = values.get(1);
                }
            }
            // Rows whose chosen name cell is null or empty produce nothing. A name made only of
            // spaces passes this test and is then trimmed to "".
            if (fldName != null && fldName.length() > 0) {
                MetaDataValueDTO item = new MetaDataValueDTO();
                item.setFieldName(fldName.trim());
                item.setValue(fldValue == null ? null : fldValue.trim());
                // Every value read from the sheet is typed as a string, whatever the cell held.
                item.setType(FieldType.String.getValue());
                metaData.add(item);
            }
        }
        return metaData;
    }

    @Override
    public List<MetaTemplateFieldDTO> getMetaMetaTemplateFields(Long templateId) {
        List<CmMetaTemplateField> cmFields = metaTemplateFieldDao.selectByTemplateId(templateId);
        return ListUtil.convertAll(cmFields, this::convertToDto);
    }

    @Override
    public List<MetaTemplateFieldDTO> getMetaMetaTemplateFieldTree(Long templateId) {
        List<CmMetaTemplateField> cmFields = metaTemplateFieldDao.selectByTemplateId(templateId);
        // Returns the flat list in DAO order with no tree built, unlike
        // getMetaMetaTemplateFieldTree.
        List<MetaTemplateFieldDTO> fieldDTOs = ListUtil.convertAll(cmFields, this::convertToDto);

        // Groups fields by parent id as a string, with "" for root fields. For example, pids null,
        // null, 5 give the keys "" and "5".
        Map<String, List<MetaTemplateFieldDTO>> map = fieldDTOs.stream()
                .collect(Collectors.groupingBy(f -> f.getPid() == null ? "" : String.valueOf(f.getPid())));
        for (MetaTemplateFieldDTO fieldDTO : fieldDTOs) {
            // Each node is linked to the shared child list in the map, so nested levels are built
            // by reference in a single pass.
            if (map.containsKey(String.valueOf(fieldDTO.getId()))) {
                fieldDTO.setChildren(map.get(String.valueOf(fieldDTO.getId())));
            }
        }
        // Returns only the root list. When the template has no fields, or no field has a null pid,
        // the map has no "" key and this returns null.
        return map.get("");
    }

    @Override
    public Long saveMetaTemplateFieldGroup(MetaTemplateFieldGroupEditDTO fieldGroup) {
        Assert.isTrue(StringUtil.isNotEmpty(fieldGroup.getName()), "分组名称不能为空");
        // Loaded before branching, so both the create and the rename paths can check names against
        // this template's existing entries.
        List<CmMetaTemplateField> fields = metaTemplateFieldDao.selectByTemplateId(fieldGroup.getTemplateId());
        if (fieldGroup.getId() == null) {
            Assert.notNull(fieldGroup.getTemplateId(), "模板标识不能为空");
            // Only other groups count as clashes, so a group may share its name with a plain
            // field.
            if (ListUtil.exist(fields, f -> f.getName().equals(fieldGroup.getName())
                    && MetaTemplateFieldType.Group.getValue() == f.getType())) {
                throw new RuntimeException("名称[" + fieldGroup.getName() + "]已存在");
            }
            CmMetaTemplateField templateField = new CmMetaTemplateField();
            templateField.setName(fieldGroup.getName());
            templateField.setTemplateId(fieldGroup.getTemplateId());
            templateField.setType(MetaTemplateFieldType.Group.getValue());
            // 排序字段
            templateField.setOrder(getNextOrder(fields));
            metaTemplateFieldDao.insert(templateField);
            return templateField.getId();
        } else {
            CmMetaTemplateField templateField = metaTemplateFieldDao.selectByPrimaryKey(fieldGroup.getId());
            Assert.notNull(templateField, "字段分组不存在");
            // This path only renames groups; an id that points at a plain field is refused.
            if (MetaTemplateFieldType.Group.getValue() != templateField.getType()) {
                throw new RuntimeException("不是字段分组");
            }
            // 判断是否重名
            if (ListUtil.exist(fields, f -> f.getName().equals(fieldGroup.getName())
                    && MetaTemplateFieldType.Group.getValue() == f.getType()
                    && !fieldGroup.getId().equals(f.getId()))) {
                throw new RuntimeException("名称[" + fieldGroup.getName() + "]已存在");
            }
            templateField.setName(fieldGroup.getName());
            metaTemplateFieldDao.updateByPrimaryKey(templateField);
            return templateField.getId();
        }

    }

    @Override
    public Long addMetaTemplateField(MetaTemplateFieldDTO metaTemplateFieldDTO) {
        Assert.notNull(metaTemplateFieldDTO.getTemplateId(), "模板标识不能为空");
        Assert.isTrue(StringUtil.isNotEmpty(metaTemplateFieldDTO.getName()), "名称不能为空");
        List<CmMetaTemplateField> fields = metaTemplateFieldDao.selectByTemplateId(metaTemplateFieldDTO.getTemplateId());
        // 判断是否重名
        if (ListUtil.exist(fields, f -> f.getName().equals(metaTemplateFieldDTO.getName())
                && MetaTemplateFieldType.Group.getValue() != f.getType())) {
            throw new RuntimeException("名称[" + metaTemplateFieldDTO.getName() + "]已存在");
        }
        // Order is taken from the last returned field, overwriting any order sent in the DTO.
        CmMetaTemplateField templateField = convertToField(metaTemplateFieldDTO);
        // 排序字段
        templateField.setOrder(getNextOrder(fields));
        metaTemplateFieldDao.insert(templateField);
        return templateField.getId();
    }

    @Override
    public void batchAddMetaTemplateField(List<MetaTemplateFieldDTO> metaTemplateFieldDTOs) {
        if(metaTemplateFieldDTOs == null || metaTemplateFieldDTOs.isEmpty()){
            return;
        }
        // Only the first item's template id is checked for null; each later item's own template id
        // is used for its lookup.
        Long templateId = metaTemplateFieldDTOs.get(0).getTemplateId();
        Assert.notNull(templateId, "模板标识不能为空");

        for (MetaTemplateFieldDTO metaTemplateFieldDTO:metaTemplateFieldDTOs){
            if(StringUtil.isEmptyOrWhiteSpace(metaTemplateFieldDTO.getName())){
                //当字段名称为空的时候，跳过此条记录
                log.error("名称不能为空，跳过处理");
                continue;
            }

            // Reloaded for every item, so a field inserted earlier in this batch is seen by the
            // duplicate check and by the order calculation of the next one.
            List<CmMetaTemplateField> fields = metaTemplateFieldDao.selectByTemplateId(metaTemplateFieldDTO.getTemplateId());
            // 判断是否重名
            if (ListUtil.exist(fields, f -> f.getName().equals(metaTemplateFieldDTO.getName())
                    && MetaTemplateFieldType.Group.getValue() != f.getType())) {
                // Unlike addMetaTemplateField, a duplicate name is logged and skipped rather than
                // failing the whole batch.
                log.error("字段名称[" + metaTemplateFieldDTO.getName() + "]已存在");
                continue;
            }
            CmMetaTemplateField templateField = convertToField(metaTemplateFieldDTO);
            // 排序字段
            templateField.setOrder(getNextOrder(fields));
            metaTemplateFieldDao.insert(templateField);
        }
    }

    @Override
    public Long editMetaTemplateField(MetaTemplateFieldDTO metaTemplateFieldDTO) {
        Assert.isTrue(StringUtil.isNotEmpty(metaTemplateFieldDTO.getName()), "分组名称不能为空");
        CmMetaTemplateField templateField = metaTemplateFieldDao.selectByPrimaryKey(metaTemplateFieldDTO.getId());
        Assert.notNull(templateField, "字段不存在");
        // Uses the template id from the stored row, not from the DTO, both for the duplicate check
        // and for the update.
        List<CmMetaTemplateField> fields = metaTemplateFieldDao.selectByTemplateId(templateField.getTemplateId());
        // 判断是否重名
        if (ListUtil.exist(fields, f -> f.getName().equals(metaTemplateFieldDTO.getName())
                && MetaTemplateFieldType.Group.getValue() != f.getType()
                && !metaTemplateFieldDTO.getId().equals(f.getId()))) {
            throw new RuntimeException("名称[" + metaTemplateFieldDTO.getName() + "]已存在");
        }

        CmMetaTemplateField field = convertToField(metaTemplateFieldDTO);
        field.setTemplateId(templateField.getTemplateId());
        // 不可编辑
        field.setPid(templateField.getPid());
        field.setOrder(templateField.getOrder());
        metaTemplateFieldDao.updateByPrimaryKey(field);
        // 处理字段名称有变动的情况
        if (!templateField.getName().equals(field.getName())) {
            // Values are stored under the field name, so a rename must carry them over. For
            // example, renaming "owner" to "holder" renames the values under that template.
            metaDataValueDao.renameFieldNameByTemplate(templateField.getName(), field.getName(), templateField.getTemplateId());
        }

        return templateField.getId();
    }

    @Override
    public void deleteMetaTemplateField(String fieldIds) {
        String[] strIds = fieldIds.split(",");
        for (String strId : strIds) {
            Long id = Long.parseLong(strId);
            // Collects the direct children of each id, so deleting a group also deletes the fields
            // listed under it.
            List<CmMetaTemplateField> children = metaTemplateFieldDao.selectByPid(null, id);
            List<Long> delIds = ListUtil.convertAll(children, f -> f.getId());
            // The id itself is added, so a plain field with no children is still deleted.
            delIds.add(id);
            metaTemplateFieldDao.batchDelete(delIds);
        }

    }

    @Override
    public void moveMetaTemplateField(Long id, Long groupId, Long frontId) {
        CmMetaTemplateField templateField = metaTemplateFieldDao.selectByPrimaryKey(id);
        Assert.notNull(templateField, "字段不存在");
        List<CmMetaTemplateField> allFields = metaTemplateFieldDao.selectByTemplateId(templateField.getTemplateId());
        // The siblings are the fields already under the target parent. A null groupId selects root
        // fields, because the null-safe equals treats two nulls as equal.
        List<CmMetaTemplateField> children = ListUtil.findAll(allFields, f -> equals(groupId, f.getPid()));
        if (equals(templateField.getPid(), groupId)) {
            // When the field stays under the same parent, it is taken out of the sibling list so
            // it can be put back at its new position.
            children.removeIf(f -> f.getId().equals(id));
        } else {
            if (groupId != null) {
                CmMetaTemplateField groupFld = ListUtil.find(allFields, f -> equals(f.getId(), groupId));
                log.error(groupFld + "父分组不存在");
                Assert.notNull(groupFld, "父分组不存在");
                // A field can only be moved under a group entry. A null groupId skips these checks
                // and moves the field to the root.
                Assert.isTrue(MetaTemplateFieldType.Group.getValue() == groupFld.getType(), "只能移动到分组节点下");
            }

            templateField.setPid(groupId);
            metaTemplateFieldDao.updateByPrimaryKey(templateField);
        }
        if (frontId != null) {
            // Inserts the field just after frontId. If frontId is not among the siblings, the loop
            // adds nothing and the moved field keeps its stored order.
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).getId().equals(frontId)) {
                    children.add(i + 1, templateField);
                    break;
                }
            }
        } else {
            // Without frontId, the field becomes the first sibling.
            children.add(0, templateField);
        }
        // Renumbers the siblings from 1 and writes only those whose order changed. For example,
        // A1, B2, C3 with D moved after B gives A1, B2, D3, C4, so only D and C are written.
        for (int i = 0; i < children.size(); i++) {
            CmMetaTemplateField child = children.get(i);
            // 若有变动，更新
            if (child.getOrder() == null || child.getOrder() != i + 1) {
                child.setOrder(i + 1);
                metaTemplateFieldDao.updateOrderByPrimaryKey(child.getId(), child.getOrder());
            }
        }
    }


    /**
     * 处理实体-模型转换
     *
     * @param metaTemplate
     * @return
     */
    private MetaTemplateDTO convertToTdo(CmMetaTemplate metaTemplate) {
        // Copies only id, key, name and description, so templates returned by list and
        // getMetaTemplateDetail carry no category.
        MetaTemplateDTO metaTemplateDTO = new MetaTemplateDTO();
        metaTemplateDTO.setId(metaTemplate.getId());
        metaTemplateDTO.setKey(metaTemplate.getKey());
        metaTemplateDTO.setName(metaTemplate.getName());
        metaTemplateDTO.setDes(metaTemplate.getDes());
        return metaTemplateDTO;
    }

    /**
     * 处理实体-模型转换
     *
     * @param field
     * @return
     */
    private MetaTemplateFieldDTO convertToDto(CmMetaTemplateField field) {
        MetaTemplateFieldDTO fieldDTO = new MetaTemplateFieldDTO();
        fieldDTO.setId(field.getId());
        fieldDTO.setPid(field.getPid());
        fieldDTO.setTemplateId(field.getTemplateId());
        fieldDTO.setName(field.getName());
        fieldDTO.setFieldType(field.getType());
        fieldDTO.setDictionaryKey(field.getDictionaryKey());
        fieldDTO.setDefaultValue(field.getDefaultValue());
        fieldDTO.setLength(field.getLength());
        // A missing flag reads as nullable, matching the default that convertToField writes.
        boolean nullable = field.getIsNull() == null || field.getIsNull().equals(ConstantsValue.TRUE_VALUE);
        fieldDTO.setNullable(nullable);
        // A missing order is reported as 0.
        fieldDTO.setOrder(field.getOrder() == null ? 0 : field.getOrder());
        fieldDTO.setMultiSelect(field.getMultiSelect());
        return fieldDTO;
    }

    /**
     * 处理实体-模型转换
     *
     * @param fieldDTO
     * @return
     */
    private CmMetaTemplateField convertToField(MetaTemplateFieldDTO fieldDTO) {
        CmMetaTemplateField field = new CmMetaTemplateField();
        // A null name throws, which is how addMetaTemplate and updateMetaTemplate reject unnamed
        // fields; an empty name passes here.
        if (fieldDTO.getName() == null) {
            throw new RuntimeException("字段名不能为空！");
        }
        field.setId(fieldDTO.getId());
        field.setName(fieldDTO.getName());
        field.setPid(fieldDTO.getPid());
        field.setTemplateId(fieldDTO.getTemplateId());
        field.setDictionaryKey(fieldDTO.getDictionaryKey());
        // Defaults: type string, nullable, length 2000 and order 0 whenever the DTO leaves them
        // null.
        field.setType(fieldDTO.getFieldType() == null ? FieldType.String.getValue() : fieldDTO.getFieldType());
        field.setDefaultValue(fieldDTO.getDefaultValue());
        field.setIsNull(fieldDTO.getNullable() == null || fieldDTO.getNullable() ? ConstantsValue.TRUE_VALUE : ConstantsValue.FALSE_VALUE);
        field.setLength(fieldDTO.getLength() == null ? 2000 : fieldDTO.getLength());
        field.setOrder(fieldDTO.getOrder() == null ? 0 : fieldDTO.getOrder());
        field.setMultiSelect(fieldDTO.getMultiSelect());
        return field;
    }

    /**
     * Derives the next order from the last element of the DAO's list, so it relies on that list
     * coming back in order.
     */
    private int getNextOrder(List<CmMetaTemplateField> fields) {
        if (fields.size() == 0) {
            // An empty template starts at 0, but a last field with no order gives 1. For example,
            // a last order of 5 gives 6.
            return 0;
        }
        CmMetaTemplateField lastField = fields.get(fields.size() - 1);
        return lastField.getOrder() == null ? 1 : lastField.getOrder() + 1;
    }

    // 判断两个long包装类是否值相等
    private boolean equals(Long id1, Long id2) {
        // Null-safe comparison of ids: two nulls count as equal, which lets root fields with a
        // null pid match a null groupId.
        return (id1 == null && id2 == null) || (id1 != null && id1.equals(id2));
    }
}
