/*
 * Manages chart scene materials that belong to an owner, identified by an owner type and an owner
 * id. Content enters either as an uploaded multipart file or as raw bytes, and each route returns
 * a material DTO. Stored content can be read back as a record or a stream, or written to an HTTP
 * response. Material URLs inside a config string can be rewritten, and every material for one
 * owner or a list of owners can be deleted.
 */
package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.dto.ChartSceneMaterialDTO;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface ChartSceneMaterialService {

    ChartSceneMaterialDTO upload(Integer ownerType, String ownerId, MultipartFile file);

    void view(String materialId, String fileName, HttpServletRequest request, HttpServletResponse response);

    ChartSceneMaterialDTO importMaterial(Integer ownerType, String ownerId, String name, byte[] content);

    ChartSceneMaterialDTO getMaterialItem(String materialId);

    InputStream openMaterialContent(String materialId);

    String rewriteConfigMaterialUrls(Integer ownerType, String ownerId, String config);

    /**
     * Takes an internal and a library material source; the shorter overload takes neither.
     */
    String rewriteConfigMaterialUrls(Integer ownerType, String ownerId, String config, ChartMaterialSource internalSource, ChartMaterialSource librarySource);

    void deleteByOwner(String ownerId);

    /**
     * Batch form of deleteByOwner, taking a list of owner ids.
     */
    void deleteByOwners(List<String> ownerIds);
}
