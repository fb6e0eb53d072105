package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.mapscene.MapSceneDTO;
import com.garralin.adf.dms.catalog.entity.CmMapScene;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Map scene service: lists scenes as a tree or per catalog, and saves a scene entity together with
 * an uploaded file.
 */
public interface MapSceneService {
    List<MapSceneDTO> tree(Boolean userMapOnly, String catalogIds);
    List<MapSceneDTO> listScene(String catalogId, String keyword);
    MapSceneDTO getDetail(String sceneId);
    String saveScene(CmMapScene scene, MultipartFile file, Boolean replaceFile);
    void deleteScene(String sceneId);
}
