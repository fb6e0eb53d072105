package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.drawscheme.DrawSchemeDTO;
import com.garralin.adf.dms.config.dto.drawscheme.DrawSchemeEditDTO;

import java.util.List;

public interface DrawSchemeService {

    /**
     * withDetail is a boxed Boolean, so null is a possible argument.
     */
    List<DrawSchemeDTO> list(Boolean withDetail);

    DrawSchemeDTO getDetail(String id);

    String saveGroup(DrawSchemeEditDTO dto);

    String saveScheme(DrawSchemeEditDTO dto);

    /**
     * Unlike the save methods, delete reports its outcome as a primitive boolean.
     */
    boolean delete(String id);
}
