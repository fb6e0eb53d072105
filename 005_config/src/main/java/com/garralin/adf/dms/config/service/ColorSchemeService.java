/*
 * Declares colour scheme management: save or update returning a String, listing, deletion by id,
 * export by id, and import from an uploaded file into a given scheme id.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.entity.CmColorScheme;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p/>Description:配色方案Service
 */
public interface ColorSchemeService {

    String saveOrUpdateInfo(CmColorScheme cmColorScheme);

    List<CmColorScheme> queryList();

    Boolean deleteById(String id);

    void exportScheme(String id);

    Boolean importScheme(MultipartFile file, String schemeId);
}
