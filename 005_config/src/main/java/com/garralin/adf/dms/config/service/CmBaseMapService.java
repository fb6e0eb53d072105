/*
 * Declares base map management: groups and services are added, updated and deleted through DTOs,
 * and the map extent is read and written as one JSON string.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.basemap.BaseMapDTO;
import com.garralin.adf.dms.config.dto.basemap.BaseMapServiceDTO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface CmBaseMapService {

    List<BaseMapDTO> list(String types);

    BaseMapDTO getDetail(String id);

    String getBaseMapExtentJson();

    void updateBaseMapExtentJson(String extentJson);

    String addBaseMapGroup(BaseMapDTO dto);

    void updateBaseMapGroup(BaseMapDTO dto);

    String addBaseMapService(BaseMapServiceDTO dto);

    void updateBaseMapService(BaseMapServiceDTO dto);

    void deleteBaseMap(String id);

    void setDefaultGroup(String id, Boolean isDefault);

    /**
     * The order is a boxed Integer, so null is a possible argument alongside any int value.
     */
    void updateServiceOrder(String id, Integer order);

    void editGroupPicture(String id, Boolean isDelete, MultipartFile file);
}
