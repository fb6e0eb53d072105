/*
 * Moves scenes and templates in and out of packages. Each export writes the package to the HTTP
 * response in the requested export type. Each import reads an uploaded file into the given id
 * under a name and returns a string.
 */
package com.garralin.adf.dms.charts.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface ChartScenePackageService {

    void exportScene(String sceneId, String exportType, HttpServletRequest request, HttpServletResponse response);

    /**
     * Unlike importTemplate, takes a groupId to place the imported scene.
     */
    String importScene(String sceneId, String groupId, String name, MultipartFile file);

    void exportTemplate(String templateId, String exportType, HttpServletRequest request, HttpServletResponse response);

    String importTemplate(String templateId, String name, MultipartFile file);
}
