package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.mapscene.MapSceneDTO;
import com.garralin.adf.dms.catalog.entity.CmMapScene;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Map scene service: lists scenes as a tree or per parent, and saves a scene entity together with
 * an uploaded file.
 */
public interface MapSceneService {
    List<MapSceneDTO> tree(Boolean withPicture, String keyword);
    List<MapSceneDTO> listScene(String pid, String keyword);
    MapSceneDTO getDetail(String sceneId);
    String saveScene(CmMapScene scene, MultipartFile file, Boolean deletePicture);
    void deleteScene(String sceneId);
}
