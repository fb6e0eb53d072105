package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.meta.MetaDataDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaDataCreateDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MetaDataEditDTO;
import com.garralin.adf.dms.config.dto.meta.edit.MultiMetaDataEditDTO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p/>Description:MetaDataService 元数据接口
 */
public interface MetaDataService {
    Long addMetaData(MetaDataCreateDTO dto);

    void updateMetaData(MetaDataEditDTO dto);

    void editMetaData(MultiMetaDataEditDTO dto);

    List<MetaDataDTO> list(Integer relatedType, String keyword);

    /**
     * Here relatedIdList is a List, whereas the other list overload takes a keyword String.
     */
    List<MetaDataDTO> list(Integer relatedType, List<String> relatedIdList);

    MetaDataDTO getMetaDataDetail(Long id, Boolean translateFieldValue);

    /**
     * The overloads split on id type: a Long id selects directly, while an Integer type goes with
     * an id string.
     */
    MetaDataDTO getMetaDataDetail(Integer relatedType, String relatedId, Boolean translateFieldValue);

    MetaDataDTO getMetaDataDetail(Integer relatedType, String relatedId);

    void deleteMetaData(Long id);

    /**
     * Bulk delete pairs an Integer type with a List of related ids, while single delete takes a
     * Long id.
     */
    void deleteMetaData(Integer type, List<String> relatedIdList);

    void saveMetaFieldAttachment(String id, MultipartFile[] file);

    void deleteMetaFieldAttachment(String metaValueId, String attachmentIds);
}
