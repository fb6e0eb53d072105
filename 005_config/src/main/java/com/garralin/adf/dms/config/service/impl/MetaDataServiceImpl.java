/*
 * Keeps metadata records that attach keywords and typed field values to an item identified by a
 * related type and related id, and maintains a keyword index alongside them. Each record stores
 * its keywords as one comma-terminated string, each value is a separate row tied to the record id,
 * and each keyword row holds the comma-terminated ids of the records that use it. The create, edit
 * and delete paths update that index together with the records, so a keyword search can go from
 * keyword rows to record ids. Detail reads group the stored values by template, add template
 * fields that have no value yet, and can replace dictionary ids with readable path names.
 * Attachment-type values hold comma-joined attachment ids, which the upload and delete methods
 * extend and shrink.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.util.IdUtil;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.CmMetaDataDao;
import com.garralin.adf.dms.config.dao.CmMetaDataValueDao;
import com.garralin.adf.dms.config.dao.CmMetaKeywordDao;
import com.garralin.adf.dms.config.dto.attachment.AttachmentDTO;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.meta.MetaDataDTO;
import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldDTO;
import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldType;
import com.garralin.adf.dms.config.dto.meta.edit.MetaDataCreateDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaDataEditDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MultiMetaDataEditDTO;
import com.garralin.adf.dms.config.entity.CmMetaData;
import com.garralin.adf.dms.config.entity.CmMetaDataValue;
import com.garralin.adf.dms.config.entity.CmMetaKeyword;
import com.garralin.adf.dms.config.service.AttachmentService;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.config.service.MetaDataService;
import com.garralin.adf.dms.config.service.MetaTemplateService;
import com.garralin.adf.gis.geodb.field.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * 元数据实现
 */
@Service
public class MetaDataServiceImpl implements MetaDataService {
    private static final Logger log = LoggerFactory.getLogger(MetaDataServiceImpl.class);
    @Resource
    private CmMetaDataDao metaDataDao;
    @Resource
    private CmMetaDataValueDao metaDataValueDao;
    @Resource
    private CmMetaKeywordDao metaKeywordDao;
    @Resource
    private MetaTemplateService metaTemplateService;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private AttachmentService attachmentService;

    /**
     * Relate type passed to the attachment service for every upload made by
     * saveMetaFieldAttachment; the key passed with it names the value row and the field.
     */
    private final String Attachment_RelateType = "meta";

    /**
     * 新增元数据
     * @param createDTO
     * @return 元数据ID
     */
    @Override
    public Long addMetaData(MetaDataCreateDTO createDTO) {
        // If a record already exists for the same related type and id, it is edited in place
        // instead of inserting another, and its id is returned.
        CmMetaData existMetaData = metaDataDao.selectByRelatedId(createDTO.getRelatedType(), createDTO.getRelatedId());
        if (existMetaData != null) {
            //更新替代
            MetaDataEditDTO editDTO = new MetaDataEditDTO();
            editDTO.setId(existMetaData.getId());
            // Null keywords or values on the create DTO are passed on as null, which
            // updateMetaData reads as leave unchanged, so the existing record keeps what it had.
            editDTO.setKeywords(createDTO.getKeywords());
            editDTO.setValues(createDTO.getValues());
            updateMetaData(editDTO);
            return existMetaData.getId();
        }
        CmMetaData metaData = new CmMetaData();
        metaData.setRelatedIdType(createDTO.getRelatedType());
        metaData.setRelatedId(createDTO.getRelatedId());
        List<String> keywordList = new ArrayList<>();
        if (StringUtil.isNotEmpty(createDTO.getKeywords())) {
            // Full-width commas are normalised before splitting; for example 'a，b' becomes the
            // list [a, b] and is stored as 'a,b,', the trailing comma matching what convertToDto
            // expects when reading it back.
            createDTO.setKeywords(createDTO.getKeywords().replace("，", ","));
            keywordList = Arrays.asList(createDTO.getKeywords().split(","));
            String keywords = String.join(",", keywordList) + ",";
            metaData.setKeywords(keywords);
        }

        // The insert must come first: the id is never set here, so the index update and value rows
        // below depend on the insert filling it in.
        metaDataDao.insert(metaData);

        // With no keywords the list is empty and no index rows are touched.
        updateKeywordsByMetaDataId(metaData.getId().toString(), keywordList);

        if (createDTO.getValues() != null && createDTO.getValues().size() > 0) {
            // convertToEntity ties each value to the new record and gives it a snowflake id when
            // the DTO carries none.
            List<CmMetaDataValue> values = ListUtil.convertAll(createDTO.getValues(), f -> convertToEntity(metaData.getId(), f));
            metaDataValueDao.batchInsert(values);
        }

        return metaData.getId();
    }

    /**
     * 修改元数据
     * @param editDTO
     */
    @Override
    public void updateMetaData(MetaDataEditDTO editDTO) {
        CmMetaData metaData = metaDataDao.selectByPrimaryKey(editDTO.getId());
        // Spring's Assert throws IllegalArgumentException with this message when the id matches no
        // record.
        Assert.notNull(metaData, "元数据不存在！");

        // Null keywords leave both the stored keywords and the index untouched; an empty string
        // clears both, storing '' and adding no index entries.
        if (editDTO.getKeywords() != null) {
            // After the commas are normalised, the record's old index entries are removed first,
            // so keywords dropped by this edit stop pointing at it; the new list is then indexed.
            editDTO.setKeywords(editDTO.getKeywords().replace("，", ","));
            //先删除原关键字索引
            deleteKeyWordsByMetaDataId(metaData.getId());

            String keywords = "";
            List<String> keywordList = new ArrayList<>();
            if (editDTO.getKeywords().length() > 0) {
                keywordList = Arrays.asList(editDTO.getKeywords().split(","));
                keywords = String.join(",", keywordList) + ",";
            }
            metaData.setKeywords(keywords);
            updateKeywordsByMetaDataId(metaData.getId().toString(), keywordList);
        }

        // Values follow the same rule: null keeps them, an empty list deletes them all, and a
        // non-empty list replaces the whole set, reusing ids carried by the DTOs and generating
        // missing ones.
        if (editDTO.getValues() != null) {
            metaDataValueDao.deleteByMetaDataId(metaData.getId());
            if (editDTO.getValues().size() > 0) {
                List<CmMetaDataValue> values = ListUtil.convertAll(editDTO.getValues(), f -> convertToEntity(metaData.getId(), f));
                metaDataValueDao.batchInsert(values);
            }
        }

        // The record row is written back even when only the values changed.
        metaDataDao.updateByPrimaryKey(metaData);
    }

    /**
     * 批量修改关联元数据
     * @param editDTO
     */
    @Override
    public void editMetaData(MultiMetaDataEditDTO editDTO) {
        //1.获取已经有元数据的关联
        List<String> skipRelatedIds = new ArrayList<>();
        List<Long> skipMetaDataIds = new ArrayList<>();
        List<CmMetaData> existMetaData = new ArrayList<>();
        // When both overwrite flags are set, every existing record for these items is deleted with
        // its values and index entries, so all items are treated as new. Otherwise the existing
        // records are loaded and their items and ids are kept for the partial updates below.
        if (editDTO.getOverwriteKeywords() && editDTO.getOverwriteValue()) {
            deleteMetaData(editDTO.getRelatedType(), editDTO.getRelatedIdList());
        } else {
            existMetaData = metaDataDao.selectByRelatedIds(editDTO.getRelatedType(), editDTO.getRelatedIdList());
            skipRelatedIds = ListUtil.convertAll(existMetaData, CmMetaData::getRelatedId);
            skipMetaDataIds = ListUtil.convertAll(existMetaData, CmMetaData::getId);
        }
        //去掉已经有元数据的
        editDTO.getRelatedIdList().removeAll(skipRelatedIds);
        List<CmMetaData> cmMetaDataList = new ArrayList<>();
        List<String> keywordList = new ArrayList<>();
        String keywords = "";
        // The keyword string and list are built once and shared by new and existing records; with
        // blank input both stay empty, which clears keywords wherever they are applied below.
        if (StringUtil.isNotEmpty(editDTO.getKeywords())) {
            editDTO.setKeywords(editDTO.getKeywords().replace("，", ","));
            keywordList = Arrays.asList(editDTO.getKeywords().split(","));
            keywords = String.join(",", keywordList) + ",";
        }
        for (String relatedId : editDTO.getRelatedIdList()) {
            CmMetaData metaData = new CmMetaData();
            metaData.setRelatedIdType(editDTO.getRelatedType());
            metaData.setRelatedId(relatedId);
            metaData.setKeywords(keywords);
            cmMetaDataList.add(metaData);
        }

        if (cmMetaDataList.size() > 0) {
            // Record ids are read right after batchInsert, so the insert must fill in the
            // generated ids.
            metaDataDao.batchInsert(cmMetaDataList);

            List<String> metaDataIds = ListUtil.convertAll(cmMetaDataList, f -> f.getId().toString());
            // All new ids are indexed in one pass as a block. For ids 5, 6 and 7, a new keyword
            // row gets '5,6,7,', and an existing row '1,' becomes '1,5,6,7,' unless ',5,6,7,'
            // already appears in it.
            updateKeywordsByMetaDataId(String.join(",", metaDataIds), keywordList);

            if (editDTO.getValues() != null && editDTO.getValues().size() > 0) {
                List<CmMetaDataValue> values = new ArrayList<>();
                // Each new record gets its own copy of every value, and every copy gets a fresh id.
                for (String id : metaDataIds) {
                    List<CmMetaDataValue> copies = ListUtil.convertAll(editDTO.getValues(), f -> convertToEntity(Long.parseLong(id), f));
                    copies.forEach(v -> v.setId(IdUtil.getSnowflakeNextIdStr()));
                    values.addAll(copies);
                }
                metaDataValueDao.batchInsert(values);
            }
        }

        //更新已有的
        List<CmMetaDataValue> addValues = new ArrayList<>();
        // Existing records are only filled where blank: keywords are set when empty or just ',',
        // and values are added when the record has none. When both flags are set this list is
        // empty, so nothing happens here.
        for (CmMetaData metaData : existMetaData) {
            if (StringUtil.isEmptyOrWhiteSpace(metaData.getKeywords()) || ",".equals(metaData.getKeywords())) {
                deleteKeyWordsByMetaDataId(metaData.getId());
                metaData.setKeywords(keywords);
                metaDataDao.updateByPrimaryKey(metaData);

                updateKeywordsByMetaDataId(metaData.getId().toString(), keywordList);
            }

            if (editDTO.getValues() != null && editDTO.getValues().size() > 0) {
                //元数据值批量赋值
                Integer count = metaDataValueDao.selectCountByMetaDataId(metaData.getId());
                // A null count is treated the same as no values.
                if (count == null || count == 0) {
                    addValues.addAll(ListUtil.convertAll(editDTO.getValues(), f -> convertToEntity(metaData.getId(), f)));
                }
            }
        }

        if (addValues.size() > 0) {
            // Fresh ids are needed because the same DTOs are converted once per record, so any ids
            // they carry would repeat.
            addValues.forEach(v -> v.setId(IdUtil.getSnowflakeNextIdStr()));
            metaDataValueDao.batchInsert(addValues);
        }

        // With exactly one overwrite flag, that part of every existing record is replaced
        // outright; with neither flag set, only the blank filling above applies.
        if (skipMetaDataIds.size() > 0) {
            // Keywords only: each existing record loses its old index entries and takes the shared
            // keyword set, even if the blank-fill loop already set it.
            if (editDTO.getOverwriteKeywords() && !editDTO.getOverwriteValue()) {
                //关键字替换，元数据值不替换
                for (CmMetaData metaData : existMetaData) {
                    deleteKeyWordsByMetaDataId(metaData.getId());
                    metaData.setKeywords(keywords);
                    metaDataDao.updateByPrimaryKey(metaData);

                    updateKeywordsByMetaDataId(metaData.getId().toString(), keywordList);
                }
            } else if (!editDTO.getOverwriteKeywords() && editDTO.getOverwriteValue()) {
                //关键字不替换，元数据值替换
                metaDataValueDao.deleteByMetaDataIds(skipMetaDataIds);
                // Values only: all values of the existing records, including any just added by the
                // blank-fill step, were deleted above; a null or empty values list leaves those
                // records with none.
                if (editDTO.getValues() != null && editDTO.getValues().size() > 0) {
                    List<CmMetaDataValue> values = new ArrayList<>();
                    for (Long metaId : skipMetaDataIds) {
                        values.addAll(ListUtil.convertAll(editDTO.getValues(), f -> convertToEntity(metaId, f)));
                    }
                    values.forEach(v -> v.setId(IdUtil.getSnowflakeNextIdStr()));
                    metaDataValueDao.batchInsert(values);
                }
            }
        }
    }

    @Override
    public List<MetaDataDTO> list(Integer relatedType, String keyword) {
        List<CmMetaData> allMetaData;
        // A keyword search ignores relatedType and returns records of every type indexed under the
        // matching keyword rows.
        if (StringUtil.isNotEmpty(keyword)) {
            List<CmMetaKeyword> metaKeywords = metaKeywordDao.selectByKeyword(keyword);
            if (metaKeywords.size() == 0) {
                return new ArrayList<>();
            }
            // The stored id strings are joined as they are, for example '1,15,' and '3,' give
            // '1,15,3,', and the final comma is cut so splitting yields only numbers. An id listed
            // under several keyword rows appears more than once in the list passed to selectByIds.
            String metaDataIds = String.join("", ListUtil.convertAll(metaKeywords, CmMetaKeyword::getMetaDataIds));
            if (metaDataIds.endsWith(",")) {
                metaDataIds = metaDataIds.substring(0, metaDataIds.length() - 1);
            }
            List<Long> metaDataIdList = StringUtil.split(metaDataIds, ",", Long::parseLong);
            if (metaDataIdList.size() == 0) {
                return new ArrayList<>();
            }
            allMetaData = metaDataDao.selectByIds(metaDataIdList);
        } else {
            allMetaData = metaDataDao.selectByRelatedType(relatedType);
        }
        return ListUtil.convertAll(allMetaData, this::convertToDto);
    }

    @Override
    public List<MetaDataDTO> list(Integer relatedType, List<String> relatedIdList) {
        // A null or empty id list returns an empty list without querying.
        if (relatedIdList == null || relatedIdList.size() == 0) {
            return new ArrayList<>();
        }
        List<CmMetaData> allMetaData = metaDataDao.selectByRelatedIds(relatedType, relatedIdList);

        return ListUtil.convertAll(allMetaData, this::convertToDto);
    }

    /**
     * 获取元数据详情
     * @param metaId
     * @param translateFieldValue
     * @return 元数据详单列表，包含列表中的元数据项以及关键字
     */
    @Override
    public MetaDataDTO getMetaDataDetail(Long metaId, Boolean translateFieldValue) {
        CmMetaData cmMetaData = metaDataDao.selectByPrimaryKey(metaId);
        // Returns null when no record has this id.
        return getMetaDataDetail(cmMetaData, translateFieldValue);
    }

    /**
     * 获取元数据详情
     * @param relatedType
     * @param relatedId
     * @param translateFieldValue
     * @return
     */
    @Override
    public MetaDataDTO getMetaDataDetail(Integer relatedType, String relatedId, Boolean translateFieldValue) {
        CmMetaData cmMetaData = metaDataDao.selectByRelatedId(relatedType, relatedId);
        // Returns null when the item has no record.
        return getMetaDataDetail(cmMetaData, translateFieldValue);
    }

    @Override
    public MetaDataDTO getMetaDataDetail(Integer relatedType, String relatedId) {
        CmMetaData cmMetaData = metaDataDao.selectByRelatedId(relatedType, relatedId);
        // Same lookup as above, without dictionary translation.
        return getMetaDataDetail(cmMetaData, false);
    }

    /**
     * 获取元数据详情，根据元数据模板分组
     * @param translateFieldValue
     * @return 元数据详单列表，包含列表中的元数据项以及关键字
     */
    private MetaDataDTO getMetaDataDetail(CmMetaData cmMetaData, Boolean translateFieldValue) {
        // A missing record gives null, which the public overloads pass straight through.
        if (cmMetaData == null) {
            return null;
        }
        MetaDataDTO metaDataDTO = convertToDto(cmMetaData);

        List<CmMetaDataValue> cmValues = metaDataValueDao.selectByMetaDataId(cmMetaData.getId());
        //根据元数据值列表分析模板
        List<MetaDataValueDTO> metaDataValues = new ArrayList<>();
        //元数据详单列表背景信息按模板-字段结构返回
        metaDataDTO.setValues(metaDataValues);

        //根据模板分组下属值项
        Map<String, List<CmMetaDataValue>> metaValueMap = cmValues.stream().collect(Collectors.groupingBy(f -> f.getTemplateId() == null ? "" : String.valueOf(f.getTemplateId()), LinkedHashMap::new, Collectors.toList()));
        // Values are grouped by template id, with a null id under the key '', and the
        // LinkedHashMap keeps templates in the order their first value was read.
        for (String templateId : metaValueMap.keySet()) {
            MetaTemplateDTO metaTemplateDTO = null;
            try {
                if(StringUtil.isNotEmpty(templateId)) {
                    // Any exception while loading the template or its field tree, including a null
                    // template, is logged and leaves metaTemplateDTO null, so that group's values
                    // are returned as stored.
                    MetaTemplateDTO loadedTemplate = metaTemplateService.getMetaTemplateDetail(Long.valueOf(templateId), false);
                    loadedTemplate.setFields(metaTemplateService.getMetaMetaTemplateFieldTree(Long.valueOf(templateId)));
                    metaTemplateDTO = loadedTemplate;
                }
            } catch (Exception ex) {
                //忽略异常的模板
                log.error(templateId + "元数据模板获取失败", ex);
            }
            //获取元数据模板，和已经有的元数据值项匹配，补全缺失的项
            if (metaTemplateDTO != null) {
                // Stored values serve only as a lookup pool here; the output follows the
                // template's field order, so a stored value whose field name matches no template
                // field is left out.
                List<MetaDataValueDTO> tMetaDataValues = new ArrayList<>();
                for (CmMetaDataValue cmMetaDataValue : metaValueMap.get(templateId)) {
                    MetaDataValueDTO metaDataValueDTO = convertToDto(cmMetaDataValue);
                    metaDataValueDTO.setTemplateName(metaTemplateDTO.getName());
                    tMetaDataValues.add(metaDataValueDTO);
                }
                for (MetaTemplateFieldDTO rootField : metaTemplateDTO.getFields()) {
                    // Group fields are not returned themselves; each child becomes one entry
                    // labelled with the group name, and a group with no children adds nothing.
                    if (MetaTemplateFieldType.Group.getValue() == rootField.getFieldType()) {
                        List<MetaTemplateFieldDTO> fields = rootField.getChildren();
                        if (fields != null && fields.size() != 0) {
                            for (MetaTemplateFieldDTO metaTemplateField : fields) {
                                // Values are matched to fields by field name only.
                                MetaDataValueDTO metaDataValueDTO = ListUtil.find(tMetaDataValues, m -> metaTemplateField.getName().equals(m.getFieldName()));
                                //如果该字段还没有值，则补全
                                if (metaDataValueDTO == null) {
                                    metaDataValueDTO = new MetaDataValueDTO();
                                    // Placeholders get a newly generated id on each read, and this
                                    // method does not save them.
                                    metaDataValueDTO.setId(IdUtil.getSnowflakeNextIdStr());
                                    metaDataValueDTO.setFieldName(metaTemplateField.getName());
                                    metaDataValueDTO.setType(metaTemplateField.getFieldType());
                                    metaDataValueDTO.setValue(null);
                                    metaDataValueDTO.setTemplateId(metaTemplateField.getTemplateId());
                                }
                                metaDataValueDTO.setGroupName(rootField.getName());
                                // Boolean.TRUE.equals treats a null flag as false.
                                if (Boolean.TRUE.equals(translateFieldValue)) {
                                    translateFieldValue(metaDataValueDTO, metaTemplateField);
                                }
                                metaDataValues.add(metaDataValueDTO);
                            }
                        }
                    } else {
                        // A top-level non-group field is matched and filled the same way, but gets
                        // no group name.
                        MetaDataValueDTO metaDataValueDTO = ListUtil.find(tMetaDataValues, m -> rootField.getName().equals(m.getFieldName()));
                        //如果该字段还没有值，则补全
                        if (metaDataValueDTO == null) {
                            metaDataValueDTO = new MetaDataValueDTO();
                            metaDataValueDTO.setId(IdUtil.getSnowflakeNextIdStr());
                            metaDataValueDTO.setFieldName(rootField.getName());
                            metaDataValueDTO.setType(rootField.getFieldType());
                            metaDataValueDTO.setValue(null);
                            metaDataValueDTO.setTemplateId(rootField.getTemplateId());
                        }
                        if (Boolean.TRUE.equals(translateFieldValue)) {
                            translateFieldValue(metaDataValueDTO, rootField);
                        }
                        metaDataValues.add(metaDataValueDTO);
                    }
                }
            } else {
                //忽略模板信息，直接返回值数据
                for (CmMetaDataValue cmMetaDataValue : metaValueMap.get(templateId)) {
                    MetaDataValueDTO metaDataValueDTO = convertToDto(cmMetaDataValue);
                    // Values without a usable template are returned in stored order under the
                    // fixed template name '默认' (default).
                    metaDataValueDTO.setTemplateName("默认");
                    metaDataValues.add(metaDataValueDTO);
                }
            }
        }

        return metaDataDTO;
    }

    private void translateFieldValue(MetaDataValueDTO metaDataValueDTO, MetaTemplateFieldDTO metaTemplateField) {
        // Blank values, and fields without a dictionary key, are left as stored; only dictionary
        // fields are translated.
        if (StringUtil.isEmptyOrWhiteSpace(metaDataValueDTO.getValue())) {
            return;
        }
        if (!StringUtil.isEmptyOrWhiteSpace(metaTemplateField.getDictionaryKey())) {
            //取出字典表，对字段值进行转换
            List<DmDictValueDTO> dictValueDTOs = dictionaryService.getDictionaryValueList(metaTemplateField.getDictionaryKey());
            // A null dictionary list leaves the value untouched.
            if (dictValueDTOs != null) {

                // Dictionary entries are indexed by their id as text, so the comma-separated ids
                // in the value can be looked up directly.
                Map<String, DmDictValueDTO> map = new HashMap<>();
                dictValueDTOs.forEach(d -> {
                    DmDictValueDTO dto = map.put(String.valueOf(d.getId()), d);
                });

                //多选的逗号拼接
                String[] dicIds = metaDataValueDTO.getValue().split(",");
                List<String> dicValues = new ArrayList<>();
                // Each id becomes the entry's name prefixed by its ancestors' names: with 3 named
                // 'B' under 1 named 'A', the value '3' becomes 'A/B'. Ids not found in the
                // dictionary are dropped from the result.
                for (String id : dicIds) {
                    DmDictValueDTO valueDTO = map.get(String.valueOf(id));
                    if (valueDTO != null) {
                        String valueWithPath = valueDTO.getName();
                        // The climb stops at a fatherId that is null or not positive, or at a
                        // parent missing from the dictionary, keeping the path built so far.
                        while (valueDTO.getFatherId() != null && valueDTO.getFatherId() > 0) {
                            valueDTO = map.get(String.valueOf(valueDTO.getFatherId()));
                            if (valueDTO == null) {
                                break;
                            }
                            valueWithPath = valueDTO.getName() + "/" + valueWithPath;
                        }

                        dicValues.add(valueWithPath);
                    }
                }

                // If no id matched, the value becomes an empty string.
                metaDataValueDTO.setValue(String.join(",", dicValues));
            }
        }
    }

    @Override
    public void deleteMetaData(Long id) {
        // Removes the record row, its value rows, and its id from every keyword row that lists it.
        metaDataDao.deleteByPrimaryKey(id);

        metaDataValueDao.deleteByMetaDataId(id);

        deleteKeyWordsByMetaDataId(id);
    }

    @Override
    public void deleteMetaData(Integer relatedType, List<String> relatedIdList) {
        List<CmMetaData> allMetaData = metaDataDao.selectByRelatedIds(relatedType, relatedIdList);
        // Items without a record are ignored; if none of them has one, nothing is deleted.
        if (allMetaData.size() == 0) {
            return;
        }
        List<Long> allMetaDataId = ListUtil.convertAll(allMetaData, CmMetaData::getId);
        metaDataValueDao.deleteByMetaDataIds(allMetaDataId);
        // Every keyword row is loaded and scanned, because the index is keyed by keyword, not by
        // record. Each listed record id is stripped as a whole entry, rows left empty are deleted,
        // and all others are written back whether they changed or not.
        List<CmMetaKeyword> keywordList = metaKeywordDao.selectAll();
        for (CmMetaKeyword keyword : keywordList) {
            for (Long metaDataId : allMetaDataId) {
                if (containsId(keyword.getMetaDataIds(), metaDataId)) {
                    keyword.setMetaDataIds(removeId(keyword.getMetaDataIds(), metaDataId));
                }
            }
            if (StringUtil.isEmptyOrWhiteSpace(keyword.getMetaDataIds())) {
                metaKeywordDao.deleteByPrimaryKey(keyword.getKey());
            } else {
                metaKeywordDao.updateByPrimaryKey(keyword);
            }
        }
        // Record rows go last, after their ids have been used to clean up values and the index.
        metaDataDao.deleteByRelatedIds(relatedType, relatedIdList);
    }

    @Override
    public void saveMetaFieldAttachment(String metaValueId, MultipartFile[] files) {
        CmMetaDataValue metaDataValue = metaDataValueDao.selectById(metaValueId);
        // Throws IllegalArgumentException when the value row is missing or its type is not the
        // attachment type.
        Assert.notNull(metaDataValue, "元数据字段不存在");
        String fieldName = metaDataValue.getFieldName();
        Assert.isTrue(MetaTemplateFieldType.Attachment.getValue() == metaDataValue.getType(), "元数据字段[" + fieldName + "]不是附件字段");

        // Uploads are keyed by value id and field name, for example '123-photo', under relate type
        // 'meta'.
        String key = metaValueId + "-" + fieldName;

        List<AttachmentDTO> attachmentDTOS = attachmentService.upload(Attachment_RelateType, key, files);

        String attIds = StringUtil.join(",", ListUtil.convertAll(attachmentDTOS, AttachmentDTO::getId));

        // New attachment ids are appended to any already stored: 'a1,a2' plus a new 'a3' gives
        // 'a1,a2,a3'.
        String value = metaDataValue.getValue();
        if (StringUtil.isEmptyOrWhiteSpace(value)) {
            value = attIds;
        } else {
            value = value + "," + attIds;
        }

        metaDataValueDao.updateValue(metaValueId, value);
    }

    @Override
    public void deleteMetaFieldAttachment(String metaValueId, String attachmentIds) {
        CmMetaDataValue metaDataValue = metaDataValueDao.selectById(metaValueId);
        Assert.notNull(metaDataValue, "元数据字段不存在");
        String fieldName = metaDataValue.getFieldName();
        Assert.isTrue(MetaTemplateFieldType.Attachment.getValue() == metaDataValue.getType(), "元数据字段[" + fieldName + "]不是附件字段");
        // Every listed attachment is deleted through the attachment service before the stored
        // value is edited, whether or not the value lists it.
        String[] attIds = attachmentIds.split(",");
        for (String attId : attIds) {
            attachmentService.delete(attId);
        }

        String value = metaDataValue.getValue();
        if (!StringUtil.isEmptyOrWhiteSpace(value)) {
            // A modifiable copy is needed because a list from Arrays.asList cannot shrink. remove
            // takes out the first equal entry for each id, so 'a1,a2,a3' minus 'a2' gives 'a1,a3'.
            // A blank stored value is not rewritten.
            List<String> currentIds = new ArrayList<>(Arrays.asList(value.split(",")));
            for (String attId : attIds) {
                currentIds.remove(attId);
            }
            value = String.join(",", currentIds);
            metaDataValueDao.updateValue(metaValueId, value);
        }
    }

    /**
     * Whether the keyword's id list ("1,15,") holds metaDataId as a whole entry.
     */
    private static boolean containsId(String metaDataIds, Object metaDataId) {
        // The leading comma lets the first entry match too: in ',1,15,' the ids 1 and 15 are
        // found, but 5 is not, because ',5,' never occurs.
        return ("," + metaDataIds).contains("," + metaDataId + ",");
    }

    /**
     * The keyword's id list ("1,15,") without the whole entry metaDataId.
     */
    private static String removeId(String metaDataIds, Object metaDataId) {
        // For '1,15,' without 15: ',1,15,' becomes ',1,', and dropping the added leading comma
        // leaves '1,'. Removing the only entry, as in '15,', leaves ''.
        return ("," + metaDataIds).replace("," + metaDataId + ",", ",").substring(1);
    }

    private void deleteKeyWordsByMetaDataId(Long metaDataId) {
        // The DAO is queried with the id plus a trailing comma; removeId strips only whole
        // entries, so a returned row that holds the id only inside a longer number is written back
        // unchanged. A row left empty is deleted.
        List<CmMetaKeyword> keywordList = metaKeywordDao.selectByMetaDataId(metaDataId + ",");
        for (CmMetaKeyword keyword : keywordList) {
            keyword.setMetaDataIds(removeId(keyword.getMetaDataIds(), metaDataId));
            if (StringUtil.isEmptyOrWhiteSpace(keyword.getMetaDataIds())) {
                metaKeywordDao.deleteByPrimaryKey(keyword.getKey());
            } else {
                metaKeywordDao.updateByPrimaryKey(keyword);
            }
        }
    }

    /**
     * metaDataId may be one id or several joined by commas, as editMetaData passes them; the block
     * is appended after the existing entries with its own trailing comma.
     */
    private void updateKeywordsByMetaDataId(String metaDataId, List<String> keywordList) {
        for (String keyword : keywordList) {
            // The keyword row is read again on each iteration, so a keyword repeated in the list
            // finds its row already holding the id and is skipped.
            CmMetaKeyword cmMetaKeyword = metaKeywordDao.selectByPrimaryKey(keyword);
            //如果为null，新建
            if (cmMetaKeyword == null) {
                cmMetaKeyword = new CmMetaKeyword();
                cmMetaKeyword.setKey(keyword);
                cmMetaKeyword.setMetaDataIds(metaDataId + ",");
                metaKeywordDao.insert(cmMetaKeyword);
            } else {
                if (containsId(cmMetaKeyword.getMetaDataIds(), metaDataId)) {
                    continue;
                }
                cmMetaKeyword.setMetaDataIds(cmMetaKeyword.getMetaDataIds() + metaDataId + ",");
                metaKeywordDao.updateByPrimaryKey(cmMetaKeyword);
            }
        }
    }

    private MetaDataDTO convertToDto(CmMetaData metaData) {
        MetaDataDTO metaDataDTO = new MetaDataDTO();
        metaDataDTO.setId(metaData.getId());
        metaDataDTO.setRelatedType(metaData.getRelatedIdType());
        metaDataDTO.setRelatedId(metaData.getRelatedId());
        String keywords = metaData.getKeywords();
        metaDataDTO.setKeywords(new ArrayList<>());
        // Stored keywords 'a,b,' become [a, b]; a null string, or one not ending in a comma, gives
        // an empty list.
        if (keywords != null && keywords.endsWith(",")) {
            keywords = keywords.substring(0, keywords.length() - 1);
            metaDataDTO.setKeywords(Arrays.asList(keywords.split(",")));
        }

        return metaDataDTO;
    }

    private MetaDataValueDTO convertToDto(CmMetaDataValue cmMetaDataValue) {
        MetaDataValueDTO valueDTO = new MetaDataValueDTO();
        valueDTO.setId(cmMetaDataValue.getId());
        valueDTO.setFieldName(cmMetaDataValue.getFieldName());
        valueDTO.setType(cmMetaDataValue.getType());
        valueDTO.setValue(cmMetaDataValue.getValue());
        valueDTO.setTemplateId(cmMetaDataValue.getTemplateId());

        return valueDTO;
    }

    private CmMetaDataValue convertToEntity(Long metaDataId, MetaDataValueDTO valueDTO) {
        CmMetaDataValue value = new CmMetaDataValue();
        value.setId(valueDTO.getId());
        value.setFieldName(valueDTO.getFieldName());
        value.setValue(valueDTO.getValue());
        value.setMetaDataId(metaDataId);
        value.setType(valueDTO.getType());
        value.setTemplateId(valueDTO.getTemplateId());

        // A missing type defaults to the string field type; a missing or empty id gets a snowflake
        // id, while a given id is kept.
        if (value.getType() == null) {
            value.setType(FieldType.String.getValue());
        }
        if (valueDTO.getId() == null || valueDTO.getId().isEmpty()) {
            value.setId(IdUtil.getSnowflakeNextIdStr());
        }
        return value;
    }
}
