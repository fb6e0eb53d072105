/*
 * Stores chart-scene materials as database rows holding the full file bytes, each keyed by a
 * random 32-hex id and owned by a scene (type 1) or a template (type 2). It also mirrors those
 * bytes to a local file cache. view serves from that cache and rebuilds it from the row when the
 * file is absent. rewriteConfigMaterialUrls scans a config string for material URLs, copies each
 * referenced material under the target owner, and swaps in the new URLs. Library URLs are kept
 * when the material service already knows the id. Deleting by owner removes the rows and then the
 * owner's cache directory.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.garralin.adf.dms.charts.dao.ChartSceneDao;
import com.garralin.adf.dms.charts.dao.ChartSceneMaterialDao;
import com.garralin.adf.dms.charts.dao.ChartSceneTemplateDao;
import com.garralin.adf.dms.charts.dto.ChartSceneMaterialDTO;
import com.garralin.adf.dms.charts.dto.ChartTypeEnum;
import com.garralin.adf.dms.charts.entity.ChartScene;
import com.garralin.adf.dms.charts.entity.ChartSceneMaterial;
import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;
import com.garralin.adf.dms.charts.service.ChartMaterialSource;
import com.garralin.adf.dms.charts.service.ChartSceneMaterialService;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.FileViewerUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.properties.MaterialProperties;
import com.garralin.adf.dms.config.service.MaterialService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every public method runs in one transaction that rolls back on any Exception. Cache-file
 * failures are only logged, so they never undo a database insert.
 */
@Primary
@Service
@Transactional(rollbackFor = Exception.class)
public class ChartSceneMaterialServiceImpl implements ChartSceneMaterialService {
    private static final Logger log = LoggerFactory.getLogger(ChartSceneMaterialServiceImpl.class);
    /**
     * The owner type codes that validateOwner accepts; any other value is rejected with a
     * RuntimeException.
     */
    private static final Integer OWNER_TYPE_SCENE = 1;
    private static final Integer OWNER_TYPE_TEMPLATE = 2;
    /**
     * Matches /chart/scene/material/{id} with plain "/" or JSON-escaped "\/" separators. Group 2
     * is the id, stopping at a slash, backslash, ?, #, quote, whitespace or angle bracket. Group 1
     * runs on to the next quote, whitespace or angle bracket. Example: in
     * "/chart/scene/material/ab12/p.png" group 2 is "ab12" and group 1 is the whole string.
     */
    private static final Pattern INTERNAL_MATERIAL_URL_PATTERN = Pattern.compile(
            "((?:/|\\\\/)chart(?:/|\\\\/)scene(?:/|\\\\/)material(?:/|\\\\/)([^/\\\\?#\"'\\s<>]+)[^\"'\\s<>]*)");
    // 素材库地址 /material/{id}，排除前面紧跟 chart/scene 的图表场景素材地址
    private static final Pattern LIBRARY_MATERIAL_URL_PATTERN = Pattern.compile(
            "((?<!chart(?:/|\\\\/|\\\\)scene(?:\\\\)?)(?:/|\\\\/|\\\\)material(?:/|\\\\/|\\\\)([^/\\\\?#\"'\\s<>]+)[^\"'\\s<>]*)");

    @Resource
    private ChartSceneMaterialDao chartSceneMaterialDao;
    @Resource
    private ChartSceneDao chartSceneDao;
    @Resource
    private ChartSceneTemplateDao chartSceneTemplateDao;
    @Resource
    private MaterialProperties materialProperties;
    @Resource
    private MaterialService materialService;

    /**
     * Assertion failures are thrown before the try and escape unwrapped. Any later failure, such
     * as reading bytes or inserting, is rethrown as a RuntimeException whose message carries the
     * cause. The whole file is held in memory as the row content.
     */
    @Override
    public ChartSceneMaterialDTO upload(Integer ownerType, String ownerId, MultipartFile file) {
        Assert.notNull(ownerType, "未设置素材归属类型");
        Assert.isTrue(StringUtil.isNotEmpty(ownerId), "未设置素材归属对象");
        Assert.notNull(file, "上传文件不能为空");
        Assert.isTrue(!file.isEmpty(), "上传文件不能为空");
        validateOwner(ownerType, ownerId);

        try {
            // A UUID without hyphens gives a 32-character lowercase hex id.
            String materialId = UUID.randomUUID().toString().replace("-","");
            String materialName = file.getOriginalFilename();
            String materialType = getFileType(materialName);
            byte[] content = file.getBytes();

            ChartSceneMaterial material = new ChartSceneMaterial();
            material.setId(materialId);
            material.setOwnerType(ownerType);
            material.setOwnerId(ownerId);
            material.setName(materialName);
            material.setType(materialType);
            material.setContent(content);
            material.setCreateTime(new Date());

            chartSceneMaterialDao.insertSelective(material);

            // The cache is written after the insert. Its failure is logged inside
            // saveLocalMaterial and does not fail the upload, because view can rebuild the file
            // from the stored bytes.
            saveLocalMaterial(ownerId, materialId, file);

            return toDTO(material);
        } catch (Exception e) {
            throw new RuntimeException("素材上传失败：" + e.getMessage(), e);
        }
    }
    /**
     * Tries the cache file first. On a miss it writes the cache from the row bytes and serves it.
     * If writing or reading the cache fails, it streams the bytes straight from memory.
     */
    @Override
    public void view(String id, String name, HttpServletRequest request, HttpServletResponse response) {
        ChartSceneMaterial material = chartSceneMaterialDao.selectByPrimaryKey(id);
        // A missing row or null content gives a 404 through sendError; an IOException from
        // sendError is swallowed.
        if (material == null || material.getContent() == null) {
            try {
                response.sendError(HttpStatus.NOT_FOUND.value());
            } catch (Exception e) {

            }
            return;
        }

        if (viewLocalMaterial(material.getOwnerType(), material.getOwnerId(), material.getId(), material.getName(), request, response)) {
            return;
        }

        byte[] content = material.getContent();
        // Only an empty array can reach here, since null was handled above. It gets a bare 404
        // status with no error page.
        if (content == null || content.length == 0) {
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return;
        }

        saveLocalMaterial(material.getOwnerId(), material.getId(), material.getName(), content);
        if (!viewLocalMaterial(material.getOwnerType(), material.getOwnerId(), material.getId(), material.getName(), request, response)) {
            try {
                FileViewerUtil.viewFileStream(new ByteArrayInputStream(content), material.getName(), content.length, request, response);
            } catch (Exception e) {
                // A failure while streaming the in-memory bytes surfaces as a 500
                // HttpServerErrorException, with the original exception kept as its cause.
                HttpStatusCodeException errorException = new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
                errorException.initCause(e);
                throw errorException;
            }
        }
    }

    /**
     * Unlike upload, content is not checked, so a null or empty array is stored as given.
     */
    @Override
    public ChartSceneMaterialDTO importMaterial(Integer ownerType, String ownerId, String materialName, byte[] content) {
        Assert.notNull(ownerType, "未设置素材归属类型");
        Assert.isTrue(StringUtil.isNotEmpty(ownerId), "未设置素材归属对象");
        Assert.isTrue(StringUtil.isNotEmpty(materialName), "素材名称不能为空");
        validateOwner(ownerType, ownerId);

        String materialId = UUID.randomUUID().toString().replace("-","");
        String materialType = getFileType(materialName);

        ChartSceneMaterial material = new ChartSceneMaterial();
        material.setId(materialId);
        material.setOwnerType(ownerType);
        material.setOwnerId(ownerId);
        material.setName(materialName);
        material.setType(materialType);
        material.setContent(content);
        material.setCreateTime(new Date());

        chartSceneMaterialDao.insertSelective(material);

        // 这里不写本地缓存，首次查看时再写入。
        return toDTO(material);
    }

    /**
     * Returns null for an unknown id instead of throwing.
     */
    @Override
    public ChartSceneMaterialDTO getMaterialItem(String materialId) {
        ChartSceneMaterial material = chartSceneMaterialDao.selectByPrimaryKey(materialId);
        if (material == null) {
            return null;
        }
        return toDTO(material);
    }

    /**
     * Returns null when the row or its content is missing; otherwise it returns a stream over the
     * bytes already loaded with the row.
     */
    @Override
    public InputStream openMaterialContent(String materialId) {
        ChartSceneMaterial material = chartSceneMaterialDao.selectByPrimaryKey(materialId);
        if (material == null || material.getContent() == null) {
            return null;
        }
        return new ByteArrayInputStream(material.getContent());
    }

    /**
     * With no sources, internal URLs are copied from rows in this database and the library stage
     * is skipped.
     */
    @Override
    public String rewriteConfigMaterialUrls(Integer ownerType, String ownerId, String config) {
        return rewriteConfigMaterialUrls(ownerType, ownerId, config, null, null);
    }

    /**
     * The owner is validated before the blank check, so a blank config with an invalid owner still
     * throws. Stage 1 always runs; stage 2 needs librarySource.
     */
    @Override
    public String rewriteConfigMaterialUrls(Integer ownerType, String ownerId, String config,
            ChartMaterialSource internalSource, ChartMaterialSource librarySource) {
        Assert.notNull(ownerType, "未设置素材归属类型");
        Assert.isTrue(StringUtil.isNotEmpty(ownerId), "未设置素材归属对象");
        validateOwner(ownerType, ownerId);

        if (StringUtil.isEmptyOrWhiteSpace(config)) {
            return config;
        }

        // 第 1 阶段：内部素材 URL `/chart/scene/material/{id}`
        StringBuffer sbInternal = new StringBuffer();
        // Keyed by old id, so repeated references to one material make one copy and share a URL.
        // Example: "a1" appearing twice triggers a single importInternalMaterial call. Failed
        // lookups are not cached and are retried on each occurrence.
        Map<String, ChartSceneMaterialDTO> copiedInternalMaterials = new LinkedHashMap<>();
        Matcher internalMatcher = INTERNAL_MATERIAL_URL_PATTERN.matcher(config);
        while (internalMatcher.find()) {
            String oldUrl = internalMatcher.group(1);
            String oldId = internalMatcher.group(2);
            ChartSceneMaterialDTO newMaterial = copiedInternalMaterials.get(oldId);
            if (newMaterial == null) {
                newMaterial = importInternalMaterial(ownerType, ownerId, oldId, internalSource);
                if (newMaterial != null) {
                    copiedInternalMaterials.put(oldId, newMaterial);
                }
            }
            if (newMaterial != null) {
                // If the old URL used "\/" separators, the new one is escaped the same way, so a
                // JSON string stays consistent.
                String newUrl = buildMaterialUrl(newMaterial, oldUrl.contains("\\/"));
                // quoteReplacement keeps backslashes and $ in the URL from being read as group
                // references, which matters for escaped URLs.
                internalMatcher.appendReplacement(sbInternal, Matcher.quoteReplacement(newUrl));
            } else {
                // Unresolved references are written back unchanged. appendReplacement is still
                // needed so the text before the match is copied.
                internalMatcher.appendReplacement(sbInternal, Matcher.quoteReplacement(oldUrl));
            }
        }
        internalMatcher.appendTail(sbInternal);
        config = sbInternal.toString();

        // 第 2 阶段：素材库URL `/material/{id}`
        if (librarySource != null) {
            // The library pattern's lookbehind skips /material/ when chart/scene comes right
            // before it, so URLs written in stage 1 are not matched again here.
            StringBuffer sbLibrary = new StringBuffer();
            Map<String, ChartSceneMaterialDTO> importedLibraryMaterials = new LinkedHashMap<>();
            Matcher libraryMatcher = LIBRARY_MATERIAL_URL_PATTERN.matcher(config);
            while (libraryMatcher.find()) {
                String oldUrl = libraryMatcher.group(1);
                String oldId = libraryMatcher.group(2);

                // 目标系统已存在该素材：保留原引用
                if (libraryMaterialExists(oldId)) {
                    // Existence is checked on every occurrence, including repeats of the same id,
                    // because this result is not cached in the map.
                    libraryMatcher.appendReplacement(sbLibrary, Matcher.quoteReplacement(oldUrl));
                    continue;
                }

                // 目标系统不存在该素材：从资源包导入，导入失败则保持原URL不变
                ChartSceneMaterialDTO newMaterial = importedLibraryMaterials.get(oldId);
                if (newMaterial == null) {
                    // The label is used only in log messages.
                    newMaterial = importPackageMaterial(ownerType, ownerId, oldId, librarySource, "素材库素材");
                    if (newMaterial != null) {
                        importedLibraryMaterials.put(oldId, newMaterial);
                    }
                }
                if (newMaterial != null) {
                    String newUrl = buildMaterialUrl(newMaterial, oldUrl.contains("\\/"));
                    libraryMatcher.appendReplacement(sbLibrary, Matcher.quoteReplacement(newUrl));
                } else {
                    libraryMatcher.appendReplacement(sbLibrary, Matcher.quoteReplacement(oldUrl));
                }
            }
            libraryMatcher.appendTail(sbLibrary);
            config = sbLibrary.toString();
        }

        return config;
    }

    /**
     * Rows are deleted first, then the cache directory. A cache deletion failure is only logged.
     */
    @Override
    public void deleteByOwner(String ownerId) {
        chartSceneMaterialDao.deleteByOwner(ownerId);
        deleteLocalMaterial(ownerId);
    }

    @Override
    public void deleteByOwners(List<String> ownerIds) {
        // A null or empty list returns early and touches neither the database nor the file system.
        if (ownerIds == null || ownerIds.isEmpty()) {
            return;
        }
        chartSceneMaterialDao.deleteByOwnerIds(ownerIds);
        for (String ownerId : ownerIds) {
            deleteLocalMaterial(ownerId);
        }
    }

    /**
     * With a source, the material is read from that package. Otherwise the existing row's bytes
     * are copied under a new id for the new owner, and its name falls back to the old id when
     * blank. Returns null when nothing can be copied.
     */
    private ChartSceneMaterialDTO importInternalMaterial(Integer ownerType, String ownerId, String oldId, ChartMaterialSource source) {
        if (source != null) {
            return importPackageMaterial(ownerType, ownerId, oldId, source, "内部素材");
        }
        ChartSceneMaterial sourceMaterial = chartSceneMaterialDao.selectByPrimaryKey(oldId);
        if (sourceMaterial == null || sourceMaterial.getContent() == null) {
            log.warn("内部素材不存在或内容为空，配置地址保持不变：{}", oldId);
            return null;
        }
        String materialName = StringUtil.isEmptyOrWhiteSpace(sourceMaterial.getName()) ? oldId : sourceMaterial.getName();
        return importMaterial(ownerType, ownerId, materialName, sourceMaterial.getContent());
    }

    /**
     * Returns null when the name is unknown, the stream is null, or reading or importing throws,
     * including owner validation inside importMaterial. The caller then leaves the old URL in
     * place.
     */
    private ChartSceneMaterialDTO importPackageMaterial(Integer ownerType, String ownerId, String oldId, ChartMaterialSource source, String label) {
        if (source == null) {
            return null;
        }
        String materialName = source.getMaterialName(oldId);
        if (materialName == null) {
            log.warn("{}信息不存在，配置地址保持不变：{}", label, oldId);
            return null;
        }
        // A null resource is allowed by try-with-resources; nothing is closed and the null is
        // logged below.
        try (InputStream in = source.getMaterialStream(oldId)) {
            if (in == null) {
                log.warn("{}内容读取失败，配置地址保持不变：{}", label, oldId);
                return null;
            }
            byte[] content = readAllBytes(in);
            return importMaterial(ownerType, ownerId, materialName, content);
        } catch (Exception e) {
            log.error("从数据源导入" + label + "异常：" + oldId, e);
            return null;
        }
    }

    /**
     * Reads in 8 KiB chunks until read returns -1, keeping the whole content in memory. The stream
     * is not closed here; the caller's try-with-resources closes it.
     */
    private byte[] readAllBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Any exception counts as "not found", not only a missing id. In that case stage 2 imports a
     * copy of the material.
     */
    private boolean libraryMaterialExists(String materialId) {
        // getMaterialDetail 抛出异常即视为素材不存在
        try {
            materialService.getMaterialDetail(materialId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The name falls back to the id when blank. Escaping replaces every slash, including any
     * inside the name. Example: id "a1" and name "p.png" with escaped true give
     * "\/chart\/scene\/material\/a1\/p.png".
     */
    private String buildMaterialUrl(ChartSceneMaterialDTO material, boolean escaped) {
        String name = StringUtil.isEmptyOrWhiteSpace(material.getName()) ? material.getId() : material.getName();
        String url = "/chart/scene/material/" + material.getId() + "/" + name;
        return escaped ? url.replace("/", "\\/") : url;
    }

    /**
     * A scene owner must exist unless its id is exactly 32 characters long. An existing scene also
     * needs a non-null type other than Group. A template owner must exist unless its id is 32
     * characters long. Callers assert ownerId is non-empty before this length check runs.
     */
    private void validateOwner(Integer ownerType, String ownerId) {
        if (OWNER_TYPE_SCENE.equals(ownerType)) {
            ChartScene scene = chartSceneDao.selectByPrimaryKey(ownerId);
            if (scene ==null) {
                // A scene id that is not found but is 32 characters long passes without any check.
                if(ownerId.length() !=32){
                    throw new RuntimeException("图表场景不存在！");
                }
            } else {
                Assert.isTrue(scene.getType() != null && scene.getType().intValue() != ChartTypeEnum.Group.getValue(), "图表场景分组不支持上传素材");
            }
            return;
        }
        if (OWNER_TYPE_TEMPLATE.equals(ownerType)) {
            ChartSceneTemplate template = chartSceneTemplateDao.selectByPrimaryKey(ownerId);
            if (template == null && ownerId.length() !=32) {
                throw new RuntimeException("场景模板不存在！");
            }
            return;
        }
        throw new RuntimeException("不支持的素材归属类型");
    }

    /**
     * The path is built from the original filename, the same name later stored in the row and
     * looked up by view.
     */
    private void saveLocalMaterial(String ownerId, String materialId, MultipartFile file) {
        try {
            Path filePath = getLocalMaterialPath(ownerId,materialId, file.getOriginalFilename());

            Files.createDirectories(filePath.getParent());
            file.transferTo(filePath.toFile());
        } catch (Exception e) {
            log.error(materialId + " 图表素材缓存保存失败", e);
        }
    }

    /**
     * CREATE with TRUNCATE_EXISTING overwrites any older cache file for the same material.
     */
    private void saveLocalMaterial(String ownerId, String materialId, String materialName, byte[] content) {
        try {
            Path filePath = getLocalMaterialPath(ownerId, materialId, materialName);
            Files.createDirectories(filePath.getParent());
            Files.write(filePath, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            log.error(materialId + " 图表素材缓存保存失败", e);
        }
    }

    /**
     * Returns true only after an existing file was streamed. A missing file, or any exception
     * while resolving, reading or streaming, returns false so view falls back.
     */
    private boolean viewLocalMaterial(Integer ownerType, String ownerId, String materialId, String fileName, HttpServletRequest request, HttpServletResponse response) {
        try {
            Path filePath = getLocalMaterialPath(ownerId, materialId, fileName);
            if (Files.exists(filePath)) {
                try (InputStream inputStream = Files.newInputStream(filePath)) {
                    FileViewerUtil.viewFileStream(inputStream, fileName, Files.size(filePath), request, response);
                    return true;
                }
            }
        } catch (Exception e) {
            log.error(materialId + " 图表素材缓存读取失败", e);
        }
        return false;
    }

    /**
     * The path is the owner directory itself, and its whole tree is removed. An invalid owner id
     * throws in getLocalMaterialPath, which is logged here.
     */
    private void deleteLocalMaterial(String ownerId) {
        try {
            Path filePath = getLocalMaterialPath(ownerId, null, null);
            FileSystemUtils.deleteRecursively(filePath);
        } catch (Exception e) {
            log.error(ownerId + " 图表素材缓存删除失败", e);
        }
    }

    /**
     * The layout is {file_path or
     * "scene-material"}/scene-material/{ownerId}/{base}{materialId}{ext}, made absolute and
     * normalized. With the default root this is scene-material/scene-material under the working
     * directory.
     */
    private Path getLocalMaterialPath(String ownerId, String materialId, String materialName) {
        String rootPath = materialProperties.getFile_path();
        if (StringUtil.isEmptyOrWhiteSpace(rootPath)) {
            rootPath = "scene-material";
        }
        Path baseDir = Paths.get(rootPath, "scene-material").toAbsolutePath().normalize();
        Path ownerDir = baseDir.resolve(ownerId).normalize();
        // Rejects owner ids that resolve outside the base directory, such as ones containing "..",
        // and ids that resolve to the base itself. Without this check a delete could remove the
        // whole cache.
        if (!ownerDir.startsWith(baseDir) || ownerDir.equals(baseDir)) {
            throw new IllegalArgumentException("素材归属对象路径无效：" + ownerId);
        }
        // A null material id means the caller wants the owner directory, which is how
        // deleteLocalMaterial uses it.
        if (materialId == null) {
            return ownerDir;
        }
        // The id is placed between the name's base and its extension, so two materials with the
        // same filename get different cache files.
        String name = FileUtil.getFileNameWithoutExtension(materialName) + materialId + FileUtil.getExtension(materialName);
        Path filePath = ownerDir.resolve(name).normalize();
        // The same containment rule applies to the file name, so a name with path segments cannot
        // leave the owner directory.
        if (!filePath.startsWith(ownerDir) || filePath.equals(ownerDir)) {
            throw new IllegalArgumentException("素材文件路径无效：" + materialName);
        }
        return filePath;
    }

    private ChartSceneMaterialDTO toDTO(ChartSceneMaterial material) {
        ChartSceneMaterialDTO dto = new ChartSceneMaterialDTO();
        dto.setId(material.getId());
        dto.setName(material.getName());
        dto.setType(material.getType());
        // Same URL shape as buildMaterialUrl, always unescaped and using the stored name directly.
        dto.setUrl("/chart/scene/material/"+material.getId()+"/"+material.getName());
        return dto;
    }

    /**
     * Returns "" when there is no extension. Otherwise it strips leading dots and lowercases, so
     * "Photo.PNG" becomes "png".
     */
    private String getFileType(String fileName) {
        String extension = FileUtil.getExtension(fileName);
        if (StringUtil.isEmptyOrWhiteSpace(extension)) {
            return "";
        }
        return StringUtil.trimStart(extension, ".").toLowerCase();
    }

}
