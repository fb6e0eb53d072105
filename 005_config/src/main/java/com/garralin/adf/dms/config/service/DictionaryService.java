/*
 * Declares dictionary management: dictionaries are listed by keyword, created, updated and
 * deleted, and their values form trees fetched by numeric id, by key or by several keys at once.
 * Values are added, edited, deleted and reordered through a sort DTO, and a whole dictionary is
 * imported from or exported to XML by its Long id.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueCreateDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueEditDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictValueSortDTO;
import com.garralin.adf.dms.config.dto.dict.edit.DmDictionaryCreateDTO;
import com.garralin.adf.dms.config.entity.DmDictionary;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface DictionaryService {

    List<DmDictionary> list(String keyword);

    DmDictValueDTO getDictionaryTree(Long id);

    DmDictValueDTO getDictionaryTree(String key);

    List<DmDictValueDTO> getDictionaryTreeByKeys(String[] keys);

    List<DmDictValueDTO> getDictionaryValueList(String key);

    Long addDictionary(DmDictionaryCreateDTO dto);

    void updateDictionary(DmDictionaryCreateDTO dto);

    /**
     * Deletion takes the key as a String, although addDictionary returns a Long.
     */
    void deleteDictionary(String dictionaryKey);

    Long addDictionaryValue(DmDictValueCreateDTO dto);

    void updateDictionaryValue(DmDictValueEditDTO dto);

    /**
     * Several value ids travel packed into one String.
     */
    void deleteDictionaryValue(String ids);

    void sort(DmDictValueSortDTO dto);

    void importXml(MultipartFile file, Long dictionaryId);

    void exportXml(HttpServletResponse response, Long dictionaryId);
}
