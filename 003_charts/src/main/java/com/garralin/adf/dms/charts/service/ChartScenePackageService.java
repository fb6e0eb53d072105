package com.garralin.adf.dms.charts.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface ChartScenePackageService {

    /**
     * Writes the export to the servlet response instead of returning it.
     */
    void exportScene(String sceneId, String fileName, HttpServletRequest request, HttpServletResponse response);

    /**
     * Unlike importTemplate, takes a parentId to place the imported scene.
     */
    String importScene(String parentId, String name, String owner, MultipartFile file);

    void exportTemplate(String templateId, String fileName, HttpServletRequest request, HttpServletResponse response);

    String importTemplate(String name, String owner, MultipartFile file);
}
